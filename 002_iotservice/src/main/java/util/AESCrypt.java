package util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * AES-128 (ECB, whole 16-byte blocks) with the key shared by the service, the bridge and the
 * modules. HFEncrypt fills the last block PKCS-style (each filler byte holds the filler count),
 * adding nothing when the data already ends on a block, so the output is always the input length
 * rounded up to 16: LowProto carries that count in its header. unPadding strips such filler.
 */
public class AESCrypt {
	private static Logger logger = Logger.getLogger(AESCrypt.class);

	private static final byte[] KEY = { 0x49, 0x4F, 0x54, 0x53, 0x65, 0x72, 0x76, 0x69, 0x63, 0x65, 0x2D, 0x4C,
			0x6F, 0x77, 0x50, 0x31 };

	private static byte[] doCipher(int mode, byte[] b) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(b);
		} catch (Exception e) {
			logger.error("AES:" + e.getMessage());
			return null;
		}
	}

	/** Encrypts b, filled up to a multiple of 16 bytes; null for null. */
	public static byte[] HFEncrypt(byte[] b) {
		if (b == null)
			return null;
		int padNum = (16 - b.length % 16) % 16;
		byte[] plain = new byte[b.length + padNum];
		System.arraycopy(b, 0, plain, 0, b.length);
		for (int i = b.length; i < plain.length; i++)
			plain[i] = (byte) padNum;
		return doCipher(Cipher.ENCRYPT_MODE, plain);
	}

	/** Decrypts the whole blocks of b (a trailing partial block is dropped); null for null. */
	public static byte[] HFDecrypt(byte[] b) {
		if (b == null)
			return null;
		int len = b.length - b.length % 16;
		byte[] enc = new byte[len];
		System.arraycopy(b, 0, enc, 0, len);
		return doCipher(Cipher.DECRYPT_MODE, enc);
	}

	/** Strips the filler HFEncrypt added to the last block. */
	public static byte[] unPadding(byte[] b) {
		if (b == null || b.length == 0)
			return b;
		int padNum = b[b.length - 1] & 0xFF;
		if (padNum < 1 || padNum > 15 || padNum > b.length)
			return b;
		for (int i = b.length - padNum; i < b.length; i++) {
			if ((b[i] & 0xFF) != padNum)
				return b;
		}
		byte[] ret = new byte[b.length - padNum];
		System.arraycopy(b, 0, ret, 0, ret.length);
		return ret;
	}

	/** Upper-case hex, two digits a byte. */
	public static String byteToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	/** Bytes of a hex text (odd last digit ignored); null when it is not hex. */
	public static byte[] hexStringToByte(String str) {
		if (str == null)
			return null;
		byte[] ret = new byte[str.length() / 2];
		try {
			for (int i = 0; i < ret.length; i++)
				ret[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		} catch (NumberFormatException e) {
			return null;
		}
		return ret;
	}
}

package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import common.LowInfo;
import common.LowProto;

public class AESCryptTest {

	/** An encrypted JCMD frame comes back from LowProto.parse as the MAC and the plain JSON. */
	@Test
	public void lowProtoEncryptedFrameRoundTrip() throws Exception {
		String json = "{\"CID\":20012,\"SN\":7,\"PL\":{\"Name\":\"测试\"}}";
		byte[] frame = LowProto.pack(0, LowProto.TYPE_CHANNEL_JCMD, 1, "ABCDEF0123456789", "ACCF23000001",
				json.getBytes("utf-8"));
		// header (24 bytes) + MAC and JSON rounded up to whole AES blocks
		int plainLen = 12 + json.getBytes("utf-8").length;
		assertEquals(24 + (plainLen + 15) / 16 * 16, frame.length);
		assertFalse(new String(frame, "ISO-8859-1").contains("CID"));

		LowInfo li = LowProto.parse(frame);
		assertEquals(1, li.encryFlag);
		assertEquals(LowProto.TYPE_CHANNEL_JCMD, li.channelType);
		assertEquals("ABCDEF0123456789", li.sid);
		assertEquals("ACCF23000001", li.desMac);
		assertEquals(json, new String(li.data, "utf-8"));

		frame[0] = 0;
		assertNull("a frame with a bad header is dropped", LowProto.parse(frame));
	}

	/** The stored-password scheme: encrypt, hex, back from hex, decrypt, strip the filler. */
	@Test
	public void hexStoredSecretRoundTrip() {
		for (String pwd : new String[] { "p", "secret-pass", "exactly16bytes!!", "seventeen bytes!!" }) {
			String hex = AESCrypt.byteToHexString(AESCrypt.HFEncrypt(pwd.getBytes()));
			assertEquals(0, hex.length() % 32);
			byte[] b = AESCrypt.unPadding(AESCrypt.HFDecrypt(AESCrypt.hexStringToByte(hex)));
			assertEquals(pwd, new String(b));
		}
	}
}

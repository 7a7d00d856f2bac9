/*
 * Packs and unpacks the binary frames of the device link. A frame is 0xAA 0x55, a flag byte (bit 7
 * data type, bit 6 encrypted, bits 5-2 pad count, bits 1-0 channel), a sequence number, a 16-byte
 * sid, and a little-endian 4-byte length. The data follows, or a 4-byte send time in seconds when
 * there is none. pack builds a frame, nextFrame cuts whole frames from a received stream, and
 * parse splits one back into its fields, decrypting and stripping padding when the encrypted bit
 * is set.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

import util.AESCrypt;
import util.EUtil;

public class LowProto {
	private	static Logger		logger = Logger.getLogger(LowProto.class);

	public static final String SID_NONE = "0000000000000000";

	public static final int TYPE_DATA_STRING = 0;
	public static final int TYPE_DATA_HEX = 1;
	
	public static final int TYPE_CHANNEL_SERV = 0;// 服务器
	public static final int TYPE_CHANNEL_JCMD = 1;// 机械指令
	public static final int TYPE_CHANNEL_VPATHM = 2;// master-虚拟路径
	public static final int TYPE_CHANNEL_VPATHS = 3; // slave-虚拟路径

	private static final int FLAG_IDX = 2;
	private static final int SN_IDX = 3;
	private static final int SID_IDX = 4;
	private	static final int LENGTH_IDX = SID_IDX + SID_NONE.length();
	private static final int DATA_IDX = LENGTH_IDX + 4;

	private static final int MAC_LEN = 12;
	
	/**
	 * Shared sequence counter used when pack gets no sn; it runs from 0 to 255 and then wraps.
	 */
	private static int		lowProtoSN = 0;

	/**
	 * Returns null unless srcSid has exactly 16 characters. With encryption on, the length field
	 * counts padding up to a multiple of 16: 20 bytes give padNum 12 and length 32, while 32 bytes
	 * give padNum 0. Example flag byte: dataType 1, encrypted, padNum 12, channel 1 gives
	 * 0x80|0x40|0x30|0x01 = 0xF1.
	 */
	public static byte[] pack(int dataType, int channelType, int idEncry, String srcSid, byte[] bSend, Integer sn) {
		if (EUtil.isBlank(srcSid))
			return null;

		if (srcSid.length() != SID_NONE.length())
			return null;

		int dLen = 0;
		if (bSend != null)
			dLen = bSend.length;

		int padNum = 0;
		if (idEncry != 0) {
			padNum = 16 - (dLen % 16);
			if (padNum == 16)
				padNum = 0;
			dLen += padNum;
			bSend = AESCrypt.HFEncrypt(bSend);
		}

		int pLen = 0;
		if (dLen > 0)
			pLen = DATA_IDX + dLen;
		else
			pLen = DATA_IDX + 4;

		byte[] proto = new byte[pLen];
		int pos = 0;

		proto[pos++] = (byte) 0xAA;
		proto[pos++] = (byte) 0x55;
		proto[pos++] = (byte) (((dataType << 7) & 0x80) | ((idEncry << 6) & 0x40) | ((padNum & 0x0F) << 2)
				| (channelType & 0x03));

		// Post-increment then mask: after 255 is sent, the counter becomes 256 and is cut back to
		// 0.
		if (sn == null) {
			proto[pos++] = (byte) ((lowProtoSN++) & 0xFF);
			lowProtoSN&=0xFF;
		} else {
			proto[pos++] = (byte) (sn & 0xFF);
		}

		byte[] bsid = EUtil.stringToByte(srcSid, "utf-8");
		System.arraycopy(bsid, 0, proto, pos, SID_NONE.length());
		pos += SID_NONE.length();

		proto[pos++] = (byte) (dLen & 0xff);
		proto[pos++] = (byte) ((dLen >> 8) & 0xff);
		proto[pos++] = (byte) ((dLen >> 16) & 0xff);
		proto[pos++] = (byte) ((dLen >> 24) & 0xff);

		if (dLen > 0) {
			System.arraycopy(bSend, 0, proto, pos, dLen);
			pos += dLen;
		} else {
			int now = (int) (EUtil.getNowMillis() / 1000);

			proto[pos++] = (byte) (now & 0xff);
			proto[pos++] = (byte) ((now >> 8) & 0xff);
			proto[pos++] = (byte) ((now >> 16) & 0xff);
			proto[pos++] = (byte) ((now >> 24) & 0xff);
		}

		return proto;
	}

	/**
	 * Prepends desMac's UTF-8 bytes to the payload, the layout that parse reads back as a 12-byte
	 * MAC on the machine-command channel. The sequence number comes from the shared counter.
	 */
	public static byte[] pack(int dataType, int channelType, int idEncry, String srcSid, String desMac, byte[] bSend) {
		byte[] bmac = EUtil.stringToByte(desMac, "utf-8");

		byte[] bData = new byte[bSend.length + bmac.length];

		System.arraycopy(bmac, 0, bData, 0, bmac.length);
		System.arraycopy(bSend, 0, bData, bmac.length, bSend.length);

		return LowProto.pack(dataType, channelType, idEncry, srcSid, bData, null);
	}

	/**
	 * Cuts the first whole frame off buf, a byte stream such as a TCP link, which then keeps only
	 * what follows it; null while no frame is whole. Bytes before a frame start (0xAA 0x55) are
	 * dropped. A frame is the header and its data, or a 4-byte time when it carries none.
	 */
	public static byte[] nextFrame(ByteArrayOutputStream buf) {
		byte[] b = buf.toByteArray();
		int start = 0;
		// If no marker is found, start stops at the last byte, which is kept so that a marker
		// split across two reads is still found.
		while (start + 1 < b.length && !(b[start] == (byte) 0xAA && b[start + 1] == (byte) 0x55))
			start++;
		byte[] frame = null;
		if (b.length - start >= DATA_IDX) {
			int len = (b[start + LENGTH_IDX] & 0xff) | ((b[start + LENGTH_IDX + 1] & 0xff) << 8)
					| ((b[start + LENGTH_IDX + 2] & 0xff) << 16) | ((b[start + LENGTH_IDX + 3] & 0xff) << 24);
			// The length is read as a signed int; a negative value yields no frame, and the long
			// sum cannot overflow. Example: length 0 means 24 + 4 = 28 bytes.
			long total = DATA_IDX + (len > 0 ? (long) len : 4);
			if (len >= 0 && b.length - start >= total) {
				frame = Arrays.copyOfRange(b, start, start + (int) total);
				start += (int) total;
			}
		}
		// Rewrites the buffer from start, dropping skipped bytes and any frame taken out, and
		// keeping an incomplete frame for the next call.
		buf.reset();
		buf.write(b, start, b.length - start);
		return frame;
	}

	public static LowInfo parse(byte[] bRecv) {
		// header (flags, sn, sid, length) must be complete before it is read
		if (bRecv.length < DATA_IDX) {
			logger.info("LowInfo parse ERR:1");
			return null;
		}

		if (bRecv[0] != (byte) 0xAA || bRecv[1] != (byte) 0x55) {
			logger.info("LowInfo parse ERR:3");
			return null;
		}

		int dataType = (bRecv[FLAG_IDX] & 0x80) >> 7;
		int idEncry = (bRecv[FLAG_IDX] & 0x40) >> 6;
		int padNum = (bRecv[FLAG_IDX] & 0x3C) >> 2;
		int channelType = bRecv[FLAG_IDX] & 0x03;
		int sn = bRecv[SN_IDX] & 0xFF;

		byte[] bsid = new byte[SID_NONE.length()];

		System.arraycopy(bRecv, SID_IDX, bsid, 0, SID_NONE.length());

		for (int i = 0; i < bsid.length; i++) {
			// As signed bytes, this rejects 0 and every byte from 0x80 up, so each sid byte must
			// be a nonzero 7-bit value.
			if (bsid[i] <= 0) {
				logger.info("LowInfo parse ERR:2");
				return null;
			}
		}
		String sid = new String(bsid);

		int len = (bRecv[LENGTH_IDX] & 0xFF) + ((bRecv[LENGTH_IDX+1] << 8) & 0xff00)
				+ ((bRecv[LENGTH_IDX+2] << 16) & 0xff0000) + ((bRecv[LENGTH_IDX+3] << 24) & 0xff000000);

		String desMac = null;

		int pos = DATA_IDX;
		byte[] bData = null;
		// A length larger than the received data is cut to what is present; a negative length
		// leaves bData null.
		if(len>0){
			if(len>(bRecv.length-pos))
				len = bRecv.length-pos;
			
			bData = new byte[len];
			
			System.arraycopy(bRecv, pos, bData, 0, len);
			if (idEncry != 0) {
				bData = AESCrypt.HFDecrypt(bData);
				// padNum comes from the flag bits. If it is not smaller than the decrypted length,
				// the data becomes null and the length 0.
				bData = removePad(bData, padNum);
				if (bData != null)
					len = bData.length;
				else
					len = 0;
			}
		} else if(len == 0){
			int length = bRecv.length;
		}
		pos = 0;

		// On the machine-command channel, the first 12 data bytes are the destination MAC,
		// matching the MAC overload of pack. Shorter data is rejected with ERR:4.
		if (bData != null && channelType == LowProto.TYPE_CHANNEL_JCMD) {
			if (bData.length < MAC_LEN) {
				logger.info("LowInfo parse ERR:4");
				return null;
			}
			byte[] bMac = new byte[MAC_LEN];
			System.arraycopy(bData, pos, bMac, 0, MAC_LEN);
			desMac = new String(bMac);
			pos += MAC_LEN;
			len -= MAC_LEN;
		}

		if (len > 0) {
			byte[] b = new byte[len];

			System.arraycopy(bData, pos, b, 0, len);

			return new LowInfo(dataType, channelType, sn, idEncry == 0 ? 0 : 1, sid, desMac, b);
		}

		return new LowInfo(dataType, channelType, sn, idEncry == 0 ? 0 : 1, sid, desMac, null);
	}

	/**
	 * Drops padNum trailing bytes, so 32 bytes with padNum 12 leave 20. Returns null when nothing
	 * would remain.
	 */
	private static byte[] removePad(byte[] bData, int padNum) {
		if (bData == null)
			return null;
		int len = bData.length - padNum;

		if (len <= 0)
			return null;

		byte[] bRet = new byte[len];
		System.arraycopy(bData, 0, bRet, 0, len);
		return bRet;
	}
}

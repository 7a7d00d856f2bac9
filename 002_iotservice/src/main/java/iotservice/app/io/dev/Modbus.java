package iotservice.app.io.dev;

/**
 * Modbus RTU frame helpers for DevIO: request builders (address, function, register, count or
 * value, CRC low byte first) and reply parsers. Modbus TCP framing is done by DevIO itself, which
 * strips the CRC on send and appends one on receive, so everything here sees RTU frames.
 */
public class Modbus {

	/**
	 * FC 1-4 read request: addr fc regHi regLo cntHi cntLo crcLo crcHi.
	 */
	public static byte[] readPack(int addr, int fc, int reg, int count) {
		return writePack(addr, fc, reg, count);
	}

	/**
	 * FC 5/6 write request: addr fc regHi regLo valHi valLo crcLo crcHi.
	 */
	public static byte[] writePack(int addr, int fc, int reg, int value) {
		byte[] b = new byte[8];
		b[0] = (byte) (addr & 0xFF);
		b[1] = (byte) (fc & 0xFF);
		b[2] = (byte) ((reg >> 8) & 0xFF);
		b[3] = (byte) (reg & 0xFF);
		b[4] = (byte) ((value >> 8) & 0xFF);
		b[5] = (byte) (value & 0xFF);
		addCrc(b);
		return b;
	}

	/**
	 * FC 15 write of count coils from one value byte per 8 coils:
	 * addr 0F regHi regLo cntHi cntLo byteCnt data... crcLo crcHi.
	 */
	public static byte[] writePack(int addr, int fc, int reg, int count, int value) {
		int byteCnt = (count + 7) / 8;
		byte[] b = new byte[7 + byteCnt + 2];
		b[0] = (byte) (addr & 0xFF);
		b[1] = (byte) (fc & 0xFF);
		b[2] = (byte) ((reg >> 8) & 0xFF);
		b[3] = (byte) (reg & 0xFF);
		b[4] = (byte) ((count >> 8) & 0xFF);
		b[5] = (byte) (count & 0xFF);
		b[6] = (byte) byteCnt;
		for (int i = 0; i < byteCnt; i++) {
			b[7 + i] = (byte) ((value >> (8 * i)) & 0xFF);
		}
		addCrc(b);
		return b;
	}

	private static void addCrc(byte[] b) {
		int crc = crcCalculate(b, b.length - 2);
		b[b.length - 2] = (byte) (crc & 0xFF);
		b[b.length - 1] = (byte) ((crc >> 8) & 0xFF);
	}

	/**
	 * CRC-16/Modbus (poly 0xA001 reflected, init 0xFFFF) over the first len bytes.
	 */
	public static int crcCalculate(byte[] buf, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (buf[i] & 0xFF);
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		return crc & 0xFFFF;
	}

	private static boolean crcOk(byte[] b) {
		if (b == null || b.length < 4) {
			return false;
		}
		int crc = crcCalculate(b, b.length - 2);
		return (b[b.length - 2] & 0xFF) == (crc & 0xFF) && (b[b.length - 1] & 0xFF) == ((crc >> 8) & 0xFF);
	}

	public static int parseStatckAdd(byte[] b) {
		return b[0] & 0xFF;
	}

	/**
	 * The function code byte; an exception reply keeps its 0x80 bit (for example 0x83).
	 */
	public static int parseCtrlCode(byte[] b) {
		if (b.length < 2) {
			return -1;
		}
		return b[1] & 0xFF;
	}

	/**
	 * Data of a read reply (addr fc byteCnt data... crc). FC 1/2 give one entry per data byte,
	 * FC 3/4 one per big-endian register. Null for a short frame, a wrong byte count, a bad CRC or
	 * another function code.
	 */
	public static Integer[] parseRegList(byte[] b) {
		if (!crcOk(b) || b.length < 5) {
			return null;
		}
		int fc = b[1] & 0xFF;
		int cnt = b[2] & 0xFF;
		if (b.length != 3 + cnt + 2) {
			return null;
		}
		Integer[] ret;
		if (fc == 1 || fc == 2) {
			ret = new Integer[cnt];
			for (int i = 0; i < cnt; i++) {
				ret[i] = b[3 + i] & 0xFF;
			}
		} else if (fc == 3 || fc == 4) {
			if (cnt % 2 != 0) {
				return null;
			}
			ret = new Integer[cnt / 2];
			for (int i = 0; i < cnt / 2; i++) {
				ret[i] = ((b[3 + 2 * i] & 0xFF) << 8) | (b[4 + 2 * i] & 0xFF);
			}
		} else {
			return null;
		}
		return ret;
	}

	/**
	 * Register address of a FC 5/6/15 reply or report (bytes 2-3).
	 */
	public static int parseRegAdd(byte[] b) {
		if (b.length < 6) {
			return -1;
		}
		return ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	/**
	 * Value of a FC 5/6 reply or report (bytes 4-5).
	 */
	public static int parseRegValue(byte[] b) {
		if (b.length < 6) {
			return -1;
		}
		return ((b[4] & 0xFF) << 8) | (b[5] & 0xFF);
	}
}

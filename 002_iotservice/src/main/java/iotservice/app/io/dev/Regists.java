package iotservice.app.io.dev;

/**
 * Register value codes of the IO module: the baud index held in the low byte of register 64 and
 * the AI reading scale.
 */
public class Regists {
	/** baud index 0..7 as stored in register 64 */
	public static final int[] BAUDS = new int[] { 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200 };
	/** AI input units: the module reports current in uA and voltage in mV */
	public static final String[] UNIT_INPUT = new String[] { "mA", "uA", "V", "mV" };

	public static int idxToBaud(int idx) {
		if (idx < 0 || idx >= BAUDS.length) {
			return 0;
		}
		return BAUDS[idx];
	}

	public static int baudToIdx(int baud) {
		for (int i = 0; i < BAUDS.length; i++) {
			if (BAUDS[i] == baud) {
				return i;
			}
		}
		return 7;
	}

	/**
	 * The raw AI register in the chosen input unit: "mA" and "V" scale the uA/mV reading by
	 * 1/1000, "uA" and "mV" keep it.
	 */
	public static double valueConvert(int raw, String unitInput) {
		if ("mA".equals(unitInput) || "V".equals(unitInput)) {
			return raw / 1000.0;
		}
		return raw;
	}
}

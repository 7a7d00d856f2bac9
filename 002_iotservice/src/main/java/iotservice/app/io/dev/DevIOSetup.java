package iotservice.app.io.dev;

/**
 * Per-device settings of the IO window, kept by MAC in DBDevIOSet: pulse-count interval (s) and
 * initial counter value of each DI, the refresh period (s) and the setup of each AI.
 */
public class DevIOSetup {
	public int[] DICountIntervalList = new int[8];
	public int[] DICountInitList = new int[8];
	public int refreshTimer = 5;
	/**
	 * A null entry shows the raw reading with no unit or formula.
	 */
	public AISetup[] AISetupList = new AISetup[8];

	public static class AISetup {
		/** unit of the reading, one of Regists.UNIT_INPUT */
		public String unitInput = "mA";
		/** unit of the formula result */
		public String unitConvert = "";
		/** expression in AI, MAX and MIN, for example "(AI-4)*100/16" */
		public String formula = "";
		public double maxVal = 0;
		public double minVal = 0;
	}
}

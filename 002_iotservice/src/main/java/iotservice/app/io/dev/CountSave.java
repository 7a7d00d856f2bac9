package iotservice.app.io.dev;

/**
 * Pulse counts of the last N refresh cycles of one DI. All() is the sum over that window, which
 * FMAppIO divides by the interval to show a frequency.
 */
public class CountSave {
	private int[] delts;
	private int pos = 0;

	public CountSave(int cycles) {
		// An interval shorter than one refresh still keeps the last delta.
		delts = new int[cycles < 1 ? 1 : cycles];
	}

	public void addDelt(int delt) {
		delts[pos] = delt;
		pos = (pos + 1) % delts.length;
	}

	public int All() {
		int sum = 0;
		for (int i = 0; i < delts.length; i++) {
			sum += delts[i];
		}
		return sum;
	}
}

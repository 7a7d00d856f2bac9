package upgrade;

/**
 * Called by UpgradeSock whenever a module answered (state 1); mac names the module.
 */
public interface UpgradeSockCB {
	void cb(int state, String mac);
}

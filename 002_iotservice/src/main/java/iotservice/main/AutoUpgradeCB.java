package iotservice.main;

/**
 * Result of an AutoUpgrade step.
 */
public interface AutoUpgradeCB {
	public void cb(int state);
}

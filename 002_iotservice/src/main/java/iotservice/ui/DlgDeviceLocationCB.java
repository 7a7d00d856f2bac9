package iotservice.ui;

/**
 * Answer of DlgDeviceLocation: OK with the English and Chinese location texts, or CANCEL.
 */
public interface DlgDeviceLocationCB {
	public final static int OK = 1;
	public final static int CANCEL = 0;

	public void cb(int state, String en, String cn);
}

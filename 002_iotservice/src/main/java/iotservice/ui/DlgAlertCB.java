package iotservice.ui;

/**
 * Answer of a DlgAlert: DlgAlert.ALERT_STATE_CONFIRM (1) or ALERT_STATE_CANCEL (0).
 */
public interface DlgAlertCB {
	public void cb(int state);
}

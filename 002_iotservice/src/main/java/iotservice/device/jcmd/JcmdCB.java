package iotservice.device.jcmd;

/**
 * Completion of a device command. state is 0 on success, otherwise the device's RC or one of
 * the Jcmd.JCMD_ERR_* codes (7 timeout, 6 disconnected).
 */
public interface JcmdCB {
	public void cb(int state);
}

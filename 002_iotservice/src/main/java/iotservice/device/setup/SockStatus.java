package iotservice.device.setup;

/**
 * Run-time state of one socket from get-status (10002). status is "Connect" or "Disconnect".
 */
public class SockStatus {
	public String name = "";
	public String protocol = "";
	public String status = "Disconnect";

	public SockStatus() {
	}

	public SockStatus(String name) {
		this.name = name;
	}

	public void copy(SockStatus s) {
		name = s.name;
		protocol = s.protocol;
		status = s.status;
	}

	public static SockStatus clone(SockStatus s) {
		SockStatus cln = new SockStatus();
		cln.copy(s);
		return cln;
	}
}

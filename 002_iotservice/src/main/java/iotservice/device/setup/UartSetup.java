package iotservice.device.setup;

/**
 * Settings of one UART, as read by get-config (10003, section UART) and diffed by set-config.
 * The strings hold the same constants as DevHelper's option lists (flowCtrl is compared by
 * identity in JcmdSetConfig), so they default to those constants and are never null.
 */
public class UartSetup {
	public int baudrate = 115200;
	public int databits = 8;
	public int stopbits = 1;
	public String parity = "NONE";
	public String flowCtrl = "Disable"; // "Disable", "FlowCtrl" or "Half-Duplex"
	public boolean swFlowCtrl = false;
	public int xon = 0x11;
	public int xoff = 0x13;
	public String cliGetin = "Disable";
	public String serialString = "";
	public int cliWaitTime = 0;
	public int bufSize = 512;
	public String proto = "NONE";
	public int gapTime = 0;
	public int frameLen = 0;
	public int frameTime = 0;
	public boolean tagEn = false;
	public int tagStart = 0;
	public int tagEnd = 0;
	public int heartBeatTime = 0;
	public int heartBeatMode = 0; // 0 always, 1 burst
	public int heartBeatType = 1; // 1 ASCII, other HEX
	public String heartBeatCode = "";

	public UartSetup() {
	}

	public void copy(UartSetup u) {
		baudrate = u.baudrate;
		databits = u.databits;
		stopbits = u.stopbits;
		parity = u.parity;
		flowCtrl = u.flowCtrl;
		swFlowCtrl = u.swFlowCtrl;
		xon = u.xon;
		xoff = u.xoff;
		cliGetin = u.cliGetin;
		serialString = u.serialString;
		cliWaitTime = u.cliWaitTime;
		bufSize = u.bufSize;
		proto = u.proto;
		gapTime = u.gapTime;
		frameLen = u.frameLen;
		frameTime = u.frameTime;
		tagEn = u.tagEn;
		tagStart = u.tagStart;
		tagEnd = u.tagEnd;
		heartBeatTime = u.heartBeatTime;
		heartBeatMode = u.heartBeatMode;
		heartBeatType = u.heartBeatType;
		heartBeatCode = u.heartBeatCode;
	}
}

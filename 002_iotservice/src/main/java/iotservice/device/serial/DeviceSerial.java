package iotservice.device.serial;

import common.Callback;

import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.UartSetup;
import iotservice.itf.serial.SerialItf;
import iotservice.ui.serial.ELog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

import util.EUtil;

/**
 * AT command driver of a module on the PC serial port (SerialItf), used by the serial tool.
 *
 * Command mode is entered with "+++" (the module answers "a") followed by "a" (answer "+ok").
 * In command mode every command is "AT+NAME[=v1,v2,...]" ended by CR; the module answers
 * "\r\n+ok[=value]\r\n\r\n" or "\r\n+ERR=code\r\n\r\n". A command without "=" queries, with "="
 * sets; the last field of a value takes the rest of the line. Per-UART commands carry the UART
 * number and per-socket commands the socket letter right after the name (AT+UART1, AT+NETPA).
 * Each set method sends the value already stored in device and, while ELog has a command file
 * open, appends the command to it.
 */
public class DeviceSerial {
	private static final int CMD_TIMEOUT = 1000;
	private static final String[] SOCKS = new String[] { "A", "B", "C" };

	public Device device;
	public int pcBaudrate = 115200;
	public int pcDatabits = 8;
	public int pcStopbits = 1;
	public String pcParity = "NONE";
	public String pcCOM = "";
	public ArrayList<KeyValue> kvList = new ArrayList<KeyValue>();
	private boolean incmd = false;

	public DeviceSerial() {
		device = newDevice("", "");
	}

	private static Device newDevice(String pid, String ver) {
		return new Device("", "", pid, "", ver, false, "", "", "", 0);
	}

	// ---------------------------------------------------------------- link

	/**
	 * Sends out and collects the answer until a complete "+ok"/"+ERR" reply (or, with raw, any
	 * answer followed by a short quiet gap) or the timeout. Null when nothing came back.
	 */
	private synchronized String transact(String out, int timeout, boolean raw) {
		SerialItf itf = SerialItf.sharedInstance();
		if (!itf.isConnected()) {
			return null;
		}
		// bytes left from an earlier exchange (an XMODEM ACK, a late reply) are dropped
		while (itf.uartHasData() > 0) {
			itf.uartReadFast(10);
		}
		byte[] b = EUtil.stringToByte(out, "utf-8");
		itf.uartSend(b, b.length);
		StringBuilder sb = new StringBuilder();
		long end = EUtil.getNowMillis() + timeout;
		while (true) {
			long left = end - EUtil.getNowMillis();
			if (left <= 0) {
				break;
			}
			ByteBuffer buf = itf.uartReadFast(raw && sb.length() > 0 ? 50 : (int) left);
			if (buf == null) {
				if (raw && sb.length() > 0) {
					break;
				}
				continue;
			}
			if (buf.remaining() == 0) {
				continue;
			}
			byte[] rb = new byte[buf.remaining()];
			buf.get(rb);
			sb.append(EUtil.byteToString(rb, "utf-8"));
			if (!raw && isComplete(sb)) {
				break;
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	private static boolean isComplete(StringBuilder sb) {
		int p = sb.indexOf("+ok");
		if (p < 0) {
			p = sb.indexOf("+ERR");
		}
		return p >= 0 && sb.indexOf("\r\n\r\n", p) > 0;
	}

	/**
	 * Sends "AT+cmd" and returns the reply text after "+ok" ("" for a bare "+ok", the following
	 * lines included), or null on "+ERR" or no reply.
	 */
	private String atCmd(String cmd) {
		String line = "AT+" + cmd;
		String r = exchange(line, line + "\r", false);
		int p = r == null ? -1 : r.indexOf("+ok");
		if (p < 0) {
			return null;
		}
		String v = r.substring(p + 3);
		int e = v.lastIndexOf("\r\n\r\n");
		if (e >= 0) {
			v = v.substring(0, e);
		}
		if (v.startsWith("=")) {
			v = v.substring(1);
		}
		return v;
	}

	/** transact, logging line (out without its CR) and the answer */
	private String exchange(String line, String out, boolean raw) {
		ELog.Log(0, ">> " + line);
		String r = transact(out, CMD_TIMEOUT, raw);
		ELog.Log(0, "<< " + (r == null ? "(no reply)" : r.trim()));
		return r;
	}

	private String query(String name) {
		String v = atCmd(name);
		if (v == null) {
			return null;
		}
		int e = v.indexOf("\r\n");
		return e >= 0 ? v.substring(0, e) : v;
	}

	/** the value split into n fields, the last one keeping the rest; missing fields are "" */
	private static String[] fields(String v, int n) {
		String[] f = v.split(",", n);
		String[] ret = new String[n];
		for (int i = 0; i < n; i++) {
			ret[i] = i < f.length ? f[i] : "";
		}
		return ret;
	}

	private boolean set(String name, String value) {
		ELog.addCmdFile("AT+" + name + "=" + value + "\n");
		return atCmd(name + "=" + value) != null;
	}

	private static String onOff(boolean b) {
		return b ? "ON" : "OFF";
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	// ---------------------------------------------------------------- command mode

	/**
	 * 1 when the module is (or could be put) in command mode, -1 when it answers "+++" with
	 * something other than "a" (not an AT device), 0 when the port is closed or nothing answers.
	 */
	public int checkDevice() {
		if (!SerialItf.sharedInstance().isConnected()) {
			return 0;
		}
		String r = transact("AT\r", 300, false);
		if (r != null && r.indexOf("+ok") >= 0) {
			incmd = true;
			return 1;
		}
		r = transact("+++", CMD_TIMEOUT, true);
		if (r == null) {
			ELog.Log(0, "+++ : no reply");
			return 0;
		}
		if (r.indexOf('a') < 0) {
			ELog.Log(0, "+++ : " + r.trim());
			return -1;
		}
		r = transact("a", CMD_TIMEOUT, false);
		if (r != null && r.indexOf("+ok") >= 0) {
			ELog.Log(0, "GetinCmd OK");
			incmd = true;
			return 1;
		}
		return 0;
	}

	public boolean sycGetinCmd() {
		return checkDevice() == 1;
	}

	public void cmdGetinCmdPPPE(Callback cb) {
		boolean ok = sycGetinCmd();
		if (cb != null) {
			cb.cb(ok);
		}
	}

	public boolean isIncmd() {
		return incmd;
	}

	/** leaves command mode (back to data mode) */
	public void cmd_ENTM(Callback cb) {
		leaveCmd("ENTM", cb);
	}

	/** factory settings, then the module restarts */
	public void cmd_RELD(Callback cb) {
		leaveCmd("RELD", cb);
	}

	/** restart */
	public void cmd_Z(Callback cb) {
		leaveCmd("Z", cb);
	}

	/** a command after which the module is out of command mode */
	private void leaveCmd(String cmd, Callback cb) {
		boolean ok = atCmd(cmd) != null;
		if (ok) {
			incmd = false;
		}
		if (cb != null) {
			cb.cb(ok);
		}
	}

	/** the module then waits for the script as an XMODEM-1K upload */
	public void cmd_SCRIPT_SET(Callback cb) {
		boolean ok = atCmd("SCRIPT_SET") != null;
		if (cb != null) {
			cb.cb(ok);
		}
	}

	/**
	 * Forgets what was read: the script parameters, and with all also the module settings.
	 */
	public void doClean(boolean all) {
		kvList.clear();
		if (all) {
			device = newDevice(str(device.status.productID), str(device.status.swVer));
		}
	}

	// ---------------------------------------------------------------- console

	/** raw command of the console; the reply shows in the log */
	public void cmdSend(final String cmd, final Callback cb) {
		new Thread(new Runnable() {
			public void run() {
				String r = exchange(cmd, cmd.equals("+++") || cmd.equals("a") ? cmd : cmd + "\r", cmd.equals("+++"));
				if (cb != null) {
					cb.cb(r != null && r.indexOf("+ok") >= 0);
				}
			}
		}).start();
	}

	/** one line of a batch file; blank lines pass */
	public boolean sycCmdSend(String line) {
		line = line.trim();
		if (line.isEmpty()) {
			return true;
		}
		String r = exchange(line, line + "\r", false);
		return r != null && r.indexOf("+ok") >= 0;
	}

	// ---------------------------------------------------------------- reads

	public void sycCmdGet_PID() {
		String v = query("PID");
		if (v != null) {
			device.status.productID = v;
		}
	}

	private void readSN() {
		String v = query("SN");
		if (v != null) {
			device.status.mac = v;
			device.status.moduleSN = v;
		}
	}

	/**
	 * Reads every setting into a new device object sized for the product (UART count, sockets).
	 * False when the product ID cannot be read.
	 */
	public boolean sycCmdReadAll() {
		String pid = query("PID");
		if (pid == null) {
			return false;
		}
		String ver = query("VER");
		Device dev = newDevice(pid, str(ver));
		device = dev;
		readSN();
		String v = query("WEL");
		if (v != null) {
			dev.sysSetup.welCome = v;
		}
		v = query("HOST");
		if (v != null) {
			dev.sysSetup.hostName = v;
		}
		v = query("APN");
		if (v != null) {
			String[] f = fields(v, 3);
			dev.sysSetup.apn = f[0];
			dev.sysSetup.apnUser = f[1];
			dev.sysSetup.apnPasswrod = f[2];
		}
		v = query("LOCATE");
		if (v != null) {
			String[] f = fields(v, 2);
			dev.sysSetup.latitude = EUtil.strTof(f[0]);
			dev.sysSetup.longitude = EUtil.strTof(f[1]);
		}
		for (int i = 0; i < dev.uartSetup.length; i++) {
			UartSetup us = dev.uartSetup[i];
			v = query("UART" + (i + 1));
			if (v != null) {
				String[] f = fields(v, 5);
				us.baudrate = EUtil.strToi(f[0]);
				us.databits = EUtil.strToi(f[1]);
				us.stopbits = EUtil.strToi(f[2]);
				us.parity = f[3];
				us.flowCtrl = f[4];
			}
			v = query("MODBUS" + (i + 1));
			if (v != null) {
				us.proto = v;
			}
			v = query("HEART" + (i + 1));
			if (v != null) {
				String[] f = fields(v, 2);
				us.heartBeatTime = EUtil.strToi(f[0]);
				us.heartBeatCode = f[1];
			}
		}
		for (int i = 0; i < SOCKS.length; i++) {
			readSock(dev, SOCKS[i]);
		}
		sysCmdReadGsm();
		return true;
	}

	private void readSock(Device dev, String name) {
		String v = query("NETP" + name);
		if (v == null) {
			return;
		}
		SockSetup ss = dev.findSockSetup(name);
		if (ss == null) {
			ss = new SockSetup(name, dev.status.productID);
			dev.sockSetupList.add(ss);
		}
		String[] f = fields(v, 7);
		ss.protocol = f[0];
		ss.servAddress = f[1];
		ss.servPort = EUtil.strToi(f[2]);
		ss.localPort = EUtil.strToi(f[3]);
		ss.connectMode = f[4];
		ss.timeOut = EUtil.strToi(f[5]);
		ss.rout = f[6];
		v = query("TCPTO" + name);
		if (v != null) {
			ss.timeOut = EUtil.strToi(v);
		}
		v = query("HEART" + name);
		if (v != null) {
			f = fields(v, 3);
			ss.heartBeatEn = f[0].equals("ON");
			ss.heartBeatTime = EUtil.strToi(f[1]);
			ss.heartBeatSerial = f[2];
		}
		v = query("NETPENC" + name);
		if (v != null) {
			f = fields(v, 2);
			ss.security = f[0];
			ss.secuKey = f[1];
		}
		v = query("NREGEN" + name);
		if (v != null) {
			ss.registMode = 0;
			if (v.equals("ON")) {
				String snd = query("NREGSND" + name);
				ss.registMode = "LINK".equals(snd) ? 1 : "DATA".equals(snd) ? 2 : 3;
			}
		}
		v = query("NREGDT" + name);
		if (v != null) {
			ss.registCode = v;
		}
		v = query("NETPIDEN" + name);
		if (v != null) {
			ss.dataTagEn = v.equals("ON");
		}
		v = query("NETPID" + name);
		if (v != null) {
			ss.dataTag = v;
		}
		if (!name.equals("A") || !DevType.SockProto2Support(dev.status.productID, dev.status.swVer)) {
			return;
		}
		v = query("HTPTP" + name);
		if (v != null) {
			ss.httpType = v;
		}
		v = query("HTPURL" + name);
		if (v != null) {
			ss.httpPath = v;
		}
		v = query("HTPHEAD" + name);
		if (v != null) {
			f = fields(v, 2);
			ss.httpVersion = f[0];
			ss.httpOther = f[1];
		}
		v = query("WEBSOCKET" + name);
		if (v != null) {
			f = fields(v, 3);
			ss.pingTime = EUtil.strToi(f[0]);
			ss.wsPath = f[1];
			ss.wsProtocol = f[2];
		}
		v = query("MQTOPIC" + name);
		if (v != null) {
			f = fields(v, 2);
			ss.mqPublishTopic = f[0];
			ss.mqSubscribeTopic = f[1];
		}
		v = query("MQLOGIN" + name);
		if (v != null) {
			f = fields(v, 2);
			ss.mqUser = f[0];
			ss.mqPasswd = f[1];
		}
		v = query("MQID" + name);
		if (v != null) {
			ss.mqClientID = v;
		}
		v = query("TOPIC" + name);
		if (v != null) {
			f = fields(v, 2);
			ss.uploadTopic = f[0];
			ss.downTopic = f[1];
		}
		v = query("DEVICE" + name);
		if (v != null) {
			f = fields(v, 2);
			ss.deviceName = f[0];
			ss.deviceSecret = f[1];
		}
		v = query("PRODUCT" + name);
		if (v != null) {
			f = fields(v, 2);
			ss.productKey = f[0];
			ss.productSecret = f[1];
		}
		v = query("ACCESS" + name);
		if (v != null) {
			ss.accessMode = EUtil.strToi(v);
		}
	}

	/** IMEI, ICCID, link state, signal level and GSM firmware version */
	public void sysCmdReadGsm() {
		String v = query("IMEI");
		if (v != null) {
			device.status.imei = v;
		}
		v = query("ICCID");
		if (v != null) {
			device.status.iccid = v;
		}
		v = query("LINK");
		if (v != null) {
			device.status.gsmConnect = v.equals("ON");
		}
		v = query("CSQ");
		if (v != null) {
			device.status.gslq = EUtil.strToi(v);
		}
		v = query("GVER");
		if (v != null) {
			device.status.gver = v;
		}
	}

	/** product, versions, serial number, SIM identity and the GSM state */
	public void sysCmdReadDetail() {
		sycCmdGet_PID();
		String v = query("VER");
		if (v != null) {
			device.status.swVer = v;
		}
		readSN();
		v = query("IMSI");
		if (v != null) {
			device.status.imsi = v;
		}
		v = query("CNUM");
		if (v != null) {
			device.status.cNum = v;
		}
		sysCmdReadGsm();
	}

	// ---------------------------------------------------------------- settings

	public boolean sycCmdSet_WEL() {
		return set("WEL", str(device.sysSetup.welCome));
	}

	public boolean sycCmdSet_HOST() {
		return set("HOST", str(device.sysSetup.hostName));
	}

	public boolean sycCmdSet_APN() {
		return set("APN", str(device.sysSetup.apn) + "," + str(device.sysSetup.apnUser) + "," + str(device.sysSetup.apnPasswrod));
	}

	public boolean sycCmdSet_LOCATE() {
		return set("LOCATE", String.format(Locale.ROOT, "%.07f,%.07f", device.sysSetup.latitude, device.sysSetup.longitude));
	}

	/** uartNo counts from 1 */
	public boolean sycCmdSet_UART(int uartNo) {
		UartSetup us = device.uartSetup[uartNo - 1];
		return set("UART" + uartNo, us.baudrate + "," + us.databits + "," + us.stopbits + "," + us.parity + "," + us.flowCtrl);
	}

	public boolean sycCmdSet_MODBUS(int uartNo) {
		return set("MODBUS" + uartNo, device.uartSetup[uartNo - 1].proto);
	}

	/** heartbeat of a UART */
	public boolean sycCmdSet_HEART(int uartNo) {
		UartSetup us = device.uartSetup[uartNo - 1];
		return set("HEART" + uartNo, us.heartBeatTime + "," + str(us.heartBeatCode));
	}

	/** heartbeat of a socket */
	public boolean sycCmdSet_HEART(String sockName) {
		SockSetup ss = device.findSockSetup(sockName);
		return set("HEART" + sockName, onOff(ss.heartBeatEn) + "," + ss.heartBeatTime + "," + str(ss.heartBeatSerial));
	}

	public boolean sycCmdSet_NETP(String sockName) {
		SockSetup ss = device.findSockSetup(sockName);
		return set("NETP" + sockName, ss.protocol + "," + ss.servAddress + "," + ss.servPort + "," + ss.localPort + ","
				+ ss.connectMode + "," + ss.timeOut + "," + ss.rout);
	}

	public boolean sycCmdSet_TCPTO(String sockName) {
		return set("TCPTO" + sockName, device.findSockSetup(sockName).timeOut + "");
	}

	public boolean sycCmdSet_NETPENC(String sockName) {
		SockSetup ss = device.findSockSetup(sockName);
		return set("NETPENC" + sockName, ss.security + "," + str(ss.secuKey));
	}

	public boolean sycCmdSet_NREGEN(String sockName) {
		return set("NREGEN" + sockName, onOff(device.findSockSetup(sockName).registMode != 0));
	}

	public boolean sycCmdSet_NREGSND(String sockName) {
		int mode = device.findSockSetup(sockName).registMode;
		return set("NREGSND" + sockName, mode == 1 ? "LINK" : mode == 2 ? "DATA" : "BOTH");
	}

	public boolean sycCmdSet_NREGDT(String sockName) {
		return set("NREGDT" + sockName, str(device.findSockSetup(sockName).registCode));
	}

	public boolean sycCmdSet_NETPIDEN(String sockName) {
		return set("NETPIDEN" + sockName, onOff(device.findSockSetup(sockName).dataTagEn));
	}

	public boolean sycCmdSet_NETPID(String sockName) {
		return set("NETPID" + sockName, str(device.findSockSetup(sockName).dataTag));
	}

	public boolean sycCmdSet_HTPTP(String sockName) {
		return set("HTPTP" + sockName, str(device.findSockSetup(sockName).httpType));
	}

	public boolean sycCmdSet_HTPURL(String sockName) {
		return set("HTPURL" + sockName, str(device.findSockSetup(sockName).httpPath));
	}

	public boolean sycCmdSet_HTPHEAD(String sockName) {
		SockSetup ss = device.findSockSetup(sockName);
		return set("HTPHEAD" + sockName, str(ss.httpVersion) + "," + str(ss.httpOther));
	}

	public boolean sycCmdSet_WEBSOCKET(String sockName) {
		SockSetup ss = device.findSockSetup(sockName);
		return set("WEBSOCKET" + sockName, ss.pingTime + "," + ss.wsPath + "," + ss.wsProtocol);
	}

	public boolean sycCmdSet_MQTOPIC(String sockName) {
		SockSetup ss = device.findSockSetup(sockName);
		return set("MQTOPIC" + sockName, ss.mqPublishTopic + "," + ss.mqSubscribeTopic);
	}

	public boolean sycCmdSet_MQLOGIN(String sockName) {
		SockSetup ss = device.findSockSetup(sockName);
		return set("MQLOGIN" + sockName, ss.mqUser + "," + ss.mqPasswd);
	}

	public boolean sycCmdSet_MQID(String sockName) {
		return set("MQID" + sockName, device.findSockSetup(sockName).mqClientID);
	}

	public boolean sycCmdSet_TOPIC(String sockName) {
		SockSetup ss = device.findSockSetup(sockName);
		return set("TOPIC" + sockName, ss.uploadTopic + "," + ss.downTopic);
	}

	public boolean sycCmdSet_DEVICE(String sockName) {
		SockSetup ss = device.findSockSetup(sockName);
		return set("DEVICE" + sockName, ss.deviceName + "," + ss.deviceSecret);
	}

	public boolean sycCmdSet_PRODUCT(String sockName) {
		SockSetup ss = device.findSockSetup(sockName);
		return set("PRODUCT" + sockName, ss.productKey + "," + ss.productSecret);
	}

	public boolean sycCmdSet_ACCESS(String sockName) {
		return set("ACCESS" + sockName, device.findSockSetup(sockName).accessMode + "");
	}

	// ---------------------------------------------------------------- script parameters

	/**
	 * Reads the script parameters: "+ok=n" and then n lines "key,type,value" (type 0 number,
	 * 1 string, 2 hex bytes "01 02", 3 boolean 0/1).
	 */
	public boolean sycCmdGet_FLSPARA() {
		String v = atCmd("FLSPARA");
		if (v == null) {
			return false;
		}
		kvList.clear();
		String[] lines = v.split("\r\n");
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].isEmpty()) {
				continue;
			}
			String[] f = fields(lines[i], 3);
			int type = EUtil.strToi(f[1]);
			if (type == KeyValue.TYPE_NUMBER) {
				kvList.add(new KeyValue(f[0], type, EUtil.strToi(f[2])));
			} else if (type == KeyValue.TYPE_BOOLEAN) {
				kvList.add(new KeyValue(f[0], type, f[2].equals("1")));
			} else {
				kvList.add(new KeyValue(f[0], type, f[2]));
			}
		}
		return true;
	}

	/**
	 * Writes one parameter, or with a null key stores the written parameters in the module's
	 * flash.
	 */
	public boolean sycCmdSet_FLSPARA(String key) {
		if (key == null) {
			return set("FLSPARA", "SAVE");
		}
		KeyValue kv = findKeyValue(key);
		if (kv == null) {
			return false;
		}
		String value;
		if (kv.type == KeyValue.TYPE_NUMBER) {
			value = kv.valueInt + "";
		} else if (kv.type == KeyValue.TYPE_BOOLEAN) {
			value = kv.valueBool ? "1" : "0";
		} else {
			value = str(kv.valueStr);
		}
		return set("FLSPARA", kv.key + "," + kv.type + "," + value);
	}

	public KeyValue findKeyValue(String key) {
		for (int i = 0; i < kvList.size(); i++) {
			if (kvList.get(i).key.equals(key)) {
				return kvList.get(i);
			}
		}
		return null;
	}

	public void delKeyValue(String key) {
		KeyValue kv = findKeyValue(key);
		if (kv != null) {
			kvList.remove(kv);
		}
	}
}

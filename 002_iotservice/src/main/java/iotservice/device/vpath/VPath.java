package iotservice.device.vpath;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import util.EUtil;

/**
 * A data tunnel between this program and one socket of a module.
 * type: 0 VCom, 1 VThrough, 2 VPathD2D, 3 VNet, 4 VnetP2P.
 * state: 0 idle, 1 connect sent to the bridge, 2 Hello sent, 3 connected, 4 module confirmed.
 */
public abstract class VPath {
	public int type;
	public String devMac = "";
	public String sockName = "";
	public String vpTag = "";
	public String peerIp = "";
	public int peerPort;
	public String rout = "";
	public int vpIdx;
	public int state;
	public boolean isLocal;
	public boolean plcSupport;
	public String sid = "";
	public long lastTime;
	public VPathCB callback;
	public long statisSend;
	public long statisRecv;

	public long getStatisRecv(){
		return statisRecv;
	}

	public long getStatisSend(){
		return statisSend;
	}

	/**
	 * ms to wait for the bridge's connect confirm; GPRS modules get longer.
	 */
	public static int getConnectTimeout(String mac){
		return isGPort(mac) ? 60000 : 30000;
	}

	/**
	 * ms without a module heartbeat before the path counts as lost. Longer than the 30 s the
	 * service waits before it sends its own heartbeat in state 4.
	 */
	public static int getHeatBeatTimeout(String mac){
		return isGPort(mac) ? 120000 : 65000;
	}

	private static boolean isGPort(String mac){
		Device dev = DevManager.sharedInstance().findDeviceByMac(mac);
		return dev != null && dev.status.productID != null && DevType.isGPort(dev.status.productID);
	}

	/**
	 * High throughput (PLC mode) needs the vendor's authorisation of the module; this build holds
	 * no authorised module, so the mode stays off (NEEDAUTHOR).
	 */
	public static boolean plcWhiteList(String mac){
		return false;
	}

	/**
	 * The module's PLC key counts only for an authorised module.
	 */
	public boolean _checkPLCKey(String plcKey, String devMac){
		return !EUtil.isBlank(plcKey) && plcWhiteList(devMac);
	}

	public abstract void doVPathAdd(Device dev, String sockName, JcmdCB cb);
	public abstract void setCallback(VPathCB cb);
	public abstract void doConnect();
	public abstract void didConfirmed();
	public abstract void didConnected();
	public abstract void didDisconnect();
	public abstract void doSend(byte[] data);
	public abstract void didRecv(byte[] data, int sn);
	public abstract void checkTimeout();
	public abstract void doStop();
}

package iotservice.device.vpath;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.main.Resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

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

	/*MACs allowed to use the high throughput (PLC) mode, one a line*/
	public static String plcWhiteListFile = "plcWhiteList.txt";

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
	 * True if the MAC is listed in the authorisation list (res/plcWhiteList.txt).
	 */
	public static boolean plcWhiteList(String mac){
		if(EUtil.isBlank(mac))
			return false;
		File f = new File(Resource.resFold+plcWhiteListFile);
		if(!f.exists())
			return false;
		try{
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
			try{
				String line;
				while((line = br.readLine()) != null){
					if(line.trim().equalsIgnoreCase(mac))
						return true;
				}
			}finally{
				br.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A module's PLC key is accepted for an authorised MAC whose key is the upper-case hex MD5
	 * of the MAC.
	 */
	public boolean _checkPLCKey(String plcKey, String devMac){
		if(EUtil.isBlank(plcKey) || !plcWhiteList(devMac))
			return false;
		try{
			byte[] md = MessageDigest.getInstance("MD5").digest(devMac.toUpperCase().getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<md.length; i++)
				sb.append(String.format("%02X", md[i]&0xff));
			return sb.toString().equalsIgnoreCase(plcKey);
		}catch(Exception e){
			return false;
		}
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

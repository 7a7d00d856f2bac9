/*
 * Moves one virtual network path through numbered states: doConnect sets 1, didConfirmed sets 2,
 * didConnected sets 3, and a module confirm sets 4. checkTimeout() acts as the periodic tick that
 * retries, resends hellos and heartbeats, and drops stale links. Separately, vnetSetup records
 * whether the driver has added the adapter; checkTimeout() resends the add request every 5 seconds
 * until VComDriverService reports success through vnetSetupUpdate(true). Packets from the driver
 * arrive through doSend() and leave through ItfManager, while unwrapped module frames go back to
 * the driver.
 */
package iotservice.device.vpath;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.itf.DalnoVelHelper;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;
import iotservice.protocol.BridgeProto;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import util.EUtil;

/**
 * Virtual network: the driver's virtual adapter on this PC <-> the module's LAN (PLC IPs).
 * Same lifecycle as VCom; packets go to the driver as VNet data frames.
 */
public class VNet extends VPath {
	private static Logger logger = Logger.getLogger(VNet.class);

	public String plcIp = "";
	public String vnetIp = "";
	public String vnetMask = "";
	public boolean supportPLC = false;

	/**
	 * At 0, checkTimeout() retries doVNetSetup(). The value -1, set on removal, stops those
	 * retries. The driver service resets it to 0 after a reconnect, so the adapter is added again.
	 */
	private int vnetSetup = 0;//0:not yet 1:done -1:removed
	private long lastSetupTime;

	public VNet(String devMac, String sockName, String vpTag, String plcIp, String vnetIp, String vnetMask,
			String devIp, int devPort, boolean isLocal, int vpIdx, boolean plcSupport){
		this.type = 3;
		this.devMac = devMac;
		this.sockName = sockName;
		this.vpTag = vpTag;
		this.plcIp = plcIp;
		this.vnetIp = vnetIp;
		this.vnetMask = vnetMask;
		this.peerIp = devIp;
		this.peerPort = devPort;
		this.isLocal = isLocal;
		this.rout = "";
		this.vpIdx = vpIdx;
		// Local paths start in state 3, so doConnect() skips them, and only the state 4 heartbeat
		// timeout can disconnect them.
		this.state = isLocal ? 3 : 0;
		this.plcSupport = plcSupport;
	}

	public void doVNetSetup(){
		lastSetupTime = EUtil.getNowMillis();
		VPathProto proto = VPathProto.dataVNetCfgDriver("add", vnetIp, vnetMask);
		VComDriverService.sharedInstance().send(ByteBuffer.wrap(proto.dataSend));
	}

	public void vnetSetupUpdate(boolean ud){
		vnetSetup = ud ? 1 : 0;
	}

	public void doVNetRemove(){
		vnetSetup = -1;
		VPathProto proto = VPathProto.dataVNetCfgDriver("delete", vnetIp, vnetMask);
		VComDriverService.sharedInstance().send(ByteBuffer.wrap(proto.dataSend));
	}

	@Override
	public void doVPathAdd(Device dev, String sockName, JcmdCB cb){
		Prof prof = Prof.sharedInstance();
		SockSetup sock = dev.findSockSetup(sockName);
		if(sock == null){
			sock = new SockSetup(sockName, dev.status.productID);
		}
		String servIp = EUtil.getServerIp(((dev.localIp != null && !dev.localIp.equals("")) ? dev.localIp : dev.status.ipAddress));
		if(servIp == null || !dev.isLocal){
			servIp = "0.0.0.0";
		}
		sock.vpTag = vpTag;
		sock.protocol = "UDP-CLIENT";
		sock.servAddress = servIp;
		sock.servPort = prof.vcomDataUdpPort;
		// Products with a buffer of up to 1400 bytes get 1400; larger ones get 2500.
		sock.bufSize = DevType.getBufferSize(dev.status.productID) <= 1400 ? 1400 : 2500;
		sock.vcomEn = 1;
		sock.localPort = peerPort;
		sock.rout = rout;
		sock.vnetMac = VPathManager.sharedInstance().getVNetMac();
		dev.doAddSock(5000, cb, sock);
	}

	@Override
	public void setCallback(VPathCB cb){
		this.callback = cb;
	}

	private String nameTag(){
		// Sockets A, B and C that carry a tag (case-insensitive) are named "socket-tag", so "b"
		// with vpTag "plc1" gives "b-plc1"; other sockets use the plain name.
		if(!EUtil.isBlank(vpTag) && (sockName.equalsIgnoreCase("A") || sockName.equalsIgnoreCase("B") || sockName.equalsIgnoreCase("C")))
			return sockName+"-"+vpTag;
		return sockName;
	}

	@Override
	public void doConnect(){
		// Runs only from states 0 to 2, only for remote paths, and only while DevManager knows the
		// device.
		if(state < 3 && !isLocal && DevManager.sharedInstance().findDeviceByMac(devMac) != null){
			DalnoVelHelper.doVpathConnect(devMac, nameTag(), null);
			state = 1;
			lastTime = EUtil.getNowMillis();
		}
	}

	@Override
	public void didConfirmed(){
		logger.info("VNet SID:"+sid+",Confirmed!");
		ItfManager.sharedInstance().sendVPath(isLocal, EUtil.stringToByte(BridgeProto.packVpathHello(nameTag()), "utf-8"), this);
		state = 2;
		lastTime = EUtil.getNowMillis();
	}

	@Override
	public void didConnected(){
		logger.info("VNet SID:"+sid+",connected!");
		state = 3;
		lastTime = EUtil.getNowMillis();
	}

	@Override
	public void didDisconnect(){
		logger.info("VNet SID:"+sid+",disconnected!");
		state = isLocal ? 3 : 0;
		if(callback != null)
			callback.cb(0, null);
	}

	@Override
	public void doSend(byte[] data){
		ItfManager.sharedInstance().sendVPath(isLocal, data, this);
		// Command frames are not counted as payload sent.
		if(!VPathProto.cmdModuleIsCmd(data))
			statisSend += data.length;
	}

	private String checkPLCKey(String str){
		try{
			JSONObject pl = new JSONObject(str).getJSONObject("PL");
			// supportPLC is only ever set here, never cleared.
			if(pl.has("PLCKey") && _checkPLCKey(pl.getString("PLCKey"), devMac)){
				supportPLC = true;
				return pl.getString("PLCKey");
			}
		}catch(Exception e){
			logger.warn("PLCKey: "+e.getMessage());
		}
		return null;
	}

	@Override
	public void didRecv(byte[] data, int sn){
		String str = EUtil.byteToString(data, "utf-8");
		// Control messages are told apart from raw packets by text search. A frame counts as JSON
		// when it contains the quoted keys "CID" and "SN". It is then classed by whether 22026 or
		// 22028 appears anywhere in it, and 22026 is checked first.
		boolean json = str != null && str.indexOf("\"CID\"") >= 0 && str.indexOf("\"SN\"") >= 0;
		if(json && str.indexOf("22026") >= 0){
			// The reply carries the PLC key, or null when none was valid.
			String cmd = BridgeProto.packVpathHelloOk(nameTag(), checkPLCKey(str));
			ItfManager.sharedInstance().sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
		}else if(json && str.indexOf("22028") >= 0){
			// 22028 always completes the connection, but it is answered only when a valid PLC key
			// came with it.
			String plcKey = checkPLCKey(str);
			if(!EUtil.isBlank(plcKey)){
				String cmd = BridgeProto.packVpathHelloOk(nameTag(), plcKey);
				ItfManager.sharedInstance().sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
			}
			didConnected();
		}else{
			// Anything else is parsed as a VNet frame, and a null parse is dropped.
			VPathProto proto = VPathProto.dataVNetFromModule(ByteBuffer.wrap(data), 0);
			if(proto == null)
				return;
			if(proto.dataSend != null && proto.dataSend.length > 0){
				VComDriverService.sharedInstance().send(ByteBuffer.wrap(proto.dataSend));
				// Received bytes are counted without the VPathProto header.
				statisRecv += proto.dataSend.length-VPathProto.HEAD_LEN;
			}else if(proto.method.equals("moduleConfirm")){
				lastTime = EUtil.getNowMillis();
				// The callback fires only on the change into state 4, not on every confirm.
				if(state != 4){
					state = 4;
					if(callback != null)
						callback.cb(4, null);
				}
			}
		}
	}

	@Override
	public void checkTimeout(){
		long now = EUtil.getNowMillis();
		// Retries adding the adapter every 5 seconds until the driver confirms it.
		if(vnetSetup == 0 && now-5000 > lastSetupTime){
			doVNetSetup();
		}
		// Only the first matching branch runs, so a tick either disconnects or sends: a hello in
		// state 2, a heartbeat in state 3, and in state 4 a heartbeat only after 30 seconds
		// without a confirm.
		if(state == 1 && now-lastTime > VPath.getConnectTimeout(devMac) && !isLocal){
			didDisconnect();
		}else if(state == 2 && now-lastTime > 10000 && !isLocal){
			didDisconnect();
		}else if(state == 3 && now-lastTime > VPath.getHeatBeatTimeout(devMac) && !isLocal){
			didDisconnect();
		}else if(state == 4 && now-lastTime > VPath.getHeatBeatTimeout(devMac)){
			didDisconnect();
		}else if(state == 2){
			ItfManager.sharedInstance().sendVPath(isLocal, EUtil.stringToByte(BridgeProto.packVpathHello(nameTag()), "utf-8"), this);
		}else if(state == 3 || (state == 4 && now-lastTime > 30*1000)){
			ItfManager.sharedInstance().sendVPath(isLocal, VPathProto.dataForHeartBeat(false, vpIdx).dataSend, this);
		}else if(state == 0){
			Device dev = DevManager.sharedInstance().findDeviceByMac(devMac);
			if(dev != null && dev.isOnline)
				doConnect();
		}
	}

	@Override
	public void doStop(){
	}
}

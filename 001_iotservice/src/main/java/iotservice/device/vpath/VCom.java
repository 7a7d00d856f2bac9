/*
 * Manages one virtual serial port path between a device socket and a local driver. It adds or
 * deletes port comNo with the driver service and configures the device socket as a UDP client. It
 * moves through states 0 to 4, driven by doConnect, didConfirmed, didConnected, didRecv and the
 * periodic checkTimeout. Outgoing data from doSend either goes straight out or is batched by a
 * timer until the send delay passes. When PLC mode is on for a remote path, sends are framed with
 * an "hfvcom" prefix and sequence number, and received sequence numbers are acked or nak'd.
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
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class VCom extends VPath{


	private static Logger logger = Logger.getLogger(VCom.class);
	
	public int comNo = 0;
	private int vcomSetup = 0;//0:haven't setup 1:setup -1:removed
	private long lastSetupTime;

	/**
	 * Recent sequence numbers received in PLC mode, used by finishedSN to drop repeats and detect
	 * gaps; cleared after 1 s without a new entry and capped at 25 entries.
	 */
	private ArrayList<VPSN> snList = new ArrayList<VPSN>();

	/**
	 * Set true by checkPLCKey once a PLCKey passes _checkPLCKey; enables framed sends and sequence
	 * checking on remote paths.
	 */
	public boolean supportPLC = false;
	/**
	 * Outgoing sequence counter; only its low 16 bits are written, high byte first.
	 */
	private int vcomSN = 0;
	/**
	 * Set when a moduleConfirm reports localHFVCOM; local non-command data then goes through
	 * VComTcpServer instead of ItfManager.
	 */
	private boolean localHFVCOM = false;
	
	/**
	 * A local path starts in state 3, skipping the connect and hello steps, while a remote one
	 * starts at 0 and waits for checkTimeout to call doConnect.
	 */
	public VCom(int comNo,String devMac,String sockName,String devIp,int devPort,boolean isLocal,String rout,int vpIdx,boolean plcSupport){
		this.type = 0;
		this.comNo = comNo;
		this.devMac = devMac;
		this.sockName = sockName;
		this.vpTag = "";
		this.peerIp = devIp;
		this.peerPort = devPort;
		this.isLocal = isLocal;
		this.rout = rout;
		this.vpIdx = vpIdx;
		if(isLocal){
			this.state = 3;
		}else{
			this.state = 0;
		}
		this.plcSupport = plcSupport;
	}
	
	/**
	 * Same as the other constructor but also takes a vpTag, which is appended to socket names A, B
	 * or C when naming the path.
	 */
	public VCom(int comNo,String devMac,String sockName,String vpTag,String devIp,int devPort,boolean isLocal,String rout,int vpIdx,boolean plcSupport){
		this.type = 0;
		this.comNo = comNo;
		this.devMac = devMac;
		this.sockName = sockName;
		this.vpTag = vpTag;
		this.peerIp = devIp;
		this.peerPort = devPort;
		this.isLocal = isLocal;
		this.rout = rout;
		this.vpIdx = vpIdx;
		if(isLocal){
			this.state = 3;
		}else{
			this.state = 0;
		}
		this.plcSupport = plcSupport;
	}
	
	
	
	/**
	 * lastSetupTime is stamped before sending, so checkTimeout retries at most every 5 s while
	 * vcomSetup stays 0. A comNo of 0 or less sends nothing.
	 */
	public void doVcomSetup(){
		if(comNo > 0){
			lastSetupTime = EUtil.getNowMillis();
			VPathProto proto = VPathProto.dataCfgDriver("add",comNo);
			if(proto != null && proto.dataSend != null && proto.dataSend.length > 0){
				VComDriverService driver = VComDriverService.sharedInstance();
				driver.send(ByteBuffer.wrap(proto.dataSend));
			}
		}
	}
	

	public void vcomSetupUpdate(boolean ud){
		vcomSetup = ud ? 1 : 0;
	}
	public boolean isVcomSetup(){
		return vcomSetup == 1 ? true : false;
	}

	public void doVcomRemove(){
		if(comNo > 0){
			// Setting -1 before the delete request also stops checkTimeout from re-adding the
			// port.
			vcomSetup = -1;
			VPathProto proto = VPathProto.dataCfgDriver("delete", comNo);
			if(proto != null && proto.dataSend != null && proto.dataSend.length > 0){
				VComDriverService driver = VComDriverService.sharedInstance();
				driver.send(ByteBuffer.wrap(proto.dataSend));
			}
		}
	}
	
	public boolean vpTcpSupport = false;
	@Override
	public void doVPathAdd(Device dev,String sockName,JcmdCB cb){
		logger.info("Add Vcom:1");
		Prof prof = Prof.sharedInstance();
		SockSetup sock = dev.findSockSetup(sockName);
		if(sock == null){
			sock = new SockSetup(sockName, dev.status.productID);
		}
		logger.info("Add Vcom:2");
		
		String servIp = EUtil.getServerIp(((dev.localIp != null && !dev.localIp.equals("")) ? dev.localIp : dev.status.ipAddress));
		if(!dev.isLocal){
			servIp = "0.0.0.0";
		}
		
		sock.vpTag = vpTag;
		sock.protocol = "UDP-CLIENT";
		sock.servAddress = servIp;
		sock.servPort = prof.vcomDataUdpPort;
		// Devices whose buffer size is 1400 or less get 1400; larger ones get 2500.
		if(DevType.getBufferSize(dev.status.productID) <= (1400)){
			sock.bufSize = 1400;
		}else{
			sock.bufSize = 2500;
		}
		
		sock.vcomEn = 1;
		sock.vcomTcp = vpTcpSupport;
		sock.localPort = peerPort;
		sock.rout = rout;
		
		logger.info("Add Vcom:3");
		dev.doAddSock(5000,cb,sock);
	}
	
	@Override
	public void setCallback(VPathCB cb){
		this.callback = cb;
	}
	
	@Override
	public void doConnect(){
		// Only remote paths in states 0 to 2 connect; state 1 and a fresh lastTime let
		// checkTimeout expire the attempt after the connect timeout.
		if(this.state < 3 && !isLocal){
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(devMac);
			if(dev != null){
				String nameTag = sockName;
				// Sockets A, B and C get a "-vpTag" suffix when vpTag is not blank; for example
				// socket A with tag x becomes A-x.
				if(!EUtil.isBlank(vpTag) && (sockName.equalsIgnoreCase("A") || sockName.equalsIgnoreCase("B") || sockName.equalsIgnoreCase("C"))){
					nameTag += "-"+vpTag;
				}
				DalnoVelHelper.doVpathConnect(devMac, nameTag, null);
				state = 1;
				this.lastTime = EUtil.getNowMillis();
			}
		}
	}
	
	@Override
	public void didConfirmed(){
		logger.info("VCom SID:"+sid+",Confirmed!");
		String nameTag = sockName;
		if(!EUtil.isBlank(vpTag) && (sockName.equalsIgnoreCase("A") || sockName.equalsIgnoreCase("B") || sockName.equalsIgnoreCase("C"))){
			nameTag += "-"+vpTag;
		}
		// After this hello the path sits in state 2, where checkTimeout resends the hello on each
		// call for up to 10 s and then disconnects remote paths.
		String cmd = BridgeProto.packVpathHello(nameTag);

		ItfManager itfMan = ItfManager.sharedInstance();
		itfMan.sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
		this.state = 2;
		this.lastTime = EUtil.getNowMillis();
	}
	
	@Override
	public void didConnected(){
		logger.info("VCom SID:"+sid+",connected!");
		this.state = 3;
		this.lastTime = EUtil.getNowMillis();
	}
	
	@Override
	public void didDisconnect(){
		logger.info("VCom SID:"+sid+",disconnected!");
		// Local paths fall back to state 3 rather than 0 since they never run the connect step;
		// both cases report code 0 to the callback.
		if(isLocal){
			this.state = 3;
			if(callback != null){
				callback.cb(0,null);
			}
		}else{
			this.state = 0;
			if(callback != null){
				callback.cb(0,null);
			}
		}
	}
	
	/**
	 * Bytes queued by sendDelay and not yet flushed, guarded by this object's lock.
	 */
	byte[] sendDelaybuf = null;
	Timer sendDelayTimer = null;
	/**
	 * Time of the latest queued chunk; since the flush waits vcomSendDelay past it, a steady
	 * stream keeps postponing the flush.
	 */
	long lastPutTime = 0;
	
	private synchronized void putSendDelayData(byte[] data){
		if(sendDelaybuf == null){
			sendDelaybuf = data;
		}else{
			// Appends by copying into a new array; 10 queued bytes plus 5 new give a 15-byte
			// buffer.
			byte[] dataTmp = new byte[sendDelaybuf.length+data.length];
			System.arraycopy(sendDelaybuf, 0, dataTmp, 0, sendDelaybuf.length);
			System.arraycopy(data, 0, dataTmp, sendDelaybuf.length, data.length);
			sendDelaybuf = dataTmp;
		}
		lastPutTime = EUtil.getNowMillis();
	}
	private synchronized int getSendDelayDataLen(){
		if(sendDelaybuf == null){
			return 0;
		}
		return sendDelaybuf.length;
	}
	
	/**
	 * Consecutive timer ticks with an empty buffer; reset on each flush.
	 */
	int emptyTimer = 0;
	private synchronized void sendDelay(byte[] data){
		final Prof prof = Prof.sharedInstance();
		if(sendDelayTimer == null){
			sendDelayTimer = new Timer();
			System.out.println("sendDelayTimer start...");
			// Ticks every vcomSendDelay/4 ms and flushes once nothing has been queued for
			// vcomSendDelay ms. After more than 100 empty ticks it stops, and the next send starts
			// a new timer. For example, a delay of 40 gives 10 ms ticks and a stop after about 1 s
			// idle. A vcomSendDelay below 4 uses a period of 1 ms.
			sendDelayTimer.schedule(new TimerTask(){//延时发送
				@Override
				public void run() {
					if(getSendDelayDataLen() > 0 && (EUtil.getNowMillis() - lastPutTime) >= prof.vcomSendDelay){
						// _sendDelayProc sends the whole buffer as one piece and clears it under
						// the lock.
						_sendDelayProc();
						emptyTimer = 0;
					}else if(getSendDelayDataLen() == 0){
						emptyTimer++;
						// The stop check is repeated under the lock so sendDelay cannot queue data
						// between the length check and the timer being cleared.
						synchronized(VCom.this){
							if(emptyTimer > 100 && getSendDelayDataLen() == 0){
								sendDelayTimer.cancel();
								sendDelayTimer.purge();
								sendDelayTimer = null;
								System.out.println("sendDelayTimer stopped!");
							}
						}
					}
				}
			},prof.vcomSendDelay,Math.max(1, prof.vcomSendDelay/4));
		}
		putSendDelayData(data);
	}
	private synchronized void _sendDelayProc(){
		_doSend(sendDelaybuf);
		sendDelaybuf = null;
		lastPutTime = 0;
	}
	private void _doSend(byte[] data){
		ItfManager itfMan = ItfManager.sharedInstance();

		boolean isCmd = VPathProto.cmdModuleIsCmd(data);
		// Remote PLC data is sent as "hfvcom", two sequence bytes, then the payload, three times
		// in a row; vcomSN 0x0102 gives bytes 0x01, 0x02 after the prefix.
		if(!isLocal && supportPLC && !isCmd){
			String str = "hfvcom";
			byte[] b = new byte[data.length+2+str.length()];
			byte[] bstr = str.getBytes();
			int pos = 0;
			System.arraycopy(bstr, 0, b, pos, bstr.length); pos += bstr.length;
			b[pos++] = (byte)((vcomSN&0xff00)>>8);
			b[pos++] = (byte)(vcomSN&0xff);
			System.arraycopy(data, 0, b, pos, data.length);

			itfMan.sendVPath(isLocal, b, this);
			itfMan.sendVPath(isLocal, b, this);
			itfMan.sendVPath(isLocal, b, this);

			vcomSN++;
		}
		else if(isLocal&&localHFVCOM&&!isCmd){

			// Local TCP mode sends to the VComTcpServer client at peerPort+1, the same port
			// checked when a moduleConfirm arrives.
			VComTcpServer vcomTcp = VComTcpServer.sharedInstance();
			vcomTcp.send(data, peerIp, peerPort+1);
		}else{
			itfMan.sendVPath(isLocal, data, this);
		}
	}
	@Override
	public void doSend(byte[] data){
		Prof prof = Prof.sharedInstance();
		boolean isCmd = VPathProto.cmdModuleIsCmd(data);

		// Command frames bypass the delay and are not counted in statisSend; other data with a
		// positive vcomSendDelay is counted when queued, not when flushed.
		if(prof.vcomSendDelay > 0&& !isCmd){
			sendDelay(data);
			this.statisSend += data.length;
		}else{
			_doSend(data);
			if(!isCmd){
				this.statisSend += data.length;
			}
		}
	}
	private void vpsnCheckTimeout(){
		long now = EUtil.getNowMillis();
		// The whole history is dropped when its newest entry is at least 1000 ms old, so a stalled
		// sequence restarts.
		if(snList.size() > 0 && now - snList.get(snList.size()-1).time >= 1000){
			snList = new ArrayList<VPSN>();
		}
	}
	
	/**
	 * Returns -1 for a number already seen, -2 when it is the first or one past the last (255
	 * wraps to 0), and otherwise the last seen number to mark a gap. With last 7, sn 8 is added
	 * and gives -2, while sn 10 gives 7.
	 */
	private int finishedSN(int sn){
		vpsnCheckTimeout();
		for(int i=0;i<snList.size();i++){
			if(snList.get(i).sn == sn){
				return -1;//finished
			}
		}
		if(snList.size() > 0){
			int lastsn = snList.get(snList.size()-1).sn;
			System.out.println("finishedSN lastsn:"+lastsn);
			if((lastsn+1 == sn) || (lastsn == 255 && sn==0) ){
				System.out.println("finishedSN add:"+sn);
				snList.add(new VPSN(sn));
				if(snList.size() > 25){
					System.out.println("finishedSN remove:");
					snList.remove(0);
				}
			}else{
				System.out.println("finishedSN lost:lastsn="+lastsn);
				return lastsn;//lost
			}
		}else{
			System.out.println("finishedSN add:"+sn);
			snList.add(new VPSN(sn));
		}
		return -2;//normal
	}
	/**
	 * Builds "hfvack" or "hfvnak" followed by a zero byte and the low byte of sn; indexes 6 and 7
	 * follow the six-byte header.
	 */
	private void sendFrameCmf(int sn,boolean ack){
		String hd = null;
		if(ack){
			System.out.println("hfvack:"+sn);
			hd = "hfvack";
		}else{
			System.out.println("hfvnak:"+sn);
			hd = "hfvnak";
		}
		byte[] b = EUtil.stringToByte(hd, "utf-8");
		byte[] data = new byte[b.length+2];
		System.arraycopy(b, 0, data, 0, b.length);
		data[6] = 0;
		data[7] = (byte) (sn & 0xff);
		
		ItfManager itfMan = ItfManager.sharedInstance();
		itfMan.sendVPath(isLocal,data,this);
	}
	/**
	 * If _checkPLCKey accepts PL.PLCKey for this MAC, PLC mode turns on and the key is returned;
	 * otherwise null, also when PL is missing or the JSON is malformed.
	 */
	private String checkPLCKey(String str){
		try {
			JSONObject json = new JSONObject(str);
			JSONObject jsonPL = json.getJSONObject("PL");
			if(jsonPL.has("PLCKey")){
				String plcKey = jsonPL.getString("PLCKey");
				if(_checkPLCKey(plcKey,devMac)){
					supportPLC = true;
					System.out.println("Check PLCKey ok:"+plcKey);
					return plcKey;
				}else{
					System.out.println("_checkPLCKey NOT OK!");
				}
			}else{
				System.out.println("Check Has no PLCKey!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("Check PLCKey failed!");
		return null;
	}
	@Override
	public void didRecv(byte[] data,int sn){
		String str = EUtil.byteToString(data, "utf-8");
		// The first text match is answered with a hello-ok even when no key was accepted and
		// plcKey is null.
		if(str != null && str.indexOf("\"CID\"")>=0 && str.indexOf("22026") >= 0&& str.indexOf("\"SN\"")>=0){
			System.out.println("didRecv str:"+str);
			String nameTag = sockName;
			if(!EUtil.isBlank(vpTag) && (sockName.equalsIgnoreCase("A") || sockName.equalsIgnoreCase("B") || sockName.equalsIgnoreCase("C"))){
				nameTag += "-"+vpTag;
			}
			String plcKey = checkPLCKey(str);
			String cmd = BridgeProto.packVpathHelloOk(nameTag,plcKey);

			ItfManager itfMan = ItfManager.sharedInstance();
			itfMan.sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
		}else if(str != null && str.indexOf("\"CID\"")>=0 && str.indexOf("22028") >= 0&& str.indexOf("\"SN\"")>=0){
			System.out.println("didRecv str:"+str);
			String nameTag = sockName;
			if(!EUtil.isBlank(vpTag) && (sockName.equalsIgnoreCase("A") || sockName.equalsIgnoreCase("B") || sockName.equalsIgnoreCase("C"))){
				nameTag += "-"+vpTag;
			}
			String plcKey = checkPLCKey(str);
			// The second match replies only with an accepted key, and in either case moves the
			// path to state 3.
			if(!EUtil.isBlank(plcKey)){
				String cmd = BridgeProto.packVpathHelloOk(nameTag,plcKey);

				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
			}

			didConnected();
		}else{
			VPathProto proto = VPathProto.dataFromModule(ByteBuffer.wrap(data),comNo);
			
			if(proto != null){
				System.out.println("VCom Recv");
				if(proto.dataSend != null && proto.dataSend.length > 0){
					
					// For remote PLC paths, a repeat is dropped, a gap gets a nak for the number
					// after the last seen (255 wraps to 0) and the frame is discarded, and an
					// in-order frame is acked before forwarding.
					if(!isLocal && supportPLC){
						int state = finishedSN(sn);
						if(state == -1){
							return;//finished
						}else if(state >= 0){
							int lostsn = state+1;
							if(lostsn > 255){
								lostsn = 0;
							}
							sendFrameCmf(lostsn,false);
							return;
						}
						sendFrameCmf(sn,true);		
					}
					System.out.println("VCom Recv::data:"+proto.dataSend.length+"SN:"+sn);
					VComDriverService driver = VComDriverService.sharedInstance();
					driver.send(ByteBuffer.wrap(proto.dataSend));
					this.statisRecv += (proto.dataSend.length-7);
				}else if(proto.method.equals("moduleConfirm")){
					// In state 4 a moduleConfirm only refreshes lastTime; otherwise it moves the
					// path to state 4 and reports code 4 to the callback.
					if(this.state == 4){
						logger.info("VCom SID:"+sid+",Recv HeartBeat!");
						this.lastTime = EUtil.getNowMillis();
						
					}else{
						logger.info("VCom SID:"+sid+",connected_2!");
						// In local TCP mode the move to state 4 waits until VComTcpServer has a
						// client at peerPort+1; a later confirm tries again.
						if(proto.localHFVCOM){
							localHFVCOM = true;
							VComTcpServer vcomTcp = VComTcpServer.sharedInstance();
							if(vcomTcp.isClientConnected(peerIp, peerPort+1)){
								this.state = 4;
								this.lastTime = EUtil.getNowMillis();
								if(this.callback != null){
									this.callback.cb(4,null);
								}
							}
						}else{
							this.state = 4;
							this.lastTime = EUtil.getNowMillis();
							if(this.callback != null){
								this.callback.cb(4,null);
							}
						}
					}
				}
			}else{
				System.out.println("VCom Proto=NULL");
			}
		
		}
	}

	@Override
	public void doStop() {

	}
	
	@Override
	public void checkTimeout(){
		long now = EUtil.getNowMillis();
		if(vcomSetup == 0 && now-5000 > lastSetupTime){
			doVcomSetup();
		}
		if(this.state == 1 && (now-this.lastTime) > VPath.getConnectTimeout(this.devMac) && !isLocal){
			didDisconnect();
		}else if(this.state == 2 && (now-this.lastTime) > 10000 && !isLocal){
			didDisconnect();
		}else if(this.state == 3 && (now-this.lastTime) > VPath.getHeatBeatTimeout(this.devMac) && !isLocal){
			didDisconnect();
		}else if(this.state == 4 && (now-this.lastTime) > VPath.getHeatBeatTimeout(this.devMac)){
			didDisconnect();
		}else if(this.state == 2 && (now-this.lastTime) < 10000){
			String nameTag = sockName;
			if(!EUtil.isBlank(vpTag) && (sockName.equalsIgnoreCase("A") || sockName.equalsIgnoreCase("B") || sockName.equalsIgnoreCase("C"))){
				nameTag += "-"+vpTag;
			}
			String cmd = BridgeProto.packVpathHello(nameTag);

			ItfManager itfMan = ItfManager.sharedInstance();
			itfMan.sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
		}else if(this.state == 3 || (this.state == 4 && (now - lastTime) > 30*1000)){
			VPathProto proto = VPathProto.dataForHeartBeat(false, vpIdx);

			ItfManager itfMan = ItfManager.sharedInstance();
			itfMan.sendVPath(isLocal,proto.dataSend,this);
		}else if(this.state == 0){
			// A path at 0 reconnects only when its device is known and online.
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(devMac);
			if(dev != null && dev.isOnline){
				doConnect();
			}
		}
	}
	
}

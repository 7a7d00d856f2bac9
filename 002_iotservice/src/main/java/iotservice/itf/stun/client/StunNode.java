/*
 * Runs one side of a UDP hole-punching link between a device, a tool and an optional relay
 * ("turn") peer. The connect method that matches the profile type (2 for doConnect, 1 for
 * didRecvConnTrans, 3 for didTurnRecvConnTrans) asks the main server for both sides' addresses. It
 * then starts a thread in doSendHello that sends hello packets, or sweeps ports, until the
 * natListen callback sees a valid hello reply. Valid hellos move the peer's public address to each
 * packet's real source, and the synchronized state goes from CONN_START to SEND_HELLO, possibly
 * RECV_HELLO, then CONN_OK. Once connected, doSend and doHeartBeat share lastBeatSendTime, and
 * didRecvByte passes on non-heartbeat data from the peer's address only.
 */
package iotservice.itf.stun.client;

import iotservice.itf.stun.comm.SClient;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

import util.EUtil;
import util.KVList;

public class StunNode {
	private static Logger logger = Logger.getLogger(StunNode.class);
	//未连接前和连接断开后的状态
	public static final int STATE_DIS_CONN = -1;
	//开始连接时
	public static final int STATE_CONN_START = 0;
	//发送打洞包后
	public static final int STATE_CONN_SEND_HELLO = 1;
	//收到对方发过来的打洞包
	public static final int STATE_CONN_RECV_HELLO = 2;
	//形成连接
	public static final int STATE_CONN_OK = 4;
	//扫描
	public static final int STATE_SCANNING = 5;
	
	/**
	 * Holds this process's own type, id, IP/NAT types and addresses; doSendHello compares them
	 * with the peer's to choose a target.
	 */
	private SClient thisClient;
	/**
	 * Set only after a server reply passes the checks in a connect method; until then the receive
	 * callbacks ignore every packet.
	 */
	private SClient peerClient;
	
	private String secret; //获得服务器连接的密钥，两段通信用
	private int state;
	
	private NodeListenning nodeListen;
	private ItfNat itfNat;

	public interface NodeListenning{
		void didStateUpdate(int state);
		void didNatRecv(byte[] bRecv);
	}
	
	/**
	 * natListen is a field initializer, so it is already built when init receives it here. The
	 * listener is stored after the ItfNat thread starts, and every callback checks it for null, so
	 * early events just skip notification.
	 */
	public StunNode(NodeListenning cb) {
		setState(STATE_DIS_CONN);
		ClientProf prof = ClientProf.sharedInstance();
		
		thisClient = new SClient(prof.type, prof.id);

		itfNat = new ItfNat();
		boolean started = itfNat.init(natListen);
		if(started){
			new Thread(itfNat).start();
		}
		nodeListen = cb;
	}
	
	/**
	 * Stops only the transport; state and peer data are left as they are.
	 */
	public void doStop(){
		if(itfNat!=null){
			itfNat.doStop();
		}
	}
	
	/**
	 * Must run before the hello phase, because doSendHello's choice between local address, public
	 * address, port sweep or giving up reads these two values.
	 */
	public void setClientNatType(int ipType,int natType){
		thisClient.ipType = ipType;
		thisClient.natType = natType;
	}
	
	/**
	 * Handles server-style commands (hello 2005, hello reply 2006) and raw data bytes arriving on
	 * the ItfNat socket.
	 */
	private ItfNat.ItfNatListenning natListen = new ItfNat.ItfNatListenning() {

		@Override
		public void didRecvUnwaitingCmd(KVList kvl) {
			int cid = kvl.getIntValue("cid");
			
			//打洞包
			if(cid == 2005) {
				String rcvFromIp = kvl.getStringValue("fromIp");
				int rcvFromPort = kvl.getIntValue("fromPort");
				String rcvPeerId = kvl.getStringValue("peerId");
				String rcvSecret = kvl.getStringValue("secret");
				// A hello counts only if it names the current peer's id and carries the secret
				// from this connect attempt, so stale or foreign punches are dropped.
				if(peerClient!=null 	&& 
						rcvPeerId.equals(peerClient.clientId) && 
						rcvSecret.equals(secret) ){
						//secret有效
					if(peerClient.getNatPublicPort() != rcvFromPort){
						peerClient.setNatPublicPort(rcvFromPort);
					}
					if(!peerClient.getNatPublicIp().equals(rcvFromIp)){
						peerClient.setNatPublicIp(rcvFromIp);
					}
					// Only the first hello during SEND_HELLO moves the state; later hellos, even
					// after CONN_OK, still get a reply below.
					if(getState() == STATE_CONN_SEND_HELLO){ //收到了第一个打洞包
						setState(STATE_CONN_RECV_HELLO);
						logger.info ("StunClient State=STATE_CONN_RECV_HELLO!");
						if(nodeListen!=null){
							nodeListen.didStateUpdate(STATE_CONN_RECV_HELLO);
						}
					}
					//回复打洞包
					ClientProf prof = ClientProf.sharedInstance();
					String cmd = ClientMsg.cmdHelloRsp(prof.id,secret);
					// The reply goes to the address just learned, so the peer's hello loop can
					// finish with a 2006.
					itfNat.doSend(cmd.getBytes(),peerClient.getNatPublicIp(), peerClient.getNatPublicPort());
				}
			} 
			
			//回复打洞包
			if(cid == 2006) {
				String rcvFromIp = kvl.getStringValue("fromIp");
				int rcvFromPort = kvl.getIntValue("fromPort");
				String rcvPeerId = kvl.getStringValue("peerId");
				String rcvSecret = kvl.getStringValue("secret");
				//先判断secret是否一致，一致说明打洞成功
				if(peerClient!=null 	&& 
					rcvPeerId.equals(peerClient.clientId) && 
					rcvSecret.equals(secret) ){
					//secret有效
					if(peerClient.getNatPublicPort()!=rcvFromPort){
						peerClient.setNatPublicPort(rcvFromPort);
					}
					if(!peerClient.getNatPublicIp().equals(rcvFromIp)){
						peerClient.setNatPublicIp(rcvFromIp);
					}
					// A 2006 can arrive while still in SEND_HELLO, so RECV_HELLO may be skipped.
					if(getState()!=STATE_CONN_OK){
						setState(STATE_CONN_OK);
						logger.info ("StunClient State=STATE_CONN_OK!");
						if(nodeListen!=null){
							nodeListen.didStateUpdate(STATE_CONN_OK);
						}
					}
					// Counts as activity, so the next doHeartBeat within half the heartbeat period
					// sends nothing.
					lastBeatSendTime = EUtil.getNowMillis();
				}
			}
		}

		@Override
		public void didRecvByte(byte[] bRecv,String fromIp, int fromPort) {
			// Data is forwarded only after CONN_OK, and only if it comes from the peer's current
			// public IP and port; anything else is dropped silently.
			if(nodeListen!=null && getState()==STATE_CONN_OK){
				SClient peer = peerClient;
				if(peer == null || fromIp == null ||
						!fromIp.equals(peer.getNatPublicIp()) ||
						fromPort != peer.getNatPublicPort()){
					return;
				}
				// A heartbeat is "!" plus the secret. For secret "abc" the packet is the 4 bytes
				// "!abc", so the length test filters cheaply before decoding and comparing.
				if(bRecv.length == secret.length()+1){
					String str = EUtil.byteToString(bRecv,"utf-8");
					if(str.equals("!"+secret)){
						//收到心跳包
						return;
					}
				}
				nodeListen.didNatRecv(bRecv);
			}
		}
	};
	
	/**
	 * Time of the last send to the peer, in milliseconds, written by doSend and by a received
	 * 2006.
	 */
	private long lastBeatSendTime;
	/**
	 * Silently drops data unless connected. Every payload updates lastBeatSendTime, so normal
	 * traffic also holds off heartbeats.
	 */
	public void doSend(byte[] bSend) {
		if(itfNat!=null && getState()==STATE_CONN_OK){
			lastBeatSendTime = EUtil.getNowMillis();
			itfNat.doSend(bSend,peerClient.getNatPublicIp(), peerClient.getNatPublicPort());
		}
	}
	
	/**
	 * Meant to be called periodically from outside. With heartBeatTime 30000, a heartbeat goes out
	 * only if more than 15000 ms have passed since the last send.
	 */
	public void doHeartBeat(){
		long now = EUtil.getNowMillis();
		ClientProf prof = ClientProf.sharedInstance();
		if(getState() == STATE_CONN_OK){
			if(now - lastBeatSendTime > prof.heartBeatTime/2){
				String cmd = "!"+secret;
				doSend(cmd.getBytes());
				logger.info("***StunNode send HB***");
			}else{
				logger.info("***StunNode NOT HB***");
			}
		}else{
			logger.info("***State not connected***");
		}
	}
	
	/**
	 * Tool-side entry (profile type 2). It blocks for up to 10 s waiting for the main server's
	 * 2002 reply, then starts the hello thread if the reply matches.
	 */
	public void doConnect(String devId,String secret){
		ClientProf prof = ClientProf.sharedInstance();
		if(prof.type!=2){
			return;
		}
		this.secret = secret;
		
		//start connect
		String cmd = ClientMsg.cmdConnect(prof.id, devId,secret, prof.localIp, itfNat.getLocalPort());
		setState(STATE_CONN_START);
		if(nodeListen!=null){
			nodeListen.didStateUpdate(STATE_CONN_START);
		}
		logger.info ("StunClient (tool) State=STATE_CONN_START!");
		KVList kvlRsp = itfNat.doSendWait(2002, cmd, prof.mainServIp, prof.mainServPort, 10*1000);
		
		//check secret
		if(kvlRsp!=null){
			String rcvSecret = kvlRsp.getStringValue("secret");
			String rcvDevId = kvlRsp.getStringValue("devId");
			String rcvToolId = kvlRsp.getStringValue("toolId");
			String rcvTurnId = kvlRsp.getStringValue("turnId");
			
			// The reply must echo this attempt's secret, the requested device id and this tool's
			// id; any mismatch leaves peerClient unchanged and starts no hello thread.
			if(!EUtil.isBlank(rcvSecret) && rcvSecret.equals(secret) && 
					!EUtil.isBlank(rcvDevId) && rcvDevId.equals(devId) && 
					!EUtil.isBlank(rcvToolId) && rcvToolId.equals(thisClient.clientId)){
				
				// A blank turnId means the device is reached directly (type 1); otherwise the
				// relay is the peer (type 3).
				if(EUtil.isBlank(rcvTurnId)){
					//身份为直连peer
					peerClient = new SClient(1, devId);
				}else{
					//服务器做成turn转发
					peerClient = new SClient(3, rcvTurnId);
				}
				peerClient.ipType = kvlRsp.getIntValue("peerIpType");
				peerClient.natType = kvlRsp.getIntValue("peerNatType");
				
				String localIp = kvlRsp.getStringValue("peerLocalIp");
				int localPort = kvlRsp.getIntValue("peerLocalPort");
				String publicIp = kvlRsp.getStringValue("peerPublicIp");
				int publicPort = kvlRsp.getIntValue("peerPublicPort");
				
				peerClient.setNatAddr(localIp, localPort, publicIp, publicPort);

				localIp = kvlRsp.getStringValue("thisLocalIp");
				localPort = kvlRsp.getIntValue("thisLocalPort");
				publicIp = kvlRsp.getStringValue("thisPublicIp");
				publicPort = kvlRsp.getIntValue("thisPublicPort");
				//服务器端可以取到本机nat地址，封装在包里面返回
				if(!EUtil.isBlank(localIp) && !EUtil.isBlank(publicIp)){
					thisClient.setNatAddr(localIp, localPort, publicIp, publicPort);
				}

				startHelloThread();
			}
		}else{
			logger.info ("StunClient (tool) connect failed!");
			setState(STATE_DIS_CONN);
			if(nodeListen!=null){
				nodeListen.didStateUpdate(STATE_DIS_CONN);
			}
		}
	}
	
	/**
	 * Device-side entry (profile type 1), called when the server relays a tool's connect request.
	 * It answers with this device's local address and waits for the server's confirmation.
	 */
	public void didRecvConnTrans(String secret,String toolId,String turnId){
		ClientProf prof = ClientProf.sharedInstance();
		if(prof.type!=1){
			return;
		}
		this.secret = secret;
		String cmd = ClientMsg.cmdConnectTransDevRsp(toolId, thisClient.clientId, 
				turnId, secret, prof.localIp, itfNat.getLocalPort());
		setState(STATE_CONN_START);
		logger.info ("StunClient (dev) State=STATE_CONN_START!");
		
		// calRplTime returns 1000 to 3000, so the product is 10000 to 30000 and the cap makes this
		// wait 6000 ms.
		int timeout = calRplTime()*10;
		if(timeout>6000){
			timeout = 6000;
		}
		KVList kvlRsp = itfNat.doSendWait(2002, cmd, prof.mainServIp, prof.mainServPort, timeout);
		if(kvlRsp!=null){
			String rcvSecret = kvlRsp.getStringValue("secret");
			String rcvDevId = kvlRsp.getStringValue("devId");
			String rcvToolId = kvlRsp.getStringValue("toolId");
			String rcvTurnId = kvlRsp.getStringValue("turnId");
			
			if(!EUtil.isBlank(rcvSecret) && rcvSecret.equals(secret) &&
					!EUtil.isBlank(rcvDevId) && rcvDevId.equals(thisClient.clientId) &&
					!EUtil.isBlank(rcvToolId) && rcvToolId.equals(toolId)){
				// Direct case: the peer is the tool (type 2); a turnId makes the relay the peer.
				if(EUtil.isBlank(rcvTurnId)){
					//身份为直连peer
					peerClient = new SClient(2, toolId);
				}else{
					//服务器做成turn转发
					peerClient = new SClient(3, rcvTurnId);
				}
				peerClient.ipType = kvlRsp.getIntValue("peerIpType");
				peerClient.natType = kvlRsp.getIntValue("peerNatType");
				String localIp = kvlRsp.getStringValue("peerLocalIp");
				int localPort = kvlRsp.getIntValue("peerLocalPort");
				String publicIp = kvlRsp.getStringValue("peerPublicIp");
				int publicPort = kvlRsp.getIntValue("peerPublicPort");
				
				peerClient.setNatAddr(localIp, localPort, publicIp, publicPort);
				
				localIp = kvlRsp.getStringValue("thisLocalIp");
				localPort = kvlRsp.getIntValue("thisLocalPort");
				publicIp = kvlRsp.getStringValue("thisPublicIp");
				publicPort = kvlRsp.getIntValue("thisPublicPort");
				//服务器端可以取到本机nat地址，封装在包里面返回
				if(!EUtil.isBlank(localIp) && !EUtil.isBlank(publicIp)){
					thisClient.setNatAddr(localIp, localPort, publicIp, publicPort);
				}
				startHelloThread();
			}
		}
	}
	
	/**
	 * Relay-side entry (profile type 3). The type string tells which end this relay is serving,
	 * and the reply must also echo this relay's turnId.
	 */
	public void didTurnRecvConnTrans(String secret,String toolId,String devId,String turnId,String type){
		ClientProf prof = ClientProf.sharedInstance();
		if(prof.type!=3){
			return;
		}
		this.secret = secret;
		String cmd = ClientMsg.cmdConnectTransTurnRsp(toolId, devId, turnId,
				secret, prof.localIp, itfNat.getLocalPort() ,type);
		setState(STATE_CONN_START);
		logger.info ("StunClient (dev) State=STATE_CONN_START!");
		
		int timeout = calRplTime()*10;
		if(timeout>6000){
			timeout = 6000;
		}
		KVList kvlRsp = itfNat.doSendWait(2002, cmd, prof.mainServIp, prof.mainServPort, timeout);
		if(kvlRsp!=null){
			String rcvSecret = kvlRsp.getStringValue("secret");
			String rcvDevId = kvlRsp.getStringValue("devId");
			String rcvToolId = kvlRsp.getStringValue("toolId");
			String rcvTurnId = kvlRsp.getStringValue("turnId");
			
			if(!EUtil.isBlank(rcvSecret) && rcvSecret.equals(secret) && 
					!EUtil.isBlank(rcvDevId) && rcvDevId.equals(devId) &&
					!EUtil.isBlank(rcvToolId) && rcvToolId.equals(toolId) &&
					!EUtil.isBlank(rcvTurnId) && rcvTurnId.equals(turnId)){
				
				// "tool" (any case) makes the tool the peer; any other value makes the device the
				// peer.
				if(type.equalsIgnoreCase("tool")){
					peerClient = new SClient(2, toolId);
				}else{
					peerClient = new SClient(1, devId);
				}
				peerClient.ipType = kvlRsp.getIntValue("peerIpType");
				peerClient.natType = kvlRsp.getIntValue("peerNatType");
				String localIp = kvlRsp.getStringValue("peerLocalIp");
				int localPort = kvlRsp.getIntValue("peerLocalPort");
				String publicIp = kvlRsp.getStringValue("peerPublicIp");
				int publicPort = kvlRsp.getIntValue("peerPublicPort");
				
				peerClient.setNatAddr(localIp, localPort, publicIp, publicPort);
				
				localIp = kvlRsp.getStringValue("thisLocalIp");
				localPort = kvlRsp.getIntValue("thisLocalPort");
				publicIp = kvlRsp.getStringValue("thisPublicIp");
				publicPort = kvlRsp.getIntValue("thisPublicPort");
				//服务器端可以取到本机nat地址，封装在包里面返回
				if(!EUtil.isBlank(localIp) && !EUtil.isBlank(publicIp)){
					thisClient.setNatAddr(localIp, localPort, publicIp, publicPort);
				}
				startHelloThread();
			}
		}

	}
	
	/**
	 * Number of sweep packets counted in the last sweep, logged when the connection succeeds.
	 */
	private int scanPortNum = 0;
	/**
	 * Sweeps the peer's public IP with one-byte "a" packets so this side's NAT opens mappings
	 * toward many ports while the peer's hello finds one. Ports are sent in pairs that mirror
	 * around 32767.
	 */
	private void _doSendHelloPortZero(String strIp){
		SClient peer = peerClient;
		ClientProf prof = ClientProf.sharedInstance();
		
		int midLoopStart,midLoopEnd,midLoop;
		int port = peer.getNatPublicPort();
		// Example with portLoopNum 10: port 40000 gives midLoop 7243, start 25524 and end 40010;
		// port 20000 gives start 19990 and end 45544. In both cases start plus end is 65534.
		if(port>32767){
			midLoop = port-32767 + prof.portLoopNum;
			midLoopStart = 32767-midLoop;
			midLoopEnd = port + prof.portLoopNum;
		}else{
			midLoop = 32767-port + prof.portLoopNum;
			midLoopStart = port-prof.portLoopNum;
			midLoopEnd = 32767 + midLoop; 
		}

		int delt = 0;
		scanPortNum = 0;
		
		//step 0 : mid -> start - end
		int sendPort ;
		// Step 0 closes in from both band edges toward 32767 and stops once the upper send reaches
		// 32767. For port 40000 that is 7244 pairs covering 25524 to 40010.
		do{
			sendPort = midLoopStart+delt;
			itfNat.doSend("a".getBytes(), strIp, sendPort);
			sendPort = midLoopEnd - delt;
			itfNat.doSend("a".getBytes(), strIp, sendPort);
			delt++;
			scanPortNum+=2;
			// A hello from the peer (or any other state change) ends the sweep at once.
			if( getState()!=STATE_CONN_SEND_HELLO ){
				logger.info("doSendHello::Hello Recved!");
				return;
			}
			
			// Pauses portLoopInter ms after about every portLoopNum pairs, limiting the burst
			// rate.
			if((delt+1) % prof.portLoopNum == 0){
				logger.info("doSendHello::step 0:"+sendPort);
				EUtil.sleep(prof.portLoopInter);
			}
		}while(sendPort>32767);
		
		logger.info("doSendHello::step 0 End:"+sendPort);
		
		//step 1:mid -> 0 - MAX
		delt = 0;
		EUtil.sleep(prof.portLoopInter); //缓一下
		// deltPort equals midLoop. Step 1 walks outward from the band edges: the lower port goes
		// down to 1, the upper one climbs, and the range check drops any port outside 1 to 65534.
		int deltPort = 32767 - midLoopStart;
		while(  ( 32767 - deltPort - delt ) > 0){  //往0走
			int sendPort1 = 32767 - deltPort - delt;
			if(sendPort1>0 && sendPort1<65535){
				itfNat.doSend("a".getBytes(), strIp, sendPort1);
			}
			sendPort1 = 32767 + deltPort + delt;
			if(sendPort1>0 && sendPort1<65535){
				itfNat.doSend("a".getBytes(), strIp, sendPort1);
			}
			delt++;
			// Counted as two even when the range check skips a send.
			scanPortNum += 2;
			if( getState()!=STATE_CONN_SEND_HELLO ){
				logger.info("doSendHello::Hello Recved!");
				return;
			}
			
			if( (delt+1) % prof.portLoopNum == 0){
				logger.info("doSendHello::step 1:"+sendPort1);
				EUtil.sleep(prof.portLoopInter);
			}
		}//while
		
	}
	
	/**
	 * Runs on the thread from startHelloThread. It returns true only when CONN_OK is reached
	 * within 240 s, and false on an unsupported address pairing, an outside state change, or
	 * timeout.
	 */
	private boolean doSendHello(){
		SClient peer = peerClient;
		setState(STATE_CONN_SEND_HELLO);
		if(nodeListen!=null){
			nodeListen.didStateUpdate(STATE_CONN_SEND_HELLO);
		}
		logger.info("StunClient State=STATE_CONN_SEND_HELLO!");
		ClientProf prof = ClientProf.sharedInstance();
		
		String cmd = ClientMsg.cmdHello(prof.id,secret);
		
		String strIp = "";
		int port = 0;
		
		// The same public IP means both sides share a NAT, so the peer's LAN address is used.
		if(thisClient.getNatPublicIp().equals(peer.getNatPublicIp())){
			strIp = peer.getNatLocalIp();
			port = peer.getNatLocalPort();
		}else{
			// ipType 4 on either side sends straight to the peer's public address; other pairings
			// are handled by ipType 3 or given up.
			if( peer.ipType == 4 || 
					thisClient.ipType == 4 )
			{
				strIp = peer.getNatPublicIp();
				port = peer.getNatPublicPort();
				
			}else if(peer.ipType == 3 && 
					thisClient.ipType == 3 ){
				
				// The two-sided natType 4 case and any unlisted ipType pairing return right away,
				// leaving the state at SEND_HELLO and sending no hello.
				if(peer.natType == 4 && 
				   thisClient.natType == 4 ){
					//SYM-SYM
					return false;
				}else if(peer.natType == 4 && 
				   thisClient.natType == 3 ){
					//CONE-SYM
					strIp = peer.getNatPublicIp();
					// Port 0 marks sweep mode: each loop round below runs a full
					// _doSendHelloPortZero instead of one hello.
					port = 0; //delt scan
				}else{
					strIp = peer.getNatPublicIp();
					port = peer.getNatPublicPort();
				}
			}else{
				return false;
			}
		}
		
		long start = EUtil.getNowMillis();
		long now = start;
		while( now-start < 240*1000 ){
			//do send cmd
			if(getState() == STATE_CONN_RECV_HELLO){
				strIp = peer.getNatPublicIp();
				port = peer.getNatPublicPort();
				itfNat.doSend(cmd.getBytes(), strIp, port );
			}else{
				if(port !=0 ){
					itfNat.doSend(cmd.getBytes(), strIp, port );
				}else{
					if(nodeListen!=null){
						nodeListen.didStateUpdate(STATE_SCANNING);
					}
					_doSendHelloPortZero(strIp);
					
				}
			}
			// CONN_OK is set by the 2006 handler on the receive side, so success is seen here on
			// the next check.
			if(getState() == STATE_CONN_OK){
				int time = (int)((EUtil.getNowMillis()-start)/1000);
				logger.info("doSendHello::Connected! Use Time:"+time+",scanPortNum:"+scanPortNum);
				return true;
			}
			// Only the two hello states keep the loop going; a new connect or a reset (for example
			// DIS_CONN) ends it.
			if(getState() == STATE_CONN_RECV_HELLO ||
					getState() == STATE_CONN_SEND_HELLO ){
				
			}else{
				break;
			}
			// One hello about every 200 ms while not sweeping.
			EUtil.sleep(200);
			now = EUtil.getNowMillis();
		}
		
		logger.info("doSendHello::failed!");
		
		return false;
	}
	
	/**
	 * Sends hellos off the caller's thread, because doSendHello can block for up to 240 s.
	 */
	private void startHelloThread(){
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				doSendHello();
			}
		}).start();
	}


	/**
	 * Main server reply time in ms, set from outside through setMainServRplTime.
	 */
	private int mainServRplTime = 0;
	//服务器响应时间的10倍，限制在1000到3000之间
	private int calRplTime(){
		// Example: 150 ms gives 1500; 50 ms is raised to 1000; 400 ms is cut to 3000.
		int ret = mainServRplTime*10;
		if(ret > 3000){
			return 3000;
		}else if(ret < 1000){
			return 1000;
		}
		return ret;
	}
	public void setMainServRplTime(int ms){
		this.mainServRplTime = ms;
	}
	
	/**
	 * Gives an empty string when there is no peer or the peer type is not 1, 2 or 3.
	 */
	public String getPeerInfo(){
		if(peerClient!=null ){
			
			String info = "Secret:"+secret+"\r\n";
			if(peerClient.clientType == 3){
				info = info + "TURN:"+peerClient.clientId;
			}else if(peerClient.clientType == 1){
				info = info + "DEV:"+peerClient.clientId;
			}else if(peerClient.clientType == 2){
				info = info + "TOOL:"+peerClient.clientId;
			}else{
				return "";
			}
			
			info = info +"\r\n"+ "ADDR:"+peerClient.getNatPublicIp() + "/" + peerClient.getNatPublicPort() + "\r\n";
			
			return info;
		}
		return "";
	}
	/**
	 * Needs peerClient to be set by a successful connect path first; a failed name lookup prints
	 * the trace and returns null.
	 */
	public InetSocketAddress getPeerAddress(){
		try {
			InetAddress addr = InetAddress.getByName(peerClient.getNatPublicIp());
			InetSocketAddress remoteAddr = new InetSocketAddress(addr,peerClient.getNatPublicPort());
			return remoteAddr;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds from this side's local (LAN) address, not its public one.
	 */
	public InetSocketAddress getThisAddress(){
		try {
			InetAddress addr = InetAddress.getByName(thisClient.getNatLocalIp());
			InetSocketAddress localAddr = new InetSocketAddress(addr,thisClient.getNatLocalPort());
			return localAddr;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * The hello thread, the receive callbacks and the connect methods all read and write the
	 * state, so access is synchronized on this node.
	 */
	private synchronized void setState(int state){
		this.state = state;
	}
	private synchronized int getState(){
		return this.state;
	}
}

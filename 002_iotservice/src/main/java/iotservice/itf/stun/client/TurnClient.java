/*
 * Keeps one process-wide relay client that logs in to the main server, measures its NAT and hosts
 * the TurnNode relays the server asks for. The constructor runs once when the class loads. It
 * registers a listener on the shared ItfMain and starts that listener's thread, and a cid 2012
 * message addressed to this client's id adds a TurnNode. doStart launches a heartbeat timer that
 * re-sends the login, heartbeats connected nodes and discards stale ones. doStop flags the timer
 * to end, then stops and clears every node. doNatCheck needs a prior successful login.
 */
package iotservice.itf.stun.client;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import util.EUtil;
import util.KVList;

public class TurnClient
{
	private static Logger logger = Logger.getLogger(TurnClient.class);
	
	private static TurnClient instance = new TurnClient();
	private int clientType;
	private String clientId;
	
	private ItfMain itfMain;
	
	/**
	 * Smoothed reply time in milliseconds from the main server. It stays 0 until the first timed
	 * reply, and it feeds calRplTime and each new TurnNode.
	 */
	private int mainServRplTime = 0;
	
	private boolean loginOK = false;
	private boolean stopped = true;
	
	public int ipType;
	public int natType;
	
	/**
	 * Adds, removals and the heartbeat and doStop loops lock this object, because the ItfMain
	 * thread, the timer thread and callers of doStop all reach this list.
	 */
	private ArrayList<TurnNode> turnNodeList = new ArrayList<TurnNode>();
	
	private TurnClient(){
		ClientProf prof = ClientProf.sharedInstance();
		clientType = prof.type;
		clientId = prof.id;
		
		itfMain = ItfMain.sharedInstance();
		itfMain.init(new ItfMain.ItfMainListenning() {
			
			
			public void didRecvUnwaitingCmd(KVList  kvl) {
				int cid = kvl.getIntValue("cid");
				if(cid == 2012){
					String secret = kvl.getStringValue("secret");
					String toolId = kvl.getStringValue("toolId");
					String devId = kvl.getStringValue("devId");
					String turnId = kvl.getStringValue("turnId");
					
					// Messages naming another relay are ignored. The new node takes the NAT values
					// and reply time current at this moment.
					if(turnId.equals(clientId)){
						TurnNode tn = new TurnNode(clientId, ipType, natType, mainServRplTime, devId, toolId, secret);
						addTurnNode(tn);
					}
				}
			}
		});
		new Thread(itfMain).start();
	}
	public static TurnClient sharedInstance(){
		return instance;
	}
	public boolean isLoginOK(){
		return loginOK;
	}
	public String getNatState(){
		if(ipType == 4){
			return "IP_TYPE_PUBLIC";
		}
		else if(ipType == 2){
			return "IP_TYPE_FIREWALL";
		}
		else if(ipType == 1){
			return "IP_TYPE_UDPBLOCKED";
		}
		else if(ipType == 3){
			if(natType == 1){
				return "NAT_TYPE_FULLCONE";
			}
			else if(natType == 2){
				return "NAT_TYPE_IPRESTRICTCONE";
			}
			else if(natType == 3){
				return "NAT_TYPE_PORTRESTRICTCONE";
			}
			else if(natType == 4){
				return "NAT_TYPE_SYMMETRICNAT";
			}
		}
	    return "UNKNOWN";
	}
	public String showState(){
		if(turnNodeList.size() <= 0){
			return "No Connection";
		}
		
		String str;
		str = "Connect Number:" + turnNodeList.size() +"\r\n";
		for(int i=0; i<turnNodeList.size(); i++){
			str += turnNodeList.get(i).showState() +"\r\n";
		}
		return str;
	}
	
	
	
	public void doStart(){
		stopped = false;
		// Cancelling the previous timer keeps repeated doStart calls from running two heartbeat
		// loops at once.
		if(hbTimer != null){
			hbTimer.cancel();
		}
		heartBeatTimer();
	}
	public void doStop(){
		// The heartbeat task sees this flag on its next tick and cancels its own timer.
		stopped = true;
		
		synchronized(this){
			for(TurnNode tn : turnNodeList){
				tn.doStop();
			}
			delTurnNodeAll(turnNodeList);
		}
	}
	
	public boolean doNatCheck(){
		if(!loginOK)return false;
		
		StunCheck stunCheck = new StunCheck(clientType, clientId);
		if(!stunCheck.doNatCheck()){
			return false;
		}
		ipType = stunCheck.getIpType();
		natType = stunCheck.getNatType();
		
		ClientProf prof = ClientProf.sharedInstance();
		String cmd = ClientMsg.cmdNatReport(prof.id, ipType, natType);
		// Waits between 1000 and 3000 ms for the report reply, as set by calRplTime. The reply
		// itself is not read.
		itfMain.doSendWait(1012, cmd, prof.mainServIp, prof.mainServPort, calRplTime());
		logger.info("StunClient::doNatReport:ipType="+ipType+",natType"+natType);
		return true;
	}
	
	
	
	
	private void doLogin(){
		ClientProf prof = ClientProf.sharedInstance();

		// The login doubles as the heartbeat and carries the current relay count.
		String cmd = ClientMsg.cmdLogin(prof.id, prof.type, turnNodeList.size());
		long sendTime = EUtil.getNowMillis();
		KVList kvlRsp = itfMain.doSendWait(1002, cmd, prof.mainServIp, prof.mainServPort, 5000);
		if (kvlRsp != null) {
			int rplTime = (int)(EUtil.getNowMillis() - sendTime);
			updateRplTime(rplTime);
			
			hbFailedTimes = 0;
			if( !loginOK){
				loginOK = true;
				// The assistant server address is taken only on the change to logged in, not on
				// every heartbeat.
				prof.assiServIp = kvlRsp.getStringValue("ip");
				prof.assiServPort = kvlRsp.getIntValue("port");
				logger.info("StunClient Login OK!");
			}
		}else{
			hbFailedTimes ++;
			// Only five misses in a row clear loginOK, and any reply resets the count to 0.
			if(hbFailedTimes >= 5){
				logger.info("HeartBeat Failed 5 Times!!");
				
				loginOK = false;
			}
		}
	}
	private int calRplTime(){
		// Ten times the smoothed reply time, clamped: 50 ms gives 1000, 150 gives 1500 and 400
		// gives 3000.
		int ret = mainServRplTime*10;
		if(ret > 3000){
			return 3000;
		}
		if(ret < 1000){
			return 1000;
		}
		return ret;
	}
	
	private int hbFailedTimes = 0;
	private Timer hbTimer;
	private void heartBeatTimer() {
		ClientProf prof = ClientProf.sharedInstance();

		final Timer timer = new Timer();
		hbTimer = timer;
		timer.schedule(new TimerTask() {
			public void run() {
				if(stopped){
					timer.cancel();
					return;
				}
				
				doLogin();
				
				ArrayList<TurnNode> delNodes = new ArrayList<TurnNode>();
				long now = EUtil.getNowMillis();
				synchronized(TurnClient.this){
					for(TurnNode tn : turnNodeList){
						if(tn.isConnected()){
							tn.doHeartBeat();
						}
						else if(now - tn.creatTime > 360000){
							tn.doStop();
							delNodes.add(tn);
						}
					}
				}
				// Removal happens after the loop, so the list is not changed while it is being
				// iterated.
				if(delNodes.size() > 0){
					delTurnNodeAll(delNodes);
				}
			}
		}, 500, prof.heartBeatTime);
	}
	
	
	
	private synchronized void addTurnNode(TurnNode tn){
		turnNodeList.add(tn);
	}
	private synchronized void delTurnNodeAll(ArrayList<TurnNode> tns){
		turnNodeList.removeAll(tns);
	}
	
	
	private void updateRplTime(int rplTime){
		if(rplTime>0){
			if(mainServRplTime<=0){
				mainServRplTime = rplTime;
			}
			else{
				// Averages with the previous value: 200 then 100 gives 150. Samples of 0 or less
				// are dropped.
				mainServRplTime = (mainServRplTime +  rplTime)/2;
			}
		}
	}

}

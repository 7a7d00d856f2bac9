/*
 * Keeps one process-wide tool client that logs in to the main server, runs a NAT check, reports
 * the result and paces connection attempts. Creating the singleton first makes the profile id
 * carry a local MAC. It then registers a listener on the shared ItfMain and starts its thread. A
 * login reply or an unsolicited cid 1002 message triggers a NAT check while none has succeeded.
 * Otherwise it re-sends the NAT report when the message's natType field is 0. setBusy and setScan
 * record each attempt, and canConnectNow uses those records to decide whether another attempt may
 * start now.
 */
package iotservice.itf.stun.client.tool;

import iotservice.itf.stun.client.ClientMsg;
import iotservice.itf.stun.client.ClientProf;
import iotservice.itf.stun.client.ItfMain;
import iotservice.itf.stun.client.StunCheck;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import util.EUtil;
import util.KVList;

public class ToolClientInst {
	private static Logger logger = Logger.getLogger(ToolClientInst.class);
	
	private static ToolClientInst _instance = new ToolClientInst();
	private String clientId;
	
	protected int ipType;
	protected int natType;
	
	private boolean busy;
	private ItfMain itfMain;
	
	private long lastConnectFinishedTime;
	private long lastConnectStartTime;
	/**
	 * Set through setScan, and selects the longer back-off rules in canConnectNow.
	 */
	private boolean lastConnectScanned = false;

	private boolean loginOK = false;

	/**
	 * Keeps the stored id if it contains any physical MAC or if no physical MAC exists. Otherwise it
	 * builds "TOOLID" plus the first MAC and saves the profile.
	 */
	private void setIdToProf() {
		ArrayList<String> macList = EUtil.getPhysicalMac();
		ClientProf prof = ClientProf.sharedInstance();
		for(int i=0; i<macList.size(); i++){
			if(prof.id.indexOf(macList.get(i)) >= 0){
				return;
			}
		}
		
		if(macList.isEmpty()){
			return;
		}
		prof.id = "TOOLID" + macList.get(0);
		prof.save();
	}
	private ToolClientInst() {
		this.setIdToProf();
		
		ClientProf clientProf = ClientProf.sharedInstance();
		clientId = clientProf.id;
		
		itfMain = ItfMain.sharedInstance();
		itfMain.init(new ItfMain.ItfMainListenning() {
			
			public void didRecvUnwaitingCmd(KVList kvl) {
				
				int cid = kvl.getIntValue("cid");
				if(cid == 1002){
					if( !isNatCheckOK()){
						doNatCheck();
					}
					else{
						int nt = kvl.getIntValue("natType");
						if(nt == 0){
							ClientProf prof = ClientProf.sharedInstance();
							String cmd = ClientMsg.cmdNatReport(prof.id, ipType, natType);
							// This path waits a fixed 500 ms for the report reply, while doLogin
							// and doNatCheck use calRplTime.
							itfMain.doSendWait(1012, cmd, prof.mainServIp, prof.mainServPort, 500);
							logger.info("StunClient::doNatReport:ipType="+ipType+",natType"+natType);
						}
					}
				}
			}
		});
		new Thread(itfMain).start();

	}
	
	public static ToolClientInst sharedInstance(){
		return _instance;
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
	public boolean isLoginOK(){
		return loginOK;
	}
	public boolean isNatCheckOK(){
		if(loginOK){
			// A result counts when ipType is set and, for ipType 3, a natType was also found.
			// Before login it never counts.
			if(ipType == 3){
				if(natType != 0)
					return true;
			}
			else if(ipType != 0){
				return true;
			}
		}
		return false;
	}
	protected void doLogin(){
		ClientProf prof = ClientProf.sharedInstance();

		// Unlike the relay client's login, this sends no relay count, and a missing reply leaves
		// loginOK unchanged.
		String cmd = ClientMsg.cmdLogin(clientId, prof.type);
		long sendTime = EUtil.getNowMillis();
		KVList kvlRsp = itfMain.doSendWait(1002, cmd, prof.mainServIp, prof.mainServPort, 5000);
		if (kvlRsp != null) {
			int rplTime = (int)(EUtil.getNowMillis() - sendTime);
			updateRplTime(rplTime);
			
			if( !loginOK){
				loginOK = true;
				prof.assiServIp = kvlRsp.getStringValue("ip");
				prof.assiServPort = kvlRsp.getIntValue("port");
				logger.info("StunClient Login OK!");
			}
			if( !isNatCheckOK()){
				doNatCheck();
			}
			else{
				int hasNatType = kvlRsp.getIntValue("natType");
				// When the reply's natType is 0, the stored result is reported again without
				// running a new check.
				if(hasNatType == 0){
					String cmdReport = ClientMsg.cmdNatReport(clientId, ipType, natType);
					itfMain.doSendWait(1012, cmdReport, prof.mainServIp, prof.mainServPort, calRplTime());
					logger.info("StunClient::doNatReport:ipType="+ipType+",natType"+natType);
				}
			
			}
		}
	}
	protected boolean doNatCheck(){
		if(!loginOK)return false;
		
		// Checks as client type 2, whatever type the profile holds.
		StunCheck stunCheck = new StunCheck(2, clientId);
		if(!stunCheck.doNatCheck()){
			return false;
		}
		ipType = stunCheck.getIpType();
		natType = stunCheck.getNatType();
		
		ClientProf prof = ClientProf.sharedInstance();
		String cmd = ClientMsg.cmdNatReport(clientId, ipType, natType);
		itfMain.doSendWait(1012, cmd, prof.mainServIp, prof.mainServPort, calRplTime());
		logger.info("StunClient::doNatReport:ipType="+ipType+",natType"+natType);
		return true;
	}
	
	
	protected void setBusy(boolean isBusy){
		busy = isBusy;
		
		if(isBusy){
			// While busy, canConnectNow refuses new attempts until setBusy(false) records the
			// finish time.
			lastConnectStartTime = EUtil.getNowMillis();
		}
		else{
			lastConnectFinishedTime = EUtil.getNowMillis();
		}
	}
	protected void setScan(boolean scan){
		lastConnectScanned = scan;
	}
	protected boolean canConnectNow(){
		
		if(busy){
			return false;
		}
		else{
			long now = EUtil.getNowMillis();
			// Scanned attempts back off. One that took over 30 s waits 180 s after it finished,
			// and a shorter one waits 30 s. For example, a 40 s attempt that ended 100 s ago
			// returns false. A duration of exactly 30 s matches neither branch and also returns
			// false.
			if(lastConnectScanned){
				if(lastConnectFinishedTime - lastConnectStartTime > 30*1000){
					if(now - lastConnectFinishedTime > 180*1000){
						return true;
					}
					else{
						return false;
					}
				}
				else if(lastConnectFinishedTime - lastConnectStartTime < 30*1000 && now - lastConnectFinishedTime > 30*1000){
					return true;
				}
				else{
					return false;
				}
			}
			else{
				// Without a scan, 5 s after the last finish is enough. While
				// lastConnectFinishedTime is still 0, this is true at once.
				if(now - lastConnectFinishedTime > 5*1000){
					return true;
				}
				else{
					return false;
				}
			}
		}
	}
	
	private int mainServRplTime = 0;
	private int calRplTime(){
		// Clamped to 1000 to 3000 ms, so an unmeasured 0 gives 1000.
		int ret = mainServRplTime*10;
		if(ret > 3000){
			return 3000;
		}
		if(ret < 1000){
			return 1000;
		}
		return ret;
	}
	private void updateRplTime(int rplTime){
		if(rplTime>0){
			// The first positive sample is taken as it is, and later ones are averaged with the
			// running value.
			if(mainServRplTime<=0){
				mainServRplTime = rplTime;
			}
			else{
				mainServRplTime = (mainServRplTime +  rplTime)/2;
			}
		}
	}

}

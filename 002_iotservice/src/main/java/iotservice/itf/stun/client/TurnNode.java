/*
 * Relays bytes between two StunNode legs, one for the tool and one for the device, set up for a
 * single relay request. Each leg's listener forwards what it receives to the other leg, but only
 * while that other leg reports connected. State 4 sets a leg's flag and state -1 clears it. Both
 * legs start connecting on their own threads, so the constructor returns before either leg is up.
 */
package iotservice.itf.stun.client;

import util.EUtil;

public class TurnNode{
	public long creatTime;
	private StunNode stunTool;
	/**
	 * Volatile because these flags are written from StunNode callbacks and read from the other
	 * leg's callback and through isConnected.
	 */
	private volatile boolean toolConnect = false;
	private StunNode stunDev;
	private volatile boolean devConnect = false;

	public TurnNode(final String turnId, int ipType, int natType, int mainServRplTime,
			final String devId, final String toolId, final String secret){
		// TurnClient checks this time against a six-minute limit for nodes that never connect.
		creatTime = EUtil.getNowMillis();
		
		stunTool = new StunNode(new StunNode.NodeListenning() {
			public void didNatRecv(byte[] bRecv) {
				if(devConnect){
					stunDev.doSend(bRecv);
				}
			}
			public void didStateUpdate(int state) {
				if(state == 4){
					toolConnect = true;
				}
				else if(state == -1){
					toolConnect = false;
				}
			}
		});
		stunTool.setClientNatType(ipType, natType);
		stunTool.setMainServRplTime(mainServRplTime);
		
		new Thread(new Runnable() {
			public void run() {
				stunTool.didTurnRecvConnTrans(secret, toolId, devId, turnId, "tool");
			}
		}).start();

		
		stunDev = new StunNode(new StunNode.NodeListenning() {
			public void didNatRecv(byte[] bRecv) {
				if(toolConnect){
					stunTool.doSend(bRecv);
				}
			}
			public void didStateUpdate(int state) {
				if(state == 4){
					devConnect = true;
				}
				else if(state == -1){
					devConnect = false;
				}
			}
		});
		stunDev.setClientNatType(ipType, natType);
		stunDev.setMainServRplTime(mainServRplTime);
		
		new Thread(new Runnable() {
			public void run() {
				stunDev.didTurnRecvConnTrans(secret, toolId, devId, turnId, "dev");
			}
		}).start();
		

	}
	
	public boolean isConnected(){
		if(devConnect && toolConnect){
			return true;
		}
		return false;
	}
	public void doStop(){
		if(stunTool != null){
			stunTool.doStop();
		}
		if(stunDev != null){
			stunDev.doStop();
		}
	}
	public void doHeartBeat(){
		if(stunTool != null && stunDev != null){
			stunTool.doHeartBeat();
			stunDev.doHeartBeat();
		}
	}
	
	public String showState(){
		String strTool = "";
		String strDev = "";
		if(stunTool != null){
			strTool = stunTool.getPeerInfo();
		}
		if(stunDev != null){
			strDev = stunDev.getPeerInfo();
		}
		String str;
		str = "***Turn Node***\r\n";
		str += strTool;
		str += strDev;
		return str;
	}

}

/*
 * Process-wide registry of ToolStunNode sessions keyed by device id, plus the thread that keeps
 * them alive. sharedInstance creates the single instance and starts run(), which waits for
 * ToolClientInst's NAT check and login, then every 4 s heartbeats each connected node and
 * reconnects each disconnected one. doConnect first asks the device over jcmd to open its side,
 * then adds or reuses a node and starts it. The internal ToolClientListen relays node events to
 * the ToolManageListen registered for that device and, on Connected2, runs the key exchange: cid
 * 1001 asks for keys, a cid 1002 reply is merged into the node and already checked keys are
 * re-sent as cid 1003 setKeys.
 */
package iotservice.itf.stun.client.tool;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class ToolStunNodeManage implements Runnable {
	private static ToolStunNodeManage _instance = null;
	
	/***************************************************************************
	 * ToolStunNode接口支持
	 **/
	private ArrayList<ToolStunNode> stunNodeList = new ArrayList<ToolStunNode>();
	
	/***************************************************************************
	 * ToolManageListen接口支持
	 **/	
	private HashMap<String,ToolManageListen> toolManListens = new HashMap<String,ToolManageListen>();
	
	//初始化标志
	private boolean inited = false;
	
	private ToolStunNodeManage()
	{	
	}
	
	/**
	 * Synchronized, so only one instance and one run thread are created.
	 */
	public synchronized static ToolStunNodeManage sharedInstance()
	{
		if (_instance == null) {
			_instance = new ToolStunNodeManage();
			
			new Thread(_instance).start();
		}		
		return _instance;
	}	
	
	/***************************************************************************
	 * ToolClientListen接口支持
	 **/	
	private void inBandCmdGetKeys(String devId)
	{
		// Sent from a new thread so the node's state callback returns without waiting on the send.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				String cmd = "{\"cid\":1001}";
				ToolStunNode tsn = findStunNode(devId);
				if (tsn != null) {
					tsn.doSendCmd(cmd);
				}
			}			
		}).start();		
	}
	
	/**
	 * Returns the cid of any well-formed command, or -1 when the text is not JSON or has no
	 * integer cid; only cid 1002 is acted on here.
	 */
	private int inBandCmdParse(String devId,String cmd)
	{	
		int cid;
		
		try {	
			JSONObject  json = new JSONObject(cmd);
			cid = json.getInt("cid");
			if (cid == 1002) {
				inBandCmdParseKeys(devId,json);
			}
			//parse ok
			return cid;
        } catch (JSONException e) {
        	e.printStackTrace();
        	//parse error
        	return -1;
        }
	}
	
	/**
	 * 解析设备返回的keys,已选中的key重新下发setKeys
	 * @param devId
	 * @param json
	 * @return
	 */
	private boolean inBandCmdParseKeys(String devId,JSONObject json)
	{
		try {
			// Each entry needs an integer id and a string key; kcpEnable is optional and only the
			// value 1 turns it on. A JSONException on any entry stops the loop, keeps keys already
			// merged and sends no setKeys.
			JSONArray jsnKeys = json.getJSONArray("keys");
        	ArrayList<String> checkKeys = new ArrayList<String>();
			for(int i = 0; i < jsnKeys.length(); i++){
				JSONObject jsnKey = jsnKeys.getJSONObject(i);
				int id = jsnKey.getInt("id");
				String key = jsnKey.getString("key");
				boolean kcpEnable = false;
				if (jsnKey.has("kcpEnable")) {
					kcpEnable = jsnKey.getInt("kcpEnable") == 1;
				}
				ToolStunNode tsn = findStunNode(devId);
				if (tsn != null) {
					boolean checked = tsn.keyRecved(key, id, kcpEnable);
					if (checked) checkKeys.add(key);
				}
			}
			
			if (checkKeys.size() > 0) {
				new Thread(new Runnable() {
					@Override
					public void run()
					{
			        	// Builds a quoted, comma-separated list; for keys a and b the command
			        	// becomes {"cid":1003,"setKeys":["a","b"]}.
			        	String strKeys = "";
			        	for(int i = 0;i < checkKeys.size(); i++){
			        		if (i == checkKeys.size() - 1) {
			        			strKeys += "\"" + checkKeys.get(i) + "\"";
			        		} else {
			        			strKeys += "\"" + checkKeys.get(i) + "\",";
			        		}
			        	}			        
			        	String cmd = "{\"cid\":1003,\"setKeys\":[$key$]}";
			        	cmd = cmd.replace("$key$", strKeys);
						ToolStunNode tsn = findStunNode(devId);
						if (tsn != null) {
							tsn.doSendCmd(cmd);
						}
					}
				}).start();	
			}
			return true;
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }		
		return true;
	}
	
	private ToolClientListen toolClientListen = new ToolClientListen() {

		@Override
		public void didStateUpdate(String devId,String info) {
			// Connected1 and Disconnect both end a connect attempt, so the busy flag set in
			// doConnect is cleared here.
			if (info.equals("Disconnect") || info.equals("Connected1")) {
				ToolClientInst tci = ToolClientInst.sharedInstance();
				tci.setBusy(false);
			} else if (info.equals("Connected2")) {
				inBandCmdGetKeys(devId);
			}
			
			// Events are forwarded only while the node is still registered, so a node removed by
			// delConnect stops reaching its listener.
			ToolStunNode tsn = findStunNode(devId);
			if (tsn != null) {
				ToolManageListen tml = getToolManageListen(devId);
				if (tml != null) 
					tml.didStateUpdate(info);
			}
		}
		
		@Override
		public void didRecvCmd(String str,String devId)
		{
			// The cid is parsed first, so a cid 1002 key list is already merged when the listener
			// sees it.
			int cid = inBandCmdParse(devId,str);
			ToolStunNode tsn = findStunNode(devId);
			if (tsn != null) {
				ToolManageListen tml = getToolManageListen(devId);
				if (tml != null)
					tml.didRecvCmd(cid,str);
			}
		}
		
		@Override
		public void didRecv(byte[] bRecv,String devId)
		{
			ToolStunNode tsn = findStunNode(devId);
			if (tsn != null) {
				ToolManageListen tml = getToolManageListen(devId);
				if (tml != null)
					tml.didRecv(bRecv);
			}
		}

		@Override
		public void didKeyRecv(byte[] bRecv, int flg,String devId,String key) {
			ToolStunNode tsn = findStunNode(devId);
			if (tsn != null) {
				ToolManageListen tml = getToolManageListen(devId);
				if (tml != null) {
					tml.didKeyRecv(bRecv, flg, key);
				} else {
					key.equals("vnet");
				}
			}
		}
	};
	
	
	/**
	 * Acts only when no node exists yet: it creates one, registers the key and stores its check
	 * state without addresses. Returns false only when no node can be made because the NAT check
	 * has not finished.
	 */
	public boolean initAddStun(String devId,String key,int keyId,boolean checked,boolean kcpEnable)
	{
		ToolStunNode tsn = findStunNode(devId);
		if (tsn == null) {
			tsn = addStunNode(devId);
			if (tsn == null)
				return false;
			tsn.keyRecved(key, keyId, kcpEnable);
			tsn.doSetKey(key, checked);
		}		
		return true;
	}
	
	public void setToolManageListen(String devId,ToolManageListen listen)
	{
		synchronized (toolManListens) {
			toolManListens.put(devId, listen);
		}
	}
	
	private ToolManageListen getToolManageListen(String devId)
	{
		synchronized (toolManListens) {
			return toolManListens.get(devId);
		}
	}
	
	public boolean getDevCanScan(String devId)
	{
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devId);
		if (dev != null) {
			return dev.devNatCanScan;
		}		
		return false;
	}
	
	public String getDevStunState(String devId)
	{
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devId);
		if (dev != null) {
			return dev.devNatType;
		}		
		return "UNKNOWN";
	}
	
	private boolean doJcmdDeviceConnect(String devId)
	{
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devId);
		if (dev != null) {
			ToolClientInst tci = ToolClientInst.sharedInstance();
			tci.doLogin();
			// The one-element array lets the callback set the result; only ret 0 counts as
			// success.
			final Semaphore sem = new Semaphore(0);
			final boolean[] ok = {false};
			dev.doStunConn(true, 5*1000, new JcmdCB() {
				@Override
				public void cb(int ret) {
					if (ret == 0) {
						ok[0] = true;
					}
					EUtil.unlock(sem);
				}				
			});
			// Waits up to 6 s, one second past the 5 s jcmd timeout. On timeout the result stays
			// false.
			EUtil.lock(sem, 6*1000);
			return ok[0];
		}
		return false;	
		}
	
	public ArrayList<String> getDevStrunKeys(String devId)
	{
		ToolStunNode tsn = findStunNode(devId);
		if (tsn != null) {
			return tsn.getStunKeys();
		}
		return null;
	}
	
	/**
	 * Returns true once the device side accepted, even when no node could be added; the reconnect
	 * loop passes a null listener, which keeps the one already registered.
	 */
	public boolean doConnect(String devId,ToolManageListen listen)
	{
		ToolClientInst tci = ToolClientInst.sharedInstance();
		if (tci.canConnectNow() && doJcmdDeviceConnect(devId)) {
			ToolStunNode tsn = addStunNode(devId);
			if (tsn != null) {
				tci.setBusy(true);
				// set before connecting, so the listener gets the states of this attempt
				if (listen != null)
					setToolManageListen(devId,listen);
				tsn.doConnect();
			}
			return true;
		}
		return false;
	}
	
	public boolean isDeviceConnected(String devId)
	{
		ToolStunNode tsn = findStunNode(devId);
		// Uses connect2OK, so a device counts as connected only after the peer's heartbeat
		// arrived, not at STUN state 4.
		if (tsn != null && tsn.connect2OK) {
			return true;
		}
		return false;
	}
	
	public void delConnect(String devId)
	{
		ToolStunNode tsn = findStunNode(devId);
		if (tsn != null) {
			// KCP sessions are closed before removal, which takes the node out of the heartbeat
			// loop and out of every lookup.
			tsn.doDisconnet();
			delStunNode(tsn);
		}		
	}
	
	public void doSend(byte[] bSend,String devId)
	{
		ToolStunNode tsn = findStunNode(devId);
		if (tsn != null)
			tsn.doSend(bSend);
	}
	
	public void doKeySend(byte[] bSend,String devId,String key)
	{
		ToolStunNode tsn = findStunNode(devId);
		if (tsn != null)
			tsn.doKeySend(bSend, key);
		
	}
	
	public void doSetKey(String devId,String key,boolean check)
	{
		ToolStunNode tsn = findStunNode(devId);
		if (tsn != null)
			tsn.doSetKey(key, check);
	}
	
	/***************************************************************************
	 * ToolStunNode操作接口
	 **/
	private boolean isToolClientInstReady()
	{
		ToolClientInst tci = ToolClientInst.sharedInstance();
		return tci.isNatCheckOK();
	}
	
    /**
     * Returns the existing node if there is one, so each device has at most one node; returns null
     * until the NAT check is done. A new node takes the client's current ip and NAT type.
     */
    private synchronized ToolStunNode addStunNode(String devId)
    {
    	if (isToolClientInstReady()) {
    		ToolStunNode tsn = findStunNode(devId);
    		if (tsn == null) {
        		ToolClientInst tci = ToolClientInst.sharedInstance();
        		tsn = new ToolStunNode(tci.ipType,tci.natType,devId,toolClientListen);
        		stunNodeList.add(tsn);
    		}
    		return tsn;
    	}
    	return null;
    }
    
    private synchronized void delStunNode(ToolStunNode tsn)
    {
    	stunNodeList.remove(tsn);
    }
    
    private synchronized ToolStunNode findStunNode(String devId)
    {
    	ToolStunNode tsn;

    	for (int i = 0; i < stunNodeList.size(); i++) {
    		tsn = stunNodeList.get(i);
    		if (tsn.devId.equals(devId))
    			return tsn;
    	}
    	return null;
    }
    
    /**
     * Each call locks only for one lookup, so run() holds no lock across a pass and nodes may be
     * added or removed between steps.
     */
    private synchronized ToolStunNode getStunNode(int idx)
    {
    	ToolStunNode tsn;

    	if (idx >= 0 && idx < stunNodeList.size()) {
    		tsn = stunNodeList.get(idx);
    		return tsn;
    	}
    	return null;
    }	
	
	/***************************************************************************
	 * 程序管理模块支持
	 **/
	@Override
	public void run() {
		while (true) {
			if (!isToolClientInstReady()) {
				ToolClientInst tci = ToolClientInst.sharedInstance();
				// Login is retried every 5 s until it succeeds; nothing else runs until the NAT
				// check is OK.
				if (tci.isLoginOK() == false) {
					//登录一次
					tci.doLogin();
				}
				//等待nat检测+登录完成
				EUtil.sleep(5 * 1000);
				continue;
			}
			if (inited == false) {
				inited = true;

			}
			
			//心跳机制
			int idx = 0;
			ToolStunNode tsn = getStunNode(idx);
			while (tsn != null) {
				// A node that never connected or timed out is reconnected, which asks the device
				// over jcmd again and can block this loop for up to 6 s.
				if (tsn.connectOK) {
					tsn.doHeartBeat();
				} else {
					//连接器已经断开,需要重连
					doConnect(tsn.devId, null);
				}
				
				idx++;
				tsn = getStunNode(idx);
			}		

			// Passes run about every 4 s, which bounds how often doHeartBeat can send.
			EUtil.sleep(4 * 1000);
		}
	}
}

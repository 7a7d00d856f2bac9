/*
 * Keeps one peer-to-peer STUN session to a device and carries heartbeats, text commands and
 * per-key data over it. doConnect builds a StunNode whose callback turns state codes into labels
 * for the ToolClientListen and sorts each received packet: an exact "@"+secret packet is a peer
 * heartbeat, anything else goes to didRecv, which splits it by header into commands, KCP-carried
 * key data and plain key data. doHeartBeat must be called periodically; it sends our own
 * heartbeat, drives the StunNode and drops the session when no peer traffic arrives within
 * beatTimeout. The StunKey list is shared by the receive path and the key operations, and its
 * lookups are synchronized on this object.
 */
package iotservice.itf.stun.client.tool;

import iotservice.itf.stun.client.ClientProf;
import iotservice.itf.stun.client.StunNode;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import util.EUtil;

public class ToolStunNode {
	private static Logger logger = Logger.getLogger(ToolStunNode.class);	
	
	/***************************************************************************
	 * 基础接口支持
	 **/	
	//唯一标识
	protected String devId;
	/**
	 * Session secret, regenerated on each doConnect; every heartbeat and command sent or accepted
	 * starts with "@" followed by it.
	 */
	protected String secret;
	
	//EBnat的类型信息
	private int ipType;
	private int natType; 
	
	//设备StunNode
	private StunNode stunNode;
	
	/**
	 * connectOK is set when the StunNode reports state 4; connect2OK only after the first valid
	 * heartbeat from the peer, and key addresses and isDeviceConnected depend on it.
	 */
	protected volatile boolean connectOK;
	protected volatile boolean connect2OK;
	
	private volatile long lastBeatTime;	
	private long lastSendBeatTime;
	/**
	 * Starts at 240000 ms on state 4 and becomes three heartbeat periods once the peer's heartbeat
	 * is seen; doHeartBeat compares it with the time since lastBeatTime.
	 */
	private volatile int beatTimeout;
	
	private ToolClientListen listen;
	
	public ToolStunNode(int ipType, int natType, String devId, ToolClientListen listen)
	{
		this.ipType = ipType;
		this.natType = natType;
		this.devId = devId;
		this.listen = listen;
	}
	
    /***************************************************************************
     * StunKey操作接口
     **/	
    private ArrayList<StunKey> stunKeyList = new ArrayList<StunKey>();
    
    /**
     * Copies only the key strings, in the order the keys were added.
     */
    protected ArrayList<String> getStunKeys()
    {
    	ArrayList<String> keys = new ArrayList<String>();
    	for (int i = 0; i < stunKeyList.size(); i++)
    	{
    		keys.add(stunKeyList.get(i).getKey());
    	}
    	return keys;
    }
	
	/***************************************************************************
	 * 工具接口:包括doConnect()/doSend()
	 **/
	protected void doConnect()
	{
		// Both flags are cleared so a reconnect is not reported as connected until the new
		// StunNode reaches state 4 again; scanning stays off until the node reports state 5.
		connectOK = false;
		connect2OK = false;
		ToolClientInst tci = ToolClientInst.sharedInstance();
		tci.setScan(false);		
		
		stunNode = new StunNode(new StunNode.NodeListenning() {
			@Override
			public void didStateUpdate(int state) {
				// 连接监听
				if (state == 4)
				{
					//已连接
					lastBeatTime = EUtil.getNowMillis();
					lastSendBeatTime = EUtil.getNowMillis();
					beatTimeout = 240000;//240秒超时断线
					
					connectOK = true;
					if (listen != null) {
						listen.didStateUpdate(devId,"Connected1");
					}
				}
				else if (state == 0)
				{
					if (listen != null) {
						listen.didStateUpdate(devId,"Start Connect");
					}
				}
				else if (state == 2)
				{
					if (listen != null) {
						listen.didStateUpdate(devId,"Recv Hello");
					}
				}
				else if (state == 1)
				{
					if (listen != null) {
						listen.didStateUpdate(devId,"Send Hello");
					}
				}
				else if (state == -1)
				{
					if (listen != null) {
						listen.didStateUpdate(devId,"Disconnect");
					}
				}
				else if (state == 5)
				{
					ToolClientInst tci = ToolClientInst.sharedInstance();
					tci.setScan(true);
				}
            }

			@Override
            //时刻监听所有网络包
			public void didNatRecv(byte[] bRecv) {
				//必须定义一种穿透包格式，例如:心跳包
        		//格式定义
        		//****************************************************
        		//   地址         大小       说明
        		//   0            1         @符号--标识是一个心跳包
				//   1            16        会话密钥secret--标识这是谁发的心跳    
				//****************************************************				
        		//检查心跳包
        		if (bRecv.length == secret.length() + 1)
				{
        			String str = EUtil.byteToString(bRecv,"utf-8");
        			logger.info("Recv Client2Client heartBeat:" + str);
					if (str.equals("@" + secret))
					{
						if (!connect2OK)
						{
							connect2OK = true;
							// Keys checked before the peer was confirmed were stored by doSetKey
							// with null addresses; they are re-checked now with the real peer and
							// local addresses.
							for (int i = 0; i < stunKeyList.size(); i++)
							{
								StunKey sk = stunKeyList.get(i);
								if (sk.isChecked())
								{
									sk.setCheck(true,stunNode.getPeerAddress(),stunNode.getThisAddress());
								}
							}
							if (listen != null) {
								listen.didStateUpdate(devId,"Connected2");
							}
						}						
						ClientProf prof = ClientProf.sharedInstance();
						lastBeatTime = EUtil.getNowMillis();
						// With heartBeatTime 30000 the timeout becomes 90000 ms instead of 240000.
						beatTimeout = prof.heartBeatTime*3;//三次心跳超时断线
						return;											
					}
				}
				//处理其他包
				ToolStunNode.this.didRecv(bRecv);
			}
		});
		stunNode.setClientNatType(ipType, natType);
		stunNode.setMainServRplTime(3*1000);
		// The secret must exist before stunNode.doConnect receives it and before any heartbeat is
		// sent or checked.
		secret = EUtil.createUUID(16);
		//must call setClientNatType() before doConnect()		
		stunNode.doConnect(devId,secret);		
	}
	
	/**
	 * Only closes the KCP side of each key; the StunNode and the flags are left as they are.
	 */
	protected void doDisconnet()
	{
		for (int i = 0; i < stunKeyList.size(); i++)
		{
			StunKey sk = stunKeyList.get(i);
			sk.doKcpClose();
		}		
	}
	
	protected void doHeartBeat()
	{
		long now = EUtil.getNowMillis();
		ClientProf prof = ClientProf.sharedInstance();
		
		// Our own heartbeat goes out at most once per heartBeatTime; with 30000 ms and the last
		// send at t=0, the next is sent on the first call after t=30000.
		if (connectOK && now - lastSendBeatTime > prof.heartBeatTime)
		{
			String strHB = "@" + secret;
			doSend(strHB.getBytes());
			lastSendBeatTime = EUtil.getNowMillis();
		}
		
		if (connectOK && stunNode != null) {
			stunNode.doHeartBeat();
		}
		// On timeout both flags drop, so the manager's loop, which heartbeats only nodes with
		// connectOK, calls doConnect for this device instead.
		if (connectOK && now - lastBeatTime > beatTimeout) {
			connectOK = false;
			connect2OK = false;
			if (listen != null) {
				listen.didStateUpdate(devId,"Disconnect");
			}
			logger.info("***Client2Client HeartBeat Timeout***");			
		}	
	}
	
	/**
	 * Requires doConnect to have created stunNode.
	 */
	protected void doSend(byte[] bSend)
	{		
		stunNode.doSend(bSend);	
	}
	
	/***************************************************************************
	 * IOT网络协议接口
	 **/	
    /*****************
     * 用户命令接口
     */
    protected void doSendCmd(String strCmd)
    {
    	// The command follows the secret with no separator; the receiver strips the known
    	// "@"+secret prefix.
    	String str = "@" + secret + strCmd;
    	doSend(str.getBytes());
    }
    
/*
**************************************************************************************************
* 以下是一个按照STUN协议子包的主要实现如下:
*         *******************************************************************************  
*         *****                     子包类型定义                                    *****
*         *******************************************************************************
*         *****     类型            包头           类型                  用途        *****
*         ***************************************************************************** 
*         *****      0            @           会话密钥                心跳机制         ***** 
*         *****      1            0xFE+0xFF   KeyStun数据包           数据链路层包     *****
*         *****      2            0x7E+0x7F   KcpStun数据包           可靠连接层包     *****
*         ***************************************************************************** 
*是否使用KCP协议根据StunKey的kcpEnable设置决定
**************************************************************************************************
**/  
    //检查Key数据子包的包头及数据长度
    private static boolean isKeyPacketValid(byte[] b)
    {
    	// Bytes 4-5 hold a big-endian length that must fit after the 6-byte header; 0x01 0x02
    	// gives 258, valid only if the packet has at least 264 bytes.
    	if (b == null || b.length < 6)
    		return false;
    	int len = ((b[4] << 8) & 0xFF00) | (b[5] & 0x00FF);
    	return len <= b.length - 6;
    }
    
    //"@"+secret+Cmd
    private void didRecv(byte[] bRecv)
    {
		//以@加头的数据都是用户命令
		if (bRecv.length > 0 && (bRecv[0] & 0xFF) == 64) {
			String cmdHead = "@" + secret;
			String str = EUtil.byteToString(bRecv,"utf-8");
			// A command is passed on only when the packet starts with our own secret, and it is
			// handed over without that prefix.
			if (listen != null && str != null && str.indexOf(cmdHead) == 0) {
				String strCmd = str.substring(cmdHead.length());
				listen.didRecvCmd(strCmd,devId);
			}

    		// Any '@' packet counts as peer traffic for the timeout, even one whose secret did not
    		// match.
    		lastBeatTime = EUtil.getNowMillis();			
		}
		else if (bRecv.length >= 4 && (bRecv[0] & 0xFF) == 126 && (bRecv[1] & 0xFF) == 127)
		{
			//根据Kcp会话号识别网络会话
			// 			 
			//请参照Stunnat协议的kcp数据子包:
			//********************************************************************
			//	地址					大小		说明
			//	0-3				        4         uint32会话号(低字节在前)---Kcp协议提供
			//  4-...                             Kcp数据
			//********************************************************************
			int conv = ((bRecv[0] & 0xFF) | ((bRecv[1]<<8) & 0xFF00)
				                                   | ((bRecv[2]<<16) & 0xFF0000)
				                                   | ((bRecv[3]<<24) & 0xFF000000));						
			//检查会话号
			StunKey sk = findStunKeyByConv(conv);
			// Dropped unless a checked key owns the little-endian session number from bytes 0-3;
			// since bytes 0-1 are the 7E 7F header, a matched conv always has 0x7F7E as its low 16
			// bits, e.g. bytes 7E 7F 01 00 give 0x00017F7E.
			if (sk != null && sk.isChecked()) {
				//解释处理--Kcp包提供
				sk.doKcpRecv(bRecv);						
			}						
		}
		else if (isKeyPacketValid(bRecv) && (bRecv[0] & 0xFF) == 254 && (bRecv[1] & 0xFF) == 255) 
		{
			//根据数据包识别网络会话
			// 			 
			//请参照Stunnat协议的数据子包:
			//********************************************************************
			//	地址					大小		说明
			//	0-1				        2         Stun包识别   
			//	2                       1         uint8 Key识别号
			//  3                       1         uint8标志(bit0)
			//  4-5                     2         uint16数据长度  
			//  6-...                             业务数据 
			//********************************************************************
			if (listen != null) {
				// isKeyPacketValid is tested before the header bytes, so indexes 1-5 are never
				// read on a packet shorter than 6 bytes; only bit 0 of the flag byte is passed on.
				int id = bRecv[2] & 0xFF;
				StunKey sk = findStunKeyById(id);
				if (sk != null && sk.isChecked()) {
					int flag = bRecv[3] & 0x01;
					int len = ((bRecv[4]<<8) & 0xFF00)|(bRecv[5] & 0x00FF);
					byte[] data = new byte[len];
					// Copies exactly the declared length; bytes beyond it are ignored.
					System.arraycopy(bRecv, 6, data, 0, len);
					listen.didKeyRecv(data, flag, devId, sk.getKey());
				}
			}		
		}			
	}
    
    /*****************
     * StunKey Kcp监听接口
     */
    private StunKey.StunKeyKcpListen kcpListen = new StunKey.StunKeyKcpListen() {

		// Raw KCP output is sent without extra framing; incoming segments of this kind are
		// recognised in didRecv by the 7E 7F start of their conv.
		@Override
		public void lowOutput(byte[] b)
		{
			//Kcp底层输出直接经Stun发送
			doSend(b);
		}

		// The reassembled data is expected to be a full key packet as built by doKeySend, so it is
		// validated and decoded like the plain path.
		@Override
		public void didKcpRecv(byte[] bRecv) {
			if (!isKeyPacketValid(bRecv)) {
				return;
			}
			//该数据是StunKey经过Kcp组包后的
			//		地址						说明
			//		 0-1           Stun包识别
			//		 2              uint8 Key识别号
			//       3              uint8标志(bit0)
			//       4-5            uint16数据长度  
			//       6-...          业务数据 
			if (listen != null) {	
				int id = bRecv[2] & 0xFF;
				StunKey sk = findStunKeyById(id);
				if (sk != null && sk.isChecked()) {
					int flag = bRecv[3] & 0x01;
					int len = ((bRecv[4]<<8) & 0xFF00)|(bRecv[5] & 0x00FF);
					byte[] data = new byte[len];
					System.arraycopy(bRecv, 6, data, 0, len);
					listen.didKeyRecv(data, flag, devId, sk.getKey());					
				}
			}	
		}};
    
	/**
	 * 收到Key信息,新增或更新StunKey
	 * @return Key已选中时返回true
	 */
	protected boolean keyRecved(String key,int keyId,boolean kcpEnable){
		// An existing key takes the newly announced id and KCP setting; only an existing, already
		// checked key yields true, so the caller can resend setKeys for it. A new key is appended
		// and false is returned.
		StunKey sk = findStunKeyByKey(key);
		if (sk != null) {
			if (sk.getId() != keyId) {
				sk.setKeyId(keyId);
			}
			
			if (sk.isKcpEnable() != kcpEnable){
				sk.setKcpEnable(kcpEnable);
			}
			if (sk.isChecked()) {
				return true;
			}
		} else {
			if (kcpEnable) {
				// Only KCP-enabled keys get the listener that ties their KCP output and input back
				// to this node.
				sk = new StunKey(keyId,key,true,kcpListen);
			} else {
				sk = new StunKey(keyId,key);
			}
			
			addStunKey(sk);
		}		
		
		return false;
	}
	
	protected void doKeySend(byte[] bSend,String key)
	{
		StunKey sk = findStunKeyByKey(key);
		if (sk != null && sk.isChecked()) {
			// Frame: 0xFE 0xFF, key id, flag byte fixed at 1, big-endian 16-bit length; a 300-byte
			// payload gives 0x01 0x2C and a 306-byte packet. Only the low 16 bits of the length
			// are kept.
			byte[] data = new byte[bSend.length + 6];
			data[0] = (byte)0xFE;
			data[1] = (byte)0xFF;
			data[2] = (byte)(sk.getId() & 0xFF);
			data[3] = (byte)(1 & 0x01);
			data[4] = (byte)((bSend.length >> 8) & 0xFF);
			data[5] = (byte)(bSend.length & 0xFF);
			System.arraycopy(bSend, 0, data, 6, bSend.length);
			
			// With KCP the frame goes to the key's KCP layer, whose output returns through
			// kcpListen.lowOutput; otherwise it is sent directly.
			if (sk.isKcpEnable()) {
				sk.doKcpSend(data);
			} else {
				doSend(data);
			}	
		}
	}
	
	/**
	 * Once the peer is confirmed, the key gets real addresses and the device is told via cid 1003
	 * setKeys or unsetKeys; before that only local state changes, with null addresses. Unknown
	 * keys are ignored.
	 */
	protected void doSetKey(String key,boolean check)
	{
		StunKey sk = findStunKeyByKey(key);
		if (sk != null) {
			if ((stunNode != null) && connect2OK) {
				sk.setCheck(check,stunNode.getPeerAddress(),stunNode.getThisAddress());
				if (check) {
					String cmd = "{\"cid\":1003,\"setKeys\":[\"$key$\"]}";
					cmd = cmd.replace("$key$", key);
					doSendCmd(cmd);
				}
				else {
					String cmd = "{\"cid\":1003,\"unsetKeys\":[\"$key$\"]}"; 
					cmd = cmd.replace("$key$",key);
					doSendCmd(cmd);
				}
			} else {
				sk.setCheck(check, null, null);
			}
		}
	}
    
    //Key缓冲区
    private synchronized void addStunKey(StunKey sk)
    {
    	stunKeyList.add(sk);
    }
    
    /**
     * Each lookup returns the first match in insertion order, or null.
     */
    private synchronized StunKey findStunKeyByConv(int conv)
    {
    	StunKey sk;
    	
    	for (int i = 0; i < stunKeyList.size(); i++)
    	{
    		sk = stunKeyList.get(i);
    		if (sk.checkKcpConv(conv))
    			return sk;
    	}
    	return null;
    }
    
    private synchronized StunKey findStunKeyById(int keyId)
    {
    	StunKey sk;
    	
    	for (int i = 0; i < stunKeyList.size(); i++)
    	{
    		sk = stunKeyList.get(i);
    		if (sk.getId() == keyId)
    			return sk;
    	}
    	return null;
    }
    
    private synchronized StunKey findStunKeyByKey(String key)
    {
    	StunKey sk;
    	
    	for (int i = 0; i < stunKeyList.size(); i++)
    	{
    		sk = stunKeyList.get(i);
    		if (sk.getKey().equals(key))
    			return sk;
    	}
    	return null;
    }               
}

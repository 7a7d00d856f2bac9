/*
 * Carries one HTTP request through the session and protocol handling used for packets, and holds
 * its reply state. process reads the JSON request, registers the object with the shared
 * HttpClientManag when a reply must be matched later, and feeds a LowInfo to _process, which
 * parses and sends but records failures in rc. doWaitRpl polls strRpl for the reply, and pack
 * builds the JSON answer and drops the entry from the manager unless the reply is still pending.
 */
package dalnovel.thread.http;

import common.LowInfo;
import common.LowProto;

import dalnovel.database.DBLite_SID;
import dalnovel.proto.Proto;
import dalnovel.proto.ProtoInfo;
import dalnovel.session.Session;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class HttpClientInfo {

	private static Logger logger = Logger.getLogger(HttpClientInfo.class);
	
	public static final String TYPE_SERVER = "serv";
	public static final String TYPE_JCMD = "jcmd";
	//error code
	public static final int RC_SUCCESS = 0;
	public static final int RC_JSONERR = -1;
	public static final int RC_DATAERR = -2;
	public static final int RC_WRONGPROTO = -3;
	public static final int RC_WRONGSID = -4;
	public static final int RC_RPLWAITING = -5;
	public static final int RC_TIMEOUT = -6;
	public static final int RC_FAIL = -100;
	
	//from client
	public String sid = "";
	public int sn;
	public String type = "";
	public String devMac = "";

	/**
	 * Creation time, reset by update; doWaitRpl and checkTimeout both measure from it.
	 */
	private long time;
	
	//from server
	public volatile String strRpl = "";
	private int rc = 0;
		
	//both 
	public int encrypt = 0;
	public int waitRpl = 0;	
	public String fromIp;
	public int fromPort;
	
	public HttpClientInfo(String fromIp,int fromPort){
		this.fromIp = fromIp;
		this.fromPort = fromPort;
		this.time  = EUtil.getNowMillis();
		
	}
	
	public HttpClientInfo process(String strReq)
	{
		try {
			HttpClientManag hcMan = HttpClientManag.sharedInstance();
			
			JSONObject json = new JSONObject(strReq);
			// getString and getInt throw JSONException when a key is missing, so all five keys are
			// required and a gap ends in RC_JSONERR.
			String data = json.getString("Data");
			this.sid = json.getString("SID");
			this.sn = json.getInt("SN");
			this.encrypt = json.getInt("Encrypt");
			this.type = json.getString("Type");
			
			if(!EUtil.isBlank(data)){//where there's data to process
				byte bData[] = null;
				// With any Encrypt value other than 0, bData stays null and the parsers receive
				// null.
				if( this.encrypt == 0 )
				{
					bData = data.getBytes("utf-8");
				}
			
			
				if(type.toLowerCase().equals(TYPE_JCMD))
				{
					//wait reply
					if(json.has("WaitRpl")){
						this.waitRpl = json.getInt("WaitRpl");
					}
					this.devMac = json.getString("DevMac");
					
					hcMan.add(this);
					LowInfo li = new LowInfo(0, 1, this.sn, 0, 
							this.sid, this.devMac, bData);
					this._process(li);
					return this;
				}
				else
				{
					// Anonymous service requests are registered later in _process, once a cid
					// 28010 reply supplies a real SID.
					if(!this.sid.equals(LowProto.SID_NONE))
						hcMan.add(this);
					
					LowInfo li = new LowInfo(1, 0, this.sn, 0, 
							this.sid, this.devMac, bData);
					this._process(li);
					return this;
				}
			}
			else//where there's not data to process
			{
				// A jcmd request without data returns the pending entry with the same SID and
				// DevMac in place of this object, or sets RC_WRONGPROTO when none exists.
				if(type.toLowerCase().equals(TYPE_JCMD)){
					this.devMac = json.getString("DevMac");
					HttpClientInfo ci = hcMan.findByDevMac(this.sid, this.devMac);
					if( ci == null)
						this.rc = RC_WRONGPROTO;
					else
						return ci;				
				}
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			this.rc = RC_JSONERR;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			this.rc = RC_DATAERR;
		}
		return this;
	}
	
	public int getErrCode(){
		return this.rc;
	}
	
	public void setErrCode(int rc){
		this.rc = rc;
	}
	
	public String doWaitRpl(int ms){
		// Sleeps in 300 ms steps until a reply arrives; the deadline counts from time, so created
		// at 1000 with ms 5000 it stops at the first check at or after 6000 and sets RC_TIMEOUT.
		while(EUtil.isBlank(this.strRpl)){
			EUtil.sleep(300);
			long now = EUtil.getNowMillis();
			if(this.time + ms <= now )
			{
				this.rc = RC_TIMEOUT;
				break;
			}
				
		}
		return this.strRpl;
	}
	
	public void update(HttpClientInfo ci){
		this.devMac = ci.devMac;
		this.time  = EUtil.getNowMillis();
	}
	
	public boolean checkTimeout(int timeout){
		long now = EUtil.getNowMillis();
		if(this.time + timeout <= now )
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}
	
	private void _process(LowInfo lowInfo)
	{
		// An offline SID sets RC_WRONGSID and stops before any parsing.
		if (!EUtil.isBlank(lowInfo.sid) && !lowInfo.sid.equals(LowProto.SID_NONE)) {
			if (DBLite_SID.isOnline(lowInfo.sid)) {// 判断是否在线(通过sid匹配)
				DBLite_SID.updateTime(lowInfo.sid);
			} else {// 如果不在线(直接退出)
				this.rc = RC_WRONGSID;
				return;
			}
		}

		// jcmd 数据
		if (lowInfo.channelType == 1 && lowInfo.data != null) {
			
			logger.info(
					"Thread(http) Recv (" + lowInfo.data.length + ") Jcmd:" + lowInfo.sid + ","
							+ lowInfo.desMac + ",from:" + this.fromIp + "/" + this.fromPort);
			
			Session session = DBLite_SID.getBySid(lowInfo.sid);
			if (session != null) {// sid判断
				ProtoInfo info = Proto.parseJcmd(lowInfo.data, session, lowInfo.desMac);
				if (info != null) {
					info.doSend(lowInfo.dataType, lowInfo.channelType);
					DBLite_SID.updateSidIp(lowInfo.sid, this.fromIp, this.fromPort);
				} else {
					this.rc = RC_WRONGPROTO;
				}
			} else {
				this.rc = RC_WRONGSID;
			}

		} else if (lowInfo.channelType == 0) {// 服务通道

			logger.info("Thread(http) Recv (" + (lowInfo.data != null ? lowInfo.data.length : 0) + ") Serv:"
					+ lowInfo.sid + ",from:" + this.fromIp + "/" + this.fromPort);
			
			ProtoInfo info = null;
			Session session = DBLite_SID.getBySid(lowInfo.sid);
			
			if (EUtil.isBlank(lowInfo.sid)) {
				logger.error("Thread(http) SID is Empty!!!");
			} else {
				if (session == null && lowInfo.sid.equals(LowProto.SID_NONE)) {// anonymous sid: temporary session
					// Here the address of a known session is rewritten on every request, without
					// comparing it first.
					session = new Session(LowProto.SID_NONE, this.fromIp, this.fromPort, 2,
							EUtil.getNowMillis(), lowInfo.encryFlag);
				} else if (session != null) {
					DBLite_SID.updateSidIp(lowInfo.sid, this.fromIp, this.fromPort);
				}

				info = Proto.parse(lowInfo.data, session);
			}

			if (info != null) {
				// The SID of the newly assigned session is copied into the request so pack returns
				// it, and the object is registered under it.
				if (info.cid == 28010 && lowInfo.sid.equals(LowProto.SID_NONE)){
					lowInfo.sid = info.session.sid;
					this.sid = info.session.sid;
					HttpClientManag hcMan = HttpClientManag.sharedInstance();
					hcMan.add(this);
				}
				info.doSend(lowInfo.dataType, lowInfo.channelType);
			} else {
				this.rc = RC_WRONGPROTO;
			}
		}
		else{
			this.rc = RC_WRONGPROTO;
		}
		
	}
	
	public String pack(String strJson, int rcRpl ){
		JSONObject json = new JSONObject();
		try {
			json.put("SID", this.sid);
			// RC reports this.rc; rcRpl only decides whether Data is filled and whether the entry
			// is kept.
			if(rcRpl == RC_SUCCESS && !EUtil.isBlank(strJson))
				json.put("Data", strJson);
			else
				json.put("Data", "");
			json.put("SN",this. sn);
			json.put("RC", this.rc);
			json.put("Encrypt", this.encrypt);
			json.put("Type", this.type.toLowerCase());
			if(this.type.toLowerCase().equals(HttpClientInfo.TYPE_JCMD))
				json.put("DevMac", this.devMac);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only RC_RPLWAITING keeps the entry, so a later poll through findByDevMac can still find
		// it.
		if(rcRpl != RC_RPLWAITING){
			HttpClientManag hcMan = HttpClientManag.sharedInstance();
			hcMan.del(this);
		}
		
		return json.toString();
	}
	
}

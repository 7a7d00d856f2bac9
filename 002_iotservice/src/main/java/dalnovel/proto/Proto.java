/*
 * Turns a received UTF-8 JSON command into a ProtoInfo: parse reads CID and SN, marks the session
 * type for login commands and passes the JSON to the handler class for that CID, then packs an
 * error reply when the handler left a nonzero rc. parseJcmd and parseVpath do not parse; they look
 * up peer sessions in DBLite_SID and queue the raw data for forwarding to them. packErr and
 * packRplSuccess build reply JSON and add it to the info's send list, addressed back to the
 * requesting session.
 */
package dalnovel.proto;

import dalnovel.database.DBLite_SID;
import dalnovel.session.Session;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class Proto {
	private static Logger logger = Logger.getLogger(Proto.class);// 日志

	/**
	 * Counts JSON parse failures per "ip:port" text.
	 */
	static class ErrAddr {
		String errAddr = "";
		int times = 0;
		ErrAddr(String errAddr) {
			this.errAddr = errAddr;
			this.times = 1;
		}
	}
	
	/**
	 * Holds at most 10 addresses; adding an 11th drops the oldest.
	 */
	private static ArrayList<ErrAddr> errAddr = new ArrayList<ErrAddr>();
	
	/**
	 * Returns the raised count for a known address, or 0 when the address is new and its count
	 * starts at 1: a first failure returns 0, a second from the same address returns 2.
	 */
	private static synchronized int addErrList(String addr) {
		for(int i=0;i<errAddr.size();i++) {
			ErrAddr ea = errAddr.get(i);
			if(ea.errAddr.equals(addr)) {
				ea.times++;
				return ea.times;
			}
		}
		errAddr.add(new ErrAddr(addr));
		if(errAddr.size()>10) {
			errAddr.remove(0);
		}
		return 0;
	}
	
	//解析协议
	public static ProtoInfo parse(byte[] data,Session session) {
		// Without a session there is no reply address, so nothing is produced.
		if(session == null) {//如果session==null
				return null;
			}
		
		if(data == null || data.length == 0) {//如果数据包为空
			// An empty packet yields an info with cid 0 and no session attached.
			ProtoInfo info = new ProtoInfo();
			info.cid = 0;
			return info;
		}
		String cmd = EUtil.byteToString(data,"UTF-8");
		logger.info("Recv:"+cmd+",from:"+session.strIp+"/"+session.port);
		ProtoInfo info = null;
		try {
			// A JSONException before info exists, such as text that is not JSON or a missing CID
			// or SN, leaves info null so null is returned; once info exists, a JSONException from
			// a handler sets rc to -1 and an error reply follows.
			JSONObject json = new JSONObject(cmd);
				
	        int cid = json.getInt("CID");//取出cid
	        info = new ProtoInfo();
	        info.cid = cid;
	        info.sn = json.getInt("SN");
	        info.session = session;
	        // Unknown CIDs pass through with only cid, sn and session filled in here.
	        switch(cid) {
	          case 10010:
	        	// The session type is set before the login handler runs, so the handler and later
	        	// replies see 1 for CID 10010 and 0 for 28010 and 20010.
	        	info.session.sidType = 1;
	        	info = ProtoLogin.parseDev(info,json);
	        	break;
	          case 28010:
	        	info.session.sidType = 0;
	        	info = ProtoLogin.parseHttp(info,json);
	            break;
	          case 20010:
	        	info.session.sidType = 0;
	        	info = ProtoLogin.parseServ(info,json);
	            break;
	          case 22010:
	        	info = ProtoVPath.parseRsp(info,json);
		        break;
	          case 22020:
		        info = ProtoVPath.parseReq(info,json);
		        break;
	          case 22024:
		        info = ProtoVPath.parseDel(info,json);
		        break;
	          case 20012:
		        info = ProtoGetDevList.parse(info,json);
		        break;
	          case 20014:
		        info = ProtoAddDevice.parse(info,json);
		        break;
	          case 20016:
		        info = ProtoDelDevice.parse(info,json);
		        break;
	          case 30000:
		        info = ProtoGroup.parseAddGroup(info,json);
		        break;
	          case 30002:
		        info = ProtoGroup.parseListGroup(info,json);
		        break;
	          case 30004:
		        info = ProtoGroup.parseDelGroup(info,json);
		        break;
	          case 30006:
		        info = ProtoGroup.parseEditGroup(info,json);
		        break;
	          case 30008:
		        info = ProtoGroup.parseGroupAddDev(info,json);
		        break;
	          case 30010:
		        info = ProtoGroup.parseGroupDelDev(info,json);
		        break;
	          case 30012:
		        info = ProtoGroup.parseGroupListDev(info,json);
		        break;
	          case 30016:// IOTService deletes a group by its key (ServKey)
		        // Shares the handler of 30004.
		        info = ProtoGroup.parseDelGroup(info,json);
		        break;
	          case 30018:
		        info = ProtoGroup.parseRecreateGroup(info,json);
		        break;
	          case 20020:
	        	info = ProtoGetVerList.parse(info,json);
	        	break;
	          case 20022:
		        info = ProtoUpgrade.parse(info,json);
		        break;
	          case 20112:
				info = ProtoGetDevList.parseV3(info,json);
				break;
			  default:
				  break;
	        }
		}catch (JSONException e) {
			addErrList(session.strIp+":"+session.port);
			if(info!=null) info.rc = -1;
			
		}
		// Replies use the request CID plus one: a rejected 20014 with rc -10003 is answered with
		// CID 20015 and RC -10003.
		if(info!=null&&info.rc!=0) {
			info = packErr(info,info.cid+1);	//回应错误信息
		}
		return info;
	}
	
	//解析JCMD数据
	public static ProtoInfo parseJcmd(byte[] data,Session session,String desMac) {
		// Stays null when the session type is neither 0 nor 1 or when no peer session is found.
		ProtoInfo info = null;
		//根据Session的sid找到对应的桥接信息sessionbridge
		if(session.sidType == 1) {
			//根据sessionbridge的desmac找到目的sesseonbridge
			ArrayList<Session> sServList = DBLite_SID.getServByDesMac(0,desMac);
			// addSendInfo is called once per server session sharing this desMac, and info.session
			// ends as the last server in the list.
			if(sServList!=null) {
				info = new ProtoInfo();
				for(int i=0;i<sServList.size();i++) {
					Session sServ = sServList.get(i);
					info.session = sServ;
					info.addSendInfo(data, sServ.strIp, sServ.port, sServ.itfType, sServ.sid, desMac,sServ.encryFlag);
				}
			}
		}else if(session.sidType == 0) {
			//根据sessionbridge的desmac找到目的sessionbridge
			Session sDev = DBLite_SID.getByDevMac(desMac);
			if(sDev!=null) {
				// Records the chosen device MAC on the sender's own sid before forwarding.
				DBLite_SID.updateDesMac(session.sid, desMac);//更新自己的数据
				info = new ProtoInfo();
				info.session = sDev;
				info.addSendInfo(data,sDev.strIp,sDev.port,sDev.itfType,sDev.sid, desMac,sDev.encryFlag);
			}
		}
		return info;
	}
	
	//解析Vpath, channelType=2:dev to server,channelType=3:server to dev
	public static ProtoInfo parseVpath(byte[] data,Session session,int channelType) {
		ProtoInfo info = null;
		// Only channel types 2 and 3 route; any other value returns null.
		if(channelType == 2) {//dev to server
			//根据Session的desmac找到对应的桥接信息sessionbridge
			String desMac = session.desMac;
			Session sdes = DBLite_SID.getByDevMac(desMac);
			if(sdes!=null) {
				info = new ProtoInfo();
				info.session = sdes;
				// Unlike parseJcmd, the entry carries the sending session's sid and encryption
				// flag, not the target's.
				info.addSendInfo(data, sdes.strIp, sdes.port, sdes.itfType, session.sid,session.encryFlag);
			}
		}else if(channelType == 3) {//server to dev
			Session sdem = null;
			// Type 2 sources are matched by device MAC and type 3 by service and serial id; other
			// types find nothing and give null.
			if(session.sidType == 2) {//如果来源设备
				//根据sessionbridge的devmac找到目的sessionbridge
				String devMac = session.devMac;
				sdem = DBLite_SID.getByDevMac(devMac);
			}else if(session.sidType == 3) {//如果来源服务器
				String servId = session.servId;
				String serialId = session.serialId;
				sdem = DBLite_SID.getByServId(servId,serialId);
			}
			
			if(sdem!=null) {
				info = new ProtoInfo();
				info.session = sdem;
				info.addSendInfo(data,sdem.strIp,sdem.port,sdem.itfType,session.sid,session.encryFlag);
			}		
		}
			return info;
	}
	
	//打包错误信息
	private static ProtoInfo packErr(ProtoInfo info,int rplCid) {
		// A JSON or encoding error is printed and info comes back with no reply queued.
		try {	
			JSONObject jsonSend = new JSONObject();
			jsonSend.put("CID", rplCid); 
			jsonSend.put("SN", info.sn);
			jsonSend.put("RC", info.rc);
			String cmd = jsonSend.toString();
			info.addSendInfo(cmd.getBytes("utf-8"),info.session.strIp,info.session.port,info.session.itfType,info.session.sid,info.session.encryFlag);
			logger.info("Send:" + cmd+",To:"+info.session.strIp+"/"+info.session.port);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		return info;
	}
	
	//打包成功信息
	public static ProtoInfo packRplSuccess(ProtoInfo info,JSONObject jsonPL,int rplCid) {

		try {
			JSONObject jsonSend = new JSONObject();
			jsonSend.put("CID", rplCid);
			jsonSend.put("SN", info.sn);
			jsonSend.put("RC", info.rc);
			// Type 1 sessions get their DevMac echoed, type 0 their ServId and SerialId, other
			// types neither.
			if(info.session.sidType==1) {
				jsonSend.put("DevMac", info.session.devMac);
			}else if(info.session.sidType==0) {
				jsonSend.put("ServId", info.session.servId);
				jsonSend.put("SerialId", info.session.serialId);
			}
			
			// PL is optional, so a null payload gives a reply with only the header fields.
			if(jsonPL != null) jsonSend.put("PL", jsonPL);
			String cmd = jsonSend.toString();
			info.addSendInfo(cmd.getBytes("utf-8"),info.session.strIp,info.session.port,info.session.itfType,info.session.sid,info.session.encryFlag);
			logger.info("Send:" + cmd+",To:"+info.session.strIp+"/"+info.session.port);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		return info;
	}

}

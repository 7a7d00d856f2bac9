/*
 * Defines the numeric command ids, the Remain flag values and the error codes of a JSON command
 * protocol, and turns one received text message into a JcmdInfo. parse reads CID and RC, and only
 * when RC is zero does it hand the PL payload to a per-command parser chosen by CID; each of those
 * parsers returns the JcmdInfo that parse passes on. Messages that carry Agent instead of CID are
 * handed to JcmdBroadcast. When a reply flags that more data remains, parse attaches a follow-up
 * command built by cmdRemain.
 */
package iotservice.device.jcmd;

import iotservice.device.Device;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Jcmd {
	private static Logger logger = Logger.getLogger(Jcmd.class);
	
	/**
	 * Request ids are odd and each response is the next even number: GET_STATE_REQ is 10001 and
	 * GET_STATE_RSP is 10002, up to GET_NLOG_RSP at 10024.
	 */
	public static final int JCMD_CODE_MINI = 10000;
	public static final int JCMD_GET_STATE_REQ = JCMD_CODE_MINI + 1;
	public static final int JCMD_GET_STATE_RSP = JCMD_CODE_MINI + 2;
	public static final int JCMD_GET_CONFIG_REQ = JCMD_CODE_MINI + 3;
	public static final int JCMD_GET_CONFIG_RSP = JCMD_CODE_MINI + 4;
	public static final int JCMD_SET_CONFIG_REQ = JCMD_CODE_MINI + 5;
	public static final int JCMD_SET_CONFIG_RSP = JCMD_CODE_MINI + 6;
	public static final int JCMD_GET_CONFIG_XML_REQ = JCMD_CODE_MINI + 7;
	public static final int JCMD_GET_CONFIG_XML_RSP = JCMD_CODE_MINI + 8;
	public static final int JCMD_SET_CONFIG_XML_REQ = JCMD_CODE_MINI + 9;
	public static final int JCMD_SET_CONFIG_XML_RSP = JCMD_CODE_MINI + 10;
	
	public static final int JCMD_WIFISCAN_REQ = JCMD_CODE_MINI + 11;
	public static final int JCMD_WIFISCAN_RSP = JCMD_CODE_MINI + 12;
	
	public static final int JCMD_GET_SCRIPT_REQ = JCMD_CODE_MINI + 13;
	public static final int JCMD_GET_SCRIPT_RSP = JCMD_CODE_MINI + 14;
	public static final int JCMD_SET_SCRIPT_REQ = JCMD_CODE_MINI + 15;
	public static final int JCMD_SET_SCRIPT_RSP = JCMD_CODE_MINI + 16;
	
	public static final int JCMD_SET_FSETTING_REQ = JCMD_CODE_MINI + 17;
	public static final int JCMD_SET_FSETTING_RSP = JCMD_CODE_MINI + 18;
	
	public static final int JCMD_SET_FLASH_PARA_REQ = JCMD_CODE_MINI + 19;
	public static final int JCMD_SET_FLASH_PARA_RSP = JCMD_CODE_MINI + 20;
	public static final int JCMD_GET_FLASH_PARA_REQ = JCMD_CODE_MINI + 21;
	public static final int JCMD_GET_FLASH_PARA_RSP = JCMD_CODE_MINI + 22;
	
	public static final int JCMD_GET_NLOG_REQ = JCMD_CODE_MINI + 23;
	public static final int JCMD_GET_NLOG_RSP = JCMD_CODE_MINI + 24;
	
	/**
	 * The later groups use fixed values that follow the same odd request, even response pairing.
	 */
	public static final int JCMD_DO_RELOAD_REQ = 20001;
	public static final int JCMD_DO_RELOAD_RSP = 20002;
	public static final int JCMD_DO_RESTART_REQ = 20003;
	public static final int JCMD_DO_RESTART_RSP = 20004;
	public static final int JCMD_DO_UPGRADE_REQ = 20005;
	public static final int JCMD_DO_UPGRADE_RSP = 20006;
	
	public static final int  JCMD_MODBUS_READ_REQ = 20009;
	public static final int  JCMD_MODBUS_READ_RSP = 20010;
	public static final int  JCMD_MODBUS_WRITE_REQ = 20011;
	public static final int  JCMD_MODBUS_WRITE_RSP = 20012;
	
	public static final int JCMD_DO_DATASEND_REQ = 30001;
	public static final int JCMD_DO_DATASEND_RSP = 30002;
	
	public static final int JCMD_LOG_REQ = 40001;
	public static final int JCMD_LOG_RSP = 40002;
	
	public static final int JCMD_STUN_REQ = 50001;
	public static final int JCMD_STUN_RSP = 50002;
	
	public static final int JCMD_CONNECTED = 90000;
	
	//Jcmd:Remain
	public static final int JCMD_REMAIN = 0;
	/**
	 * A Remain value of 0 means nothing is left, and any other value sets hasRemain;
	 * JCMD_BROADCAST is also the cid that JcmdBroadcast.parse reports.
	 */
	public static final int JCMD_BROADCAST = 1;
	
	//Jcmd errorcode
	public static final int JCMD_ERR_SUCCUSS = 0;
	/**
	 * Of these codes, parse treats only 0 specially, as the signal to read the payload.
	 */
	public static final int JCMD_ERR_FAILED = 1;
	public static final int JCMD_ERR_NEED_PL = 2;
	public static final int JCMD_ERR_NEED_SOCK_NAME = 3;
	public static final int JCMD_ERR_HASMORE = 4;
	
	public static final int JCMD_ERR_JCMDKEEPER = 5;
	
	public static final int JCMD_ERR_DISCONNECT = 6;
	public static final int JCMD_ERR_TIMEOUT = 7;
	public static final int JCMD_ERR_DONOTHING = 8;
	
	
	
	//从Client:Jcmd命令字符串，解析出Jcmd对象
	public static JcmdInfo parse(String cmd, Device dev){
		// info stays null until CID and RC have been read; the catch block relies on this to
		// decide whether to log.
		JcmdInfo info = null;
		try {
			JSONObject json = new JSONObject(cmd);
			// A message with neither CID nor Agent returns null.
			if(json.has("CID")){
				logger.info("Recv:" + cmd);
				
				int cid = json.getInt("CID");
				int rc = json.getInt("RC");
				// With a non-zero RC, this info is returned holding only cid and rc, and nothing
				// else is read.
				info = new JcmdInfo(cid, rc, null);
				//解析Jcmd命令字段为正确返回
				if(rc == JCMD_ERR_SUCCUSS){
					if(json.has("Remain")){
						int remain = json.getInt("Remain");
						info.hasRemain = remain != JCMD_REMAIN;
					}
					//逐类解析
					switch(cid){
					case JCMD_GET_STATE_RSP:{
						//终端回复：状态请求
						JSONObject jsonPL = json.getJSONObject("PL");
						// PL is required for this cid; when it is missing, getJSONObject throws
						// and parse returns null.
						info = JcmdGetStatus.parse(info, dev, jsonPL);
					}
						break;
					case JCMD_WIFISCAN_RSP:{
						JSONObject jsonPL = json.getJSONObject("PL");
						info = JcmdWifiScan.parse(info, dev, jsonPL);
					}
						break;
					case JCMD_GET_CONFIG_RSP:{
						//终端回复：Get Config
						JSONObject jsonPL = json.getJSONObject("PL");
						info = JcmdGetConfig.parse(info, dev, jsonPL);
					}
						break;
					case JCMD_GET_CONFIG_XML_RSP:{
						System.out.println("JCMD_GET_CONFIG_XML_RSP");
						// The config XML replies and the set-script reply read no PL.
						info = JcmdConfigXml.parseGet(info, dev);
					}
						break;
					case JCMD_SET_CONFIG_XML_RSP:{
						info = JcmdConfigXml.parseSet(info,dev);
					}
						break;
					case JCMD_GET_SCRIPT_RSP:{
						JSONObject jsonPL = json.getJSONObject("PL");
						info = JcmdConfigScript.parseGet(info, dev, jsonPL);
					}
						break;
					case JCMD_SET_SCRIPT_RSP:{
						info = JcmdConfigScript.parseSet(info, dev, null);
					}
						break;
					case JCMD_GET_FLASH_PARA_RSP:{
						JSONObject jsonPL = json.getJSONObject("PL");
						info = JcmdConfigScript.parseGetPara(info, dev, jsonPL);
					}
						break;
					case JCMD_GET_NLOG_RSP:{
						JSONObject jsonPL = json.getJSONObject("PL");
						info = JcmdGetNlog.parse(info, dev, jsonPL);
					}
						break;
					// Both Modbus read and write replies go through parseRead.
					case JCMD_MODBUS_READ_RSP:
					case JCMD_MODBUS_WRITE_RSP:{
						JSONObject jsonPL = json.getJSONObject("PL");
						info = JcmdModbus.parseRead(info, dev, jsonPL);
					}
						break;
					case JCMD_STUN_RSP:{
						// The STUN fields sit at the top level of the message, not in PL, and each
						// one is optional.
						if(json.has("NatType"))
							dev.devNatType = json.getString("NatType");
						if(json.has("CanScan"))
							dev.devNatCanScan = json.getInt("CanScan") != 0;
						
					}
						break;
					default:
						break;
					}
					
					// hasRemain is read from whatever info the sub-parser returned; for cid 10024
					// the follow-up is an object holding CID 10024, Remain 1 and JCMD 1.
					if(info.hasRemain == true){
						String strCmd = cmdRemain(cid);
						info.strCmd = strCmd;
					}
				}
			}
			else if(json.has("Agent")){
				
				// Broadcasts skip the CID/RC handling entirely, and their result comes only from
				// JcmdBroadcast.
				info = JcmdBroadcast.parse(json, dev);
			}
			
		
		} catch (JSONException e) {
			// Raw file chunks (config XML, script, log) are not JSON and come here too.
			if (info != null)
				logger.error("Parse failed:" + cmd, e);
			// Any JSON failure returns null, even when part of the message had already been
			// parsed.
			info = null;
		}
		
		
		return info;
	}
	
	
	//服务器Agent：生成得到cmdID的Remain数据
	private static String cmdRemain(int cid){
		// Returns null only if building the object throws JSONException.
		JSONObject jsonCmd = new JSONObject();
		try{
			jsonCmd.put("CID", cid);
			jsonCmd.put("Remain", 1);
			jsonCmd.put("JCMD", 1);
			
			return jsonCmd.toString();
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}
	

}

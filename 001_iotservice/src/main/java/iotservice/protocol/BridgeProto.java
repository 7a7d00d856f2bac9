/*
 * Translates between JSON command messages exchanged with a remote server and this service's
 * in-memory device and profile state. Incoming text goes through parse, which reads the numeric
 * CID and the optional RC, sends successful replies to a private handler, and wraps the outcome in
 * a BridgeProtoInfo. Some handlers return payload fields to the caller. Others write straight into
 * DevManager devices, the DevType version table, ItfManager counters or Prof, and may send alarm
 * mail. Outgoing requests come from the pack methods, each of which stamps the same header: its
 * own CID, an SN from one shared static counter, and the ServId and SerialId held in Prof.
 */
package iotservice.protocol;

import common.ModuleVer;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.Lang;
import util.MailSend;

/**
 * A static-only codec with no instance state; the only shared state is the sequence counter below
 * plus the singletons it reads and writes.
 */
public class BridgeProto {
	/**
	 * Used only by parse, to log each received command string before it is decoded.
	 */
	private static Logger logger = Logger.getLogger(BridgeProto.class);
    /**
     * Sequence number stamped as SN on every outgoing request. The post-increment means the first
     * packed message carries 0, and because every pack method shares one counter, SN rises across
     * all message types rather than per type.
     */
    private static int bridgeProtoSN = 0;
	//recv from dm
    private static BridgeProtoInfo parseLogin(JSONObject json, int cid) throws JSONException {
    	// Handles the login reply. A SerialId is adopted and saved to the profile only when none
    	// is stored yet; a blank one in the reply makes the method return null, which parse turns
    	// into a status 1 result.
    	Prof prof = Prof.sharedInstance();
    	//init serialId
		if(EUtil.isBlank(prof.iotSerialId)) {
			String serialId = json.getString("SerialId");
			if(EUtil.isBlank(serialId)) {
				return null;
			}
			prof.iotSerialId = serialId;
			prof.save();
		}
    	// The session id from PL is handed back to the caller under key SID; a missing PL or SID
    	// throws, and parse reports that as a failure.
    	JSONObject jsonPL = json.getJSONObject("PL");
    	String sid =  jsonPL.getString("SID");
    	int rc = json.optInt("RC", 0);
    	JSONObject jsonInfo = new JSONObject();
    	if(rc != 0) {
    		jsonInfo.put("SID", "");
    	}
    	jsonInfo.put("SID", sid);
    	return new BridgeProtoInfo(0, cid, jsonInfo);
    }
    
    /**
     * Merges a device list reply into DevManager. Unknown MACs become new remote devices, known
     * ones are refreshed unless they are local and online, and a known device that flips from
     * online to offline triggers an alarm mail. Returns a success result with no payload.
     */
    private static BridgeProtoInfo parseGetDevList(JSONObject json, int cid) throws JSONException {
    	JSONObject jsonPL = json.getJSONObject("PL");
    	JSONArray devList = jsonPL.getJSONArray("DeviceList");
    	ItfManager itfMan = ItfManager.sharedInstance();
    	// Paging counters are forwarded only when both TotalNum and NowNum are present, together
    	// with the number of entries this reply actually holds.
    	if(jsonPL.has("TotalNum") && jsonPL.has("NowNum")) {
    		int totalNum = jsonPL.getInt("TotalNum");
    		int nowNum   = jsonPL.getInt("NowNum");
    		itfMan.setRemoteDevNumbers(totalNum, nowNum, devList.length());
    	}
    	for(int i=0; i<devList.length(); i++) {
    		JSONObject jsonDevInfo = devList.getJSONObject(i);
    		// DevMac and Online are required per entry. If either is missing, the JSONException
    		// stops the loop, so devices earlier in the array stay applied and later ones are
    		// skipped.
    		String devMac          = jsonDevInfo.getString("DevMac");
    		String moduleType      = "";
    		String custId          = "";
    		if(jsonDevInfo.has("ModuleType"))
    			moduleType = jsonDevInfo.getString("ModuleType");
    		String version         = "";
    		if(jsonDevInfo.has("Version"))
    			version = jsonDevInfo.getString("Version");
    		// Only the value 1 counts as online; 0 or any other number is treated as offline.
    		boolean online         = (jsonDevInfo.getInt("Online") == 1);
    		String wanIp           = "";
    		if(jsonDevInfo.has("WanIP"))
    			wanIp = jsonDevInfo.getString("WanIP");
    		if(jsonDevInfo.has("CustomerID"))
    			custId = jsonDevInfo.getString("CustomerID");
    		String hostName        = "";
    		if(jsonDevInfo.has("HostName"))
    			hostName = jsonDevInfo.getString("HostName");
    		long groupId = 0;
    		if(jsonDevInfo.has("groupId"))
    			groupId = jsonDevInfo.getLong("groupId");
    		
    		String location_en = "";
    		String location_cn = "";
    		// Address holds one entry per language, and only en and zh-CN are read. Each gives
    		// Country alone, Country.Province when City is blank, or Country.City otherwise, so
    		// City wins over Province. For example, Country China, Province Guangdong and no City
    		// gives China.Guangdong.
    		if(jsonDevInfo.has("Address")) {
    			JSONArray addrList = jsonDevInfo.getJSONArray("Address");
    			for(int j=0; j<addrList.length(); j++) {
    				JSONObject addr = addrList.getJSONObject(j);
    				if(addr.has("Language")) {
    					String lan = addr.getString("Language");
    					if(lan.equals("en")) {
    						String country = EUtil.jsonGetString(addr, "Country");
    						String city    = EUtil.jsonGetString(addr, "City");
    						String province= EUtil.jsonGetString(addr, "Province");
    						if(EUtil.isBlank(country))
    							location_en = "";
    						else if(EUtil.isBlank(province) && EUtil.isBlank(city))
    							location_en = country;
    						else if(EUtil.isBlank(city))
    							location_en = country + "." + province;
    						else
    							location_en = country + "." + city;
    					} else if(lan.equals("zh-CN")) {
    						String country = EUtil.jsonGetString(addr, "Country");
    						String city    = EUtil.jsonGetString(addr, "City");
    						String province= EUtil.jsonGetString(addr, "Province");
    						if(EUtil.isBlank(country))
    							location_cn = "";
    						else if(EUtil.isBlank(province) && EUtil.isBlank(city))
    							location_cn = country;
    						else if(EUtil.isBlank(city))
    							location_cn = country + "." + province;
    						else
    							location_cn = country + "." + city;
    					}
    				}
    			}
    		} else if(jsonDevInfo.has("Country") && jsonDevInfo.has("City")) {
    			// Fallback form: with no Address array, top-level Country and City fill only the
    			// Chinese location, joined as Country.City.
    			String country = jsonDevInfo.getString("Country");
    			String city    = jsonDevInfo.getString("City");
    			location_cn = country + "." + city;
    		}
    		
    		DevManager devMan = DevManager.sharedInstance();
    		Device dev = devMan.findDeviceByMac(devMac);
    		// New devices are always registered as remote and carry the groupId read above; the
    		// update branch below does not touch groupId on existing devices.
    		if(dev == null) {
    			dev = new Device(devMac, hostName, moduleType, custId,
    					version, online, wanIp, location_en, location_cn, groupId);
    			dev.status.position = "Remote";
    			dev.isLocal = false;
    			devMan.addDevice(dev);
    		} else {
    			//if the device is local and online,
    			//then ignore the device info from server except wanIp.
    			if(dev.isLocal && dev.isOnline) {
    				dev.wanIp = wanIp;
    			} else {
    				// Mail is sent per device here, and only on an online-to-offline transition
    				// reported by this list; a device already offline produces no mail.
    				if(dev.isOnline && !online) {
    					Prof prof = Prof.sharedInstance();
    					// The subject is formatted with the service id and the body with this
    					// device's MAC, in the language picked by Lang.lang.
    					String subject = String.format(Lang.IOTSERVICEALARM[Lang.lang], prof.iotServId);
    					String word    = String.format(Lang.DEVICEOFFLINE[Lang.lang], dev.status.mac);
    					MailSend.send(subject, word);
    				}
    				dev.status.productID = moduleType;
    				dev.status.custID    = custId;
    				dev.status.swVer     = version;
    				dev.isOnline         = online;
    				dev.wanIp            = wanIp;
    				// Blank locations do not overwrite stored ones, so a reply without Address
    				// keeps the previous text, while the other fields are overwritten even when
    				// empty.
    				if(!EUtil.isBlank(location_en))
    					dev.location_en      = location_en;
    				if(!EUtil.isBlank(location_cn))
    					dev.location_cn	 = location_cn;
    				// Any device reaching this branch, including a local one that was offline, is
    				// switched to remote.
    				dev.status.position	 = "Remote";
    				dev.isLocal          = false;
    			}
    		}
    	}    		
    	return new BridgeProtoInfo(0, cid, null);
    }
    
    //从json导入Firmware版本信息
    private static BridgeProtoInfo parseGetVerList(JSONObject json, int cid) throws JSONException {
    	// For each entry in MacList, builds a ModuleVer holding the reported app version plus each
    	// Others entry, then passes it to DevType.setNewVersion. ModuleType is required per entry;
    	// Version may be absent.
    	JSONObject jsonPL = json.getJSONObject("PL");
    	JSONArray jsonModuleTypeList = jsonPL.getJSONArray("MacList");
    	for(int i=0; i<jsonModuleTypeList.length(); i++) {
			JSONObject jsonVerInfo = jsonModuleTypeList.getJSONObject(i);
			String moduleType      = jsonVerInfo.getString("ModuleType");
			String newVer          = EUtil.jsonGetString(jsonVerInfo, "Version");
			// A null from jsonGetString is stored as an empty string, so appVer is never null.
			newVer = (newVer==null) ? "" : newVer;
			ModuleVer mv = new ModuleVer(moduleType);
			mv.appVer = newVer;
			if(jsonVerInfo.has("Others")) {
				JSONArray jsonOthers = jsonVerInfo.getJSONArray("Others");
				for(int j=0; j<jsonOthers.length(); j++) {
					JSONObject other = jsonOthers.getJSONObject(j);
					String type = EUtil.jsonGetString(other, "Type");
					String ver  = EUtil.jsonGetString(other, "Ver");
					// Each extra version is added with 0 and an empty string as the first and last
					// arguments; Type and Ver come from the Others entry.
					mv.addOtherVer(0, type, ver, "");
				}
			}
			//update new version of the module type
			DevType.setNewVersion(mv);
    	}
    	return new BridgeProtoInfo(0, cid, null);
    }
    
    /**
     * Applies online-state changes to remote devices only; unknown MACs and local devices are
     * skipped. Devices going offline are collected so that one mail lists them all, instead of one
     * mail per device as in parseGetDevList.
     */
    private static BridgeProtoInfo parseDevStateInd(JSONObject json, int cid) throws JSONException {
    	JSONObject jsonPL = json.getJSONObject("PL");
    	JSONArray jsonDevStateList = jsonPL.getJSONArray("DevList");
    	DevManager devMan = DevManager.sharedInstance();
    	String offlineList = "";
    	for(int i=0; i<jsonDevStateList.length(); i++) {
			JSONObject jsonVerInfo = jsonDevStateList.getJSONObject(i);
    		String devMac = jsonVerInfo.getString("DevMac");
			int online = jsonVerInfo.getInt("Online");
			Device dev = devMan.findDeviceByMac(devMac);
    		if(dev != null && !dev.isLocal) {
    			if(dev.isOnline && online == 0) {
    				dev.isOnline = false;
    				// Each MAC is followed by a comma; for example, two devices A and B build A,B,
    				// which becomes A,B after the trailing comma is trimmed.
    				offlineList += devMac + ",";
    			} else if(!dev.isOnline && online == 1) {
    				dev.isOnline = true;
    			}
    		}
    	}
    	// Mail goes out only when at least one device went offline; coming back online is recorded
    	// without mail.
    	if(offlineList.equals("") == false) {
    		//去掉最后一个','
    		offlineList = offlineList.substring(0, offlineList.length() - 1);
   			Prof prof = Prof.sharedInstance();
    		String subject = String.format(Lang.IOTSERVICEALARM[Lang.lang], prof.iotServId);
    		String word    = String.format(Lang.DEVICEOFFLINE[Lang.lang], offlineList);
    		MailSend.send(subject, word);
    	}
    	return new BridgeProtoInfo(0, cid, null);
    }
    
    /**
     * Copies the connect-confirm payload under the camel-case keys the caller reads: DesMac
     * becomes mac, Type becomes sockName and SID becomes vpSid. Every field except the local pair
     * is required, so a missing one makes parse return a failure result.
     */
    private static BridgeProtoInfo parseVPathConnectConfirm(JSONObject json, int cid) throws JSONException {
    	JSONObject jsonPL = json.getJSONObject("PL");
    	JSONObject jsonInfo = new JSONObject();
    	jsonInfo.put("mac",       jsonPL.getString("DesMac"));
    	jsonInfo.put("sockName",  jsonPL.getString("Type"));
    	jsonInfo.put("vpSid",     jsonPL.getString("SID"));
    	jsonInfo.put("peerIp",    jsonPL.getString("PeerIP"));
    	jsonInfo.put("peerPort",  jsonPL.getInt("PeerPort"));
    	int isLocal = jsonPL.getInt("IsLocal");
    	jsonInfo.put("isLocal", isLocal);
    	// The peer's local address and port are copied only when IsLocal is exactly 1, so callers
    	// must check isLocal before reading them.
    	if(isLocal == 1) {
        	jsonInfo.put("peerLocalIp",    jsonPL.getString("PeerLocalIP"));
        	jsonInfo.put("peerLocalPort",  jsonPL.getInt("PeerLocalPort"));
    	}
    	return new BridgeProtoInfo(0, cid, jsonInfo);
    }
    
    /**
     * Entry point for every received command string. It logs the string, reads CID and the
     * optional RC, and dispatches to a handler only when RC is 0. JSONException is caught, and
     * malformed JSON, a missing required field or a null from a handler all yield status 1. For
     * example, CID 20013 with RC 5 returns status 1, cid 20013 and no payload.
     */
    public static BridgeProtoInfo parse(String cmd) {
    	BridgeProtoInfo info = null;
    	int cid = 0;
    	int rc  = 0;
    	try {
    		logger.info("Recv Cmd:" + cmd);
        	JSONObject json = new JSONObject(cmd);
        	// cid is set before any handler runs, so a later failure still reports the command id;
        	// unparseable text or a message without CID reports 0.
        	cid = json.getInt("CID");
        	if(json.has("RC"))
        		rc = json.getInt("RC");
        	// An absent RC counts as success.
        	if(rc == 0) {
        		switch(cid) {
        		case 20011:
        			info = parseLogin(json, cid); break;
        		case 20013:
        		case 20015:
        			info = parseGetDevList(json, cid); break;
        		case 20021:
        			info = parseGetVerList(json, cid); break;
        		case 20026:
        			info = parseDevStateInd(json, cid); break;
        		case 22011:	
        			info = parseVPathConnectConfirm(json, cid); break;
        		case 30001:
        			info = parseAddGroup(json, cid); break;
        		case 30003:
        			info = parseListGroup(json, cid); break;
        		case 30019:
        			info = parseRecreateGroup(json, cid); break;
        		// Unrecognised CIDs are acknowledged as success with no payload and no state
        		// change.
        		default:
        			info = new BridgeProtoInfo(0, cid, null);
        		}
        	} else {
        		info = new BridgeProtoInfo(1, cid, null);
        	}
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	// Catches both a handler returning null and a caught JSONException, so callers always get
    	// a result object.
    	if(info == null)
    		info = new BridgeProtoInfo(1, cid, null);
    	return info;
    }
    
    //send to dm
    public static String packLogin(int localPort) {
    	// Besides the common header, PL advertises the profile's service IP and name plus the
    	// caller's local port. SerialId may still be blank at this point; parseLogin fills it from
    	// the reply.
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 20010);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("LocalIp", prof.iotServiceIp);
        	jsonPL.put("LocalPort", localPort);
        	jsonPL.put("ServName", prof.iotServName);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	// On a JSONException, the stack trace is printed and whatever was put before the failure
    	// is still serialised and returned; every pack method below behaves the same way.
    	return json.toString();
    }
    
    /**
     * Requests the device list. A null or empty macList leaves PL out entirely; otherwise the MACs
     * go under MacListExcept when isExcept is true and under MacList when it is false.
     */
    public static String packGetDeviceList(ArrayList<String> macList, boolean isExcept) {
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 20012);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	if(macList != null && macList.size() > 0) {
        		JSONObject jsonPL   = new JSONObject();        	
        		JSONArray jsonMacList = new JSONArray();
        		for(int i=0; i<macList.size(); i++) {
        			jsonMacList.put(macList.get(i));
        		}
        		if(isExcept) {
        			jsonPL.put("MacListExcept", jsonMacList);
        		} else {
            		jsonPL.put("MacList", jsonMacList);
        		}
        		json.put("PL", jsonPL);        		
        	}
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Uses the same CID 20012 as packGetDeviceList, but PL carries only RemainIdx, with the given
     * array placed as is.
     */
    public static String packGetDeviceListRemain(JSONArray jsnRemainIdx, boolean isExcept) {
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 20012);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("RemainIdx", jsnRemainIdx);
        	json.put("PL", jsonPL);        		
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * An empty list returns an empty string and consumes no sequence number; otherwise the MACs
     * are sent under PL.MacList.
     */
    public static String packAddDevice(ArrayList<String> macList) {
    	if(macList.size() == 0)
    		return "";
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 20014);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	if(macList != null && macList.size() > 0) {
        		JSONObject jsonPL   = new JSONObject();        	
        		JSONArray jsonMacList = new JSONArray();
        		for(int i=0; i<macList.size(); i++) {
        			jsonMacList.put(macList.get(i));
        		}
        		jsonPL.put("MacList", jsonMacList);
        		json.put("PL", jsonPL);        		
        	}
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Unlike packAddDevice, an empty or null list still produces a request, just without PL.
     */
    public static String packDelDevice(ArrayList<String> macList) {
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 20016);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	if(macList != null && macList.size() > 0) {
        		JSONObject jsonPL   = new JSONObject();        	
        		JSONArray jsonMacList = new JSONArray();
        		for(int i=0; i<macList.size(); i++) {
        			jsonMacList.put(macList.get(i));
        		}
        		jsonPL.put("MacList", jsonMacList);
        		json.put("PL", jsonPL);        		
        	}
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Sends a description change for one device MAC; both values go into PL as given.
     */
    public static String packEditDevice(String mac, String descript) {
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 20018);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL   = new JSONObject();        	
        	jsonPL.put("DevMac", mac);
        	jsonPL.put("Descript", descript);
        	json.put("PL", jsonPL);        		
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    //发送查询最新固件版本号请求
    public static String packGetProductVersions(ArrayList<String> productTypeList) {
    	// Product types are sent under PL.ModuleTypeList; with a null or empty list, PL is left
    	// out.
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 20020);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	if(productTypeList != null && productTypeList.size() > 0) {
        		JSONObject jsonPL   = new JSONObject();        	
        		JSONArray jsonMacList = new JSONArray();
        		for(int i=0; i<productTypeList.size(); i++) {
        			jsonMacList.put(productTypeList.get(i));
        		}
        		jsonPL.put("ModuleTypeList", jsonMacList);
        		json.put("PL", jsonPL);        		
        	}
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Type and SubType are written only inside PL, so a request with no MACs carries neither.
     * SubType is also skipped when blank.
     */
    public static String packIndModuleUpgrade(ArrayList<String> macList,
    		String fileType, String subType) {
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 20022);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	if(macList != null && macList.size() > 0) {
        		JSONObject jsonPL   = new JSONObject();        	
        		JSONArray jsonMacList = new JSONArray();
        		for(int i=0; i<macList.size(); i++) {
        			jsonMacList.put(macList.get(i));
        		}
        		jsonPL.put("MacList", jsonMacList);
        		jsonPL.put("Type", fileType);
        		if(!EUtil.isBlank(subType))
        			jsonPL.put("SubType", subType);
        		json.put("PL", jsonPL);        		
        	}
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Asks for a virtual path to device mac. All four arguments go into PL unchanged, with the
     * socket name under Type.
     */
    public static String packVpathConnect(String mac, String localIp, int port, String sockName) {
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 22020);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("DesMac", mac);
        	jsonPL.put("LocalIp", localIp);
        	jsonPL.put("LocalPort", port);
        	jsonPL.put("Type", sockName);
        	json.put("PL", jsonPL);
        	
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Both overloads use CID 22024. This one identifies the target by DevMac alone, while the
     * two-argument form sends DesMac plus SockName.
     */
    public static String packVpathDelete(String devMac) {
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 22024);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("DevMac", devMac);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Narrows the delete to one named socket of the device by adding SockName next to DesMac.
     */
    public static String packVpathDelete(String desMac, String sockName) {
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 22024);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("DesMac", desMac);
        	jsonPL.put("SockName", sockName);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * PL carries just the socket name, under Type.
     */
    public static String packVpathHello(String sockName) {
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 22026);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("Type", sockName);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * PLCKey is added only when it is not blank, so a null or empty key yields a payload with Type
     * alone.
     */
    public static String packVpathHelloOk(String sockName, String plcKey) {
    	Prof prof = Prof.sharedInstance();
    	JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 22028);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("Type", sockName);
        	if(!EUtil.isBlank(plcKey))
        		jsonPL.put("PLCKey", plcKey);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Group requests identify the group by ServKey; here the name and description are added as
     * given, even when null.
     */
    public static String packAddGroup(String gservKey, String gName, String descript) {
    	Prof prof = Prof.sharedInstance();
		JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 30000);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("ServKey", gservKey);
        	jsonPL.put("GName", gName);
        	jsonPL.put("Descript", descript);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Returns the reply's PL unchanged as the payload; a reply without PL throws, and parse
     * reports status 1.
     */
    private static BridgeProtoInfo parseAddGroup(JSONObject json, int cid) throws JSONException {
    	JSONObject jsonPL = json.getJSONObject("PL");    	
    	return new BridgeProtoInfo(0, cid, jsonPL);
    }
    
    /**
     * PL holds only the ServKey of the group to remove.
     */
    public static String packDelGroup(String gservKey) {
    	Prof prof = Prof.sharedInstance();
		JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 30004);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("ServKey", gservKey);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }

    /**
     * Same payload shape as packDelGroup, a lone ServKey, but sent under CID 30016.
     */
    public static String packDelServKey(String gservKey) {
    	Prof prof = Prof.sharedInstance();
		JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 30016);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("ServKey", gservKey);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Sends the ServKey together with the group name to recreate it under.
     */
    public static String packRecreateGroup(String gservKey, String gname) {
    	Prof prof = Prof.sharedInstance();
		JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 30018);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("ServKey", gservKey);
        	jsonPL.put("GName", gname);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Same pass-through of PL as parseAddGroup.
     */
    private static BridgeProtoInfo parseRecreateGroup(JSONObject json, int cid) throws JSONException {
    	JSONObject jsonPL = json.getJSONObject("PL");    	
    	return new BridgeProtoInfo(0, cid, jsonPL);
    }
    
    /**
     * The only request here with no PL at all, just the common header.
     */
    public static String packListGroup() {
    	Prof prof = Prof.sharedInstance();
		JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 30002);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();    	
    }
    
    /**
     * Same pass-through of PL as parseAddGroup; the caller reads the group listing from the
     * returned object.
     */
    private static BridgeProtoInfo parseListGroup(JSONObject json, int cid) throws JSONException {
    	JSONObject jsonPL = json.getJSONObject("PL");    	
    	return new BridgeProtoInfo(0, cid, jsonPL);
    }
    
    /**
     * gname, gid and descript are each optional, and a null leaves its key out, which is why gid
     * is a boxed Long; ServKey is always written.
     */
    public static String packEditGroup(Long gid, String gservKey, String gname, String descript) {
    	Prof prof = Prof.sharedInstance();
		JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 30006);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("ServKey", gservKey);
        	if(gname != null)
        		jsonPL.put("GName", gname);
        	if(gid != null)
        		jsonPL.put("groupId", gid);
        	if(descript != null)
        		jsonPL.put("Descript", descript);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * PL.List is always written, so an empty macList sends an empty array, unlike the MacList
     * requests that drop PL. The group is addressed by numeric groupId, not ServKey.
     */
    public static String packAddToGroup(long gid, List<String> macList) {
    	Prof prof = Prof.sharedInstance();
		JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 30008);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("groupId", gid);
        	JSONArray jsnList = new JSONArray();
        	Iterator<String> it = macList.iterator();
        	while(it.hasNext()) {
        		String mac = it.next();
        		jsnList.put(mac);
        	}
        	jsonPL.put("List", jsnList);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
    
    /**
     * Mirror of packAddToGroup under CID 30010, with the same empty-array behaviour and groupId
     * addressing.
     */
    public static String packDelFromGroup(long gid, List<String> macList) {
    	Prof prof = Prof.sharedInstance();
		JSONObject json = new JSONObject();
    	try {
    		json.put("CID", 30010);
    		json.put("SN", bridgeProtoSN++);
    		json.put("ServId", prof.iotServId);
        	json.put("SerialId", prof.iotSerialId);
        	JSONObject jsonPL = new JSONObject();
        	jsonPL.put("groupId", gid);
        	JSONArray jsnList = new JSONArray();
        	Iterator<String> it = macList.iterator();
        	while(it.hasNext()) {
        		String mac = it.next();
        		jsnList.put(mac);
        	}
        	jsonPL.put("List", jsnList);
        	json.put("PL", jsonPL);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    	return json.toString();
    }
}

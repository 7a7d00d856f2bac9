/*
 * Relays the three messages that set up and tear down a virtual path between a requester and a
 * module. parseReq checks that the module is online and owned by the requester's user, reuses or
 * creates the vpath SID and queues 22022 to the module; parseRsp matches the module's answer to
 * that SID, finds the requester again by the vpath type and queues 22011 with the module's
 * addresses. parseDel removes the requester's path. Messages are only queued on info through send,
 * so they go out when the caller runs doSend.
 */
package dalnovel.proto;

import dalnovel.database.DBLite_SID;
import dalnovel.database.DB_iot_device;
import dalnovel.session.Session;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

/**
 * Virtual paths between a service (or a device) and a module, relayed on channels 2/3 under a
 * vpath SID of their own.
 * 22020 {PL:{DesMac, Type, LocalIp?, LocalPort?}} from the requester: a vpath session is made and
 * the module is told with 22022 {DevMac, PL:{SID, Type, PeerIP, PeerPort, PeerLocalIP,
 * PeerLocalPort}}.
 * 22010 {PL:{SID}} from the module: the requester gets 22011 {PL:{DesMac, Type, SID, PeerIP,
 * PeerPort, IsLocal, PeerLocalIP?, PeerLocalPort?}} with the module's addresses.
 * 22024 {PL:{DesMac, SockName|Type}}: the requester's vpath session is removed, 22025.
 */
public class ProtoVPath {
	private static Logger logger = Logger.getLogger(ProtoVPath.class);

	public static ProtoInfo parseReq(ProtoInfo info, JSONObject json) throws JSONException {
		JSONObject jsonPL = json.getJSONObject("PL");
		String desMac = jsonPL.getString("DesMac");
		String sockName = jsonPL.getString("Type");
		Session req = info.session;

		Session sDev = DBLite_SID.getByDevMac(desMac);
		// rc -10001: the target module has no session or is offline.
		if (sDev == null || !DB_iot_device.isOnline(desMac)) {
			info.rc = -10001;
			return info;
		}
		String owner = DB_iot_device.getUserId(desMac);
		// The requester's user must own the module; a module without an owner is always refused
		// with -10002.
		if (EUtil.isBlank(owner) || !owner.equals(req.userId)) {
			info.rc = -10002;
			return info;
		}

		// An existing path for the same module and Type keeps its SID, so a repeated 22020 does
		// not make a second path.
		Session old = DBLite_SID.getByVPath(desMac, sockName);
		String vsid = old != null ? old.sid : DBLite_SID.createSid();
		// A device requester gets a D2D row keyed by its own MAC; any other requester gets a D2S
		// row with its ServId and SerialId, which are null for an HTTP session.
		if (req.sidType == DBLite_SID.SIDTYPE_DEVICE)
			DBLite_SID.addUpdateVpathD2D(vsid, req.userId, req.devMac, desMac, sockName);
		else
			DBLite_SID.addUpdateVpathD2S(vsid, req.userId, req.servId, req.serialId, desMac, sockName);

		JSONObject jsonTrans = new JSONObject();
		jsonTrans.put("CID", 22022);
		jsonTrans.put("SN", info.sn);
		jsonTrans.put("RC", 0);
		jsonTrans.put("DevMac", desMac);
		JSONObject transPL = new JSONObject();
		transPL.put("SID", vsid);
		transPL.put("Type", sockName);
		// The requester's address as this bridge saw it, not the one it reports.
		transPL.put("PeerIP", req.strIp);
		transPL.put("PeerPort", req.port);
		transPL.put("PeerLocalIP", EUtil.jsonGetString(jsonPL, "LocalIp"));
		if (jsonPL.has("LocalPort"))
			transPL.put("PeerLocalPort", jsonPL.getInt("LocalPort"));
		jsonTrans.put("PL", transPL);
		send(info, jsonTrans, sDev);
		// The requester gets no reply here; its answer is the 22011 sent when the module responds.
		return info;
	}

	public static ProtoInfo parseRsp(ProtoInfo info, JSONObject json) throws JSONException {
		JSONObject jsonPL = json.getJSONObject("PL");
		Session vs = DBLite_SID.getBySid(jsonPL.getString("SID"));
		Session sDev = info.session;
		// rc -10003 unless the SID exists, the sender is a logged-in device, and that device is
		// the vpath's target.
		if (vs == null || sDev.sidType != DBLite_SID.SIDTYPE_DEVICE || !sDev.devMac.equals(vs.desMac)) {
			info.rc = -10003;
			return info;
		}
		Session req = null;
		// D2D paths find the requester by its MAC, D2S paths by ServId and SerialId; any other
		// session type leaves req null and gives -10004.
		if (vs.sidType == DBLite_SID.SIDTYPE_VPATH_D2D)
			req = DBLite_SID.getByDevMac(vs.devMac);
		else if (vs.sidType == DBLite_SID.SIDTYPE_VPATH_D2S)
			req = DBLite_SID.getByServId(vs.servId, vs.serialId);
		if (req == null) {
			info.rc = -10004;
			return info;
		}

		// IsLocal is 1 when both sides show the same public IP, for example behind one NAT, and
		// only then are the module's local address and port added.
		int isLocal = (sDev.strIp != null && sDev.strIp.equals(req.strIp)) ? 1 : 0;
		JSONObject jsonCfm = new JSONObject();
		jsonCfm.put("CID", 22011);
		jsonCfm.put("SN", info.sn);
		jsonCfm.put("RC", 0);
		JSONObject cfmPL = new JSONObject();
		cfmPL.put("DesMac", vs.desMac);
		cfmPL.put("Type", vs.sockName);
		cfmPL.put("SID", vs.sid);
		cfmPL.put("PeerIP", sDev.strIp);
		cfmPL.put("PeerPort", sDev.port);
		cfmPL.put("IsLocal", isLocal);
		if (isLocal == 1) {
			cfmPL.put("PeerLocalIP", sDev.localIp);
			cfmPL.put("PeerLocalPort", sDev.localPort);
		}
		jsonCfm.put("PL", cfmPL);
		send(info, jsonCfm, req);
		return info;
	}

	public static ProtoInfo parseDel(ProtoInfo info, JSONObject json) throws JSONException {
		JSONObject jsonPL = json.getJSONObject("PL");
		String desMac = EUtil.jsonGetString(jsonPL, "DesMac");
		String sockName = EUtil.jsonGetString(jsonPL, "SockName");
		// SockName is preferred; Type is the fallback.
		if (sockName == null)
			sockName = EUtil.jsonGetString(jsonPL, "Type");
		Session req = info.session;
		// A device requester removes by its own MAC only; a service with a blank DesMac removes
		// nothing but still gets success.
		if (req.sidType == DBLite_SID.SIDTYPE_DEVICE)
			DBLite_SID.delConnect(req.devMac);
		else if (!EUtil.isBlank(desMac))
			DBLite_SID.delConnect(req.servId, req.serialId, desMac, sockName);
		return Proto.packRplSuccess(info, null, info.cid + 1);
	}

	/**
	 * Encodes the JSON as UTF-8 and queues it for the session's interface and SID.
	 */
	static void send(ProtoInfo info, JSONObject json, Session to) {
		try {
			String cmd = json.toString();
			info.addSendInfo(cmd.getBytes("utf-8"), to.strIp, to.port, to.itfType, to.sid, to.encryFlag);
			logger.info("Send:" + cmd + ",To:" + to.strIp + "/" + to.port);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}

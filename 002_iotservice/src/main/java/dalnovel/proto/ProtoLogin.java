/*
 * Handles the three login requests (device, service, HTTP user). Each validates its identity
 * field, picks a SID with sidFor, writes the session into DBLite_SID and, for devices and
 * services, the record into MySQL, then fills info.session and builds the success reply with PL
 * {SID}. Any rejection only sets info.rc and returns info without a payload. The fields left in
 * info.session are what later requests on the same connection are checked against, for example by
 * ProtoUpgrade and ProtoVPath.
 */
package dalnovel.proto;

import common.LowProto;

import dalnovel.database.DBLite_SID;
import dalnovel.database.DB_iot_device;
import dalnovel.database.DB_iot_service;
import dalnovel.database.DB_iot_user;
import dalnovel.database.DB_iot_user_service;
import dalnovel.session.Session;

import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.KVList;

/**
 * Logins. Each gives the sender a session (SID) in DBLite_SID, records it in MySQL and answers
 * {CID:cid+1, SN, RC, ..., PL:{SID}}. A sender already holding a SID keeps it.
 * Device 10010: {DevMac, PL:{ModuleType, Version, LocalIp, LocalPort, HostName?, CustomerID?,
 * Longitude?, Latitude?}}. A device that comes online, or logs in with another Version (after an
 * upgrade, 20024), is listed to its user's services (a one-device 20013).
 * Service 20010: {ServId, SerialId (blank the first time: one is given), PL:{LocalIp, LocalPort,
 * ServName}}.
 * HTTP 28010: {UserKey} of an enabled user; one HTTP session per user key.
 */
public class ProtoLogin {

	/**
	 * Order of preference: the SID this session already carries when it is not SID_NONE, then the
	 * SID stored for this identity, then a new one. For example, a device reconnecting from a new
	 * port arrives with the anonymous SID, its stored SID is found by MAC and is reused. A null
	 * result from createSid makes the callers answer with rc -1.
	 */
	private static String sidFor(ProtoInfo info, String oldSid) {
		if (!info.session.sid.equals(LowProto.SID_NONE))
			return info.session.sid;
		if (!EUtil.isBlank(oldSid))
			return oldSid;
		return DBLite_SID.createSid();
	}

	private static JSONObject plSid(String sid) throws JSONException {
		JSONObject jsonPL = new JSONObject();
		jsonPL.put("SID", sid);
		return jsonPL;
	}

	public static ProtoInfo parseDev(ProtoInfo info, JSONObject json) throws JSONException {
		String devMac = EUtil.jsonGetString(json, "DevMac");
		// rc -10001: DevMac missing or blank.
		if (EUtil.isBlank(devMac)) {
			info.rc = -10001;
			return info;
		}
		// PL is optional; an empty object makes every later lookup return null or absent.
		JSONObject jsonPL = json.has("PL") ? json.getJSONObject("PL") : new JSONObject();
		String localIp = EUtil.jsonGetString(jsonPL, "LocalIp");
		Integer localPort = jsonPL.has("LocalPort") ? jsonPL.getInt("LocalPort") : null;
		Double lon = jsonPL.has("Longitude") ? jsonPL.getDouble("Longitude") : null;
		Double lat = jsonPL.has("Latitude") ? jsonPL.getDouble("Latitude") : null;

		String sid = sidFor(info, DBLite_SID.getSidByDevMac(devMac));
		if (sid == null) {
			info.rc = -1;
			return info;
		}
		String userKey = DB_iot_device.getUserId(devMac);
		// Taken before the writes below so both describe the device as it was before this login.
		boolean wasOnline = DB_iot_device.isOnline(devMac);
		String version = EUtil.jsonGetString(jsonPL, "Version");
		// A missing Version never counts as new; stored "1.0" with "1.1" sent gives true.
		boolean newVersion = version != null && !version.equals(DB_iot_device.getVersion(devMac));

		DBLite_SID.addUpdateDevice(sid, userKey, devMac, info.session.strIp, info.session.port, localIp, localPort,
				info.session.encryFlag, info.session.itfType);
		DB_iot_device.addUpdate(null, devMac, info.session.strIp, info.session.port, localIp, localPort,
				EUtil.jsonGetString(jsonPL, "ModuleType"), EUtil.jsonGetString(jsonPL, "Version"), lon, lat,
				EUtil.jsonGetString(jsonPL, "HostName"), EUtil.jsonGetString(jsonPL, "CustomerID"), null, 1, null,
				null);
		// The user's services are told only when the device has just come online or has changed
		// version, not on every login.
		if (!wasOnline || newVersion)
			DBLite_SID.iotServiceIndicate(userKey, devMac);

		info.session.sid = sid;
		info.session.sidType = DBLite_SID.SIDTYPE_DEVICE;
		info.session.devMac = devMac;
		info.session.userId = userKey;
		return Proto.packRplSuccess(info, plSid(sid), info.cid + 1);
	}

	public static ProtoInfo parseServ(ProtoInfo info, JSONObject json) throws JSONException {
		String servId = EUtil.jsonGetString(json, "ServId");
		String serialId = EUtil.jsonGetString(json, "SerialId");
		if (EUtil.isBlank(servId)) {
			info.rc = -10004;
			return info;
		}
		if (EUtil.isBlank(serialId))
			serialId = EUtil.createUUID(16);
		JSONObject jsonPL = json.has("PL") ? json.getJSONObject("PL") : new JSONObject();
		String localIp = EUtil.jsonGetString(jsonPL, "LocalIp");
		Integer localPort = jsonPL.has("LocalPort") ? jsonPL.getInt("LocalPort") : null;

		Session old = DBLite_SID.getByServId(servId, serialId);
		String sid = sidFor(info, old == null ? null : old.sid);
		if (sid == null) {
			info.rc = -1;
			return info;
		}
		KVList kvl = DB_iot_user_service.getUserKeyByServId(servId);
		// A service bound to no user gets userKey "".
		String userKey = kvl == null ? "" : kvl.getStringValue("userKey");

		DBLite_SID.addUpdateServ(sid, userKey, servId, serialId, info.session.strIp, info.session.port, localIp,
				localPort, info.session.encryFlag, info.session.itfType);
		DB_iot_service.addUpdate(servId, serialId, info.session.strIp, info.session.port, localIp, localPort,
				EUtil.jsonGetString(jsonPL, "ServName"), null, null);

		info.session.sid = sid;
		info.session.sidType = DBLite_SID.SIDTYPE_IOTSERVICE;
		info.session.servId = servId;
		info.session.serialId = serialId;
		info.session.userId = userKey;
		return Proto.packRplSuccess(info, plSid(sid), info.cid + 1);
	}

	public static ProtoInfo parseHttp(ProtoInfo info, JSONObject json) throws JSONException {
		String userKey = EUtil.jsonGetString(json, "UserKey");
		// Only an isExist result of 0 is accepted; a blank key or any other result gives -10005.
		if (EUtil.isBlank(userKey) || DB_iot_user.isExist(userKey) != 0) {
			info.rc = -10005;
			return info;
		}
		Session old = DBLite_SID.getHttpSession(userKey);
		String sid = sidFor(info, old == null ? null : old.sid);
		if (sid == null) {
			info.rc = -1;
			return info;
		}
		// The HTTP session is stored as a service-type row with no ServId or SerialId, keyed only
		// by the user key.
		DBLite_SID.addUpdateServ(sid, userKey, null, null, info.session.strIp, info.session.port, null, null,
				info.session.encryFlag, info.session.itfType);

		info.session.sid = sid;
		info.session.sidType = DBLite_SID.SIDTYPE_IOTSERVICE;
		info.session.userId = userKey;
		return Proto.packRplSuccess(info, plSid(sid), info.cid + 1);
	}
}

/*
 * Handles group requests for the user who owns the session's ServId. Each handler first checks the
 * ServId against the session and resolves the uid. Next it checks a password: either group 0's
 * DefaultPwd, or the target group's own key from GPwd or ServKey. Only then does it read or change
 * groups through DB_iot_user_group, or device membership through DB_iot_device. plStr and plId let
 * either naming scheme pick fields and the group. Handlers that move devices also drop this uid's
 * entry from BufferDevice. Replies go through Proto.packRplSuccess with cid + 1.
 */
package dalnovel.proto;

import dalnovel.database.BufferDevice;
import dalnovel.database.DB_iot_device;
import dalnovel.database.DB_iot_user_group;
import dalnovel.database.DB_iot_user_service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.KVList;

/**
 * Group handlers. Each accepts only a ServId equal to the session's (-10003 otherwise) and a uid
 * found for it (-10002 when negative). Group 0 acts as the default group, whose password guards
 * most operations.
 * IOTService (iotservice.protocol.BridgeProto) names a group's fields GName, ServKey (the group's
 * key, kept as its password), Descript and groupId where the App names them Name, Pwd and ID; both
 * are read, and replies carry both.
 */
public class ProtoGroup {

	public static ProtoInfo parseAddGroup(ProtoInfo info, JSONObject json) throws JSONException {
		String servId = EUtil.jsonGetString(json, "ServId");

		// 鉴权
		if (!isSessionServId(info, servId)) {
			info.rc = -10003;
			return info;
		}

		long uid = DB_iot_user_service.getUserIdByServId(servId);
		if (uid < 0) {
			// App错误
			info.rc = -10002;
			return info;
		}

		JSONObject jsnPL = json.getJSONObject("PL");

		// An absent DefaultPwd is checked as "", so it passes only if group 0's stored password
		// matches an empty one.
		String defaultPwd = "";
		if (jsnPL.has("DefaultPwd")) {
			defaultPwd = jsnPL.getString("DefaultPwd");
		}

		if (!DB_iot_user_group.checkPwd(uid, 0, defaultPwd)) {
			info.rc = -10007;
			return info;
		}

		String gname = plStr(jsnPL, "Name", "GName");
		// gpwd is generated only when the App key Pwd is absent and ServKey is blank. An explicit
		// blank Pwd is stored as given.
		String gpwd = plStr(jsnPL, "Pwd", "ServKey");
		// IOTService leaves the group's key to the bridge
		if (!jsnPL.has("Pwd") && EUtil.isBlank(gpwd))
			gpwd = EUtil.createUUID();

		// New random ids are drawn until one is not already used by this user.
		long gid = EUtil.createIntUUID();
		while (DB_iot_user_group.isExist(uid, gid)) {
			gid = EUtil.createIntUUID();
		}

		// A blank name falls back to the id as decimal text, for example 123456 becomes "123456".
		if (EUtil.isBlank(gname)) {
			gname = gid + "";
		}

		DB_iot_user_group.addUpdate(uid, gid, gname, gpwd);
		// Descript is stored only when present. The reply always carries it, as "" when absent.
		String descript = EUtil.jsonGetString(jsnPL, "Descript");
		if (descript != null)
			DB_iot_user_group.setDescript(uid, gid, descript);

		JSONObject jsnRplPL = new JSONObject();
		jsnRplPL.put("ID", gid);
		jsnRplPL.put("Name", gname);
		jsnRplPL.put("groupId", gid);
		jsnRplPL.put("GName", gname);
		jsnRplPL.put("ServKey", gpwd);
		jsnRplPL.put("Descript", descript == null ? "" : descript);

		Proto.packRplSuccess(info, jsnRplPL, info.cid + 1);

		return info;
	}

	public static ProtoInfo parseListGroup(ProtoInfo info, JSONObject json) throws JSONException {
		String servId = EUtil.jsonGetString(json, "ServId");

		// 鉴权
		if (!isSessionServId(info, servId)) {
			info.rc = -10003;
			return info;
		}

		long uid = DB_iot_user_service.getUserIdByServId(servId);
		if (uid < 0) {
			// App错误
			info.rc = -10002;
			return info;
		}

		// Unlike the other handlers, PL is optional here. Without it the empty DefaultPwd is
		// checked.
		JSONObject jsnPL = json.has("PL") ? json.getJSONObject("PL") : new JSONObject();

		String defaultPwd = "";
		if (jsnPL.has("DefaultPwd")) {
			defaultPwd = jsnPL.getString("DefaultPwd");
		}

		if (!DB_iot_user_group.checkPwd(uid, 0, defaultPwd)) {
			info.rc = -10007;
			return info;
		}

		JSONArray glist = DB_iot_user_group.getGroupList(uid);

		JSONObject jsnRplPL = new JSONObject();
		jsnRplPL.put("List", glist);

		Proto.packRplSuccess(info, jsnRplPL, info.cid + 1);

		return info;
	}

	public static ProtoInfo parseDelGroup(ProtoInfo info, JSONObject json) throws JSONException {
		String servId = EUtil.jsonGetString(json, "ServId");

		// 鉴权
		if (!isSessionServId(info, servId)) {
			info.rc = -10003;
			return info;
		}

		long uid = DB_iot_user_service.getUserIdByServId(servId);
		if (uid < 0) {
			// App错误
			info.rc = -10002;
			return info;
		}

		JSONObject jsnPL = json.getJSONObject("PL");

		String defaultPwd = "";
		if (jsnPL.has("DefaultPwd")) {
			defaultPwd = jsnPL.getString("DefaultPwd");
		}

		if (!DB_iot_user_group.checkPwd(uid, 0, defaultPwd)) {
			info.rc = -10007;
			return info;
		}

		// gid is -1 when the payload has no ID or groupId and no ServKey matching one of the
		// user's groups.
		long gid = plId(uid, jsnPL);

		DB_iot_user_group.delete(uid, gid);

		Proto.packRplSuccess(info, null, info.cid + 1);

		return info;
	}

	public static ProtoInfo parseEditGroup(ProtoInfo info, JSONObject json) throws JSONException {
		String servId = EUtil.jsonGetString(json, "ServId");

		// 鉴权
		if (!isSessionServId(info, servId)) {
			info.rc = -10003;
			return info;
		}

		long uid = DB_iot_user_service.getUserIdByServId(servId);
		if (uid < 0) {
			// App错误
			info.rc = -10002;
			return info;
		}

		JSONObject jsnPL = json.getJSONObject("PL");

		// This handler checks the group's own key instead of group 0's DefaultPwd. When ServKey
		// also names the group through plId, the same value serves as both selector and password.
		String gpwd = plStr(jsnPL, "GPwd", "ServKey");
		long gid = plId(uid, jsnPL);
		String name = plStr(jsnPL, "Name", "GName");
		String npwd = EUtil.jsonGetString(jsnPL, "Pwd");
		String descript = EUtil.jsonGetString(jsnPL, "Descript");

		if (!DB_iot_user_group.checkPwd(uid, gid, gpwd)) {
			info.rc = -10007;
			return info;
		}

		// addUpdate runs only when a new name or password is given. The one not given is passed as
		// null.
		if (name != null || npwd != null)
			DB_iot_user_group.addUpdate(uid, gid, name, npwd);
		if (descript != null)
			DB_iot_user_group.setDescript(uid, gid, descript);

		Proto.packRplSuccess(info, null, info.cid + 1);

		return info;
	}

	public static ProtoInfo parseGroupAddDev(ProtoInfo info, JSONObject json) throws JSONException {
		String servId = EUtil.jsonGetString(json, "ServId");

		// 鉴权
		if (!isSessionServId(info, servId)) {
			info.rc = -10003;
			return info;
		}

		long uid = DB_iot_user_service.getUserIdByServId(servId);
		if (uid < 0) {
			// App错误
			info.rc = -10002;
			return info;
		}

		JSONObject jsnPL = json.getJSONObject("PL");

		String defaultPwd = "";
		if (jsnPL.has("DefaultPwd")) {
			defaultPwd = jsnPL.getString("DefaultPwd");
		}

		if (!DB_iot_user_group.checkPwd(uid, 0, defaultPwd)) {
			info.rc = -10007;
			return info;
		}

		long gid = plId(uid, jsnPL);
		// gid <= 0 rejects both the default group 0 and the -1 that plId returns when nothing
		// matched. Either case answers -10006.
		if ((gid <= 0) || !DB_iot_user_group.isExist(uid, gid)) {
			// 分组不存在/没有指定
			info.rc = -10006;
			return info;
		}

		JSONArray jsnList = jsnPL.getJSONArray("List");
		if (jsnList != null && jsnList.length() > 0) {
			// Only MACs that getUserMacList returns for this user are moved. The uid is narrowed
			// to int for the BufferDevice call.
			String macList[] = getUserMacList(servId, uid, jsnList);
			for (int i = 0; i < macList.length; i++) {
				DB_iot_device.updateGid(macList[i], gid);
			}
			BufferDevice.getInstance().del((int) uid);
		}

		Proto.packRplSuccess(info, null, info.cid + 1);

		return info;
	}

	public static ProtoInfo parseGroupDelDev(ProtoInfo info, JSONObject json) throws JSONException {
		String servId = EUtil.jsonGetString(json, "ServId");

		// 鉴权
		if (!isSessionServId(info, servId)) {
			info.rc = -10003;
			return info;
		}

		long uid = DB_iot_user_service.getUserIdByServId(servId);
		if (uid < 0) {
			// App错误
			info.rc = -10002;
			return info;
		}

		JSONObject jsnPL = json.getJSONObject("PL");

		String defaultPwd = "";
		if (jsnPL.has("DefaultPwd")) {
			defaultPwd = jsnPL.getString("DefaultPwd");
		}

		if (!DB_iot_user_group.checkPwd(uid, 0, defaultPwd)) {
			info.rc = -10007;
			return info;
		}

		long gid = plId(uid, jsnPL);
		if ((gid <= 0) || !DB_iot_user_group.isExist(uid, gid)) {
			// 分组不存在/没有指定
			info.rc = -10006;
			return info;
		}

		JSONArray jsnList = jsnPL.getJSONArray("List");
		if (jsnList != null && jsnList.length() > 0) {
			String macList[] = getUserMacList(servId, uid, jsnList);
			for (int i = 0; i < macList.length; i++) {
				// Setting gid 0L puts the listed devices back into the default group 0.
				DB_iot_device.updateGid(macList[i], 0L);
			}
			BufferDevice.getInstance().del((int) uid);
		}

		Proto.packRplSuccess(info, null, info.cid + 1);

		return info;
	}

	public static ProtoInfo parseGroupListDev(ProtoInfo info, JSONObject json) throws JSONException {
		String servId = EUtil.jsonGetString(json, "ServId");

		// 鉴权
		if (!isSessionServId(info, servId)) {
			info.rc = -10003;
			return info;
		}

		long uid = DB_iot_user_service.getUserIdByServId(servId);
		if (uid < 0) {
			// App错误
			info.rc = -10002;
			return info;
		}

		JSONObject jsnPL = json.getJSONObject("PL");

		// GPwd and ID are read by App names only and are required here. The id is read as an int.
		String gpwd = jsnPL.getString("GPwd");
		int gid = jsnPL.getInt("ID");

		if (!DB_iot_user_group.checkPwd(uid, gid, gpwd)) {
			info.rc = -10007;
			return info;
		}

		int page = jsnPL.getInt("Page");
		int num = jsnPL.getInt("Num");

		JSONArray jsnDevList = DB_iot_device.getJsonDevList(uid, gid, page, num);

		JSONObject jsnRplPL = new JSONObject();
		jsnRplPL.put("ID", gid);
		jsnRplPL.put("Page", page);
		// Num is the count returned, not the requested page size.
		jsnRplPL.put("Num", jsnDevList.length());
		jsnRplPL.put("DeviceList", jsnDevList);

		Proto.packRplSuccess(info, jsnRplPL, info.cid + 1);

		return info;
	}

	/**
	 * 30018: the group named by its key (ServKey) gets a new key, which the reply carries.
	 */
	public static ProtoInfo parseRecreateGroup(ProtoInfo info, JSONObject json) throws JSONException {
		String servId = EUtil.jsonGetString(json, "ServId");

		if (!isSessionServId(info, servId)) {
			info.rc = -10003;
			return info;
		}

		long uid = DB_iot_user_service.getUserIdByServId(servId);
		if (uid < 0) {
			info.rc = -10002;
			return info;
		}

		JSONObject jsnPL = json.getJSONObject("PL");
		long gid = plId(uid, jsnPL);
		// Existence is checked before the key, so an unknown group answers -10006 even when the
		// key is wrong.
		if ((gid <= 0) || !DB_iot_user_group.isExist(uid, gid)) {
			info.rc = -10006;
			return info;
		}

		if (!DB_iot_user_group.checkPwd(uid, gid, plStr(jsnPL, "GPwd", "ServKey"))) {
			info.rc = -10007;
			return info;
		}

		// Only the key changes: a null name is passed to addUpdate, and the reply carries the new
		// key under ServKey.
		String gpwd = EUtil.createUUID();
		DB_iot_user_group.addUpdate(uid, gid, null, gpwd);

		JSONObject jsnRplPL = new JSONObject();
		jsnRplPL.put("groupId", gid);
		jsnRplPL.put("ServKey", gpwd);

		Proto.packRplSuccess(info, jsnRplPL, info.cid + 1);

		return info;
	}

	private static String plStr(JSONObject jsnPL, String key, String servKey) {
		// The App key wins whenever it is present, even with a blank value. Otherwise the
		// IOTService key is read.
		return EUtil.jsonGetString(jsnPL, jsnPL.has(key) ? key : servKey);
	}

	/**
	 * ID (App) or groupId (IOTService), else the group whose key is ServKey; -1 when none.
	 */
	private static long plId(long uid, JSONObject jsnPL) throws JSONException {
		if (jsnPL.has("ID"))
			return jsnPL.getLong("ID");
		if (jsnPL.has("groupId"))
			return jsnPL.getLong("groupId");
		String key = EUtil.jsonGetString(jsnPL, "ServKey");
		JSONArray glist = DB_iot_user_group.getGroupList(uid);
		// This scans the user's groups for a gpwd equal to ServKey. A blank ServKey skips the
		// loop, so plId returns -1.
		for (int i = 0; !EUtil.isBlank(key) && i < glist.length(); i++) {
			if (key.equals(glist.getJSONObject(i).getString("gpwd")))
				return glist.getJSONObject(i).getLong("gid");
		}
		return -1;
	}

	private static boolean isSessionServId(ProtoInfo info, String servId) {
		return !EUtil.isBlank(servId) && servId.equals(info.session.servId);
	}

	private static String[] getUserMacList(String servId, long uid, JSONArray jsnList) throws JSONException {
		String macList[] = new String[jsnList.length()];
		for (int i = 0; i < macList.length; i++) {
			macList[i] = jsnList.getString(i);
		}

		// The user key comes from the ServId. If it is missing, the result is an empty array, so
		// no device is touched.
		KVList kvl = DB_iot_user_service.getUserKeyByServId(servId);
		String userKey = kvl == null ? null : kvl.getStringValue("userKey");
		if (EUtil.isBlank(userKey)) {
			return new String[0];
		}

		String userMacList[] = DB_iot_device.getMacList(userKey, uid, macList);
		return userMacList != null ? userMacList : new String[0];
	}

}

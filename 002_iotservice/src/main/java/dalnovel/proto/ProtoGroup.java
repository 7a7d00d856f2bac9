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

		// A missing DefaultPwd is checked as an empty string against group 0's password.
		String defaultPwd = "";
		if (jsnPL.has("DefaultPwd")) {
			defaultPwd = jsnPL.getString("DefaultPwd");
		}

		if (!DB_iot_user_group.checkPwd(uid, 0, defaultPwd)) {
			info.rc = -10007;
			return info;
		}

		String gname = jsnPL.getString("Name");
		String gpwd = jsnPL.getString("Pwd");

		// Draws new ids until one is unused for this user, so an existing group is never
		// overwritten.
		long gid = EUtil.createIntUUID();
		while (DB_iot_user_group.isExist(uid, gid)) {
			gid = EUtil.createIntUUID();
		}

		// A blank name falls back to the id in decimal.
		if (EUtil.isBlank(gname)) {
			gname = gid + "";
		}

		DB_iot_user_group.addUpdate(uid, gid, gname, gpwd);

		JSONObject jsnRplPL = new JSONObject();
		jsnRplPL.put("ID", gid);
		jsnRplPL.put("Name", gname);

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

		JSONObject jsnPL = json.getJSONObject("PL");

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

		int gid = jsnPL.getInt("ID");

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

		// Editing checks the target group's own password (GPwd), not DefaultPwd. Name and Pwd are
		// optional.
		String gpwd = jsnPL.getString("GPwd");
		long gid = jsnPL.getInt("ID");
		String name = EUtil.jsonGetString(jsnPL, "Name");
		String npwd = EUtil.jsonGetString(jsnPL, "Pwd");

		if (!DB_iot_user_group.checkPwd(uid, gid, gpwd)) {
			info.rc = -10007;
			return info;
		}

		DB_iot_user_group.addUpdate(uid, gid, name, npwd);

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

		int gid = jsnPL.getInt("ID");
		// Only existing groups with a positive id can receive devices, so group 0 cannot be
		// targeted here (-10006).
		if ((gid <= 0) || !DB_iot_user_group.isExist(uid, gid)) {
			// 分组不存在/没有指定
			info.rc = -10006;
			return info;
		}

		JSONArray jsnList = jsnPL.getJSONArray("List");
		// An empty List is a no-op that still replies success.
		if (jsnList != null && jsnList.length() > 0) {
			// Only MACs the database confirms for this user are moved. Others are dropped
			// silently.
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

		int gid = jsnPL.getInt("ID");
		if ((gid <= 0) || !DB_iot_user_group.isExist(uid, gid)) {
			// 分组不存在/没有指定
			info.rc = -10006;
			return info;
		}

		JSONArray jsnList = jsnPL.getJSONArray("List");
		if (jsnList != null && jsnList.length() > 0) {
			String macList[] = getUserMacList(servId, uid, jsnList);
			for (int i = 0; i < macList.length; i++) {
				// Sets gid to 0 without checking that the device was in the named group.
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

		String gpwd = jsnPL.getString("GPwd");
		int gid = jsnPL.getInt("ID");

		// Listing a group's devices needs that group's own password.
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
		jsnRplPL.put("Num", jsnDevList.length());
		jsnRplPL.put("DeviceList", jsnDevList);

		Proto.packRplSuccess(info, jsnRplPL, info.cid + 1);

		return info;
	}

	private static boolean isSessionServId(ProtoInfo info, String servId) {
		return !EUtil.isBlank(servId) && servId.equals(info.session.servId);
	}

	/**
	 * Always returns an array, never null. It is empty when the service has no user key or the
	 * database returns null.
	 */
	private static String[] getUserMacList(String servId, long uid, JSONArray jsnList) throws JSONException {
		String macList[] = new String[jsnList.length()];
		for (int i = 0; i < macList.length; i++) {
			macList[i] = jsnList.getString(i);
		}

		KVList kvl = DB_iot_user_service.getUserKeyByServId(servId);
		String userKey = kvl.getStringValue("userKey");
		if (EUtil.isBlank(userKey)) {
			return new String[0];
		}

		String userMacList[] = DB_iot_device.getMacList(userKey, uid, macList);
		return userMacList != null ? userMacList : new String[0];
	}

}

/*
 * Forwards a firmware upgrade order from a service or HTTP user to devices. The sender is first
 * checked against its own session, the user key and uid are resolved, and the requested MAC list
 * is narrowed by DB_iot_device.getMacList. Each remaining device that has a firmware URL of the
 * wanted type, a session and online status is queued a 20024 on info. The reply lists only the
 * MACs actually told, or carries -10001 when none were.
 */
package dalnovel.proto;

import dalnovel.database.DBLite_SID;
import dalnovel.database.DB_iot_device;
import dalnovel.database.DB_iot_user;
import dalnovel.database.DB_iot_user_service;
import dalnovel.session.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.KVList;

/**
 * 20022 {PL:{MacList, Type (APP|WEB|GUART), SubType?}}: each listed online device of the user for
 * which iot_firmware has a file of that type is sent 20024 {DevMac, PL:{URL, Type, SubType?}};
 * the service gets 20023 {PL:{MacList}} with the devices told.
 */
public class ProtoUpgrade {

	public static ProtoInfo parse(ProtoInfo info, JSONObject json) throws JSONException {
		String servId = EUtil.jsonGetString(json, "ServId");
		String serialId = EUtil.jsonGetString(json, "SerialId");
		String userKey = EUtil.jsonGetString(json, "UserKey");

		// 鉴权
		if (EUtil.isBlank(userKey)) {
			// Without UserKey the ServId and SerialId must equal those this session logged in
			// with; with a UserKey it must equal the session's userId. Any mismatch gives -10003.
			if (EUtil.isBlank(servId) || EUtil.isBlank(serialId) || !servId.equals(info.session.servId)
					|| !serialId.equals(info.session.serialId)) {
				info.rc = -10003;
				return info;
			}
		} else if (!userKey.equals(info.session.userId)) {
			info.rc = -10003;
			return info;
		}

		long uid;
		// For a service the user key and uid come from its binding; an unbound service gives
		// -10002.
		if (EUtil.isBlank(userKey)) {
			KVList kvl = DB_iot_user_service.getUserKeyByServId(servId);
			if (kvl == null) {
				info.rc = -10002;
				return info;
			}
			userKey = kvl.getStringValue("userKey");
			uid = kvl.getIntValue("uid");
		} else {
			uid = DB_iot_user.getUidByUserKey(userKey);
		}

		// PL, Type and MacList are required: if any is absent a JSONException goes to the caller
		// instead of an rc.
		JSONObject jsonPL = json.getJSONObject("PL");
		String type = jsonPL.getString("Type");
		String subType = EUtil.jsonGetString(jsonPL, "SubType");
		JSONArray jsonMacList = jsonPL.getJSONArray("MacList");
		String[] macList = new String[jsonMacList.length()];
		for (int i = 0; i < macList.length; i++)
			macList[i] = jsonMacList.getString(i);
		// An empty MacList skips the lookup, nothing is sent, and the reply becomes -10001.
		if (macList.length > 0)
			macList = DB_iot_device.getMacList(userKey, uid, macList);

		JSONArray jsonSent = new JSONArray();
		for (int i = 0; macList != null && i < macList.length; i++) {
			String url = DB_iot_device.getFirmwareUrl(macList[i], type, subType);
			Session sDev = DBLite_SID.getByDevMac(macList[i]);
			// A device is skipped when it has no firmware file of this type, no session, or is
			// offline.
			if (EUtil.isBlank(url) || sDev == null || !DB_iot_device.isOnline(macList[i]))
				continue;
			JSONObject jsonTrans = new JSONObject();
			jsonTrans.put("CID", 20024);
			jsonTrans.put("SN", info.sn);
			jsonTrans.put("DevMac", macList[i]);
			JSONObject transPL = new JSONObject();
			transPL.put("URL", url);
			transPL.put("Type", type);
			if (subType != null)
				transPL.put("SubType", subType);
			jsonTrans.put("PL", transPL);
			// Only queued on info, reusing the request's SN; the send happens when info.doSend
			// runs.
			ProtoVPath.send(info, jsonTrans, sDev);
			jsonSent.put(macList[i]);
		}
		if (jsonSent.length() == 0) {
			info.rc = -10001;
			return info;
		}

		JSONObject jsonRplPL = new JSONObject();
		jsonRplPL.put("MacList", jsonSent);
		return Proto.packRplSuccess(info, jsonRplPL, info.cid + 1);
	}
}

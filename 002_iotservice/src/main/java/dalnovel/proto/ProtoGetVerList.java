/*
 * Answers a firmware version list request. It runs the same session check as the device list: a
 * UserKey equal to the session's user, or ServId and SerialId both equal to the session's. It then
 * reads an optional ModuleTypeList and replies with DB_iot_firmware's version list for those
 * module types.
 */
package dalnovel.proto;

import dalnovel.database.DB_iot_firmware;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

/**
 * 获取设备固件列表协议解释
 *
 */
public class ProtoGetVerList {
    /**
     * 解释消息并生成应答消息
     */
    public static ProtoInfo parse(ProtoInfo info, JSONObject json) throws JSONException {
        String servId = EUtil.jsonGetString(json, "ServId");
        String serialId = EUtil.jsonGetString(json, "SerialId");
        String userKey = EUtil.jsonGetString(json, "UserKey");

        // 鉴权
        if (EUtil.isBlank(userKey)) {
            if (EUtil.isBlank(servId) || EUtil.isBlank(serialId) || !servId.equals(info.session.servId) || !serialId.equals(info.session.serialId)) {
                info.rc = -10003;
                return info;
            }
        } else if (!userKey.equals(info.session.userId)) {
            info.rc = -10003;
            return info;
        }

        // 获取模块类型列表
        String modultTypeList[] = null;

        // PL and ModuleTypeList are both optional. Without them modultTypeList stays null and is
        // passed to getVerList as null.
        if (json.has("PL")) {
            JSONObject jsonPL = json.getJSONObject("PL");
            if (jsonPL.has("ModuleTypeList")) {
                JSONArray jsonModuleTypeList = jsonPL.getJSONArray("ModuleTypeList");
                modultTypeList = new String[jsonModuleTypeList.length()];
                for (int i = 0; i < modultTypeList.length; i++) {
                    modultTypeList[i] = jsonModuleTypeList.getString(i);
                }
            }
        }

        // Auth failures have already returned, so this only skips packing when rc was non-zero on
        // entry.
        if (info.rc == 0) {
            info = pack(info, modultTypeList);
        }

        return info;
    }

    /**
     * 打包消息
     */
    private static ProtoInfo pack(ProtoInfo info, String modultTypeList[]) throws JSONException {
        JSONArray jsonVerList = DB_iot_firmware.getVerList(modultTypeList);

        JSONObject jsonPL = new JSONObject();
        // The version list is sent under the key MacList.
        jsonPL.put("MacList", jsonVerList);

        return Proto.packRplSuccess(info, jsonPL, info.cid + 1);
    }
}

/*
 * Answers device-list requests from a session with either its user key or its matching ServId and
 * SerialId, and replies with device entries read through DB_iot_device. parseV3 returns one page
 * of the user's devices. parse builds a MAC list, which is either given, or all but an excluded
 * set, then hands it to the private pack. pack splits the result into slices of three, or sends it
 * whole for sessions whose itfType is 2, or resends only the indexes listed in RemainIdx. Each
 * slice goes through its own Proto.packRplSuccess call, and the reply uses cid + 1.
 */
package dalnovel.proto;

import dalnovel.database.DB_iot_device;
import dalnovel.database.DB_iot_user;
import dalnovel.database.DB_iot_user_service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.KVList;

/**
 * 获取设备列表协议解释
 *
 */
public class ProtoGetDevList {

    /**
     * Returns one page of the user's devices, read from the DB with a gid argument of 0L. PL, Page
     * and Num are required here, so a JSONException is thrown when any of them is missing.
     */
    public static ProtoInfo parseV3(ProtoInfo info, JSONObject json) throws JSONException {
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

        long uid = 0;
        // Without a UserKey, the uid and key are looked up from the ServId. A service with no
        // owning user answers -10002.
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

        JSONObject jsonPL = json.getJSONObject("PL");
        int page = jsonPL.getInt("Page");
        int num = jsonPL.getInt("Num");

        JSONArray jsnDevList = DB_iot_device.getJsonDevList(uid, 0L, page, num);

        JSONObject jsnRplPL = new JSONObject();
        jsnRplPL.put("Page", page);
        // Num in the reply is the count actually returned, which can be less than the requested
        // Num on the last page.
        jsnRplPL.put("Num", jsnDevList.length());
        jsnRplPL.put("DeviceList", jsnDevList);
        info = Proto.packRplSuccess(info, jsnRplPL, info.cid + 1);

        return info;
    }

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

        // 获取设备列表
        String macList[] = null;
        String macListExcept[] = null;
        JSONArray remainIdx = null;

        if (json.has("PL")) {
            JSONObject jsonPL = json.getJSONObject("PL");
            // MacList takes precedence: when both MacList and MacListExcept are present, only
            // MacList is read.
            if (jsonPL.has("MacList")) {
                JSONArray jsonMacList = jsonPL.getJSONArray("MacList");
                macList = new String[jsonMacList.length()];
                for (int i = 0; i < macList.length; i++) {
                    macList[i] = jsonMacList.getString(i);
                }
            } else if (jsonPL.has("MacListExcept")) {
                JSONArray jsonMacListExcept = jsonPL.getJSONArray("MacListExcept");
                macListExcept = new String[jsonMacListExcept.length()];
                for (int i = 0; i < macListExcept.length; i++) {
                    macListExcept[i] = jsonMacListExcept.getString(i);
                }
            }
            // IOTService asks again for the entries it missed, by their index in the list
            if (jsonPL.has("RemainIdx")) {
                remainIdx = jsonPL.getJSONArray("RemainIdx");
            }
        }

        long uid = 0;
        if (EUtil.isBlank(userKey)) {
            // null for a service no user owns: answered -10002 below
            KVList kvl = DB_iot_user_service.getUserKeyByServId(servId);
            userKey = kvl == null ? null : kvl.getStringValue("userKey");
            uid = kvl == null ? 0 : kvl.getIntValue("uid");
        } else {
            uid = DB_iot_user.getUidByUserKey(userKey);
        }

        // When MacList was absent, macList is still null on this call. The exclusions are applied
        // only to the array that comes back from getMacList.
        if (!EUtil.isBlank(userKey)) {
            macList = DB_iot_device.getMacList(userKey, uid, macList);
            if (macListExcept != null) {
                if (macList != null) {
                    macList = removeExcept(macList, macListExcept);
                }
            }
        } else {
            info.rc = -10002;
        }

        // A -10002 set above skips packing. An empty list after exclusion, for example when every
        // MAC is excluded, answers -10001.
        if (info.rc == 0) {
            if (macList != null && macList.length > 0) {
                info = pack(info, userKey, uid, macList, remainIdx);
            } else {
                info.rc = -10001;
            }
        }

        return info;
    }

    /**
     * 从设备列表移除Except指定的设备
     *
     * @param macList 请求中的设备列表
     * @param macListExcept 请求中指定不需要的设备
     */
    private static String[] removeExcept(String macList[], String macListExcept[]) {
        // Keeps the order of macList, and keeps each entry, duplicates included, unless it appears
        // in macListExcept. For example, [a,b,c] with except [b] gives [a,c].
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < macList.length; i++) {
            if (!inExceptList(macList[i], macListExcept)) {
                list.add(macList[i]);
            }
        }

        String ret[] = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = list.get(i);
        }

        return ret;
    }

    private static boolean inRemainIdx(int idx, JSONArray remainIdx) {
        for (int i = 0; i < remainIdx.length(); i++) {
            // optInt turns non-numeric entries into -1, and a list index is never negative, so
            // such entries never match.
            if (remainIdx.optInt(i, -1) == idx) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断mac是否在排除列表里
     */
    private static boolean inExceptList(String mac, String listExcept[]) {
        // Compares by equals against each exclusion. A null mac matches nothing.
        for (int i = 0; i < listExcept.length; i++) {
            if (listExcept[i].equals(mac)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 打包消息
     */
    public static ProtoInfo pack(ProtoInfo info, String userKey, long uid, String macList[]) throws JSONException {
        return pack(info, userKey, uid, macList, null);
    }

    /**
     * With remainIdx only the entries at those indexes go, each in a slice of its own (NowNum =
     * index + 1).
     */
    private static ProtoInfo pack(ProtoInfo info, String userKey, long uid, String macList[], JSONArray remainIdx) throws JSONException {
        JSONArray jsonDevList = DB_iot_device.getJsonDevList(userKey, uid, macList);

        int num = jsonDevList.length();
        int splitNum = 0;
        JSONArray jsonDevListSplit = new JSONArray();
        // For itfType 2 the whole list goes in one reply with TotalNum only and no NowNum.
        if (info.session.itfType == 2) { // 不分片
            for (int i = 0; i < num; i++) {
                jsonDevListSplit.put(jsonDevList.get(i));
            }

            JSONObject jsonPL = new JSONObject();
            jsonPL.put("TotalNum", num);
            jsonPL.put("DeviceList", jsonDevListSplit);
            info = Proto.packRplSuccess(info, jsonPL, info.cid + 1);

        } else {                         // 每3个设备一片
            // Slicing example: with 7 devices and no remainIdx, slices close at i = 2, 5 (NowNum
            // 3, 6), and the trailing single entry goes out with NowNum 7. With remainIdx [1,4],
            // only two one-entry slices go out, with NowNum 2 and 5.
            for (int i = 0; i < num; i++) {
                if (remainIdx != null && !inRemainIdx(i, remainIdx))
                    continue;
                jsonDevListSplit.put(jsonDevList.get(i));
                splitNum++;
                // When remainIdx is given, every kept entry closes its own slice, so splitNum is
                // reset each time and the trailing block below is skipped.
                if (splitNum >= 3 || remainIdx != null) { // 分片
                    JSONObject jsonPL = new JSONObject();
                    jsonPL.put("TotalNum", num);
                    jsonPL.put("NowNum", i + 1);
                    jsonPL.put("DeviceList", jsonDevListSplit);
                    info = Proto.packRplSuccess(info, jsonPL, info.cid + 1);

                    splitNum = 0;
                    jsonDevListSplit = new JSONArray();
                }
            }
            // This flushes the last partial slice of one or two entries. Its NowNum is num,
            // because the last index reached is num - 1.
            if (splitNum > 0) {
                JSONObject jsonPL = new JSONObject();
                jsonPL.put("TotalNum", num);
                jsonPL.put("NowNum", num);
                jsonPL.put("DeviceList", jsonDevListSplit);
                info = Proto.packRplSuccess(info, jsonPL, info.cid + 1);
            }
        }

        return info;
    }
}

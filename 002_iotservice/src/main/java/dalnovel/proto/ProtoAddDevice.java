/*
 * Handles the add-device request (CID 20014): checks the caller against its registered session,
 * reads PL.MacList, resolves the owning user id and key, stores the MACs in DB_iot_device and
 * copies the user key onto those devices in DBLite_SID. On success it replies with the resulting
 * DeviceList under CID 20015; failures only set rc, which Proto.parse turns into an error reply.
 */
package dalnovel.proto;

import dalnovel.database.DBLite_SID;
import dalnovel.database.DB_iot_device;
import dalnovel.database.DB_iot_user;
import dalnovel.database.DB_iot_user_service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

//增加一个设备(MAC)
//设备输入，支持单个或多个
public class ProtoAddDevice {
	
	//解析请求包
	public static ProtoInfo parse(ProtoInfo info,JSONObject json) throws JSONException {
		//取出请求信息
		String servId = EUtil.jsonGetString(json,"ServId");  
		String serialId = EUtil.jsonGetString(json,"SerialId");
		String userKey = EUtil.jsonGetString(json,"UserKey");
			
		//校验USERKEY
		if(EUtil.isBlank(userKey)) {//如果UserKey为空
			// Without a UserKey the request must name the ServId and SerialId the session
			// registered with; with one, it must equal the session's userId. Either mismatch gives
			// -10003.
			if(!servId.equals(info.session.servId)||!serialId.equals(info.session.serialId)) {//SERVID或SERIALID和注册时不一样
				info.rc = -10003;
				return info;
			}
		}else {//如果UserKey不为空
			if(!userKey.equals(info.session.userId)) {//USERKEY和注册时不一样
				info.rc = -10003;
				return info;
			}
		}
			
		//取出MAC地址
		String[] macList = null;
		if(json.has("PL")) {
			JSONObject jsonPL = json.getJSONObject("PL");
			if(jsonPL.has("MacList")) {
				JSONArray jsonMacList = jsonPL.getJSONArray("MacList");
				macList = new String[jsonMacList.length()];
				for(int i=0;i<macList.length;i++) {
					macList[i] = jsonMacList.getString(i);
				}
			}
		}
		//数据库操作
			long uid = 0;
			if(EUtil.isBlank(userKey)) {//如果UserKey为空
				// A negative user id means no user was found and leads to -10002.
				uid = DB_iot_user_service.getUserIdByServId(servId);
				if(uid >= 0 ) {
					userKey = DB_iot_user.getUserKeyByUserId(uid);
				}
			}else {//如果UserKey不为空
				uid = DB_iot_user.getUidByUserKey(userKey);
			}
			if(!EUtil.isBlank(userKey)&& uid >= 0) {//如果有userKey
				// The returned list replaces the request list, so both the SID update and the
				// reply use what the database reports; a null result gives -10001.
				macList = DB_iot_device.addMacList(userKey,uid,macList);//增加MAC地址
				if(macList != null) {
					DBLite_SID.updateUserId(userKey, macList);//更新SID数据库中设备表相应USERKEY
				}else {
					info.rc = -10001;
				}
			}else {
				info.rc = -10002;
			}
		
		if(info.rc == 0) {//成功
			info = pack(info,userKey,uid,macList);
		}
		return info;
	}
		
	//打包回应数据
	private static ProtoInfo pack(ProtoInfo info,String userKey,long uid,String[] macList) throws JSONException {
			JSONArray jsonDevList = DB_iot_device.getJsonDevList(userKey,uid,macList);			
			JSONObject jsonPL = new JSONObject();
			jsonPL.put("DeviceList",jsonDevList);
			return Proto.packRplSuccess(info,jsonPL,info.cid+1);
	}
		
}

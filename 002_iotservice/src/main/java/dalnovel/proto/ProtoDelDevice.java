/*
 * Handles the delete-device request (CID 20016) much like the add request: same caller check, MAC
 * list from PL.MacList and user key lookup. It then removes the MACs in DB_iot_device, sets an
 * empty user key on them in DBLite_SID and echoes the deleted MACs as MacList under CID 20017.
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

//删除设备(MAC)
//设备输入，支持单个或多个
public class ProtoDelDevice {
	
	public static ProtoInfo parse(ProtoInfo info,JSONObject json) throws JSONException {
		
		//取出请求信息
		String servId = EUtil.jsonGetString(json,"ServId");  
		String serialId = EUtil.jsonGetString(json,"SerialId");
		String userKey = EUtil.jsonGetString(json,"UserKey");
				
		//校验USERKEY
		if(EUtil.isBlank(userKey)) {//如果UserKey为空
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
		if(EUtil.isBlank(userKey)) {//如果UserKey为空
			long userId = DB_iot_user_service.getUserIdByServId(servId);
			// Only a positive user id is accepted here; otherwise userKey stays blank and the
			// result is -10002.
			if(userId > 0) {
				userKey = DB_iot_user.getUserKeyByUserId(userId);
			}
			
		}
		if(!EUtil.isBlank(userKey)) {//如果有userKey
			macList = DB_iot_device.delMacList(userKey,macList);
			if(macList != null) {
				DBLite_SID.updateUserId("",macList);//更新SID数据库中设备表相应USERKEY
			}else {
				info.rc = -10001;
			}
		}else {
			info.rc = -10002;
		}
		
			
		if(info.rc == 0) {
			info = pack(info,userKey,macList);
		}
		return info;
	}
	
	//打包正确数据包
			
	private static ProtoInfo pack(ProtoInfo info,String userKey,String[] macList) throws JSONException {
		
			// pack runs only when rc is 0, which this method keeps only when delMacList returned a
			// list, so macList is not null here.
			JSONArray jsonMacList = new JSONArray();
			for(int i=0;i<macList.length;i++) {
				jsonMacList.put(macList[i]);
			}
			JSONObject jsonPL = new JSONObject();
			jsonPL.put("MacList",jsonMacList);
			return Proto.packRplSuccess(info,jsonPL,info.cid+1);
	}
		
}

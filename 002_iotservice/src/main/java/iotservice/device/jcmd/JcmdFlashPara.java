package iotservice.device.jcmd;

import iotservice.device.Device;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Script parameters kept in the module's flash: get 10021 (reply 10022, parsed by
 * JcmdConfigScript.parseGetPara) and set 10019 with PL {"ParaList":[{Key, Type, Value}]}.
 */
public class JcmdFlashPara {

	public static JcmdInfo packGet(Device dev) {
		return JcmdInfo.request(Jcmd.JCMD_GET_FLASH_PARA_REQ, null);
	}

	public static JcmdInfo packSet(Device dev, JSONArray paraList) {
		return JcmdInfo.request(Jcmd.JCMD_SET_FLASH_PARA_REQ, new JSONObject().put("ParaList", paraList));
	}
}

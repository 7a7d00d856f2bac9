package iotservice.device.jcmd;

import iotservice.device.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Script parameters kept in the module's flash: get 10021 (reply 10022, parsed by
 * JcmdConfigScript.parseGetPara) and set 10019 with PL {"ParaList":[{Key, Type, Value}]}.
 */
public class JcmdFlashPara {

	public static JcmdInfo packGet(Device dev) {
		JSONObject jsonCmd = new JSONObject();
		try {
			int cid = Jcmd.JCMD_GET_FLASH_PARA_REQ;
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			return new JcmdInfo(cid, 0, jsonCmd.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JcmdInfo packSet(Device dev, JSONArray paraList) {
		JSONObject jsonCmd = new JSONObject();
		try {
			int cid = Jcmd.JCMD_SET_FLASH_PARA_REQ;
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			JSONObject jsonPL = new JSONObject();
			jsonPL.put("ParaList", paraList);
			jsonCmd.put("PL", jsonPL);
			return new JcmdInfo(cid, 0, jsonCmd.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}

package iotservice.device.jcmd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of packing or parsing one JSON command. cid is the command id, errCode the RC (0 means
 * success), strCmd the text to send (a request, or the follow-up asking for the remaining parts),
 * and hasRemain tells that the device has more parts of this reply to send.
 */
public class JcmdInfo {
	public int cid;
	public int errCode;
	public String strCmd;
	public boolean hasRemain = false;

	public JcmdInfo(int cid, int errCode, String strCmd) {
		this.cid = cid;
		this.errCode = errCode;
		this.strCmd = strCmd;
	}

	/**
	 * A plain request {"CID":cid,"JCMD":1}, with "PL" when pl is not null.
	 */
	static JcmdInfo request(int cid, Object pl) {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			if (pl != null)
				jsonCmd.put("PL", pl);
			return new JcmdInfo(cid, 0, jsonCmd.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}

package iotservice.protocol;

import org.json.JSONObject;

/**
 * Result of BridgeProto.parse: state 0 ok / 1 failed, the reply CID and its payload (may be null).
 */
public class BridgeProtoInfo {
	public int state;
	public int cid;
	public JSONObject json;

	public BridgeProtoInfo(int state, int cid, JSONObject json) {
		this.state = state;
		this.cid = cid;
		this.json = json;
	}
}

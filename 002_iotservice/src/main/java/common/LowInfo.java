/*
 * Plain holder whose public fields carry one decoded frame's header values and payload; the
 * constructor only assigns them, so data is the caller's array, not a copy.
 */
package common;

/**
 * One LowProto frame taken apart (see LowProto.parse).
 */
public class LowInfo {
	public int dataType;
	public int channelType;
	public int sn;
	public int encryFlag;
	public String sid;
	public String desMac;
	public byte[] data;

	public LowInfo(int dataType, int channelType, int sn, int encryFlag, String sid, String desMac, byte[] data) {
		this.dataType = dataType;
		this.channelType = channelType;
		this.sn = sn;
		this.encryFlag = encryFlag;
		this.sid = sid;
		this.desMac = desMac;
		this.data = data;
	}
}

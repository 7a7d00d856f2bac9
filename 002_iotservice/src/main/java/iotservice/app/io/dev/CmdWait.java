package iotservice.app.io.dev;

import util.EUtil;

/**
 * The one request DevIO has in flight: what it asked for, its state (0 pending, 1 answered,
 * -1 timed out) and its deadline in epoch milliseconds.
 */
public class CmdWait {
	public int ctrCode;
	public int regAdd;
	public int status = 0;
	public long time;

	public CmdWait(int ctrCode, int regAdd, int timeout) {
		this.ctrCode = ctrCode;
		this.regAdd = regAdd;
		this.time = EUtil.getNowMillis() + timeout;
	}
}

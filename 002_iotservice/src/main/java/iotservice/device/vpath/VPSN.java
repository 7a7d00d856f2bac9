package iotservice.device.vpath;

import util.EUtil;

/**
 * One received frame SN of a reliable (PLC) path, with the time it arrived.
 */
public class VPSN {
	public int sn;
	public long time;

	public VPSN(int sn){
		this.sn = sn;
		this.time = EUtil.getNowMillis();
	}
}

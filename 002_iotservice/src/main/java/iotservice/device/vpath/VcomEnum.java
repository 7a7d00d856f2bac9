package iotservice.device.vpath;

/**
 * A COM port reported by the driver enumeration or held by a VCOM path.
 * type 0: the port exists but is not available; other: used by a VCOM.
 */
public class VcomEnum {
	public int comNo;
	public int type;

	public VcomEnum(int comNo, int type){
		this.comNo = comNo;
		this.type = type;
	}
}

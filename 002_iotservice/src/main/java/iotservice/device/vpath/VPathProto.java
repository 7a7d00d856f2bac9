package iotservice.device.vpath;

import java.nio.ByteBuffer;

/**
 * Frames between module, service and virtual-COM driver.
 *
 * Driver frame (both ways on the driver link): type(1) | comNo(2, BE) | len(4, BE) | payload.
 * Module command (in-band on a path, 8 bytes): A5 5A 'V' 'P' | cmd | vpIdx | flags | xor of
 * the 7 bytes before. cmd 1 = heartbeat from the service, 2 = moduleConfirm from the module
 * (flags bit0: the module also holds a local TCP (HFVCOM) link). Anything else on a path is
 * user data.
 */
public class VPathProto {
	public static final int HEAD_LEN = 7;

	public static final int DRV_DATA = 0x01;
	public static final int DRV_ADD = 0x02;
	public static final int DRV_DELETE = 0x03;
	public static final int DRV_ENUM = 0x04;
	public static final int DRV_VNET_DATA = 0x11;
	public static final int DRV_VNET_ADD = 0x12;
	public static final int DRV_VNET_DELETE = 0x13;

	public static final int CMD_HEARTBEAT = 1;
	public static final int CMD_CONFIRM = 2;
	private static final byte[] CMD_MAGIC = {(byte)0xA5, (byte)0x5A, 'V', 'P'};
	private static final int CMD_LEN = 8;

	public byte[] dataSend = null;
	public String method = "";
	public boolean localHFVCOM = false;

	public static byte[] packDriver(int type, int comNo, byte[] payload){
		int len = payload == null ? 0 : payload.length;
		ByteBuffer bb = ByteBuffer.allocate(HEAD_LEN+len);
		bb.put((byte)type);
		bb.putShort((short)comNo);
		bb.putInt(len);
		if(len > 0)
			bb.put(payload);
		return bb.array();
	}

	/**
	 * Driver command to add or delete the port COMn.
	 */
	public static VPathProto dataCfgDriver(String op, int comNo){
		VPathProto proto = new VPathProto();
		if("add".equals(op))
			proto.dataSend = packDriver(DRV_ADD, comNo, null);
		else if("delete".equals(op))
			proto.dataSend = packDriver(DRV_DELETE, comNo, null);
		return proto;
	}

	/**
	 * Driver command to add or delete the virtual network adapter, payload "ip/mask".
	 */
	public static VPathProto dataVNetCfgDriver(String op, String vnetIp, String mask){
		VPathProto proto = new VPathProto();
		byte[] b = (vnetIp+"/"+mask).getBytes();
		if("add".equals(op))
			proto.dataSend = packDriver(DRV_VNET_ADD, 0, b);
		else if("delete".equals(op))
			proto.dataSend = packDriver(DRV_VNET_DELETE, 0, b);
		return proto;
	}

	public static VPathProto dataDriverEnum(){
		VPathProto proto = new VPathProto();
		proto.dataSend = packDriver(DRV_ENUM, 0, null);
		return proto;
	}

	/**
	 * From a module: a command sets method, user data becomes a driver data frame for COMn.
	 */
	public static VPathProto dataFromModule(ByteBuffer buf, int comNo){
		return fromModule(buf, DRV_DATA, comNo);
	}

	public static VPathProto dataVNetFromModule(ByteBuffer buf, int comNo){
		return fromModule(buf, DRV_VNET_DATA, comNo);
	}

	private static VPathProto fromModule(ByteBuffer buf, int type, int comNo){
		if(buf == null || buf.remaining() == 0)
			return null;
		byte[] b = new byte[buf.remaining()];
		buf.get(b);
		VPathProto proto = new VPathProto();
		if(cmdModuleIsCmd(b)){
			if(b[4] == CMD_CONFIRM)
				proto.method = "moduleConfirm";
			else if(b[4] == CMD_HEARTBEAT)
				proto.method = "heartBeat";
			proto.localHFVCOM = (b[6] & 0x01) != 0;
		}else{
			proto.dataSend = packDriver(type, comNo, b);
		}
		return proto;
	}

	/**
	 * Heartbeat command for the path's index; fromModule builds the module's answer instead.
	 */
	public static VPathProto dataForHeartBeat(boolean fromModule, int vpIdx){
		VPathProto proto = new VPathProto();
		proto.dataSend = packCmd(fromModule ? CMD_CONFIRM : CMD_HEARTBEAT, vpIdx, 0);
		return proto;
	}

	public static byte[] packCmd(int cmd, int vpIdx, int flags){
		byte[] b = new byte[CMD_LEN];
		System.arraycopy(CMD_MAGIC, 0, b, 0, CMD_MAGIC.length);
		b[4] = (byte)cmd;
		b[5] = (byte)vpIdx;
		b[6] = (byte)flags;
		b[7] = xor(b, 7);
		return b;
	}

	private static byte xor(byte[] b, int len){
		byte x = 0;
		for(int i=0; i<len; i++)
			x ^= b[i];
		return x;
	}

	public static boolean cmdModuleIsCmd(byte[] b){
		if(b == null || b.length != CMD_LEN)
			return false;
		for(int i=0; i<CMD_MAGIC.length; i++){
			if(b[i] != CMD_MAGIC[i])
				return false;
		}
		return b[7] == xor(b, 7);
	}
}

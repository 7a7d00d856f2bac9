package iotservice.device.setup.modbus;

//describe an modbus attribute. some modbus attributes will merge into a communication apdu
public class ModbusAttr {
	
	//data type id
	public static int TYPE_BOOL = 0;
	public static int TYPE_SHORT = 1;
	public static int TYPE_FLOAT = 2;
	public static int TYPE_CHAR = 3;
	public static int TYPE_LONG = 4;
	public static int TYPE_ULONG = 5;
	
	//data type desp
	public static String[] TYPE_WORD = {"BOOL", "SHORT", "FLOAT", "CHAR", "LONG", "ULONG"};

	//attr(short msg)'s name
	public String name = "";
	
	//data type
	public int type = TYPE_BOOL;
	
	//the bytes order of data
	public int byteOrder = 0;
	
	//modbus function id
	public int funcId = 1;
	
	//current value
	public Object value;
	
	//start of register address
	public int registAddr;
	
	//length of register
	public int registNum;
	
	//value range of attribute
	public double max,min;
	
	/**
	 * value is not carried over, so the clone starts with value null.
	 */
	public ModbusAttr clone(){
		ModbusAttr clone = new ModbusAttr();
		
		clone.name = name;
		clone.type = type;
		clone.byteOrder = byteOrder;
		clone.funcId = funcId;
		clone.registAddr = registAddr;
		clone.registNum = registNum;
		
		clone.max = max;
		clone.min = min;
		
		return clone;
	}
	
	/**
	 * Leaves this attr's name and value unchanged.
	 */
	public void copy(ModbusAttr ma){
		type = ma.type;
		byteOrder = ma.byteOrder;
		funcId = ma.funcId;
		registAddr = ma.registAddr;
		registNum = ma.registNum;
		
		max = ma.max;
		min = ma.min;
	}
	
	public int getFuncIdRegAddr(){
		// Combined sort key: funcId 3 with registAddr 40 gives 300040, so keys order by function
		// first and then by address, as long as registAddr stays below 100000.
		return (funcId * 100000 + registAddr);
	}
}

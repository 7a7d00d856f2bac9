/*
 * Converts serial, Wi-Fi and socket option values between their text or numeric form and their
 * position in a fixed option list, and builds route-name lists from a Device's socket setups. Each
 * option group pairs a static string array with a default index. The cnvFrom methods search the
 * array and fall back to the default index, the cnvTo methods index into it and fall back to the
 * default entry, and the getStr methods hand back the array itself. Several groups choose their
 * array by device type, product id or firmware version, so one index can mean different values on
 * different devices. Both directions must therefore be called with the same type arguments.
 */
package iotservice.device;

import iotservice.device.setup.SockSetup;
import iotservice.device.setup.SockStatus;

import util.EUtil;

public class DevHelper {

	/**
	 * Index 0 is "Enable" and index 1 is "Disable", so true maps to 0, the opposite of the usual
	 * 1-for-true convention.
	 */
	private static String[] strEnable = {
		"Enable",
		"Disable"
	};

	/**
	 * The search is a case-sensitive linear search. An unknown string falls back to 0, meaning
	 * "Enable", and a null argument throws NullPointerException from en.equals.
	 */
	public static int cnvFromEnable(String en) {
		
		int num = strEnable.length;
		for(int i=0; i<num; i++) {
			if(en.equals(strEnable[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Follows the strEnable order, so cnvToEnable(cnvFromBool(true)) gives "Enable" and
	 * cnvFromBool(false) gives 1, "Disable".
	 */
	public static int cnvFromBool(boolean en) {
		if(en) return 0;
		else return 1;
	}

	/**
	 * Any index outside 0..1, such as -1 or 2, yields "Enable".
	 */
	public static String cnvToEnable(int idx) {
		
		int num = strEnable.length;
		if(idx>=0 && idx<num) {
			return strEnable[idx];
		}
		return strEnable[0];
	}
	
	/**
	 * Only 0 is true. Every other index, including out-of-range ones, is false, whereas
	 * cnvToEnable turns an out-of-range index such as 5 into "Enable".
	 */
	public static boolean cnvToBool(int idx) {
		if(idx==0) return true;
		else return false;
	}
	
	/**
	 * Returns the shared static array rather than a copy, so writing into the result changes every
	 * later conversion.
	 */
	public static String[] getStrEnable() {
		return strEnable;
	}
		
	/********************************************************************************************/
				
	private static String[] strFlowCtrl = {
		"Disable",
		"FlowCtrl",
		"Half-Duplex"
	};

	//默认取第一个‘Disable’
	private static int dftFcIdx = 0;

	/**
	 * A null fc never matches because it is skipped on every pass, so it returns the default index
	 * 0 ("Disable"). Matching is case-sensitive, so "flowctrl" also gives 0.
	 */
	public static int cnvFromFlowCtrl(String fc) {
		
		int num = strFlowCtrl.length;
		for(int i=0; i<num; i++) {
			if(fc != null) {
				if(fc.equals(strFlowCtrl[i]))
					return i;
			}
		}
		return dftFcIdx;
	}

	/**
	 * Out-of-range indexes, e.g. 3, fall back to "Disable".
	 */
	public static String cnvToFlowCtrl(int idx) {
		
		int num = strFlowCtrl.length;		
		if(idx>=0 && idx<num) {
			return strFlowCtrl[idx];
		}	
		return strFlowCtrl[dftFcIdx];
	}
	
	public static String[] getStrFlowCtrl() {
		return strFlowCtrl;
	}

	/******** 波特率选项 ***********************************/
	
	private static String[] strBaudrate1 = {
			"600", "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "460800", "921600"
		};
	
	/**
	 * Each baud table serves one group of device types, so an index into one table cannot be read
	 * against another. Index 4 is "9600" here but "38400" in strBaudrate3.
	 */
	private static String[] strBaudrate2 = {
		"600", "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "460800"
	};
	
	private static String[] strBaudrate3 = {
		"2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "460800"
	};	
	
	private static String[] strBaudrate4 = {
		"300", "600", "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400"
	};
	
	private static String[] strBaudrate5 = {
		"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "460800"
	};

	private static String[] strBaudrate6 = {
		"600", "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400"
	};
	
	//默认波特率的下标
	private static int dftBaudrateIdx1 = 8;
	/**
	 * With dftBaudrateIdx1 above, each default index points into the table with the same number.
	 * Index 8 in tables 1 and 2, 6 in table 3, 9 in table 4 and 7 in table 5 all land on "115200",
	 * while 6 in table 6 lands on "38400".
	 */
	private static int dftBaudrateIdx2 = 8;
	private static int dftBaudrateIdx3 = 6;
	private static int dftBaudrateIdx4 = 9;
	private static int dftBaudrateIdx5 = 7;
	private static int dftBaudrateIdx6 = 6;

	/**
	 * The first matching branch wins. Some branches also compare DevSerial.getSerialType(devType),
	 * so variants of a listed series share its table, and types matching no branch get table 4.
	 * Unlike the public callers, there is no null check here, so a null devType throws at the
	 * first equals.
	 */
	private static String[] strBaudrateByType(String devType) {
		
		if(devType.equals("E10")) {
			return strBaudrate1;
		} else if(devType.equals("HF5111S")
			|| devType.equals("HF5111B")
			|| devType.equals("HF6508")
			|| devType.equals("E30")
			|| devType.equals("EE10")
			|| DevSerial.getSerialType(devType).equals("EE10")
			|| devType.equals("EE11")) {
			return strBaudrate2;
		} else if(devType.equals("EP40")
			|| devType.equals("EE20")
			|| devType.equals("EE21")
			|| devType.equals("EP10")
			|| devType.equals("EP20")
			|| devType.equals("HF5111A")) {
			return strBaudrate3;
		} else if(devType.equals("HF9610")
			|| devType.equals("HF6208")
			|| devType.equals("HF2211")	
			|| DevSerial.getSerialType(devType).equals("HF2211")
			|| devType.equals("HF2221")
			|| devType.equals("HF5122")
			|| devType.equals("HF9624")
			|| devType.equals("EG45")	
			|| devType.equals("HF2421") 
			|| DevSerial.getSerialType(devType).equals("HF2421")
			|| devType.equals("HF2421G")
			|| devType.equals("HF2321")
			|| devType.equals("EW10")
			|| DevSerial.getSerialType(devType).equals("EW10")
			|| devType.equals("EW11")) 			
			{
			return strBaudrate4;
		} else if(devType.equals("HF2111A")
			|| devType.equals("EG10")
			|| DevSerial.getSerialType(devType).equals("EG10")
			|| devType.equals("EG11")
			|| devType.equals("G10")
			|| devType.equals("G11")
			|| devType.equals("G12")
			|| devType.equals("EG46")
			|| DevSerial.getSerialType(devType).equals("EG46")) {
			return strBaudrate5;
		}else if(devType.equals("HF2611")
			|| devType.equals("HF2411")
			|| devType.equals("G43")
			|| devType.equals("EG41")
			|| DevSerial.getSerialType(devType).equals("EG41")
			|| devType.equals("HF6408")) {
			return strBaudrate6;
		}		
		
		//Default:
		return strBaudrate4;
	}
	
	/**
	 * Must keep exactly the same branch conditions as strBaudrateByType, so that each returned
	 * default index belongs to the table chosen for the same type. A type added to one method has
	 * to be added to the other.
	 */
	private static int baudrateIdxByType(String devType) {
				
		if(devType.equals("E10")) {
			return dftBaudrateIdx1;
		} else if(devType.equals("HF5111S")
			|| devType.equals("HF5111B")
			|| devType.equals("HF6508")
			|| devType.equals("E30")
			|| devType.equals("EE10")
			|| DevSerial.getSerialType(devType).equals("EE10")
			|| devType.equals("EE11")) {
			return dftBaudrateIdx2;
		} else if(devType.equals("EP40")
			|| devType.equals("EE20")
			|| devType.equals("EE21")
			|| devType.equals("EP10")
			|| devType.equals("EP20")
			|| devType.equals("HF5111A")) {
			return dftBaudrateIdx3;
		} else if(devType.equals("HF9610")
			|| devType.equals("HF6208")
			|| devType.equals("HF2211")	
			|| DevSerial.getSerialType(devType).equals("HF2211")
			|| devType.equals("HF2221")
			|| devType.equals("HF5122")
			|| devType.equals("HF9624")
			|| devType.equals("EG45")	
			|| devType.equals("HF2421") 
			|| DevSerial.getSerialType(devType).equals("HF2421")
			|| devType.equals("HF2421G")
			|| devType.equals("HF2321")
			|| devType.equals("EW10")
			|| DevSerial.getSerialType(devType).equals("EW10")
			|| devType.equals("EW11")) 			
			{
			return dftBaudrateIdx4;
		} else if(devType.equals("HF2111A")
			|| devType.equals("G10")
			|| devType.equals("EG10") 
			|| DevSerial.getSerialType(devType).equals("EG10")
			|| devType.equals("EG11")
			|| devType.equals("G11") 
			|| devType.equals("G12")
			|| devType.equals("EG46")
			|| DevSerial.getSerialType(devType).equals("EG46")
		    ) {
			return dftBaudrateIdx5;
		} else if(devType.equals("HF2611")
			|| devType.equals("HF2411")
			|| devType.equals("G43") 
			|| devType.equals("EG41")
			|| DevSerial.getSerialType(devType).equals("EG41")
			|| devType.equals("HF6408")) {
			return dftBaudrateIdx6;
		}		
		
		//Default:
		return dftBaudrateIdx4;
	}

	//检查波特率值是否合法
	public static boolean isBaudLeagel(int baud, String devType) {
		// Zero is rejected before any lookup. Otherwise a rate is legal only if it appears in the
		// table for devType: 115200 for "EP40" passes, but 300 fails because table 3 starts at
		// 2400.
		if(baud == 0) {
			return false;
		}
		String[] baudList = strBaudrateByType(devType);
		for(int i = 0; i< baudList.length; i++) {
			if(EUtil.strToi(baudList[i]) == baud)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the position of baud in the type's table. A rate missing from it, e.g. 14400 for
	 * "E10", returns the type's default index, 8.
	 */
	public static int cnvFromBaudrate(int baud, String devType) {
		
		int num;
		String[] strBaudrate = null;
		
		// For a null type the default index is returned. For an empty type, baudrateIdxByType is
		// called with that same value, not with a list.
		if(devType==null || devType.equals("")) {
			return devType==null ? dftBaudrateIdx4 : baudrateIdxByType(devType);
		} else {
			strBaudrate = strBaudrateByType(devType);
		}
		
		num = strBaudrate.length;
		for(int i=0; i<num; i++) {
			if(baud == EUtil.strToInt(strBaudrate[i])) {
				return i;
			}
		}
		return baudrateIdxByType(devType);
	}

	/**
	 * A null or empty type returns the fixed rate 115200 without consulting any table. An
	 * out-of-range index returns the type's default rate, e.g. index 20 gives 115200 for "E10" and
	 * 38400 for "HF2611".
	 */
	public static int cnvToBaudrate(int idx, String devType) {
		
		int num;
		String[] strBaudrate = null;
		
		if(devType==null || devType.equals("")) {
			return 115200;
		} else {
			strBaudrate = strBaudrateByType(devType);
		}
		
		num = strBaudrate.length;
		if(idx>=0 && idx<num) {
			return EUtil.strToInt(strBaudrate[idx]);
		}
		return EUtil.strToInt(strBaudrate[baudrateIdxByType(devType)]);
	}
					
	/**
	 * Returns null for a null or empty type, so callers must check before using the array.
	 */
	public static String[] getStrBaudrate(String devType) {
		
		String[] strBaudrate = null;
		
		if(devType==null || devType.equals("")) {
			return null;
		} else {
			strBaudrate = strBaudrateByType(devType);
		}
		
		return strBaudrate;
	}
		
	/************************************************************************************************/
		
	private static String[] strDatabits1 = {"8", "7", "6", "5"};
	/**
	 * Index 0 is "8" in all four data-bit tables, which is why the single default index
	 * dftDatabitsIdx works for every type. Tables 3 and 4 hold the same values.
	 */
	private static String[] strDatabits2 = {"8"};
	private static String[] strDatabits3 = {"8", "7"};
	private static String[] strDatabits4 = {"8", "7"};
	
	//index of 8bit
	private static int dftDatabitsIdx = 0;
	
	/**
	 * These groups differ from the baud-rate groups. For example, EG46 shares baud table 5 with
	 * EG10 but uses data-bit table 3, and unmatched types fall back to table 3. There is no null
	 * or empty guard, so a null devType throws.
	 */
	private static String[] strDatabitsByType(String devType) {
	
		if(devType.equals("HF2611")
			|| devType.equals("HF2411")	
			|| devType.equals("G43")
			|| devType.equals("EG41")
			|| DevSerial.getSerialType(devType).equals("EG41")
			|| devType.equals("HF6408")
			|| devType.equals("E10") 
			|| devType.equals("EE10")
			|| DevSerial.getSerialType(devType).equals("EE10")
			|| devType.equals("EE11")
			|| devType.equals("HF5111S")
			|| devType.equals("HF5111B")
			|| devType.equals("HF6508")
			|| devType.equals("E30")) 
			{
			return strDatabits1;
		} else if(devType.equals("EP40")
			|| devType.equals("EE20") 
			|| devType.equals("EE21")
			|| devType.equals("EP10")
			|| devType.equals("EP20")
			|| devType.equals("HF5111A")) {
			//只支持8bit
			return strDatabits2;
		} else if(devType.equals("HF9610")
			|| devType.equals("HF6208")
			|| devType.equals("HF2211")	
			|| DevSerial.getSerialType(devType).equals("HF2211")
			|| devType.equals("HF5122")
			|| devType.equals("EW10")
			|| DevSerial.getSerialType(devType).equals("EW10")
			|| devType.equals("EW11")	
			|| devType.equals("HF2221")
			|| devType.equals("HF9624")
			|| devType.equals("EG45") 
			|| devType.equals("EG46")
			|| DevSerial.getSerialType(devType).equals("EG46")	
			|| devType.equals("HF2421") 
			|| DevSerial.getSerialType(devType).equals("HF2421")
			|| devType.equals("HF2421G") 
			|| devType.equals("HF2321")) 
			{
				return strDatabits3;
		} else if(devType.equals("HF2111A") 
			|| devType.equals("G10")
			|| devType.equals("EG10") 
			|| DevSerial.getSerialType(devType).equals("EG10")
			|| devType.equals("EG11")
			|| devType.equals("G11")
			|| devType.equals("G12")){
			return strDatabits4;
		}
		return strDatabits3;
	}
	
	/**
	 * An unsupported width falls back to index 0, i.e. 8 bits. For example, 7 for "EP40" returns 0
	 * because that type lists only "8".
	 */
	public static int cnvFromDatabits(int db, String devType) {
	
		String[] strDatabits = strDatabitsByType(devType);
		
		int num = strDatabits.length;
		for(int i=0; i<num; i++) {
			if(db == EUtil.strToInt(strDatabits[i])) {
				return i;
			}
		}
		return dftDatabitsIdx;
	}

	/**
	 * An index past the type's list, e.g. 1 for "EP40", yields 8.
	 */
	public static int cnvToDatabits(int idx, String devType) {
		
		String[] strDatabits = strDatabitsByType(devType);
		
		int num = strDatabits.length;
		if(idx>=0 && idx<num) {
			return EUtil.strToInt(strDatabits[idx]);
		}
		return EUtil.strToInt(strDatabits[dftDatabitsIdx]);
	}
	
	public static String[] getStrDatabits(String devType) {
		return strDatabitsByType(devType);
	}

	/************************************************************************************************/
	
	private static String[] strStopbits = {"1", "2"};
	private static int dftStopbitsIdx = 0;
	
	/**
	 * Any value other than 1 or 2, such as 0 or 3, maps to index 0, i.e. one stop bit.
	 */
	public static int cnvFromStopbits(int sb) {
		
		int num = strStopbits.length;
		for(int i=0; i<num; i++) {
			if(sb == EUtil.strToInt(strStopbits[i])) {
				return i;
			}
		}
		return dftStopbitsIdx;
	}

	public static int cnvToStopbits(int idx) {
		
		int num = strStopbits.length;
		if(idx>=0 && idx<num) {
			return EUtil.strToInt(strStopbits[idx]);
		}
		return EUtil.strToInt(strStopbits[dftStopbitsIdx]);
	}
	
	public static String[] getStrStopbits() {
		return strStopbits;
	}

	/************************************************************************************************/
	
	private static String[] strParity = {"NONE", "EVEN", "ODD"};
	private static int dftParityIdx = 0;

	/**
	 * Null is handled explicitly here, unlike most other cnvFrom methods. Matching is
	 * case-sensitive, so "even" falls back to index 0, "NONE".
	 */
	public static int cnvFromParity(String p) {
		
		if(p == null) {
			return dftParityIdx;
		}
		
		int num = strParity.length;
		for(int i=0; i<num; i++) {
			if(p.equals(strParity[i])) {
				return i;
			}
		}
		return dftParityIdx;
	}

	public static String cnvToParity(int idx) {
		
		int num = strParity.length;
		if(idx>=0 && idx<num) {
			return strParity[idx];
		}
		return strParity[dftParityIdx];
	}
	
	public static String[] getStrParity() {
		return strParity;
	}

	/************************************************************************************************/
	
	private static String[] strUartProto = {
		"NONE",
		"Modbus",
		"Frame"
	};
	
	/**
	 * The Modbus list repeats the plain list and appends "Device" at index 3. Indexes 0 to 2
	 * therefore mean the same in both lists.
	 */
	private static String[] strUartProtoModbus = {
		"NONE",
		"Modbus",
		"Frame",
		"Device"
	};

	private static int dftUartProtoIdx = 0;
		
	/**
	 * The list is chosen by DevType.isSupportModbus(prodId). "Device" on a product without Modbus
	 * support falls back to 0, "NONE", and a null p throws.
	 */
	public static int cnvFromUartProto(String p, String prodId) {
		
		int num;
		if(DevType.isSupportModbus(prodId)) {
			num = strUartProtoModbus.length;
			for(int i=0; i<num; i++) {
				if(p.equals(strUartProtoModbus[i])) {
					return i;
				}
			}
		} else {
			num = strUartProto.length;
			for(int i=0; i<num; i++) {
				if(p.equals(strUartProto[i])) {
					return i;
				}
			}
		}
		return dftUartProtoIdx;
	}
	
	/**
	 * Index 3 yields "Device" only for Modbus-capable products; otherwise it is out of range and
	 * returns "NONE".
	 */
	public static String cnvToUartProto(int idx, String prodId) {
		
		int num;
		if(DevType.isSupportModbus(prodId)) {
			num = strUartProtoModbus.length;
			if(idx>=0 && idx<num) {
				return strUartProtoModbus[idx];
			}
			return strUartProtoModbus[dftUartProtoIdx];
		} else {
			num = strUartProto.length;
			if(idx>=0 && idx<num) {
				return strUartProto[idx];
			}
			return strUartProto[dftUartProtoIdx];
		}		
	}
	
	public static String[] getStrUartProto(String prodId) {
		if(DevType.isSupportModbus(prodId)) {
			return strUartProtoModbus;
		}		
		return strUartProto;		
	}
	
	/************************************************************************************************/

	/// <summary>
	/// 串口型命令模式选项
	/// </summary>
	private static String[] strCliGetin = {
		"Disable",
		"Serial-String",
		"Always"
	};

	private static int dftCliGetinIdx = 0;

	/**
	 * An unknown string returns 0, "Disable". A null getin throws because equals is called on it.
	 */
	public static int cnvFromCliGetin(String getin) {
		
		int num = strCliGetin.length;
		for(int i=0; i<num; i++) {
			if(getin.equals(strCliGetin[i])) {
				return i;
			}
		}
		return dftCliGetinIdx;
	}

	public static String cnvToCliGetin(int idx){
		
		int num = strCliGetin.length;
		if(idx>=0 && idx<num) {
			return strCliGetin[idx];
		}
		return strCliGetin[dftCliGetinIdx];
	}
	
	public static String[] getStrCliGetin(){
		return strCliGetin;
	}
	
	/// <summary>
	/// Wifi模式
	/// </summary>
	private static String[] strWifiMode1 = {
		"AP",
		"STA",
		"APSTA",
		"OFF"
	};
	/**
	 * The same mode sits at different positions in different tables. "OFF" is at 3 in table 1, 1
	 * in table 3 and 2 in table 4, and "APSTA" is at 2 in table 1 but 1 in table 4.
	 */
	private static String[] strWifiMode2 = {
			"AP",
			"STA",
			"APSTA"
		};
	private static String[] strWifiMode3 = {
			"AP",
			"OFF"
		};
	private static String[] strWifiMode4 = {
			"AP",
			"APSTA",
			"OFF"
		};

	/**
	 * The default position 1 means "STA" in tables 1 and 2, "OFF" in table 3 and "APSTA" in table
	 * 4.
	 */
	private static int dftWifiModeIdx = 1;

	/**
	 * Table choice: HF2421-series products get table 4 with APSTA support and table 3 without.
	 * Other products get table 1 with APSTA support, table 3 if their series is EG46, and table 2
	 * otherwise. The same selection is repeated in cnvToWifiMode and getStrWifiMode, and all three
	 * must stay identical.
	 */
	public static int cnvFromWiFiMode(String mode, String pid, String version) {
		
		String[] strWifiMode = null;
		//**HF24XX 有些不支持APSTA，EG46也是只有AP型，需要分开**//
		if(DevType.isHF2421Serial(pid)) {
			if(DevType.isSupportAPSTA(pid, version))
				strWifiMode = strWifiMode4;
			else
				strWifiMode = strWifiMode3;
		} else {
			if(DevType.isSupportAPSTA(pid, version)) {
				strWifiMode = strWifiMode1;
			} else {
				if(DevSerial.getSerialType(pid).equals("EG46"))
					strWifiMode = strWifiMode3;
				else
					strWifiMode = strWifiMode2;
			}
		}
		int num = strWifiMode.length;
		for(int i=0; i<num; i++) {
			if(mode.equals(strWifiMode[i])) {
				return i;
			}
		}
		return dftWifiModeIdx;
	}
	
	/**
	 * For an HF2421-series product without APSTA, an out-of-range index such as 7 falls back to
	 * position 1, "OFF".
	 */
	public static String cnvToWifiMode(int idx, String pid, String version) {
		
		String[] strWifiMode = null;
		if(DevType.isHF2421Serial(pid)) {
			if(DevType.isSupportAPSTA(pid, version))
				strWifiMode = strWifiMode4;
			else
				strWifiMode = strWifiMode3;
		} else {
			if(DevType.isSupportAPSTA(pid, version)) {
				strWifiMode = strWifiMode1;
			} else {
				if(DevSerial.getSerialType(pid).equals("EG46"))
					strWifiMode = strWifiMode3;
				else
					strWifiMode = strWifiMode2;
			}
		}
		
		int num = strWifiMode.length;
		if(idx>=0 && idx<num) {
			return strWifiMode[idx];
		}
		return strWifiMode[dftWifiModeIdx];
	}
	
	/**
	 * Returns the shared static table, so the positions a caller sees are the same ones the two
	 * conversions use.
	 */
	public static String[] getStrWifiMode(String pid, String version) {
	
		String[] strWifiMode = null;
		
		if(DevType.isHF2421Serial(pid)) {
			if(DevType.isSupportAPSTA(pid, version))
				strWifiMode = strWifiMode4;
			else
				strWifiMode = strWifiMode3;
		} else {
			if(DevType.isSupportAPSTA(pid, version)) {
				strWifiMode = strWifiMode1;
			} else {
				if(DevSerial.getSerialType(pid).equals("EG46"))
					strWifiMode = strWifiMode3;
				else
					strWifiMode = strWifiMode2;
			}
		}
		return strWifiMode;
	}

	/************************************************************************************************/
	
	private static String[] strSockProto1 = {
		"TCP-SERVER",
		"TCP-CLIENT",
		"UDP-SERVER",
		"UDP-CLIENT",
		"HTTP",
		"TELNETD"
	};
	
	private static String[] strSockProto2 = {		
		"TCP-SERVER",
		"TCP-CLIENT",
		"UDP-SERVER",
		"UDP-CLIENT",
		"HTTP",
		"TELNETD",
		"WEBSOCKET",
		"MQTT",
		"ALI-IOT"
	};

	/**
	 * The G-port tables start with "TCP-CLIENT", so the default index 0 means "TCP-CLIENT" there
	 * but "TCP-SERVER" in strSockProto1 and strSockProto2.
	 */
	private static String[] strGPSockProto1 = {
		"TCP-CLIENT",
		"UDP-CLIENT",
		"HTTP",
		"OFF"
	};
	
	private static String[] strGPSockProto2 = {
		"TCP-CLIENT",
		"UDP-CLIENT",
		"HTTP",
		"WEBSOCKET",
		"MQTT",
		"ALI-IOT",
		"OFF"
	};

	/**
	 * In these tables "OFF" is always last: at 5 here, at 8 in strSockProto4, and at 3 and 6 in
	 * the two strGPSockProto tables.
	 */
	private static String[] strSockProto3 = {
		"TCP-CLIENT",
		"UDP-CLIENT",
		"HTTP",
		"DCTCP",
		"DCUDP",
		"OFF"
	};
	
	private static String[] strSockProto4 = {
		"TCP-CLIENT",
		"UDP-CLIENT",
		"HTTP",
		"DCTCP",
		"DCUDP",
		"WEBSOCKET",
		"MQTT",
		"ALI-IOT",
		"OFF"
	};

	//默认取列表第一项
	private static int dftSockProtoIdx = 0;

	/**
	 * G-port products with Wdap support get tables 3 or 4, other G-port products get the GP
	 * tables, and the rest get tables 1 or 2. The longer list, with WEBSOCKET, MQTT and ALI-IOT,
	 * is used only when SockProto2Support holds and bNewSock is false.
	 */
	private static String[] strSockProto(String productId, String version, boolean bNewSock) {	
		
		if(DevType.isGPort(productId)) {
			if(DevType.WdapSupport(productId)) {
				if(DevType.SockProto2Support(productId, version) && !bNewSock)
					return strSockProto4;
				else
					return strSockProto3;
			} else {
				if(DevType.SockProto2Support(productId, version) && !bNewSock)
					return strGPSockProto2;
				else
					return strGPSockProto1;
			}
		} else {
			if(DevType.SockProto2Support(productId, version) && !bNewSock)
				return strSockProto2;
			else
				return strSockProto1;
		}
	}
		
	/**
	 * Always resolves with bNewSock false, so it searches the longer list wherever that list
	 * applies. An unknown protocol returns 0.
	 */
	public static int cnvFromSockProto(String proto, String productId, String version) {
				
		String[] strSockProto = strSockProto(productId, version, false);
		
		int num = strSockProto.length;
		for(int i=0; i<num; i++) {
			if(proto.equals(strSockProto[i])) {
				return i;
			}
		}
		return dftSockProtoIdx;
	}
	
	/**
	 * Resolves with bNewSock false, as cnvFromSockProto does. An index taken from a list fetched
	 * with bNewSock true matches only on non-G-port tables: index 3 is "OFF" in strGPSockProto1
	 * but "WEBSOCKET" in strGPSockProto2.
	 */
	public static String cnvToSockProto(int idx, String productId, String version) {
		
		String[] strSockProto = strSockProto(productId, version, false);
		
		int num = strSockProto.length;
		if(idx>=0 && idx<num) {
			return strSockProto[idx];
		}
		return strSockProto[dftSockProtoIdx];
	}
	
	public static String[] getStrSockProto(String productId, String version, boolean bNewSock){
		String[] strSockProto = strSockProto(productId, version, bNewSock);
		return strSockProto;
	}
		
	/************************************************************************************************/

	private static String[] strSecurity = {
		"Disable",
		"AES",
		"DES3"
	};
	/**
	 * "TLS" exists only in the TCP-client list, at index 3. Both conversions must get the same
	 * isTcpC flag, since index 3 with isTcpC false falls back to "Disable".
	 */
	private static String[] strSecurityTcpClient = {
			"Disable",
			"AES",
			"DES3",
			"TLS"
		};
	private static int dftSecurityIdx = 0;

	/**
	 * Unknown values, including "TLS" when isTcpC is false, return 0. A null secu throws.
	 */
	public static int cnvFromSecurity(String secu, boolean isTcpC) {
		
		String[] secuWords = null;
		if(isTcpC){
			secuWords = strSecurityTcpClient;
		} else {
			secuWords = strSecurity;
		}
		int num = secuWords.length;
		for(int i=0; i<num; i++) {
			if(secu.equals(secuWords[i])) {
				return i;
			}
		}
		return dftSecurityIdx;
	}
	
	public static String cnvToSecurity(int idx, boolean isTcpC) {
		
		String[] secuWords = null;
		if(isTcpC){
			secuWords = strSecurityTcpClient;
		} else {
			secuWords = strSecurity;
		}
		int num = secuWords.length;
		if(idx>=0 && idx<num) {
			return secuWords[idx];
		}
		return secuWords[dftSecurityIdx];
	}
	
	public static String[] getStrSecurity(boolean isTcpC){
		if(isTcpC){
			return strSecurityTcpClient;
		} else {
			return strSecurity;
		}
	}
	
	/************************************************************************************************/
	
	private static String[] strConnMode = {
		"Always",
		"Burst"
	};

	private static int dftConnModeIdx = 0;
		
	/**
	 * Unknown modes return 0, "Always". A null mode throws.
	 */
	public static int cnvFromConnMode(String mode) {
		
		int num = strConnMode.length;
		for(int i=0; i<num; i++) {
			if(mode.equals(strConnMode[i])) {
				return i;
			}
		}
		return dftConnModeIdx;
	}
	
	public static String cnvToConnMode(int idx){
		
		int num = strConnMode.length;
		if(idx>=0 && idx<num) {
			return strConnMode[idx];
		}
		return strConnMode[dftConnModeIdx];
	}
	
	public static String[] getStrConnMode(){
		return strConnMode;
	}

	/************************************************************************************************/
	
	public static String[] getStatusStrSockName(Device dev) {
		
		String[] strName = null;
		SockStatus sock = null;
		
		// Produces one name per entry of dev.status.sockStatusList, in list order, and idx always
		// equals i. An empty list gives a zero-length array.
		int num = dev.status.sockStatusList.size();
		strName = new String[num];
		int idx = 0;
		
		for(int i=0; i < num; i++) {
			sock = dev.status.sockStatusList.get(i);
			strName[idx] = sock.name;
			idx++;
		}
		
		return strName;
	}
	
	public static String[] getStrSockName(Device dev){
		
		SockSetup sock;
		// Includes every socket setup in list order, including those whose protocol is "OFF".
		int num = dev.sockSetupList.size();
		String strName[] = new String[num];
		int idx = 0;
		
		for(int i=0; i<num; i++) {
			sock = dev.sockSetupList.get(i);
			strName[idx] = sock.name;
			idx++;
		}
		return strName;
	}
	
	/**
	 * Route list order: UART names, then "GNSS" if supported, then "log" unless the product is
	 * G-port, then every other active socket's name, then "custom" last. The array length is
	 * computed in advance and must match exactly what is filled in.
	 */
	public static String[] getStrRout(Device dev, SockSetup sock) {
		
		SockSetup tmp;
		String[] strRout;
		String prodId = dev.status.productID;
		int num = getSockNum(dev);		
		int uartNo = DevType.getUartNumber(dev.status.productID);
		boolean gnssSupport = DevType.gnssSupport(prodId, dev.status.swVer);
		int strNum = 0;
		
		// num counts active sockets. Without a socket to exclude, the size is num + uartNo + 1,
		// the +1 being "custom". If sock itself is active, it is among num and left out, so the
		// size drops by 1. Example: 2 UARTs; sockets A and B active and C off; sock = A; no GNSS;
		// not G-port. The size is 2+2-1+2-1 = 4, plus 1 for log = 5, filled as uart1, uart2, log,
		// B, custom.
		if(sock!=null && !sock.protocol.equalsIgnoreCase("OFF")) {
			strNum = num + uartNo - 1 + 2 - 1;
		} else {
			strNum = num + uartNo - 1 + 2;
		}
		
		//+ gnss
		if(gnssSupport) {
			strNum++;
		}
		//+ log
		strNum++;
		//G联网口型日志路由选项去掉
		if(DevType.isGPort(prodId)) {
			strNum--;
		}
		
		//拷贝名字
		strRout = new String[strNum];
		int n = 0;
		
		// A single UART is named "uart" without a number, while several are named uart1 to uartN.
		if(uartNo != 1) {
			for(int i=0; i<uartNo; i++) {
				strRout[n] = "uart" + (i+1);
				n++;
			}
		} else {
			strRout[n] = "uart";
			n++;
		}
		
		if(gnssSupport) {
			strRout[n] = "GNSS";
			n++;
		}
		//增加 log 路由
		if(!DevType.isGPort(prodId)) {
			strRout[n] = "log";
			n++;
		}

		int idx = n;
		for(int i=0; i < num; i++) {
			tmp = dev.sockSetupList.get(i);
			// The excluded socket is found by name rather than by object identity, so any setup
			// sharing sock's name is also left out.
			if((sock==null) || (!tmp.name.equals(sock.name))) {
				if(!tmp.protocol.equals("OFF")) {
					strRout[idx] = tmp.name;
					idx++;
				}
			}
		}

		// By this point idx is the last slot, strNum - 1, which is always reserved for "custom".
		strRout[idx] = "custom";
		return strRout;
	}
	
	/**
	 * Counts setups whose protocol is not exactly "OFF", case-sensitively. This count sizes the
	 * socket part of getStrRout.
	 */
	private static int getSockNum(Device dev) {

		SockSetup tmp;
		int num = 0;		
		
		for(int i=0; i<dev.sockSetupList.size(); i++) {
			
			tmp = dev.sockSetupList.get(i);
			if(!tmp.protocol.equals("OFF")){
				num++;
			}
		}
		
		return num;
	}
	
	/**
	 * Holds exactly uartNo entries. A count of 0 skips the loop and gives an empty array.
	 */
	public static String[] getStrRoutUart(Device dev){
		int uartNo = DevType.getUartNumber(dev.status.productID);
		String strRout[] = new String[uartNo];
		int n = 0;
		
		if(uartNo != 1) {
			for(int i=0; i<uartNo; i++) {
				strRout[n] = "uart" + (i+1);
				n++;
			}
		} else {
			strRout[n] = "uart";
			n++;
		}	
		
		return strRout;
	}
			
	/**
	 * The array is sized for all socket setups, but only those not "OFF" are written. Each skipped
	 * setup leaves a null slot at the end; for example, 1 UART and 3 sockets with one off give
	 * length 4 with a trailing null.
	 */
	public static String[] getStrRoutNoLog(Device dev) {
	
		SockSetup tmp;
		String[] strRout;
		
		int num = dev.sockSetupList.size();
		int uartNo = DevType.getUartNumber(dev.status.productID);
		strRout = new String[num + uartNo];
		
		int n = 0;
		if(uartNo != 1) {
			for(int i=0; i<uartNo; i++) {
				strRout[n] = "uart" + (i+1);
				n++;
			}
		} else {
			strRout[n] = "uart";
			n++;
		}	

		int idx = n;		
		for(int i=0; i < num; i++) {
			tmp = dev.sockSetupList.get(i);
			if(!tmp.protocol.equals("OFF")) {
				strRout[idx] = tmp.name;
				idx++;
			}
		}
		
		return strRout;
	}
}

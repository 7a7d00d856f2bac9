/*
 * Maps device model strings to feature flags and per-model limits for the IoT service. A set of
 * static predicates answers whether a model supports a feature, some of them gated by a minimum
 * firmware version, and static lookups return socket counts, UART counts, timeouts, buffer sizes
 * and picture file names. Most checks compare the exact model string and also the series type that
 * DevSerial.getSerialType returns, so models mapped to a series get that series' answer. Version
 * gates go through checkVersion, which compares only the first two dot-separated numbers against a
 * major/minor threshold pair. A shared static list, newVersions, holds the latest known ModuleVer
 * per model: setNewVersion and setNewAppVer write it, and getNowVersion, getNowAppVer and
 * getNewGver read it through the isLeagel whitelist.
 */
package iotservice.device;

import common.ModuleVer;

import java.util.ArrayList;

import util.EUtil;

/**
 * 设备类型模型
 * 
 *
 */
public class DevType {
	/**
	 * File-type tags. getUpgradeTime matches APP case-sensitively and GUART case-insensitively,
	 * and getNewGver asks ModuleVer for the GUART entry. Web is not compared anywhere in this
	 * class.
	 */
	public static final String FILETYPE_APP = "APP";
	public static final String FILETYPE_WEB = "Web";	
	public static final String FILETYPE_GUART = "GUART";
	
	/**
	 * Model identifiers compared against the type strings callers pass in. Comparisons are exact
	 * and case-sensitive, except in getConfigTimeout, getBufferSize and getLocalTimeout, which
	 * mostly use equalsIgnoreCase.
	 */
	public static final String TYPE_G10 = "G10";
	public static final String TYPE_G11 = "G11";
	public static final String TYPE_HF2111A = "HF2111A";
	public static final String TYPE_G12 = "G12";
	public static final String TYPE_E10 = "E10";
	public static final String TYPE_EE10 = "EE10";
	public static final String TYPE_EE11 = "EE11";
	public static final String TYPE_PE10 = "PE10";
	public static final String TYPE_PE11 = "PE11";
	public static final String TYPE_E20 = "E20";
	public static final String TYPE_E20_PIN = "E20-PIN";
	public static final String TYPE_EP10 = "EP10";
	public static final String TYPE_EP40 = "EP40";
	public static final String TYPE_EE20 = "EE20";
	public static final String TYPE_EE21 = "EE21";
	public static final String TYPE_E30 = "E30";
	public static final String TYPE_EP20 = "EP20";
	public static final String TYPE_EP20_PIN = "EP20-PIN";
	public static final String TYPE_HF5111A = "HF5111A";
	public static final String TYPE_HF5111B = "HF5111B";
	public static final String TYPE_HF5111S = "HF5111S";
	
	public static final String TYPE_HF2211 = "HF2211";
	public static final String TYPE_HF2211S = "HF2211S";
	public static final String TYPE_PW20 = "PW20";
	public static final String TYPE_PW21 = "PW21";
	public static final String TYPE_HF9610 = "HF9610";
	
	public static final String TYPE_EW10 = "EW10";
	public static final String TYPE_EW11 = "EW11";
	public static final String TYPE_PW10 = "PW10";
	public static final String TYPE_PW11 = "PW11";	
	public static final String TYPE_HF2111 = "HF2111";
	
	public static final String TYPE_EG10 = "EG10";
	public static final String TYPE_EG11 = "EG11";
	public static final String TYPE_PG10 = "PG10";
	public static final String TYPE_PG11 = "PG11";
	public static final String TYPE_HF2411="HF2411";	
	public static final String TYPE_HF2611="HF2611";
	public static final String TYPE_G43="G43";
	public static final String TYPE_EG41 = "EG41";
	public static final String TYPE_PG40 = "PG40";
	public static final String TYPE_PG41 = "PG41";
	public static final String TYPE_HF6408 = "HF6408";
	public static final String TYPE_HF2421="HF2421";
	
	public static final String TYPE_HF9606="HF9606";
	public static final String TYPE_HF9606W="HF9606W";
	public static final String TYPE_EG49="EG49";
	
	public static final String TYPE_EG45="EG45";
	public static final String TYPE_EG46="EG46";
	public static final String TYPE_PG46="PG46";	
	public static final String TYPE_PG45="PG45";
	public static final String TYPE_HF9624="HF9624";	
	public static final String TYPE_HF2421G="HF2421G";
	public static final String TYPE_HF8104="HF8104";
	public static final String TYPE_HF8102="HF8102";
	public static final String TYPE_HF8104W="HF8104W";
	public static final String TYPE_HF8104G="HF8104G";
	public static final String TYPE_HF2321="HF2321";
	public static final String TYPE_HF9111="HF9111";
	
	public static final String TYPE_HF5122="HF5122";
	public static final String TYPE_HF2221="HF2221";
	public static final String TYPE_HF5142A="HF5142A";
	public static final String TYPE_HF5142B="HF5142B";
	public static final String TYPE_HF5182="HF5182";	
	public static final String TYPE_HF6208="HF6208";
	public static final String TYPE_HF6508="HF6508";
	
	/**
	 * Customer-id fragments that pictureFile matches as substrings of custId rather than as model
	 * types. A custId containing "6108" anywhere selects HF6108.png whatever the model.
	 */
	public static final String TYPE_CUST6108="6108";
	public static final String TYPE_CUST6208="6208";
	public static final String TYPE_CUST6508="6508";	
	public static final String TYPE_CUST6008="6008";
	
	//目前软件最新版本号
	public static ArrayList<ModuleVer> newVersions = new ArrayList<ModuleVer>();
	
	//协议2.1支持的版本--E30/PW20
	private final static int VERCH_PROTO2_1_E30 = 1;
	/**
	 * Each VERCH pair is a (major, minor) threshold handed to checkVersion, with _1 as the major
	 * and _2 as the minor number. This E30 pair means socket protocol 2 from firmware 1.34.
	 */
	private final static int VERCH_PROTO2_2_E30 = 34;
	//协议2.1支持的版本--HF2211/PW21
	private final static int VERCH_PROTO2_1_HF2211 = 1;
	/**
	 * HF2211 group: socket protocol 2 from 1.34, and high throughput (the separate HIGHTHROUGHPUT
	 * pair) from 1.35.
	 */
	private final static int VERCH_PROTO2_2_HF2211 = 34;
	//协议2.1支持的版本-HF2411
	private final static int VERCH_PROTO2_1_HF2411 = 1;
	/**
	 * The HF2411 and HF2611 pairs are both 1/1, so 1.1 qualifies and so does 2.0, since a higher
	 * major wins regardless of minor. Only 1.0 and below fail.
	 */
	private final static int VERCH_PROTO2_2_HF2411 = 1;
	//协议2.1支持的版本-HF2611
	private final static int VERCH_PROTO2_1_HF2611 = 1;
	private final static int VERCH_PROTO2_2_HF2611 = 1;
	//协议2.1支持的版本-G10
	private final static int VERCH_PROTO2_1_G10 = 1;
	/**
	 * The G10 group needs 1.6 for socket protocol 2, but 1.8 for vpTag under the VERCH_VPTAG pair.
	 */
	private final static int VERCH_PROTO2_2_G10 = 6;
	//协议2.1支持的版本-HF2421
	private final static int VERCH_PROTO2_1_HF2421 = 1;	
	/**
	 * Read only by gnssSupport. The HF2421 branch of SockProto2Support uses the literal threshold
	 * 1.1 instead.
	 */
	private final static int VERCH_PROTO2_2_HF2421 = 61;	
	//协议2.1支持的版本-EW11
	private final static int VERCH_PROTO2_1_EW11 = 1;
	/**
	 * EW10/EW11 group: socket protocol 2 from 1.41. The HF5111A pair below gates the HF5111A/EP
	 * group at 1.36.
	 */
	private final static int VERCH_PROTO2_2_EW11 = 41;
	//协议2.1支持的版本--HF5111A
	private final static int VERCH_PROTO2_1_HF5111A = 1;
	private final static int VERCH_PROTO2_2_HF5111A = 36;
	
	//nlog支持的固件版本-HF2411
	private final static int VERCH_NLOG_1_HF2411 = 2;
	/**
	 * The NLOG threshold is 2.1, so no 1.x firmware qualifies: "1.99" fails on major 1 < 2, "2.0"
	 * fails on minor 0 < 1, and "2.1" passes.
	 */
	private final static int VERCH_NLOG_2_HF2411 = 1;
	
	//vptag支持的固件版本-HF2111
	private final static int VERCH_VPTAG_1_HF2111 = 1;
	private final static int VERCH_VPTAG_2_HF2111 = 8;
	
	//支持高吞吐量的固件版本
	private final static int VERCH_HIGHTHROUGHPUT_1_HF2421 = 1;
	/**
	 * High throughput for the HF2421 family needs 1.62, one minor step above the 1.61 that
	 * gnssSupport uses. The HF2211 family needs 1.35.
	 */
	private final static int VERCH_HIGHTHROUGHPUT_2_HF2421 = 62;
	private final static int VERCH_HIGHTHROUGHPUT_1_HF2211 = 1;
	private final static int VERCH_HIGHTHROUGHPUT_2_HF2211 = 35;
	
	//支持wificonfig库的固件版本 -- HF2421
	private final static int VERCH_WIFISTA_1_HF2421 = 1;
	/**
	 * WIFISTA, OUTRULE and QOS all gate HF2421-family features at firmware 1.64.
	 */
	private final static int VERCH_WIFISTA_2_HF2421 = 64;
	
	//支持outrule输出规则的固件版本 -- HF2421
	private final static int VERCH_OUTRULE_1_HF2421 = 1;
	private final static int VERCH_OUTRULE_2_HF2421 = 64;	
	
	//支持qos优先选择 -- HF2421
	private final static int VERCH_QOS_1_HF2421 = 1;
	private final static int VERCH_QOS_2_HF2421 = 64;	

	/**
	 * 判断某个模块的版本是否高于一个值
	 * @param version
	 * @param verch_1  用于判断的版本的大版本号
	 * @param verch_2 用于判断的版本的小版本号
	 * @return
	 */
	private static boolean checkVersion(String version,int verch_1,int verch_2) {
		// Only the first two dot-separated fields are compared, so "1.64.3" is read as 1.64. A
		// null version throws on split.
		String[] splits = version.split("\\.");
		// A version with no dot, such as "164", yields false before any number is parsed.
		if (splits.length < 2) {
			return false;
		}		
		
		int ver_1 = EUtil.strToi(splits[0]);
		int ver_2 = EUtil.strToi(splits[1]);
		// A major above the threshold passes regardless of minor; an equal major needs a minor at
		// or above the threshold. With threshold 1.34: "2.0" is true, "1.34" is true, "1.33" is
		// false and "0.99" is false.
		if (ver_1 > verch_1 || (ver_1 == verch_1 && ver_2 >= verch_2)) {
			return true;
		}
		return false;
	}
		
	
	/**
	 * 是否为窄带系列
	 * @param type
	 * @return
	 */
	public static boolean isNBSerial(String type){
		// Only HF2611 counts; HF2411 and the other cellular models give false. Here, as in most
		// checks in this class, equals is invoked on type, so a null type throws
		// NullPointerException.
		if(type.equals(TYPE_HF2611)){
			return true;
		}
		return false;
	}

	public static boolean isPLCSerial(String type){
		return false;
	}

	/**
	 * Sensor products carry no customer settings (FrameMain's custom-setting item); none of the
	 * products listed here is one.
	 */
	public static boolean isSensor(String type){
		return false;
	}
	
	/**
	 * 是否有虚拟局域网功能
	 * @param type
	 * @param version
	 * @return   是否支持virtual net
	 */
	public static boolean supportVnet(String type,String version){
		if(type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF8104)||type.equals(TYPE_HF8102)){
			return true;
		}		
		return true;
	}

	/**
	 * 是否有优先级队列功能
	 * @param type
	 * @param version
	 * @return   是否支持Qos
	 */
	public static boolean supportQos(String type,String version){
		// Qualifies when the model is HF2421, a model whose DevSerial series type is HF2421, or
		// HF8104/HF8102, and only if firmware is at least 1.64. "1.63" gives false for all of
		// them, and any other model is false without version being parsed.
		if(type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF8104)||type.equals(TYPE_HF8102)){
			if(checkVersion(version, VERCH_QOS_1_HF2421, VERCH_QOS_2_HF2421)){
				return true;
			}			
		}
		
		return false;
	}	
	
	/**
	 * 是否支持优化后高吞吐量模式-包括多路心跳包等
	 * @param type
	 * @param version
	 * @return
	 */
	public static boolean supportHighThroughPut(String type,String version){
		// Four independent branches are checked in order. The HF2421/EG46/HF8104 group needs
		// firmware 1.62, and the HF2211 group (with HF6208, HF5122, HF2221) needs 1.35. HF9610,
		// HF9624 and the EW10/EW11 group qualify at any version. Example: HF2421 at "1.61" fails
		// the first branch and matches no other, so it gives false; HF2211 at "1.35" gives true.
		if((type.equals(TYPE_HF8104)||type.equals(TYPE_HF8102)||
				type.equals(TYPE_EG45)||type.equals(TYPE_EG46)||DevSerial.getSerialType(type).equals(TYPE_EG46)||
				type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||
				type.equals(TYPE_HF2421G))&& checkVersion(version, VERCH_HIGHTHROUGHPUT_1_HF2421, VERCH_HIGHTHROUGHPUT_2_HF2421)){
			return true;
		}
		if((type.equals(TYPE_HF6208)||type.equals(TYPE_HF5122)||
				type.equals(TYPE_HF2211)||DevSerial.getSerialType(type).equals(TYPE_HF2211)||
				type.equals(TYPE_HF2221))&& checkVersion(version, VERCH_HIGHTHROUGHPUT_1_HF2211, VERCH_HIGHTHROUGHPUT_2_HF2211)){
			return true;
		}
		// Because && short-circuits, the earlier branches parse version only when the model is in
		// their group. HF9610, HF9624 and the EW models therefore reach these branches without
		// version ever being read.
		if(type.equals(TYPE_HF9610) || type.equals(TYPE_HF9624)){
			return true;
		}
		if(type.equals(TYPE_EW10)||DevSerial.getSerialType(type).equals(TYPE_EW10)||type.equals(TYPE_EW11)){
			return true;
		}
		return false;
	}
	
	
	/**
	 * 虚拟以太网-模组
	 * @param type
	 * @param version
	 * @return 是否支持虚拟以太网
	 */
	public static boolean vpTagSupport(String type,String version){
		// Two gated groups. The cellular HF2411 group (with HF2611, G43, the EG41 series and
		// HF6408) reuses the HF2411 protocol threshold 1.1. The G-series group (HF2111A, the EG10
		// series, EG11, G10, G11, G12) needs 1.8. Example: G10 at "1.7" is false and at "1.8"
		// true; HF2611 at "1.0" is false.
		if((type.equals(TYPE_HF2611)||type.equals(TYPE_HF2411)||type.equals(TYPE_G43)||
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408))&& 
				checkVersion(version, VERCH_PROTO2_1_HF2411, VERCH_PROTO2_2_HF2411)){
			return true;
		}
		if((type.equals(TYPE_HF2111A)||type.equals(TYPE_EG10)||DevSerial.getSerialType(type).equals(TYPE_EG10)||
				type.equals(TYPE_EG11)||type.equals(TYPE_G10)||type.equals(TYPE_G11)||
				type.equals(TYPE_G12))&& 
				checkVersion(version, VERCH_VPTAG_1_HF2111, VERCH_VPTAG_2_HF2111)){
			return true;
		}
		return false;		
	}	
	
	/**
	 * Socket协议2.0支持
	 * @param type
	 * @param version
	 * @return
	 */
	public static boolean SockProto2Support(String type,String version){
		// Branches are tried in order and the first match returns true. Each names a model group
		// and its minimum firmware: E30 group 1.34, HF2411 group 1.1, HF2611 1.1, G-series 1.6,
		// HF2211 group 1.34, HF2421/HF8104 group 1.1 (literal), EW group 1.41, and HF5111A/EP
		// group 1.36.
		if((type.equals(TYPE_HF6508)||type.equals(TYPE_E30)||type.equals(TYPE_HF5111S)||type.equals(TYPE_HF5111B)||
				type.equals(TYPE_E10)||type.equals(TYPE_E20)||type.equals(TYPE_EE10)||DevSerial.getSerialType(type).equals(TYPE_EE10)||
				type.equals(TYPE_EE11)||type.equals(TYPE_HF5142B))&& 
				checkVersion(version, VERCH_PROTO2_1_E30, VERCH_PROTO2_2_E30)){
			return true;
		}
		
		if((type.equals(TYPE_HF2411)||type.equals(TYPE_G43)||
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408))&& 
				checkVersion(version, VERCH_PROTO2_1_HF2411, VERCH_PROTO2_2_HF2411)){
			return true;
		}
		
		if(type.equals(TYPE_HF2611)&& 
				checkVersion(version, VERCH_PROTO2_1_HF2611, VERCH_PROTO2_2_HF2611)){
			return true;
		}
		
		if((type.equals(TYPE_G10)||type.equals(TYPE_G11)||type.equals(TYPE_G12)||type.equals(TYPE_EG10)||DevSerial.getSerialType(type).equals(TYPE_EG10)||
				type.equals(TYPE_EG11)||type.equals(TYPE_HF2111A))&& 
				checkVersion(version, VERCH_PROTO2_1_G10, VERCH_PROTO2_2_G10)){
			return true;
		}
		
		if((type.equals(TYPE_HF9610)||type.equals(TYPE_HF6208)||
				type.equals(TYPE_HF2211)||DevSerial.getSerialType(type).equals(TYPE_HF2211)||
				type.equals(TYPE_HF2221)||type.equals(TYPE_HF5122))&& 
				checkVersion(version, VERCH_PROTO2_1_HF2211, VERCH_PROTO2_2_HF2211)){
			return true;
		}
	
		if((type.equals(TYPE_HF9624)||type.equals(TYPE_EG45)||type.equals(TYPE_EG46)||
				DevSerial.getSerialType(type).equals(TYPE_EG46)||type.equals(TYPE_HF2421)||
				DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_HF8104)||type.equals(TYPE_HF8102)||
				type.equals(TYPE_HF8104W)||type.equals(TYPE_HF8104G))&& 
				checkVersion(version, 1, 1)){
			return true;
		}
		
		if((type.equals(TYPE_EW11)||type.equals(TYPE_EW10)||DevSerial.getSerialType(type).equals(TYPE_EW10))&& 
				checkVersion(version, VERCH_PROTO2_1_EW11, VERCH_PROTO2_2_EW11)){
			return true;
		}		
		
		if((type.equals(TYPE_HF5111A)||type.equals(TYPE_EP40)||type.equals(TYPE_EP10)||type.equals(TYPE_EP20))&& 
				checkVersion(version, VERCH_PROTO2_1_HF5111A, VERCH_PROTO2_2_HF5111A)){
			return true;
		}
		
		// Exact EG46 is accepted at any version here, even when the 1.1 check in its earlier
		// branch fails, for example at "1.0". Models whose series type is EG46 get no such
		// fallback.
		if(type.equals(TYPE_EG46)){
			return true;
		}
		return false;
	}
	
	
	/**
	 * 是否支持NLOG日志采集插件
	 * HF2611不限版本，HF2411/EG41系列需检查版本
	 * @param type
	 * @param version
	 * @return
	 */
	public static boolean nlogSupport(String type,String version){
		// HF2611 short-circuits to true before version is touched. The other cellular models need
		// firmware 2.1 or later under the NLOG pair.
		if(type.equals(TYPE_HF2611)||((type.equals(TYPE_HF2411)||type.equals(TYPE_G43)||
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408))&& 
				checkVersion(version, VERCH_NLOG_1_HF2411, VERCH_NLOG_2_HF2411))){
			return true;
		}
		return false;
	}	
	
	/**
	 * WDAP
	 * @param type
	 * @return
	 */
	public static boolean WdapSupport(String type){
		// The same model set as smsSupport and apnSupport, and the same as isGUart without HF2611.
		// There is no version gate.
		if(type.equals(TYPE_HF2411)||type.equals(TYPE_G43)||
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408)){
			return true;
		}
		return false;
	}
	/**
	 * 是否支持xmlfile
	 * @param type
	 * @return
	 */
	public static boolean XmlSupport(String type){
		// The list here excludes rather than admits. HF2611, G10, G11, G12, the EG10 series and
		// EG11 return false, and every other string returns true, including models not declared in
		// this class.
		if(type.equals(TYPE_HF2611)||type.equals(TYPE_G10)||type.equals(TYPE_G11)||type.equals(TYPE_G12)||
				type.equals(TYPE_EG10)||DevSerial.getSerialType(type).equals(TYPE_EG10)||
				type.equals(TYPE_EG11)){
			return false;
		}
		return true;
	}
	
	/**
	 * 是否是485
	 * @param type
	 * @return
	 */
	public static boolean is485(String type){
		// Only exact EG11 matches; EG10 and its series types return false.
		if(type.equals(TYPE_EG11)){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否支持历史数据查询
	 * @param type
	 * @return
	 */
	public static boolean hisSupport(String type){
		if(type.equals(TYPE_HF2611)||type.equals(TYPE_HF2411)||
				type.equals(TYPE_G43)||
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408)){
			return true;
		}
		return true;
	}

	/**
	 * 是否支持GPIO功能
	 * @param type
	 * @return
	 */
	public static boolean gpioSupport(String type){
		// The same model set as twoLANSupport: HF9624, HF2421 and its series, HF2421G, and HF2321.
		if(type.equals(TYPE_HF9624)||type.equals(TYPE_HF2421)||
				DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_HF2321)){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否支持混插
	 * @param type
	 * @return
	 */
	public static boolean SIMPinSupport(String type){
		// There is no version gate. Covers the HF2421 and EG46 series, plus HF8102, the HF8104
		// variants, HF2421G and HF9624.
		if(type.equals(TYPE_HF8102)||type.equals(TYPE_HF8104W)||type.equals(TYPE_HF8104G)||
				type.equals(TYPE_HF2421G)||type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF8104)||
				type.equals(TYPE_EG46)||DevSerial.getSerialType(type).equals(TYPE_EG46)||
				type.equals(TYPE_HF9624)){
			return true;
		}
		return false;
	}	
	
	/**
	 * 是否支持发短信，和短信配置
	 * @param type
	 * @return
	 */	
	public static boolean smsSupport(String type){
		if(type.equals(TYPE_HF2411)||type.equals(TYPE_G43)||
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408)){
			return true;
		}
		return false;
	}

	/**
	 * Matches exactly the same models as smsSupport and WdapSupport.
	 */
	public static boolean apnSupport(String type){
		if(type.equals(TYPE_HF2411)||type.equals(TYPE_G43)||
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408)){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否支持双网口
	 * @param type
	 * @return
	 */
	public static boolean twoLANSupport(String type){	
		// Narrower than isHF2421Serial: HF8104, HF8102 and their G/W variants pass that check but
		// not this one.
		if(type.equals(TYPE_HF9624)||type.equals(TYPE_HF2421)||
				DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_HF2321)){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否支持全定位（支持北斗）
	 * @param type
	 * @param version
	 * @return
	 */
	public static boolean gnssSupport(String type,String version){
		// Uses the HF2421 protocol pair, so GNSS needs firmware 1.61: HF2421G at "1.60" is false
		// and at "1.61" true. Plain HF2421 and HF8104 are not listed, though gpsSupport accepts
		// them.
		if((type.equals(TYPE_G12)||type.equals(TYPE_HF2421G)||type.equals(TYPE_HF8104G))&&
				checkVersion(version,VERCH_PROTO2_1_HF2421,VERCH_PROTO2_2_HF2421)){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否支持GPS
	 * @param type
	 * @return
	 */
	public static boolean gpsSupport(String type){		
		// The union of the cellular HF2411 group (without HF2611), G12, and the HF2421/HF8104
		// group, with no version gate unlike gnssSupport. HF8104W is not listed.
		if(	type.equals(TYPE_HF2411)||type.equals(TYPE_G43)||
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408)||	type.equals(TYPE_G12)||
				type.equals(TYPE_HF9624)||
				type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_HF8102)||type.equals(TYPE_HF8104)||type.equals(TYPE_HF8104G)||
				type.equals(TYPE_HF2321)){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否为G口模块
	 * @param type
	 * @return
	 */
	public static boolean isGPort(String type){
		// A superset of isGUart that adds the G-series models: G10, G11, G12, HF2111A, the EG10
		// series and EG11.
		if(type.equals(TYPE_HF2611)||type.equals(TYPE_HF2411)||type.equals(TYPE_G43)||
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408)||
				type.equals(TYPE_G10)||	type.equals(TYPE_HF2111A)||
				type.equals(TYPE_G11)||type.equals(TYPE_G12)||
				type.equals(TYPE_EG10)||DevSerial.getSerialType(type).equals(TYPE_EG10)||
				type.equals(TYPE_EG11)){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否为G口模块
	 * @param type
	 * @return
	 */
	public static boolean isGUart(String type){
		// The cellular HF2411 group plus HF2611. Every model accepted here also passes isGPort.
		if(type.equals(TYPE_HF2611)||type.equals(TYPE_HF2411)||type.equals(TYPE_G43)||
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408)){
			return true;
		}
		return false;
	}	
	
	/**
	 * 返回socket最大连接数 type为空时返回5
	 * @param type
	 * @return
	 */
	public static int maxSockClientNum(String type){
		// A type that EUtil.isBlank accepts returns 5 before any equals call is made on it.
		if(EUtil.isBlank(type)){
			return 5;
		}
		// The first matching group wins. The E30 group allows 5 clients, the HF2211 group 32, and
		// any other non-blank model 20. Example: HF2211 gives 32, HF2421 falls through to 20, and
		// E20-PIN gives 5.
		if(type.equals(TYPE_HF5111S)||type.equals(TYPE_HF5111S)||type.equals(TYPE_HF5111B)||type.equals(TYPE_E10)||
				type.equals(TYPE_EE10)||DevSerial.getSerialType(type).equals(TYPE_EE10)||
				type.equals(TYPE_EE11)||type.equals(TYPE_E20)||type.equals(TYPE_HF6508)||
				type.equals(TYPE_E30)||type.equals(TYPE_E20_PIN)){
			return 5;
		}
		if(type.equals(TYPE_HF9610)||type.equals(TYPE_HF6208)||
				type.equals(TYPE_HF2211)||DevSerial.getSerialType(type).equals(TYPE_HF2211)||
				type.equals(TYPE_HF2221)||type.equals(TYPE_HF5122)){
			return 32;
		}
		
		return 20;
	}	
	
	/**
	 * 返回soket最大配置数 type为空时返回5
	 * @param type
	 * @return
	 */
	public static int maxSockNum(String type){
		if(EUtil.isBlank(type)){
			return 5;
		}
		if(type.equals(TYPE_EW11)||type.equals(TYPE_EW10)||DevSerial.getSerialType(type).equals(TYPE_EW10)||
				type.equals(TYPE_E10)||type.equals(TYPE_E20)||type.equals(TYPE_HF6508)||type.equals(TYPE_E30)||
				type.equals(TYPE_EE10)||DevSerial.getSerialType(type).equals(TYPE_EE10)||type.equals(TYPE_EE11)||
				type.equals(TYPE_HF5111S)||type.equals(TYPE_HF5111B)||type.equals(TYPE_HF5142B)){
			return 5;
		}
		return 5;
	}
	
	/**
	 * 是否为IO型设备
	 * @param type
	 * @return
	 */
	public static boolean isDevIO(String type,String custId){
		// True only for HF6208, HF6508 and HF6408, compared by exact name.
		if(type.equals(TYPE_HF6208)||type.equals(TYPE_HF6508)||type.equals(TYPE_HF6408)){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否支持漫游
	 * @param type
	 * @return
	 */
	public static boolean isSupportRoaming(String type){
		// Limited to the HF2211 series with HF9610, HF6208 and HF2221. HF5122 is not included,
		// although getLocalTimeout groups it with them.
		if(type.equals(TYPE_HF9610)||type.equals(TYPE_HF6208)||
				type.equals(TYPE_HF2211)||DevSerial.getSerialType(type).equals(TYPE_HF2211)||
				type.equals(TYPE_HF2221)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 是否支持modbus
	 * @param type
	 * @return
	 */
	public static boolean isSupportModbus(String type){
		// Besides exact names, a model qualifies when its DevSerial series type is HF2211, EG46,
		// HF2421 or EP10. There is no version gate.
		if(type.equals(TYPE_HF8102)||type.equals(TYPE_EP40)||type.equals(TYPE_HF9610)||type.equals(TYPE_HF6208)||
				type.equals(TYPE_HF2211)||DevSerial.getSerialType(type).equals(TYPE_HF2211)||
				type.equals(TYPE_HF2221)||type.equals(TYPE_HF9624)||type.equals(TYPE_EG45)||type.equals(TYPE_EG46)||
				DevSerial.getSerialType(type).equals(TYPE_EG46)||type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_HF2321)||DevSerial.getSerialType(type).equals(TYPE_EP10)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * For the HF2421/HF8104 family the result depends on firmware. Versions below 1.61 support
	 * MQTT, while 1.61 or later need a "pa" or "PA" marker anywhere in the version string.
	 * Example: "1.60" is true, "1.62" false and "1.62.pa" true. Other models are false.
	 */
	public static boolean isSupportMqtt(String type,String version){

		if(type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_HF8102)||type.equals(TYPE_HF8104)||type.equals(TYPE_HF8104G)||type.equals(TYPE_HF8104W)||
				type.equals(TYPE_HF2321)){
			if(checkVersion(version, 1, 61)){
				if(version.indexOf("pa")>=0 || version.indexOf("PA")>=0){
					return true;
				}else{
					return false;
				}
			}else{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 是否支持移动网络
	 * @param type
	 * @return
	 */
	public static boolean isSupportMobileNet(String type){
		// There is no version gate. Covers the cellular HF2411 and HF2611 models, the G-series,
		// and the EG46/HF2421/HF8104 groups, with HF8104W not listed.
		if(type.equals(TYPE_HF2611)||type.equals(TYPE_HF2411)||type.equals(TYPE_G43)||
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408)||type.equals(TYPE_HF9624)||type.equals(TYPE_EG45)||type.equals(TYPE_EG46)||
				DevSerial.getSerialType(type).equals(TYPE_EG46)||type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_G10)||	type.equals(TYPE_HF2111A)||
				type.equals(TYPE_G11)||type.equals(TYPE_G12)||
				type.equals(TYPE_EG10)||DevSerial.getSerialType(type).equals(TYPE_EG10)||
				type.equals(TYPE_EG11)||type.equals(TYPE_HF8102)||type.equals(TYPE_HF8104)||type.equals(TYPE_HF8104G)||type.equals(TYPE_HF2321)){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否支持WIFI
	 * @param type
	 * @return
	 */
	public static boolean isSupportWifi(String type){
		// Broader than isSupportSTA. It also admits EG46, HF5122, HF9624, HF2421 at any version,
		// HF2421G, HF2321 and the HF8104 models.
		if(type.equals(TYPE_EG46)||DevSerial.getSerialType(type).equals(TYPE_EG46)||
				type.equals(TYPE_HF9610)||type.equals(TYPE_HF6208)||
				type.equals(TYPE_HF2211)||DevSerial.getSerialType(type).equals(TYPE_HF2211)||
				type.equals(TYPE_EW10)||DevSerial.getSerialType(type).equals(TYPE_EW10)||type.equals(TYPE_EW11)||
				type.equals(TYPE_HF2221)||type.equals(TYPE_HF5122)||type.equals(TYPE_HF9624)||type.equals(TYPE_HF2421)||
				DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_HF8102)||type.equals(TYPE_HF8104)||type.equals(TYPE_HF8104G)||type.equals(TYPE_HF8104W)||
				type.equals(TYPE_HF2321)){
			return true;
		}
		return false;
	}
	
	/**
	 * Because && binds tighter than ||, the 1.64 firmware check applies only to HF2421 and its
	 * series. HF9610, HF6208, the HF2211 series, the EW10 series, EW11 and HF2221 pass at any
	 * version, and version is never parsed for them.
	 */
	public static boolean isSupportSTA(String type,String version){
		if(type.equals(TYPE_HF9610)||type.equals(TYPE_HF6208)||
				type.equals(TYPE_HF2211)||DevSerial.getSerialType(type).equals(TYPE_HF2211)||
				type.equals(TYPE_EW10)||DevSerial.getSerialType(type).equals(TYPE_EW10)||type.equals(TYPE_EW11)||
				type.equals(TYPE_HF2221)||
				(type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421))&& 
				checkVersion(version, VERCH_WIFISTA_1_HF2421, VERCH_WIFISTA_2_HF2421)){
			return true;
		}
		return false;
	}
	/**
	 * outrule是否支持
	 * @param type
	 * @param version
	 * @return
	 */
	public static boolean isSupportOutrule(String type,String version){
		// Matches only when DevSerial.getSerialType returns HF2421, then requires firmware 1.64.
		// The type string itself is not compared to TYPE_HF2421.
		return DevSerial.getSerialType(type).equals(TYPE_HF2421)&& 
				checkVersion(version, VERCH_OUTRULE_1_HF2421, VERCH_OUTRULE_2_HF2421);
	}
	
	/**
	 * Same precedence as isSupportSTA: only the HF2421 branch is version-gated, at 1.64. EW10 and
	 * EW11 are accepted for STA but are not listed here.
	 */
	public static boolean isSupportAPSTA(String type,String version){
		if(type.equals(TYPE_HF9610)||type.equals(TYPE_HF6208)||
				type.equals(TYPE_HF2211)||DevSerial.getSerialType(type).equals(TYPE_HF2211)||
				type.equals(TYPE_HF2221)||
				(type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421))&& 
				checkVersion(version, VERCH_WIFISTA_1_HF2421, VERCH_WIFISTA_2_HF2421)){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否支持Bridge
	 * @param type
	 * @return
	 */
	public static boolean isSupportBridge(String type){
		// Shares its model set with isSupportETHWan, except that HF5122 appears only in
		// isSupportETHWan.
		if(type.equals(TYPE_HF9610)||type.equals(TYPE_HF6208)||
				type.equals(TYPE_HF2211)||DevSerial.getSerialType(type).equals(TYPE_HF2211)||
				type.equals(TYPE_HF2221)||type.equals(TYPE_HF9624)||type.equals(TYPE_EG45)||type.equals(TYPE_EG46)||
				DevSerial.getSerialType(type).equals(TYPE_EG46)||type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_HF8104)||type.equals(TYPE_HF8102)||type.equals(TYPE_HF8104G)||type.equals(TYPE_HF8104W)||
				type.equals(TYPE_HF2321)){
			return true;
		}
		return false;
		
	}
	
	/**
	 * 是否支持ETHWan口
	 * @param type
	 * @return
	 */
	public static boolean isSupportETHWan(String type){
		
		if(type.equals(TYPE_HF9610)||type.equals(TYPE_HF6208)||
				type.equals(TYPE_HF2211)||DevSerial.getSerialType(type).equals(TYPE_HF2211)||
				type.equals(TYPE_HF2221)||type.equals(TYPE_HF5122)||type.equals(TYPE_HF9624)||type.equals(TYPE_EG45)||type.equals(TYPE_EG46)||
				DevSerial.getSerialType(type).equals(TYPE_EG46)||type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_HF8104)||type.equals(TYPE_HF8102)||type.equals(TYPE_HF8104G)||type.equals(TYPE_HF8104W)||
				type.equals(TYPE_HF2321)){
			return true;
		}
		return false;
	}
	
	/**
	 * 串口数量
	 * @param type
	 * @return
	 */
	public static int getUartNumber(String type){
		// Checks run in order and the first match decides. The listed dual-port models give 2, the
		// HF5142/G12/EG10/HF8104 group gives 1, HF5182 gives 8, and any other string, unknown ones
		// included, also gives 1. Example: G11 yields 2, HF5182 yields 8, EW11 yields 1.
		if(type.equals(TYPE_HF5122)||type.equals(TYPE_HF2221)||type.equals(TYPE_HF9624)||type.equals(TYPE_HF2421)||
				DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_HF2321)||type.equals(TYPE_G10)||type.equals(TYPE_G11)){
			return 2;
		}
		if(type.equals(TYPE_HF5142A)||type.equals(TYPE_HF5142B)||
		   type.equals(TYPE_G12)||type.equals(TYPE_EG10)||DevSerial.getSerialType(type).equals(TYPE_EG10)||type.equals(TYPE_EG11)||
		   type.equals(TYPE_HF8104G)||type.equals(TYPE_HF8104)||type.equals(TYPE_HF8102)||type.equals(TYPE_HF8104W)){
			return 1;
		}
		if(type.equals(TYPE_HF5182)){
			return 8;
		}
		return 1;		
	}
	
	/**
	 * 判断是否为FreeRTOS系统的模组
	 * @param type
	 * @return
	 */
	public static boolean isFreeRTOS(String type){
		
		// The same set that getUpgradeTime gives its 15000 ms APP window, except HF5142B, which
		// counts here but gets 30000 ms there.
		if(type.equals(TYPE_E10) || type.equals(TYPE_EE10) || DevSerial.getSerialType(type).equals(TYPE_EE10) || type.equals(TYPE_EE11) ||
				type.equals(TYPE_E20) || type.equals(TYPE_E20_PIN) || type.equals(TYPE_HF6508) || type.equals(TYPE_E30)||
				type.equals(TYPE_HF5111S) || type.equals(TYPE_HF5111B) || type.equals(TYPE_HF5142B)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * 判断是否为HF2421系列
	 * @param type
	 * @return
	 */
	public static boolean isHF2421Serial(String type){
		// Groups by name only, not version. It includes HF9624, HF2321 and the HF8104 variants,
		// but not EG45 or EG46.
		if(type.equals(TYPE_HF9624)||type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||type.equals(TYPE_HF8104)||
				type.equals(TYPE_HF8102)||type.equals(TYPE_HF8104G)||type.equals(TYPE_HF8104W)||
				type.equals(TYPE_HF2321)){
			return true;
		}
		return false;
	}
	
	/**
	 * 取设备图片对应文件名
	 * @param type
	 * @return
	 */
	public static String pictureFile(String type,String custId){
		
		//6108定制
		if(custId.indexOf(TYPE_CUST6108)>=0){
			// custId is examined before type, so an id containing "6108", "6208" or "6508"
			// overrides the model. The checks run in that order, so an id containing both "6208"
			// and "6508" gets HF6208.png. custId must be non-null, since indexOf is called on it.
			return "HF6108.png";
		}
		//6208定制
		if(custId.indexOf(TYPE_CUST6208)>=0){
			return "HF6208.png";
		}
		//6508定制 无自己图片，用HF6508
		if(custId.indexOf(TYPE_CUST6508)>=0){
			return "HF6508.png";
		}		
		
		
		// The remaining branches map exact model names to their own image, with a few sharing:
		// EG45 uses EG46.png and HF2321 uses HF2421.png.
		if(type.equals(TYPE_HF6208)){
			return "HF6208.png";
		}
		if(type.equals(TYPE_HF6508)){
			return "HF6508.png";
		}		
		if(type.equals(TYPE_G10)){
			return "G10.png";
		}
		if(type.equals(TYPE_EG10)){
			return "EG10.png";
		}
		if(type.equals(TYPE_PG10)){
			return "PG10.png";
		}
		
		if(type.equals(TYPE_PG11)){
			return "PG11.png";
		}
		
		if(type.equals(TYPE_EG11)){
			return "EG11.png";
		}
		if(type.equals(TYPE_HF2111A)){
			return "HF2111A.png";
		}
		if(type.equals(TYPE_G11)){
			return "G11.png";
		}
		if(type.equals(TYPE_G12)){
			return "G12.png";
		}
		if(type.equals(TYPE_E10)){
			return "E10.png";
		}
		if(type.equals(TYPE_EE10)){
			return "EE10.png";
		}
		if(type.equals(TYPE_PE10)){
			return "PE10.png";
		}
		if(type.equals(TYPE_PE11)){
			return "PE11.png";
		}
		if(type.equals(TYPE_EE11)){
			return "EE11.png";
		}
		if(type.equals(TYPE_E20)){
			return "E20.png";
		}
		if(type.equals(TYPE_E20_PIN)){
			return "E20-PIN.png";
		}
		if(type.equals(TYPE_EP10)){
			return "EP10.png";
		}
		if(type.equals(TYPE_EE20)){
			return "EE20.png";
		}
		if(type.equals(TYPE_EE21)){
			return "EE21.png";
		}
		if(type.equals(TYPE_EP40)){
			return "EP40.png";
		}		
		if(type.equals(TYPE_E30)){
			return "E30.png";
		}
		if(type.equals(TYPE_EP20)){
			return "EP20.png";
		}
		if(type.equals(TYPE_EP20_PIN)){
			return "EP20-PIN.png";
		}		
		if(type.equals(TYPE_HF5111A)){
			return "HF5111A.png";
		}
		if(type.equals(TYPE_HF5111B)){
			return "HF5111B.png";
		}
		if(type.equals(TYPE_HF5111S)){
			return "HF5111S.png";
		}	
		if(type.equals(TYPE_HF2211)){
			return "HF2211.png";
		}		
		if(type.equals(TYPE_PW20)){
			return "PW20.png";
		}
		if(type.equals(TYPE_PW21)){
			return "PW21.png";
		}
		if(type.equals(TYPE_HF9610)){
			return "HF9610.png";
		}
		if(type.equals(TYPE_EW10)){
			return "EW10.png";
		}
		if(type.equals(TYPE_PW10)){
			return "PW10.png";
		}
		if(type.equals(TYPE_PW11)){
			return "PW11.png";
		}
		if(type.equals(TYPE_EW11)){
			return "EW11.png";
		}
		if(type.equals(TYPE_HF2111)){
			return "HF2111.png";
		}
		
		if(type.equals(TYPE_HF2411)){
			return "HF2411.png";
		}
		if(type.equals(TYPE_HF2611)){
			return "HF2611.png";
		}
		if(type.equals(TYPE_G43)){
			return "G43.png";
		}
		if(type.equals(TYPE_EG41)){
			return "EG41.png";
		}
		if(type.equals(TYPE_PG41)){
			return "PG41.png";
		}
		if(type.equals(TYPE_PG40)){
			return "PG40.png";
		}
		if(type.equals(TYPE_HF6408)){
			return "HF6408.png";
		}
		if(type.equals(TYPE_HF2421G)){
			return "HF2421G.png";
		}
		if(type.equals(TYPE_HF9624)){
			return "HF9624.png";
		}
		if(type.equals(TYPE_EG45)){
			return "EG46.png";
		}		
		if(type.equals(TYPE_EG46)){
			return "EG46.png";
		}
		if(type.equals(TYPE_PG46)){
			return "PG46.png";
		}			
		if(type.equals(TYPE_HF2421)||type.equals(TYPE_HF2321)){
			return "HF2421.png";
		}	
		
		
		if(type.equals(TYPE_HF9606)){
			return "HF9606.png";
		}
		if(type.equals(TYPE_HF9606W)){
			return "HF9606W.png";
		}
		if(type.equals(TYPE_HF8104)){
			return "HF8104.png";
		}		
		if(type.equals(TYPE_HF8102)){
			return "HF8102.png";
		}
		if(type.equals(TYPE_HF8104G)){
			return "HF8104G.png";
		}
		if(type.equals(TYPE_HF8104W)){
			return "HF8104W.png";
		}
		if(type.equals(TYPE_HF9111)){
			return "HF9111.png";
		}			
		if(type.equals(TYPE_HF5122)){
			return "HF5122.png";
		}	
		if(type.equals(TYPE_HF2221)){
			return "HF2221.png";
		}
		if(type.equals(TYPE_HF5142A)){
			// HF5142A picks a variant image by the first of "-1" to "-4" found in custId. "-1" is
			// tested first, so an id containing "-12" gets HF5142A_1.png. An id with none of the
			// four falls through to "HF5142A.png" at the end.
			if(custId.indexOf("-1")>=0){
				return "HF5142A_1.png";
			}
			if(custId.indexOf("-2")>=0){
				return "HF5142A_2.png";
			}
			if(custId.indexOf("-3")>=0){
				return "HF5142A_3.png";
			}
			if(custId.indexOf("-4")>=0){
				return "HF5142A_4.png";
			}
		}else if(type.equals(TYPE_HF5142B)){
			return "HF5142B.png";
		}else if(type.equals(TYPE_HF5182)){
			return "HF5182.png";
		}
		
		// Any model without a branch, including unknown strings, gets its own name plus ".png";
		// for example "PG45" becomes "PG45.png".
		return type+".png";
	}	
	
	
	/**
	 * 传入的型号是否规范
	 * @param type
	 * @return
	 */
	public static boolean isLeagel(String type){
		// Whitelist in front of the version cache. Models declared above but absent here, such as
		// PE10, PW20, PG10, PG46 and HF9606, are rejected, so getNowVersion and getNowAppVer
		// return null for them.
		if(type.equals(TYPE_G10)||type.equals(TYPE_EG10)||DevSerial.getSerialType(type).equals(TYPE_EG10)||
				type.equals(TYPE_EG11)||type.equals(TYPE_HF2111A)||
				type.equals(TYPE_G11)||type.equals(TYPE_G12)||type.equals(TYPE_E10)||
				type.equals(TYPE_EE10)||DevSerial.getSerialType(type).equals(TYPE_EE10)||type.equals(TYPE_EE11)||
				type.equals(TYPE_E20) || type.equals(TYPE_E20_PIN)||type.equals(TYPE_EP40)||
				type.equals(TYPE_EE20)||type.equals(TYPE_EE21)||
				type.equals(TYPE_EP10)||
				type.equals(TYPE_HF6508) || type.equals(TYPE_E30)||type.equals(TYPE_EP20)|| type.equals(TYPE_EP20_PIN)||
				type.equals(TYPE_HF5111A)||type.equals(TYPE_HF5111S) || type.equals(TYPE_HF5111B)||
				type.equals(TYPE_HF9610)||type.equals(TYPE_HF6208)||
				type.equals(TYPE_HF2211)||DevSerial.getSerialType(type).equals(TYPE_HF2211)||
				type.equals(TYPE_EW10)||DevSerial.getSerialType(type).equals(TYPE_EW10)||type.equals(TYPE_EW11)||
				type.equals(TYPE_HF2111)||type.equals(TYPE_HF2611)||
				type.equals(TYPE_HF2411)||type.equals(TYPE_G43)||															
				type.equals(TYPE_EG41)||DevSerial.getSerialType(type).equals(TYPE_EG41)||
				type.equals(TYPE_HF6408)||
				type.equals(TYPE_HF9624)||type.equals(TYPE_EG45)||type.equals(TYPE_EG46)||DevSerial.getSerialType(type).equals(TYPE_EG46)||
				type.equals(TYPE_HF2421)||DevSerial.getSerialType(type).equals(TYPE_HF2421)||type.equals(TYPE_HF2421G)||
				type.equals(TYPE_HF8104)||type.equals(TYPE_HF8102)||type.equals(TYPE_HF8104G)||type.equals(TYPE_HF8104W)||
				type.equals(TYPE_HF2321)||type.equals(TYPE_HF9111)||type.equals(TYPE_HF5122)||type.equals(TYPE_HF2221)||
				type.equals(TYPE_HF5142A)||type.equals(TYPE_HF5142B)||type.equals(TYPE_HF5182)
				){
			return true;
		}
		return false;
	}

	/**
	 * 获取支持检查更新的产品型号
	 * @return
	 */

	public static ArrayList<String> getModuleTypeList(){
		// Builds a fresh list on every call, so changing it does not affect this class. Entries
		// appear in add order, and each DevSerial.addList call receives the list part-way through,
		// right after its base type.
		ArrayList<String> list = new ArrayList<String>();
		list.add(TYPE_G10);
		list.add(TYPE_EG10);
		DevSerial.addList(list, TYPE_EG10);
		list.add(TYPE_EG11);
		list.add(TYPE_G11);
		list.add(TYPE_HF2111A);
		list.add(TYPE_G12);
		list.add(TYPE_E10);
		list.add(TYPE_EE10);
		DevSerial.addList(list, TYPE_EE10);
		list.add(TYPE_EE11);
		list.add(TYPE_E20);
		list.add(TYPE_E20_PIN);
		list.add(TYPE_EP10);
		list.add(TYPE_EE20);
		list.add(TYPE_EE21);
		list.add(TYPE_EP40);
		list.add(TYPE_E30);
		list.add(TYPE_HF6508);
		list.add(TYPE_EP20);
		list.add(TYPE_EP20_PIN);
		list.add(TYPE_HF5111A);
		list.add(TYPE_HF5111B);
		list.add(TYPE_HF5111S);
		list.add(TYPE_HF6208);

		list.add(TYPE_HF2211);
		DevSerial.addList(list, TYPE_HF2211);
		list.add(TYPE_HF9610);

		list.add(TYPE_EW10);
		DevSerial.addList(list, TYPE_EW10);
		list.add(TYPE_EW11);

		list.add(TYPE_HF2111);
		list.add(TYPE_HF2411);
		list.add(TYPE_HF2611);
		list.add(TYPE_G43);
		list.add(TYPE_EG41);
		DevSerial.addList(list, TYPE_EG41);
		list.add(TYPE_HF6408);

		list.add(TYPE_HF9624);
		list.add(TYPE_HF2421);
		DevSerial.addList(list, TYPE_EG41);
		list.add(TYPE_EG45);
		list.add(TYPE_EG46);
		DevSerial.addList(list,TYPE_HF2421);
		list.add(TYPE_HF2421G);
		list.add(TYPE_HF8104);
		list.add(TYPE_HF8102);
		list.add(TYPE_HF8104G);
		list.add(TYPE_HF8104W);
		list.add(TYPE_HF2321);
		list.add(TYPE_HF9111);
		list.add(TYPE_HF5122);
		list.add(TYPE_HF2221);
		list.add(TYPE_HF5142A);
		list.add(TYPE_HF5142B);
		list.add(TYPE_HF5182);		
		
		return list;
	}
	
	/**
	 * 同一系列的模块，应该是同一固件，但是APP版本不一样。
	 * 从服务器返回模块软件最新版本号
	 * @param moduleType
	 * @return 模块类型相应的版本信息
	 */
	public static ModuleVer getNowVersion(String moduleType){		
		// Scans newVersions linearly and returns the first entry whose moduleType equals the
		// argument. It returns null when no entry matches or when isLeagel rejects the type. A
		// null moduleType throws inside isLeagel.
		if(isLeagel(moduleType)){
			for(int i=0;i<newVersions.size();i++){
				ModuleVer mv = newVersions.get(i);
				if(mv.moduleType.equals(moduleType)){
					return mv;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * 从moduleVer中取APP版本
	 * @param moduleType
	 * @return
	 */
	public static String getNowAppVer(String moduleType){
		// Performs the same whitelist check and scan as getNowVersion, but returns only the
		// matched entry's appVer field.
		if(isLeagel(moduleType)){
			for(int i=0;i<newVersions.size();i++){
				ModuleVer mv = newVersions.get(i);
				if(mv.moduleType.equals(moduleType)){
					return mv.appVer;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * 从服务器返回模块软件最新版本号
	 * @param mv 版本
	 */
	public static void setNewVersion(ModuleVer mv){
		// Replaces rather than duplicates: for a whitelisted type the existing entry is removed
		// first and mv is appended, so that type moves to the end of the list. For a type isLeagel
		// rejects, getNowVersion returns null, nothing is removed, and mv is appended on every
		// call.
		ModuleVer tmp = getNowVersion(mv.moduleType);
		if(tmp!=null){
			newVersions.remove(tmp);
		}
		newVersions.add(mv);
	}	
	
	/**
	 * 从服务器返回模块软件最新版本号
	 * @param moduleType
	 * @param newVersion APP版本
	 */
	public static void setNewAppVer(String moduleType,String newVersion){
		// Updates the cached entry in place when one exists. Otherwise it creates one through the
		// ModuleVer(moduleType) constructor and appends it before setting appVer. Because the
		// lookup goes through getNowVersion, a non-whitelisted type gets a new entry on each call.
		ModuleVer mv = getNowVersion(moduleType);
		if(mv==null){
			mv = new ModuleVer(moduleType);
			newVersions.add(mv);
		}
		mv.appVer=newVersion;
	}
	
	/**
	 * 获取最新其他固件版本
	 */
	public static String getNewGver(String moduleType,String nowVersion){
		// Returns null when no entry is cached for the type. Otherwise the GUART answer comes from
		// ModuleVer.getOtherVer, given the caller's current version.
		ModuleVer mv = getNowVersion(moduleType);
		if(mv!=null){
			return mv.getOtherVer(FILETYPE_GUART, nowVersion);
		}
		return null;
	}
	
	/**
	 * 获取升级所需等待时间
	 * 默认是20秒
	 * @param moduleType
	 * @param fileType
	 * @return
	 */
	public static int getUpgradeTime(String moduleType,String fileType){
		// The result is in milliseconds. APP is compared case-sensitively and GUART
		// case-insensitively: "APP" on E30 gives 15000, "APP" on HF2421 gives 30000, and "guart"
		// gives 240000. "app" matches neither and gets the 20000 default. A null fileType throws
		// on equals.
		if(fileType.equals(FILETYPE_APP)){
			if(moduleType.equals(TYPE_E10) || moduleType.equals(TYPE_EE10) || DevSerial.getSerialType(moduleType).equals(TYPE_EE10) || moduleType.equals(TYPE_EE11) ||
					moduleType.equals(TYPE_E20) || moduleType.equals(TYPE_E20_PIN) || moduleType.equals(TYPE_HF6508) || moduleType.equals(TYPE_E30)||
					moduleType.equals(TYPE_HF5111S) || moduleType.equals(TYPE_HF5111B)){
				return 15000;
			}		
			return 30000;
		}else if(fileType.equalsIgnoreCase(FILETYPE_GUART)){
			// GUART files get the longest window, 240000 ms, which is four minutes, whatever the
			// model.
			return 240000;
		}
		return 20000;
	}
	
	/**
	 * 返回寄存器配置时长-毫秒
	 * 默认是15秒
	 * @param devType
	 * @return
	 */
	public static int getConfigTimeout(String devType){
		// The timeout is in milliseconds and the first matching group wins. Most names compare
		// with equalsIgnoreCase, but EE20, EE21, HF2111A and HF2611 use equals. So "hf2411" gets
		// 20000 while "hf2611" drops to the 15000 default.
		if(devType.equalsIgnoreCase(TYPE_HF9610)||devType.equalsIgnoreCase(TYPE_HF6208)||
				devType.equalsIgnoreCase(TYPE_HF2211)||DevSerial.getSerialType(devType).equals(TYPE_HF2211)||
				devType.equalsIgnoreCase(TYPE_HF5122)||devType.equalsIgnoreCase(TYPE_HF2221)||
				devType.equalsIgnoreCase(TYPE_EP40)||devType.equals(TYPE_EE20)||devType.equals(TYPE_EE21)||
				devType.equalsIgnoreCase(TYPE_EP10)||devType.equalsIgnoreCase(TYPE_HF5111A)||
				devType.equalsIgnoreCase(TYPE_EG46)||DevSerial.getSerialType(devType).equals(TYPE_EG46)){
			return 20000;
		}
		if(devType.equalsIgnoreCase(TYPE_G10)||devType.equalsIgnoreCase(TYPE_EG10)||DevSerial.getSerialType(devType).equals(TYPE_EG10)||devType.equalsIgnoreCase(TYPE_EG11)||
				devType.equals(TYPE_HF2111A)||devType.equalsIgnoreCase(TYPE_G11)||devType.equalsIgnoreCase(TYPE_G12) ){
			return 20000;			
		}
		
		if(devType.equalsIgnoreCase(TYPE_HF2411)||devType.equalsIgnoreCase(TYPE_G43)||
				devType.equalsIgnoreCase(TYPE_EG41)||DevSerial.getSerialType(devType).equals(TYPE_EG41)||
				devType.equalsIgnoreCase(TYPE_HF6408)){
			return 20000;
		}
		// HF2611 is the only model given 30000 ms.
		if(devType.equals(TYPE_HF2611)){
			return 30000;
		}
		return 15000;
	}
	
	
	/**
	 * 返回底层写缓存大小 单位byte
	 * @param devType
	 * @return
	 */
	public static int getBufferSize(String devType){
		// Write-buffer size in bytes: the HF2211 group, EP models, the EG46 and HF2421 groups, the
		// HF8104 models and EP20 get 8192, and anything else gets 1400. EE20 and EE21 match
		// case-sensitively while the other names ignore case, so "ep20" still gets 8192.
		if(devType.equalsIgnoreCase(TYPE_HF9610)||devType.equalsIgnoreCase(TYPE_HF6208)||
				devType.equalsIgnoreCase(TYPE_HF2211)||DevSerial.getSerialType(devType).equals(TYPE_HF2211)||
				devType.equalsIgnoreCase(TYPE_HF5122)||devType.equalsIgnoreCase(TYPE_HF2221)||
				devType.equalsIgnoreCase(TYPE_EP40)||devType.equals(TYPE_EE20)||devType.equals(TYPE_EE21)||
				devType.equalsIgnoreCase(TYPE_EP10)||devType.equalsIgnoreCase(TYPE_HF5111A)||
				devType.equalsIgnoreCase(TYPE_HF9624)||devType.equalsIgnoreCase(TYPE_EG45)||
				devType.equalsIgnoreCase(TYPE_EG46)||DevSerial.getSerialType(devType).equals(TYPE_EG46)||
				devType.equalsIgnoreCase(TYPE_HF2421)||DevSerial.getSerialType(devType).equals(TYPE_HF2421)||
				devType.equalsIgnoreCase(TYPE_HF2421G)){
			return 8192;
		}		
		if(devType.equalsIgnoreCase(TYPE_HF8104)||devType.equalsIgnoreCase(TYPE_HF8102)||
				devType.equalsIgnoreCase(TYPE_HF8104G)||devType.equalsIgnoreCase(TYPE_HF8104W)){
			return 8192;
		}
		if(devType.equalsIgnoreCase(TYPE_EP20)){
			return 8192;
		}
		return 1400;
	}	
	
	
	/**
	 * 返回本地模组通讯超时时间，单位ms
	 * @param devType
	 * @return
	 */
	public static int getLocalTimeout(String devType){
		// The HF2211 series, HF9610, HF6208, HF2221 and HF5122 wait 60000 ms, and every other
		// model, unknown ones included, waits 40000 ms. Names compare ignoring case, but the
		// series result is compared with equals.
		if(devType.equalsIgnoreCase(TYPE_HF9610)||devType.equalsIgnoreCase(TYPE_HF6208)||
				devType.equalsIgnoreCase(TYPE_HF2211)||DevSerial.getSerialType(devType).equals(TYPE_HF2211)||
				devType.equalsIgnoreCase(TYPE_HF2221)||devType.equalsIgnoreCase(TYPE_HF5122)){
			return 60000;
		}
		return 40000;
	}	
	
	
}

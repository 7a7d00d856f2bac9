/*
 * Builds JSON "get configuration" request bodies for a device and applies the device's JSON reply
 * onto that device's in-memory setup objects. pack, packModbus and packQos each wrap a request
 * with the same CID and JCMD values and a PL array naming the sections to return; the sections are
 * chosen from the product ID, and for QoS also the firmware version. parse takes the reply's PL
 * object and hands each section present to a private helper, which writes into dev.sysSetup,
 * dev.uartSetup, dev.modbusDevList, the socket setups, dev.qosSetup or dev.vpnSetup. SYS, UART and
 * SOCK keys are optional and only overwrite when present. QoS and VPN parsing read most keys
 * unconditionally, so a missing one throws JSONException out of parse.
 */
package iotservice.device.jcmd;

import iotservice.device.DevHelper;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.setup.PortForwardInfo;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.SysSetup;
import iotservice.device.setup.UartSetup;
import iotservice.device.setup.modbus.ModbusAttr;
import iotservice.device.setup.modbus.ModbusDev;
import iotservice.device.setup.modbus.ModbusTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class JcmdGetConfig
{
	/**
	 * Builds the full request. SYS, UART and SOCK are always listed, DEVICE is added for
	 * Modbus-capable products and VPN for mobile-network products. For example, a Modbus product
	 * without mobile networking gets PL ["SYS","UART","SOCK","DEVICE"]. It returns null only when
	 * building the JSON throws JSONException.
	 */
	public static JcmdInfo pack(Device dev)
	{
		JSONObject jsonCmd = new JSONObject();

		try {
			//添加CID项
			int cid = 10003;
			jsonCmd.put("CID", cid);
			//添加JCMD项
			int jcmd = 1;
			jsonCmd.put("JCMD", jcmd);

			//添加配置项目
			JSONArray jsonPL = new JSONArray();
			//添加系统配置项目
			jsonPL.put( "SYS");
			//添加UART配置项目
			jsonPL.put("UART");
			//添加SOCK配置项目
			jsonPL.put("SOCK");

			if(DevType.isSupportModbus(dev.status.productID))
			{
				jsonPL.put("DEVICE");
			}

			// The VPN settings (edited by DlgVpnConfig) belong to the mobile-network products.
			if(DevType.isSupportMobileNet(dev.status.productID))
			{
				jsonPL.put("VPN");
			}


			jsonCmd.put("PL", jsonPL);

			// The CID goes both into the JcmdInfo and into the JSON text, which holds exactly the
			// three keys CID, JCMD and PL.
			JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());

			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same request shape as pack, but PL lists only DEVICE. For products without Modbus support it
	 * returns null before building anything, so callers must handle null for reasons other than
	 * JSON errors.
	 */
	public static JcmdInfo packModbus(Device dev)
	{
		JSONObject jsonCmd = new JSONObject();

		try {
			if(!DevType.isSupportModbus(dev.status.productID))
			{
				return null;
			}


			//添加CID项
			int cid = 10003;
			jsonCmd.put("CID", cid);
			//添加JCMD项
			int jcmd = 1;
			jsonCmd.put("JCMD", jcmd);

			//添加配置项目
			JSONArray jsonPL = new JSONArray();

			jsonPL.put("DEVICE");
			jsonCmd.put("PL", jsonPL);
			JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());

			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Same shape again, with the single PL entry "QoS". parse looks for that exact mixed-case key,
	 * so the two spellings must stay in step.
	 */
	public static JcmdInfo packQos(Device dev){
		JSONObject jsonCmd = new JSONObject();

		try {
			// Returns null for products or firmware without QoS.
			if(!DevType.supportQos(dev.status.productID, dev.status.swVer))
			{
				return null;
			}


			//添加CID项
			int cid = 10003;
			jsonCmd.put("CID", cid);
			//添加JCMD项
			int jcmd = 1;
			jsonCmd.put("JCMD", jcmd);

			//添加配置项目
			JSONArray jsonPL = new JSONArray();

			jsonPL.put("QoS");
			jsonCmd.put("PL", jsonPL);
			JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());

			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Applies sections in a fixed order: SYS, UART, DEVICE, SOCK, QoS, VPN. The info argument is
	 * returned unchanged. If a section throws, the sections before it have already been written
	 * into dev, so the device can end up partly updated.
	 */
	public static JcmdInfo parse(JcmdInfo info, Device dev, JSONObject jsonPL) throws JSONException
	{
		//解析系统配置项目
		if(jsonPL.has("SYS"))
		{
			JSONObject jsonSys = jsonPL.getJSONObject( "SYS");

			// SYS values are written straight into the device's existing SysSetup, so any key the
			// reply omits keeps its previous value.
			SysSetup sys = dev.sysSetup;

			cmdGetConfigSysSetupRsp(jsonSys, sys);
		}

		//解析串口配置项目
		if(jsonPL.has("UART"))
		{
			JSONObject jsonUart = jsonPL.getJSONObject( "UART");

			// When the reply has no UartID, it is taken to describe UART 0.
			int uartNo = 0;
			if(jsonUart.has("UartID"))
			{
				uartNo = jsonUart.getInt("UartID");
			}

			// The reply is parsed into a new UartSetup rather than the stored one. Fields the
			// reply omits are therefore whatever a fresh UartSetup holds when it is passed to
			// copy.
			UartSetup uart = new UartSetup();

			cmdGetConfigUartSetupRsp(jsonUart, uart);

			// A UartID at or beyond the array length is dropped without error, for example ID 2 on
			// a device with two UART slots. A negative ID passes this test and throws
			// ArrayIndexOutOfBoundsException.
			if(dev.uartSetup.length > uartNo)
			{
				dev.uartSetup[uartNo].copy(uart);
			}
		}

		if(jsonPL.has("DEVICE"))
		{
			JSONArray jsonModbusDevArray = jsonPL.getJSONArray( "DEVICE");

			// Each named DEVICE entry replaces any Modbus device of the same name. Devices the
			// reply does not mention stay in the list, so the list is merged rather than rebuilt.
			// Entries without a name are skipped.
			int num = jsonModbusDevArray.length();
			for ( int i = 0; i < num; i++)
			{
				JSONObject jsonModbusDev = jsonModbusDevArray.getJSONObject( i);

				//check
				if ( !JcmdModDevConvert.hasName( jsonModbusDev))
				{
					continue;
				}

				ModbusDev md = new ModbusDev();

				//name
				md.name = JcmdModDevConvert.getName( jsonModbusDev);

				//port
				md.port = JcmdModDevConvert.getPort( jsonModbusDev);

				// id
				md.devId = JcmdModDevConvert.getSlaveID( jsonModbusDev);

				// attr
				if ( JcmdModDevConvert.hasDataConfig( jsonModbusDev))
				{
					JSONArray jsonModbusAttrArray = JcmdModDevConvert.getDataConfig( jsonModbusDev);

					md.setModbusAttrList( modbusAttrParse( jsonModbusAttrArray));
				}

				// task
				if ( JcmdModDevConvert.hasTaskConfig( jsonModbusDev))
				{
					JSONArray jsonModbusTaskArray = JcmdModDevConvert.getTaskConfig( jsonModbusDev);

					md.taskList = modbusTaskParse( jsonModbusTaskArray);
					md.trimAllModbusTask(); // 必须
				}

				// remove the old
				ModbusDev tmp = dev.findModbusDev( md.name); 
				// The old object is removed and the new one is appended, so an updated device
				// moves to the end of modbusDevList.
				if ( tmp != null)
				{
					dev.modbusDevList.remove( tmp);
				}

				// add the new
				dev.modbusDevList.add( md);
			}
		}

		//解析SOCK配置项目
		if(jsonPL.has("SOCK"))
		{
			// SOCK entries are matched by Name. A known setup is updated in place and keeps the
			// fields the reply omits. An unknown name gets a new SockSetup for this product ID,
			// which is filled and then registered through updateSockSetup. Entries without Name
			// are skipped, and a non-object entry throws ClassCastException at the cast.
			JSONArray jsonSockArray = jsonPL.getJSONArray( "SOCK");

			int num = jsonSockArray.length();

			for(int i = 0; i < num; i++)
			{
				JSONObject jsonSock = (JSONObject)(jsonSockArray.get(i));

				if(jsonSock.has("Name"))
				{
					String name = jsonSock.getString("Name");

	                SockSetup sock = dev.findSockSetup( name);
	                if ( sock != null)
	                {
	                	cmdGetConfigSockSetupRsp( dev, jsonSock, sock);
	                }
	                else
	                {
	                	sock = new SockSetup( name, dev.status.productID);
	                	cmdGetConfigSockSetupRsp( dev, jsonSock, sock);
	                	dev.updateSockSetup( sock);
	                }

	                // Looked up again by name so the rout rewrite below acts on what the device
	                // now stores. If the lookup returns null, the rewrite is skipped.
	                sock = dev.findSockSetup( name);
	                
	                // 针对多串口产品，rout 为 "uart" 时转换成 "uart0"
	                if( sock != null && DevType.getUartNumber(dev.status.productID)>1 && sock.rout.equals( "uart"))
	                {
	                	// For example, "uart" on a two-UART product becomes "uart0", while "uart1"
	                	// is left as is. The single-UART GPort rewrite in cmdGetConfigSockSetupRsp
	                	// needs exactly one UART and this one needs more than one, so at most one
	                	// of them applies.
	                	sock.rout = "uart0";
	                }
				}
			}
		}
		
		//解析Qos配置项目
		if(jsonPL.has("QoS")){
			parseQos(dev, jsonPL);
		}

		//解析VPN配置项目
		if(jsonPL.has("VPN")){
			parseVPN(dev, jsonPL);
		}

		return info;
	}

	/**
	 * en, mod, ubw, dbw and rules are required. A missing key throws, and any of these fields read
	 * before it have already been overwritten. Rules are passed to addQosRule one by one, and this
	 * method does not clear the existing rules first.
	 */
	private static void parseQos(Device dev, JSONObject jsonPL) throws JSONException {
		JSONObject jsonQosConfig = jsonPL.getJSONObject("QoS");

		dev.qosSetup.enable = jsonQosConfig.getInt("en");
		dev.qosSetup.mod = jsonQosConfig.getInt("mod");
		dev.qosSetup.ubw = jsonQosConfig.getInt("ubw");
		dev.qosSetup.dbw = jsonQosConfig.getInt("dbw");

		JSONArray rules = jsonQosConfig.getJSONArray("rules");

		for(int i=0; i<rules.length(); i++){
			JSONObject rule = rules.getJSONObject(i);
			// Defaults for rule keys the reply omits: af 3, dscp "NONE", remark "Auto", other
			// numbers 0 and other strings empty.
			int dir = 0;
			int af = 3;
			int plfr = 0;
			int plto = 0;
			int sprf = 0;
			int sprt = 0;
			int pro = 0;
			int dprf = 0;
			int dprt = 0;			
			String nm = "";		
			String mac = "";
			String sip = "";
			String dip = "";						
			String app = "";
			String dscp = "NONE";
			String remark = "Auto";

			if(rule.has("dir")){
				dir = rule.getInt("dir");
			}
			if(rule.has("nm")){
				nm = rule.getString("nm");
			}
			if(rule.has("af")){
				af = rule.getInt("af");
			}
			if(rule.has("mac")){
				mac = rule.getString("mac");
			}
			if(rule.has("sip")){
				sip = rule.getString("sip");
			}
			if(rule.has("dip")){
				dip = rule.getString("dip");
			}			
			if(rule.has("plfr")){
				plfr = rule.getInt("plfr");
			}
			if(rule.has("plto")){
				plto = rule.getInt("plto");
			}
			if(rule.has("pro")){
				pro = rule.getInt("pro");
			}
			if(rule.has("sprf")){
				sprf = rule.getInt("sprf");
			}
			if(rule.has("sprt")){
				sprt = rule.getInt("sprt");
			}
			if(rule.has("dprf")){
				dprf = rule.getInt("dprf");
			}
			if(rule.has("dprt")){
				dprt = rule.getInt("dprt");
			}			
			if(rule.has("app")){
				app = rule.getString("app");
			}
			if(rule.has("dscp")){
				dscp = rule.getString("dscp");
			}
			if(rule.has("remark")){
				remark = rule.getString("remark");
			}
			// Only rules with a non-blank nm reach addQosRule. Every other value parsed for a
			// nameless rule is discarded.
			if(!EUtil.isBlank(nm)){
				dev.qosSetup.addQosRule(nm, dir, af, mac, sip, dip, plfr, plto, pro, sprf, sprt, dprf, dprt,
						app, dscp, remark);
			}
		}

	}
	
	/**
	 * type is stored before dispatch. Type 1 reads l2tp with the PPTP-only keys, 2 reads l2tp
	 * without them, 3 reads ipsec only, and 4 reads l2tp without PPTP keys and then ipsec. Type 0
	 * or any other value reads nothing further. Fields of sections not read keep their previous
	 * values.
	 */
	private static void parseVPN(Device dev, JSONObject jsonPL) throws JSONException{

		JSONObject jsnVpn = jsonPL.getJSONObject("VPN");

		int type = jsnVpn.getInt("type");
		dev.vpnSetup.type = type;

		if(type==0){
			dev.vpnSetup.type = 0;
		} else if(type==1){
			parseVpnL2tp(dev, jsnVpn, true);
		} else if(type==2){
			parseVpnL2tp(dev, jsnVpn, false);
		} else if(type==3){
			parseVpnIpsec(dev, jsnVpn);
		} else if(type==4){
			parseVpnL2tp(dev, jsnVpn, false);
			parseVpnIpsec(dev, jsnVpn);
		}
	}

	/**
	 * Keys are required unless one of these conditions skips them. inv is read only when alive is
	 * non-zero, mppe only for PPTP, stateful only when mppe is non-zero, and tid/ts only when not
	 * PPTP. For example, type 2 with alive 0 needs no "inv" key and keeps the old interval. A
	 * missing required key throws with the earlier fields already written.
	 */
	private static void parseVpnL2tp(Device dev, JSONObject jsnVpn, boolean ispptp) throws JSONException{
		JSONObject jsnL2tp = jsnVpn.getJSONObject("l2tp");

		dev.vpnSetup.l2tpServer = jsnL2tp.getString("server");
		dev.vpnSetup.l2tpUserName = jsnL2tp.getString("unm");
		dev.vpnSetup.l2tpPwd = jsnL2tp.getString("pwd");
		dev.vpnSetup.l2tpIpm = jsnL2tp.getInt("ipm");
		dev.vpnSetup.l2tpLip = jsnL2tp.getString("lip");
		dev.vpnSetup.l2tpMask = jsnL2tp.getString("mask");
		dev.vpnSetup.l2tpGateway = jsnL2tp.getString("gw");
		dev.vpnSetup.l2tpDrt = jsnL2tp.getInt("drt");
		dev.vpnSetup.l2tpAlive = jsnL2tp.getInt("alive");
		if(dev.vpnSetup.l2tpAlive!=0){
			dev.vpnSetup.l2tpInterval = jsnL2tp.getInt("inv");
		}
		dev.vpnSetup.l2tpAuth = jsnL2tp.getInt("auth");
		if(ispptp){
			dev.vpnSetup.l2tpMppe = jsnL2tp.getInt("mppe");
			if(dev.vpnSetup.l2tpMppe!=0){
				dev.vpnSetup.l2tpStateful = jsnL2tp.getInt("stateful");
			}
		}
		dev.vpnSetup.l2tpMtu = jsnL2tp.getInt("mtu");
		dev.vpnSetup.l2tpMru = jsnL2tp.getInt("mru");
		if(!ispptp){
			dev.vpnSetup.l2tpTid = jsnL2tp.getString("tid");
			dev.vpnSetup.l2tpTs = jsnL2tp.getString("ts");
		}
	}

	/**
	 * All keys are required except two. dpdto is read only when dpd is positive, and key only when
	 * atype is not 1. With atype 1, for example, no "key" is needed and the previous ipsecKey
	 * stays.
	 */
	private static void parseVpnIpsec(Device dev, JSONObject jsnVpn) throws JSONException{
		JSONObject jsnIpsec = jsnVpn.getJSONObject("ipsec");

		dev.vpnSetup.ipsecName = jsnIpsec.getString("nm");
		dev.vpnSetup.ipsecServer = jsnIpsec.getString("server");
		dev.vpnSetup.ipsecTransMode = jsnIpsec.getInt("tm");
		dev.vpnSetup.ipsecNetworkMode = jsnIpsec.getInt("mode");
		dev.vpnSetup.ipsecLSubnet = jsnIpsec.getString("lsub");
		dev.vpnSetup.ipsecLId = jsnIpsec.getString("lid");
		dev.vpnSetup.ipsecRSubnet = jsnIpsec.getString("rsub");
		dev.vpnSetup.ipsecRId = jsnIpsec.getString("rid");
		dev.vpnSetup.ipsecAuto = jsnIpsec.getInt("auto");
		dev.vpnSetup.ipsecDbg = jsnIpsec.getInt("dbg");
		dev.vpnSetup.ipsecPfs = jsnIpsec.getInt("pfs");
		dev.vpnSetup.ipsecNat = jsnIpsec.getInt("nat");
		dev.vpnSetup.ipsecIpComp = jsnIpsec.getInt("ipcomp");
		dev.vpnSetup.ipsecDpd = jsnIpsec.getInt("dpd");
		if(dev.vpnSetup.ipsecDpd>0){
			dev.vpnSetup.ipsecDpdto = jsnIpsec.getInt("dpdto");
		}
		dev.vpnSetup.ipsecAM = jsnIpsec.getInt("am");
		dev.vpnSetup.ipsecAType = jsnIpsec.getInt("atype");
		if(dev.vpnSetup.ipsecAType!=1){
			dev.vpnSetup.ipsecKey = jsnIpsec.getString("key");
		}
		dev.vpnSetup.ipsecElt = jsnIpsec.getInt("elt");
		dev.vpnSetup.ipsecEpea = jsnIpsec.getInt("epea");
		dev.vpnSetup.ipsecEphash = jsnIpsec.getInt("ephash");
		dev.vpnSetup.ipsecDh = jsnIpsec.getInt("dh");
		dev.vpnSetup.ipsecIlt = jsnIpsec.getInt("ilt");
		dev.vpnSetup.ipsecIpea = jsnIpsec.getInt("ipea");
		dev.vpnSetup.ipsecIphash = jsnIpsec.getInt("iphash");
		dev.vpnSetup.ipsecIpep = jsnIpsec.getInt("ipep");
	}

	/**
	 * Builds a new attribute list from the named entries only; unnamed entries are skipped. Each
	 * attribute goes through ModbusDev.insertModbusAttr rather than a plain add, so placement in
	 * the list is decided there. Field values come from the JcmdModDevConvert getters.
	 */
	private static ArrayList<ModbusAttr> modbusAttrParse( JSONArray jsonModbusAttrArray) throws JSONException
	{
		ArrayList<ModbusAttr> attrList = new ArrayList<ModbusAttr>();

		for ( int i = 0; i < jsonModbusAttrArray.length(); i++)
		{
			JSONObject jsonModbusAttr = jsonModbusAttrArray.getJSONObject( i);

			// check
			if ( !JcmdModDevConvert.hasName( jsonModbusAttr))
			{
				continue;
			}

			ModbusAttr ma = new ModbusAttr();

			// name
			ma.name = JcmdModDevConvert.getName( jsonModbusAttr);

			// type
			ma.type = JcmdModDevConvert.getDataType( jsonModbusAttr);

			// byteOrder
			ma.byteOrder = JcmdModDevConvert.getByteOrder( jsonModbusAttr);

			// function
			ma.funcId = JcmdModDevConvert.getFunction( jsonModbusAttr);

			// registAddr
			ma.registAddr = JcmdModDevConvert.getRegisterAddr( jsonModbusAttr);

			// registNum
			ma.registNum = JcmdModDevConvert.getNumOfRegister( jsonModbusAttr);

			// max
			ma.max = JcmdModDevConvert.getMax( jsonModbusAttr);
			
			// min
			ma.min = JcmdModDevConvert.getMin( jsonModbusAttr);

			//add
			ModbusDev.insertModbusAttr( attrList, ma);
		}

		return attrList;
	}

	/**
	 * Tasks lacking a TID or data config, or whose data-config array is empty, are skipped. attrs
	 * holds the data-config entries as strings in reply order; for example ["a","b"] gives attrs
	 * of length 2.
	 */
	private static ArrayList<ModbusTask> modbusTaskParse( JSONArray jsonModbusTaskArray) throws JSONException
	{
		ArrayList<ModbusTask> taskList = new ArrayList<ModbusTask>();

		for ( int i = 0; i < jsonModbusTaskArray.length(); i++)
		{
			JSONObject jsonModbusTask = jsonModbusTaskArray.getJSONObject( i);

			// check
			if ( !JcmdModDevConvert.hasTID( jsonModbusTask)
					|| !JcmdModDevConvert.hasDataConfig( jsonModbusTask))
			{
				continue;
			}

			// attr
			JSONArray jsonAttr = JcmdModDevConvert.getDataConfig( jsonModbusTask);
			if ( jsonAttr.length() <= 0)
			{
				continue;
			}

			// attrNum
			int attrNum = jsonAttr.length();

			ModbusTask mt = new ModbusTask();

			mt.taskId = JcmdModDevConvert.getTID( jsonModbusTask);
			mt.interval = JcmdModDevConvert.getInterval( jsonModbusTask);
			mt.attrs = new String[attrNum];
			for ( int j = 0; j < attrNum; j++)
			{
				mt.attrs[j] = jsonAttr.getString( j);
			}

			taskList.add( mt);
		}

		return taskList;
	}

	/**
	 * Splits the head on CRLF. The first line must have at least three space-separated tokens,
	 * otherwise nothing changes. For example "POST /api HTTP/1.0\r\nHost: x" gives httpType
	 * "POST", httpPath "/api", httpVersion "1.0" and httpOther "Host: x\r\n". A single-line head
	 * leaves httpOther unchanged, because String.split drops trailing empty strings; "GET /
	 * HTTP/1.1\r\n" therefore counts as one line.
	 */
	private static void httpHeadParse(SockSetup sock, String strHead)
	{
		// 解析httpHead
		String[] lines = strHead.split( "\r\n");

		if ( lines.length > 0)
		{
			// Split on a single space, so "GET  / HTTP/1.1" yields ["GET","","/","HTTP/1.1"] and
			// sets an empty httpPath.
			String[] splits = lines[0].split(" "); 

			if ( splits.length >= 3)
			{
				sock.httpType = splits[0];
				sock.httpPath = splits[1];
				// Any third token without "1.0" counts as 1.1, so "HTTP/2" also gives "1.1".
				if ( splits[2].indexOf( "1.0") < 0)
				{
					sock.httpVersion = "1.1";
				}
				else
				{
					sock.httpVersion = "1.0";
				}

				// other
				if ( lines.length > 1)
				{
					sock.httpOther = "";
					for ( int i = 1; i < lines.length; i++)
					{
						sock.httpOther += lines[i] + "\r\n";
					}
				}
			}
		}
	}

	/**
	 * Every key is optional and only keys present overwrite fields on sock. dev is used only to
	 * check the product when rewriting Rout.
	 */
	private static void cmdGetConfigSockSetupRsp(Device dev, JSONObject jsonSock, SockSetup sock) throws JSONException
	{
		if(jsonSock.has("Protocol"))
		{
			sock.protocol = jsonSock.getString("Protocol");
		}

		if(jsonSock.has("HttpHead"))
		{
			String strHead = jsonSock.getString("HttpHead");
			httpHeadParse( sock, strHead);
		}

		if(jsonSock.has("Server"))
		{
			sock.servAddress = jsonSock.getString("Server");
		}

		if(jsonSock.has("ServerPort"))
		{
			sock.servPort = jsonSock.getInt("ServerPort");
		}

		if(jsonSock.has("LocalPort"))
		{
			sock.localPort = jsonSock.getInt("LocalPort");
		}

		if(jsonSock.has("BufSize"))
		{
			sock.bufSize = jsonSock.getInt("BufSize");
		}

		if(jsonSock.has("KeepAlive"))
		{
			sock.keepAlive = jsonSock.getInt("KeepAlive");
		}

		if(jsonSock.has("Timeout"))
		{
			sock.timeOut = jsonSock.getInt("Timeout");
		}

		if(jsonSock.has("Security"))
		{
			sock.security = jsonSock.getString("Security");
		}

		if(jsonSock.has("SecuKey"))
		{
			sock.secuKey = jsonSock.getString("SecuKey");
		}

		if(jsonSock.has("ConnectMode"))
		{
			sock.connectMode = jsonSock.getString("ConnectMode");
		}

		if(jsonSock.has("StopSerial"))
		{
			sock.stopSerial = jsonSock.getString("StopSerial");
		}

		if(jsonSock.has("Rout"))
		{
			sock.rout = jsonSock.getString("Rout");

			// GPort为单串口时，将"uart1"转换为"uart"
            if ( DevType.isGPort( dev.status.productID)
                    && DevType.getUartNumber(dev.status.productID) == 1)
            {
            	// The match ignores case, so "UART1" on a single-UART GPort also becomes "uart".
            	if ( sock.rout.equalsIgnoreCase( "uart1"))
            	{
            		sock.rout = "uart";
            	}
            }
		}

		if(jsonSock.has("VcomEn"))
		{
			sock.vcomEn = jsonSock.getInt("VcomEn");
		}

		if(jsonSock.has("VPMacList"))
		{
			JSONArray vpmacList = jsonSock.getJSONArray("VPMacList");

            int len = vpmacList.length();

            // VPMacList replaces the whole array; an empty JSON array gives a zero-length array.
            sock.vpMacList = new String[len];
            
            for(int i=0; i<len; i++)
            {
            	sock.vpMacList[i] = vpmacList.getString(i);
            }
		}

		if(jsonSock.has("HeartBeatEn"))
		{
			// Only the exact value 1 enables this flag, so 2 gives false; the same test is used
			// for DataTagEn and GPIO_EN.
			sock.heartBeatEn = jsonSock.getInt( "HeartBeatEn") == 1;
		}

		if(jsonSock.has("HeartBeatCode"))
		{
			sock.heartBeatSerial = jsonSock.getString( "HeartBeatCode");
		}

		if(jsonSock.has("HeartBeatTime"))
		{
			sock.heartBeatTime = jsonSock.getInt( "HeartBeatTime");
		}

		if(jsonSock.has("RegistMode"))
		{
			String mode = jsonSock.getString( "RegistMode");
			// Matching ignores case. Any text other than Disable, Link or Data, including an empty
			// string, maps to 0x03.
			if ( mode.equalsIgnoreCase( "Disable"))
			{
				sock.registMode = 0x00;
			}
			else if ( mode.equalsIgnoreCase( "Link"))
			{
				sock.registMode = 0x01;
			}
			else if ( mode.equalsIgnoreCase( "Data"))
			{
				sock.registMode = 0x02;
			}
			else
			{
				sock.registMode = 0x03;
			}
		}

		if(jsonSock.has("RegistCode"))
		{
			sock.registCode = jsonSock.getString( "RegistCode");
		}

		if(jsonSock.has("DataTagEn"))
		{
			sock.dataTagEn = jsonSock.getInt( "DataTagEn") == 1;
		}

		if(jsonSock.has("DataTag"))
		{
			sock.dataTag = jsonSock.getString( "DataTag");
		}

		if(jsonSock.has("maxAccept"))
		{
			sock.maxClientNum = jsonSock.getInt( "maxAccept");
		}

		if(jsonSock.has("GPIO_EN"))
		{
			sock.gpioEn = jsonSock.getInt( "GPIO_EN") == 1;
		}

		if ( jsonSock.has( "PrefixLen"))
		{
			sock.prefixLen = jsonSock.getInt( "PrefixLen");
		}

		if ( jsonSock.has( "PrefixCode"))
		{
			sock.prefixCode = jsonSock.getString( "PrefixCode");
		}

		if ( jsonSock.has( "SuffixLen"))
		{
			sock.suffixLen = jsonSock.getInt( "SuffixLen");
		}

		if ( jsonSock.has( "SuffixCode"))
		{
			sock.suffixCode = jsonSock.getString( "SuffixCode");
		}

		if ( jsonSock.has( "PingTime"))
		{
			sock.pingTime = jsonSock.getInt( "PingTime");
		}

		if ( jsonSock.has( "WsPath"))
		{
			sock.wsPath = jsonSock.getString( "WsPath");
		}

		if ( jsonSock.has( "WsProtocol"))
		{
			sock.wsProtocol = jsonSock.getString( "WsProtocol");
		}
		// MQTT
		if ( jsonSock.has( "MqVersion"))
		{
			sock.mqVersion = jsonSock.getInt( "MqVersion");
		}

		if ( jsonSock.has( "MqClientID"))
		{
			sock.mqClientID = jsonSock.getString( "MqClientID");
		}

		if ( jsonSock.has( "MqUSER"))
		{
			sock.mqUser = jsonSock.getString( "MqUSER");
		}

		if ( jsonSock.has( "MqPasswd"))
		{
			sock.mqPasswd = jsonSock.getString( "MqPasswd");
		}

		if ( jsonSock.has( "MqSubscribeTopic"))
		{
			sock.mqSubscribeTopic = jsonSock.getString( "MqSubscribeTopic");
		}

		if ( jsonSock.has( "MqSubscribeQos"))
		{
			sock.mqSubscribeQos = jsonSock.getInt( "MqSubscribeQos");
		}

		if ( jsonSock.has( "MqPublishTopic"))
		{
			sock.mqPublishTopic = jsonSock.getString( "MqPublishTopic");
		}

		if ( jsonSock.has( "MqPublishQos"))
		{
			sock.mqPublishQos = jsonSock.getInt( "MqPublishQos");
		}

		// Aliyun & Ali line
		if ( jsonSock.has( "DomainAddr"))
		{
			sock.domainAddr = jsonSock.getString( "DomainAddr");
		}

		if ( jsonSock.has( "ProductKey"))
		{
			sock.productKey = jsonSock.getString( "ProductKey");
		}

		if ( jsonSock.has( "ProductSecret"))
		{
			sock.productSecret = jsonSock.getString( "ProductSecret");
		}

		if ( jsonSock.has( "DeviceName"))
		{
			sock.deviceName = jsonSock.getString( "DeviceName");
		}

		if ( jsonSock.has( "DeviceSecret"))
		{
			sock.deviceSecret = jsonSock.getString( "DeviceSecret");
		}
		
		if ( jsonSock.has( "AccessMode"))
		{
			sock.accessMode = jsonSock.getInt( "AccessMode");
		}

		if ( jsonSock.has( "UploadTopic"))
		{
			sock.uploadTopic = jsonSock.getString( "UploadTopic");
		}

		if ( jsonSock.has( "DownTopic"))
		{
			sock.downTopic = jsonSock.getString( "DownTopic");
		}
	}

	/**
	 * Fills the fresh UartSetup created in parse. Only keys present are written, so the others
	 * keep the new object's initial values.
	 */
	private static void cmdGetConfigUartSetupRsp(JSONObject jsonUart, UartSetup uart) throws JSONException
	{
		if(jsonUart.has("Baudrate"))
		{
			uart.baudrate = jsonUart.getInt("Baudrate");
		}

		if(jsonUart.has("Databits"))
		{
			uart.databits = jsonUart.getInt("Databits");
		}

		if(jsonUart.has("Stopbits"))
		{
			uart.stopbits = jsonUart.getInt("Stopbits");
		}

		if(jsonUart.has("Parity"))
		{
			uart.parity = jsonUart.getString("Parity");
		}

		if(jsonUart.has("BufSize"))
		{
			uart.bufSize = jsonUart.getInt("BufSize");
		}

		if(jsonUart.has("FlowCtrl"))
		{
			int en = jsonUart.getInt("FlowCtrl");
            // The integer from the reply is passed to DevHelper.cnvToFlowCtrl rather than stored
            // directly.
            uart.flowCtrl = DevHelper.cnvToFlowCtrl( en);
		}
		if(jsonUart.has("SoftwareFlowCtrl")){
			int en = jsonUart.getInt("SoftwareFlowCtrl");
			uart.swFlowCtrl = en==1;
		}
		if(jsonUart.has("Xon")){
			// Xon and Xoff arrive as hex text, so "11" gives 17. Non-hex text throws
			// NumberFormatException, which escapes parse even though parse declares only
			// JSONException.
			uart.xon = Integer.parseInt(jsonUart.getString("Xon"), 16);
		}
		if(jsonUart.has("Xoff")){
			uart.xoff = Integer.parseInt(jsonUart.getString("Xoff"), 16);
		}
		if(jsonUart.has("CliGetIn"))
		{
			uart.cliGetin = jsonUart.getString("CliGetIn");
		}

		if(jsonUart.has("SerailString"))
		{
			uart.serialString = jsonUart.getString("SerailString");
		}

		if(jsonUart.has("CliWaitTime"))
		{
			uart.cliWaitTime = jsonUart.getInt("CliWaitTime");
		}

		if ( jsonUart.has( "UartProto"))
		{
			uart.proto = jsonUart.getString( "UartProto");
		}

		if ( jsonUart.has( "GapTime"))
		{
			uart.gapTime = jsonUart.getInt( "GapTime");
		}

		if ( jsonUart.has( "FrameLen"))
		{
			uart.frameLen = jsonUart.getInt( "FrameLen");
		}

		if ( jsonUart.has( "FrameTime"))
		{
			uart.frameTime = jsonUart.getInt( "FrameTime");
		}

		if ( jsonUart.has( "TagEnable"))
		{
			int en = jsonUart.getInt( "TagEnable");
			uart.tagEn = en == 1;
		}

		if ( jsonUart.has( "TagHead"))
		{
			// TagHead and TagTail are hex text as well, parsed the same way as Xon and Xoff.
			uart.tagStart = Integer.parseInt( jsonUart.getString("TagHead"), 16);
		}

		if ( jsonUart.has( "TagTail"))
		{
			uart.tagEnd = Integer.parseInt( jsonUart.getString("TagTail"), 16);
		}

		if ( jsonUart.has( "HeartBeatTime"))
		{
			uart.heartBeatTime = jsonUart.getInt( "HeartBeatTime");
		}

		if ( jsonUart.has( "HeartBeatMode"))
		{
			String mode = jsonUart.getString( "HeartBeatMode");

			// Only "always", in any case, gives 0; every other mode gives 1.
			uart.heartBeatMode = mode.equalsIgnoreCase( "always") ? 0 : 1;
		}

		if ( jsonUart.has( "HeartBeatType"))
		{
			uart.heartBeatType = jsonUart.getInt( "HeartBeatType");
		}

		if ( jsonUart.has( "HeartBeatCode"))
		{
			uart.heartBeatCode = jsonUart.getString( "HeartBeatCode");
		}
	}

	/**
	 * Each key present overwrites its field in the device's SysSetup. Flags read from integers use
	 * two different tests: "DhcpEn":2 gives false (==1), while "VPN":2 gives true (!=0).
	 */
	private static void cmdGetConfigSysSetupRsp(JSONObject jsonSys, SysSetup sys) throws JSONException
	{
		if(jsonSys.has("User"))
		{
			sys.user = jsonSys.getString("User");
		}

		if(jsonSys.has("Password"))
		{
			sys.password = jsonSys.getString("Password");
		}

		if(jsonSys.has("DhcpEn"))
		{
			int en = jsonSys.getInt("DhcpEn");
			sys.dhcpEn = (en == 1);
			System.out.println("******sys.dhcpEn::"+(sys.dhcpEn?"true":"false"));
		}

		if(jsonSys.has("IpAddr"))
		{
			sys.ipAddress = jsonSys.getString("IpAddr");
		}

		if(jsonSys.has("Mask"))
		{
			sys.mask = jsonSys.getString("Mask");
		}

		if(jsonSys.has("GateWay"))
		{
			sys.gateWay = jsonSys.getString("GateWay");
		}

		if(jsonSys.has("Dns"))
		{
			sys.dns = jsonSys.getString("Dns");
		}

		if(jsonSys.has("HostName"))
		{
			sys.hostName = jsonSys.getString("HostName");
		}

		if(jsonSys.has("TelnetEn"))
		{
			int en = jsonSys.getInt("TelnetEn");
			sys.telnetEn = (en == 1);
		}

		if(jsonSys.has("TelnetPort"))
		{
			sys.telnetPort = jsonSys.getInt("TelnetPort");
		}

		if ( jsonSys.has( "TelnetEcho"))
		{
			int en = jsonSys.getInt( "TelnetEcho");
			sys.telnetEcho = (en == 1);
		}

		if(jsonSys.has("WebEn"))
		{
			int en = jsonSys.getInt("WebEn");
			sys.webEn = (en == 1);
		}

		if(jsonSys.has("WebPort"))
		{
			sys.webPort = jsonSys.getInt("WebPort");
		}

		if(jsonSys.has("Ipv6En"))
		{
			int en = jsonSys.getInt("Ipv6En");
			sys.ipv6En = (en == 1);
		}

		if(jsonSys.has("Ipv6Addr"))
		{
			sys.ipv6Addr = jsonSys.getString("Ipv6Addr");
		}

		if(jsonSys.has("Ipv6DhcpEn"))
		{
			int en = jsonSys.getInt("Ipv6DhcpEn");
			sys.ipv6DhcpEn = (en == 1);
		}

		if(jsonSys.has("ntpEn"))
		{
			int en = jsonSys.getInt("ntpEn");
			sys.ntpEn = (en == 1);
		}

		if(jsonSys.has("ntpServer"))
		{
			sys.ntpServer = jsonSys.getString("ntpServer");
		}

		if(jsonSys.has("ntpPort"))
		{
			sys.ntpPort = jsonSys.getInt("ntpPort");
		}

		if(jsonSys.has("ntpGmt"))
		{
			sys.ntpGmt = jsonSys.getInt("ntpGmt");
		}

		// When both ntpGmt and ntpGMT are present, ntpGMT wins because it is read second.
		if(jsonSys.has("ntpGMT"))
		{
			sys.ntpGmt = jsonSys.getInt("ntpGMT");
		}

		if ( jsonSys.has("WiFiHideSSID"))
		{
			sys.hideSsid = jsonSys.getInt( "WiFiHideSSID") != 0;
		}

		if ( jsonSys.has("EthernetMode"))
		{
			String tmp = jsonSys.getString( "EthernetMode");
			// Matching is case-sensitive, so "lan" or any unknown text gives 0.
			if ( tmp.equals( "LAN"))
			{
				sys.ethWan = 1; // lan
			}
			else if( tmp.equals( "2LAN"))
			{
				sys.ethWan = 2;	// 2 lan
			}
			else
			{
				sys.ethWan = 0;
			}
		}

		if ( jsonSys.has("WiFiRoamingEn"))
		{
			sys.wifiRoadmingEn = jsonSys.getInt( "WiFiRoamingEn") == 1;
		}

		if ( jsonSys.has("ScanRSSIThreshold"))
		{
			sys.scanRssiThreshold = jsonSys.getInt( "ScanRSSIThreshold");
		}

		if ( jsonSys.has("ConnectRSSIThreshold"))
		{
			sys.connectRssiThreshold = jsonSys.getInt( "ConnectRSSIThreshold");
		}

		if ( jsonSys.has("NetworkMode"))
		{
			sys.networkMode = jsonSys.getString( "NetworkMode");
		}

		if ( jsonSys.has("WiFiMode"))
		{
			sys.wifiMode = jsonSys.getString( "WiFiMode");
		}
		// "WiFiOff" =1 always off
		if ( jsonSys.has("WiFiOff"))
		{
			// WiFiOff is read after WiFiMode, so a value of 1 overrides any WiFiMode in the same
			// reply, while 0 leaves WiFiMode as given.
			int itmp = jsonSys.getInt( "WiFiOff");
			if ( itmp == 1)
			{
				sys.wifiMode = "OFF";
			}
		}

		if ( jsonSys.has("WiFiAPSSID"))
		{
			sys.wifiAPSSID = jsonSys.getString( "WiFiAPSSID");
		}
		if ( jsonSys.has("WiFiAPKey"))
		{
			sys.wifiAPKey = jsonSys.getString( "WiFiAPKey");
		}
		if ( jsonSys.has("WiFiSTASSID"))
		{
			sys.wifiStaSSID = jsonSys.getString( "WiFiSTASSID");
		}
		if ( jsonSys.has("WiFiSTAKey"))
		{
			sys.wifiStaKey = jsonSys.getString( "WiFiSTAKey");
		}

		if ( jsonSys.has("LanIpAddress"))
		{
			sys.lanIpAddr = jsonSys.getString( "LanIpAddress");
		}
		if ( jsonSys.has("LanMarsk"))
		{
			sys.lanMarsk = jsonSys.getString( "LanMarsk");
		}
		if ( jsonSys.has("LanDhcpEn"))
		{
			int en = jsonSys.getInt( "LanDhcpEn");
			sys.lanDhcpEn = (en == 1);
		}

		if ( jsonSys.has("APN"))
		{
			sys.apn = jsonSys.getString( "APN");
		}

		if ( jsonSys.has("APNAuth"))
		{
			sys.apnAuth = jsonSys.getInt( "APNAuth");
			// Values outside 0..3 fall back to 0; for example 5 becomes 0.
			if ( sys.apnAuth < 0 || sys.apnAuth > 3)
			{
				sys.apnAuth = 0;
			}
		}

		if ( jsonSys.has("APNUser"))
		{
			sys.apnUser = jsonSys.getString( "APNUser");
		}

		if ( jsonSys.has("APNPasswd"))
		{
			sys.apnPasswrod= jsonSys.getString( "APNPasswd");
		}

		if ( jsonSys.has("SMSID"))
		{
			sys.smsId = jsonSys.getString( "SMSID");
		}

		if ( jsonSys.has("SMSPhone"))
		{
			sys.smsPhone = jsonSys.getString( "SMSPhone");
		}

		if ( jsonSys.has("SMSStatus"))
		{
			sys.smsStatus = jsonSys.getInt( "SMSStatus");
		}

		if ( jsonSys.has("VPN"))
		{
			sys.vpnEn = jsonSys.getInt( "VPN") != 0;
		}

		if ( jsonSys.has("PptpServer"))
		{
			sys.pptpServer = jsonSys.getString( "PptpServer");
		}

		if ( jsonSys.has("PptpUser"))
		{
			sys.pptpUser = jsonSys.getString( "PptpUser");
		}

		if ( jsonSys.has("PptpPasswd"))
		{
			sys.pptpPassword = jsonSys.getString( "PptpPasswd");
		}

		if ( jsonSys.has("MQTT"))
		{
			sys.mqttEn = jsonSys.getInt( "MQTT") != 0;
		}

		if ( jsonSys.has("MqttServer"))
		{
			sys.mqttServer = jsonSys.getString( "MqttServer");
		}

		if ( jsonSys.has("MqttServerPort"))
		{
			sys.mqttServerPort = jsonSys.getInt( "MqttServerPort");
		}
		if ( jsonSys.has("MqttUserName"))
		{
			sys.mqttUserName = jsonSys.getString( "MqttUserName");
		}
		if ( jsonSys.has("MqttPassword"))
		{
			sys.mqttPassword = jsonSys.getString( "MqttPassword");
		}
		if ( jsonSys.has("MqttAccount"))
		{
			sys.mqttAccount = jsonSys.getString( "MqttAccount");
		}

		if ( jsonSys.has("MqttGatewayID"))
		{
			sys.mqttGateWayId = jsonSys.getString( "MqttGatewayID");
		}

		if ( jsonSys.has("Welcome"))
		{
			sys.welCome = jsonSys.getString( "Welcome");
		}
		// ON OFF
		if ( jsonSys.has("Sleep"))
		{
			String sleep = jsonSys.getString( "Sleep");
			// Only "on", in any case, enables sleep; any other text disables it.
			sys.sleepEn = sleep.equalsIgnoreCase( "on");
		}

		if ( jsonSys.has("SleepTM"))
		{
			sys.sleepTime = jsonSys.getInt( "SleepTM");
		}
		// 0/1
		if ( jsonSys.has("PortForward"))
		{
			sys.portForwardEn = jsonSys.getInt( "PortForward") == 1;
		}

		if ( jsonSys.has("Latitude"))
		{
			sys.latitude = jsonSys.getDouble( "Latitude");
		}

		if ( jsonSys.has("Longitude"))
		{
			sys.longitude = jsonSys.getDouble( "Longitude");
		}

		if ( jsonSys.has("GpsInter"))
		{
			sys.gpsInterval = jsonSys.getInt( "GpsInter");
		}

		if ( jsonSys.has("GpsHead"))
		{
			sys.gpsHead = jsonSys.getString( "GpsHead");
		}

		if ( jsonSys.has("IOTStartTime"))
		{
			sys.iotStart = jsonSys.getString( "IOTStartTime");
		}

		if ( jsonSys.has("IOTEndTime"))
		{
			sys.iotEnd= jsonSys.getString( "IOTEndTime");
		}

		if ( jsonSys.has("WiFiAPCH"))
		{
			sys.wifiAPCh = jsonSys.getInt( "WiFiAPCH");
		}

		if ( jsonSys.has("Lang"))
		{
			sys.webLang = jsonSys.getString( "Lang");
		}

		if ( jsonSys.has("SimPinEn"))
		{
			sys.simPinEn = jsonSys.getInt( "SimPinEn") == 1;
		}

		if ( jsonSys.has("SimPin"))
		{
			sys.simPinCode = jsonSys.getString( "SimPin");
		}

		if ( jsonSys.has("DiDoCtrl_1"))
		{
			sys.didoctrl1 = jsonSys.getInt( "DiDoCtrl_1") != 0;
		}

		if ( jsonSys.has("DiDoCtrl_2"))
		{
			sys.didoctrl2 = jsonSys.getInt( "DiDoCtrl_2") != 0;
		}

		if ( jsonSys.has("4GOnly"))
		{
			sys._4G_Only = jsonSys.getInt( "4GOnly") != 0;
		}

		if ( jsonSys.has("OffLineDataBuffer"))
		{
			sys.offlineBuffer = jsonSys.getInt( "OffLineDataBuffer") != 0;
		}

		if ( jsonSys.has("ModbusTime"))
		{
			sys.modbusTime = jsonSys.getInt( "ModbusTime");
			// Values outside 200..10000 become 0; for example 150 becomes 0, while 200 and 10000
			// are kept.
			if ( sys.modbusTime < 200 || sys.modbusTime > 10000)
			{
				sys.modbusTime = 0;
			}
		}

		if ( jsonSys.has("SmartConfig"))
		{
			sys.smartConfig = jsonSys.getString( "SmartConfig");
		}

		if ( jsonSys.has("OutRuleType"))
		{
			// OutRules is read only when OutRuleType is 1 or 2. For other types, and when OutRules
			// is absent, outRuleMacList keeps its previous contents.
			sys.outRuleType = jsonSys.getInt( "OutRuleType");
			if ( sys.outRuleType == 1 || sys.outRuleType == 2)
			{
				if ( jsonSys.has("OutRules"))
				{
					JSONArray outRuleMacList = jsonSys.getJSONArray( "OutRules");
					if ( outRuleMacList != null)
					{
						sys.outRuleMacList = new String[outRuleMacList.length()];
						for ( int i = 0; i < outRuleMacList.length(); i++)
						{
							sys.outRuleMacList[i] = outRuleMacList.getString( i);
						}
					}
				}
			}
		}

		// Records are separated by ';' and fields by ','. Each record is ip, source port,
		// destination port, protocol and an optional comment. For example "h,80,8080,1,web;bad"
		// gives one entry with strIp "h", srcPort 80, desPort 8080, protocal 1 and comments "web",
		// while "bad" is skipped. A comment containing a comma makes six fields, so that record is
		// dropped.
		if ( jsonSys.has("PortForwardRules"))
		{
			String rules = jsonSys.getString( "PortForwardRules");
			String splits[] = rules.split( ";");

			ArrayList<PortForwardInfo> list = new ArrayList<PortForwardInfo>();

			for ( int i = 0; i < splits.length; i++)
			{
				String items[] = splits[i].split( ",");
				if ( items.length == 5 || items.length == 4)
				{
					PortForwardInfo info = new PortForwardInfo();
					info.strIp = items[0];
					info.srcPort = EUtil.strToi( items[1]);
					info.desPort = EUtil.strToi( items[2]);
					// Protocol text "1" or "2" is kept as is; any other text, such as "tcp",
					// becomes 3.
					if ( items[3].equals( "1"))
					{
						info.protocal = 1;
					}
					else if ( items[3].equals( "2"))
					{
						info.protocal = 2;
					}
					else
					{
						info.protocal = 3;
					}
					if ( items.length == 5)
					{
						info.comments = items[4];
					}
					else
					{
						info.comments = "";
					}

					list.add( info);
				}
			}

			// The stored list is replaced only when at least one record parsed. Rules text in
			// which every record is malformed leaves the previous portForwardList in place.
			if ( list.size() > 0)
			{
				sys.portForwardList = list;
			}
		}
	}
}

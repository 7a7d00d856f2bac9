/*
 * Builds set-configuration requests for a device as JSON text wrapped in JcmdInfo objects, and CID
 * is always Jcmd.JCMD_SET_CONFIG_REQ. Each public pack method first obtains a payload object,
 * either by comparing an old and a new Device so that mostly only changed settings appear, or by
 * writing one section (QoS, VPN, GPIO, a Modbus device, a socket to add or delete) in full. Most
 * of them then place the payload under PL beside CID and JCMD 1 by hand. A null payload from the
 * diff builders means there is nothing to send, and the pack method then returns null.
 * JSONException is printed and turned into a null result instead of being thrown. The socket diff
 * also changes its inputs: it appends unknown sockets to the old device's list and marks changed
 * sockets as Disconnect.
 */
package iotservice.device.jcmd;

import iotservice.device.DevHelper;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.setup.PortForwardInfo;
import iotservice.device.setup.QosRuleSetup;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.SockStatus;
import iotservice.device.setup.SysSetup;
import iotservice.device.setup.UartSetup;
import iotservice.device.setup.modbus.ModbusAttr;
import iotservice.device.setup.modbus.ModbusDev;
import iotservice.device.setup.modbus.ModbusTask;
import iotservice.main.Prof;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

import java.util.Objects;

public class JcmdSetConfig {

	/**
	 * Full diff request: deviceUpdateCmd merges the SYS difference, at most one UART difference
	 * and at most one socket difference into one payload. When it returns null, no request is
	 * built. For example, if only the host name changed, PL is {"SYS":{"HostName":...}}.
	 */
	public static JcmdInfo packSetConfig(Device oldDev, Device newDev) {
		JcmdInfo info;
		JSONObject jsonCmd = new JSONObject();

		try {
			int cid = Jcmd.JCMD_SET_CONFIG_REQ;
			JSONObject jsonPL = deviceUpdateCmd(oldDev, newDev);
			if (jsonPL == null) {
				return null;
			}
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);

			info = new JcmdInfo(cid, 0, jsonCmd.toString());
			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Request carrying only the outbound rule settings from deviceUpdateOutRules, in the same
	 * envelope as packSetConfig. It is null when the payload is null.
	 */
	public static JcmdInfo packSetOutRules(Device dev, Device devNew) {
		JcmdInfo info;
		JSONObject jsonCmd = new JSONObject();

		try {
			int cid = Jcmd.JCMD_SET_CONFIG_REQ;
			JSONObject jsonPL = deviceUpdateOutRules(dev, devNew);
			if (jsonPL == null) {
				return null;
			}
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);

			info = new JcmdInfo(cid, 0, jsonCmd.toString());
			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * OutRuleType is written only when the type differs, but OutRules is written whenever the new
	 * type is 1 or 2 and the MAC list is non-empty, even when it is unchanged. Example: old and
	 * new type both 1 with two MACs gives SYS {"OutRules":[m1,m2]}. New type 0, unchanged, gives
	 * an empty SYS and therefore null.
	 */
	private static JSONObject deviceUpdateOutRules(Device dev, Device devNew) {
		JSONObject jsonPL = new JSONObject();
		JSONObject jsonSys = new JSONObject();
		try {
			if (dev.sysSetup.outRuleType != devNew.sysSetup.outRuleType)
			{
				jsonSys.put("OutRuleType", devNew.sysSetup.outRuleType);
			}
			if ((devNew.sysSetup.outRuleType == 1 || devNew.sysSetup.outRuleType == 2) 
					&& devNew.sysSetup.outRuleMacList != null && devNew.sysSetup.outRuleMacList.length > 0)
			{
				JSONArray jsnMacList = new JSONArray();
				for (int i = 0; i < devNew.sysSetup.outRuleMacList.length; i++)
				{
					jsnMacList.put(devNew.sysSetup.outRuleMacList[i]);
				}
				jsonSys.put("OutRules", jsnMacList);
			}
			// An empty SYS is left out so that the empty PL check below can turn "no change" into
			// null.
			if (jsonSys.length() != 0) {
				jsonPL.put("SYS", jsonSys);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonPL.length() == 0) {
			return null;
		}
		
		return jsonPL;
	}
	
	/**
	 * Port forwarding request built from deviceUpdatePortForward. It is null when forwarding is
	 * off in the new device and the flag did not change.
	 */
	public static JcmdInfo packSetPortForward(Device dev, Device devNew) {
		JcmdInfo info;
		JSONObject jsonCmd = new JSONObject();

		try {
			int cid = Jcmd.JCMD_SET_CONFIG_REQ;
			JSONObject jsonPL = deviceUpdatePortForward(dev, devNew);
			if (jsonPL == null) {
				return null;
			}
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);

			info = new JcmdInfo(cid, 0, jsonCmd.toString());
			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The PortForward flag goes out as 1 or 0 only when it changed, while the rule string is sent
	 * on every call where forwarding is on in the new device. So switching forwarding off sends
	 * PortForward 0 without rules, and staying off yields null.
	 */
	private static JSONObject deviceUpdatePortForward(Device dev, Device devNew) {
		JSONObject jsonPL = new JSONObject();
		JSONObject jsonSys = new JSONObject();
		try {
			if (dev.sysSetup.portForwardEn != devNew.sysSetup.portForwardEn)
			{
				jsonSys.put("PortForward", devNew.sysSetup.portForwardEn ? 1 : 0);
			}
			if (devNew.sysSetup.portForwardEn)
			{
				jsonSys.put("PortForwardRules", getPortForwardRules(devNew));
			}
			if (jsonSys.length() != 0) {
				jsonPL.put("SYS", jsonSys);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonPL.length() == 0) {
			return null;
		}
		return jsonPL;
	}
	
	/**
	 * Flattens portForwardList into one string. Each entry is written as strIp, srcPort, desPort,
	 * a protocol code and comments, separated by commas and ended by a semicolon. Example: strIp
	 * X, ports 80 and 8080, protocal 2 and comments web give X,80,8080,2,web;. An empty list gives
	 * "". Values are joined without any escaping.
	 */
	private static String getPortForwardRules(Device devNew) {
		String str = "";
		for (int i = 0; i < devNew.sysSetup.portForwardList.size(); i++)
		{
			PortForwardInfo info = devNew.sysSetup.portForwardList.get(i);
			str += info.strIp + "," + info.srcPort + "," + info.desPort + ",";
			// Codes 1 and 2 pass through unchanged, and every other protocal value, such as 0 or
			// 5, is written as 3.
			if (info.protocal == 1)
			{
				str += "1,";
			}
			else if (info.protocal == 2)
			{
				str += "2,";
			}
			else
			{
				str += "3,";
			}
			
			str += info.comments + ";";
		}

		return str;
	}

	/**
	 * Modbus device push. deviceModbusUpdateCmd returns null only when the device has no Modbus
	 * list. If no entry matches modbusDevName, or the match has a blank name, it returns an empty
	 * object, and this method still builds a request with an empty PL.
	 */
	public static JcmdInfo packSetModbus(Device dev, String modbusDevName) {
		JcmdInfo info;
		JSONObject jsonCmd = new JSONObject();

		try {
			int cid = Jcmd.JCMD_SET_CONFIG_REQ;
			JSONObject jsonPL = deviceModbusUpdateCmd(dev, modbusDevName);
			if (jsonPL == null) {
				return null;
			}
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);

			info = new JcmdInfo(cid, 0, jsonCmd.toString());
			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes dev.qosSetup in full with no old state to compare, so the result is never null and
	 * has the form {"QoS":{...}}. When en is 0, the QoS object holds only "en".
	 */
	private static JSONObject qosUpdateCmd(Device dev) throws JSONException {
		JSONObject json = new JSONObject();
		JSONObject jsonQos = new JSONObject();
		jsonQos.put("en", dev.qosSetup.enable);
		if (dev.qosSetup.enable != 0) {
			jsonQos.put("mod", dev.qosSetup.mod);
			jsonQos.put("ubw", dev.qosSetup.ubw);
			jsonQos.put("dbw", dev.qosSetup.dbw);

			// The rules array is attached before it is filled. Because org.json stores the array
			// reference, the rules added in the loop still appear in the output.
			JSONArray jsnRules = new JSONArray();
			jsonQos.put("rules", jsnRules);
			for (int i = 0; i < dev.qosSetup.rules.size(); i++) {
				QosRuleSetup qr = dev.qosSetup.rules.get(i);
				JSONObject jsnRule = new JSONObject();
				jsnRule.put("dir", qr.dir);
				jsnRule.put("nm", qr.name);
				jsnRule.put("af", qr.af);
				if (!EUtil.isBlank(qr.mac)) {
					jsnRule.put("mac", qr.mac);
				}
				if (!EUtil.isBlank(qr.sip)) {
					jsnRule.put("sip", qr.sip);
				}

				if (!EUtil.isBlank(qr.dip)) {
					jsnRule.put("dip", qr.dip);
				}

				// A range is sent only when its start is non-negative and its end is not below the
				// start. For example, plfr 64 with plto 1500 is sent, while plfr -1, or plfr 100
				// with plto 50, leaves both keys out.
				if (qr.plfr >= 0 && qr.plto >= qr.plfr) {
					jsnRule.put("plfr", qr.plfr);
					jsnRule.put("plto", qr.plto);
				}
				jsnRule.put("pro", qr.pro);
				// Source and destination port ranges are written only for pro 1 or 2, and app only
				// for pro 4. Any other pro value carries just the pro key.
				if (qr.pro == 1 || qr.pro == 2) {
					if (qr.sprf >= 0 && qr.sprt >= qr.sprf) {
						jsnRule.put("sprf", qr.sprf);
						jsnRule.put("sprt", qr.sprt);
					}
					if (qr.dprf >= 0 && qr.dprt >= qr.dprf) {
						jsnRule.put("dprf", qr.dprf);
						jsnRule.put("dprt", qr.dprt);
					}
				} else if (qr.pro == 4) {
					jsnRule.put("app", qr.app);
				}
				// A dscp of "none", in any letter case, means the key is omitted. qr.dscp has to
				// be non-null because equalsIgnoreCase is called on it.
				if (!qr.dscp.equalsIgnoreCase("none")) {
					jsnRule.put("dscp", qr.dscp);
				}

				jsnRule.put("remark", qr.remark);

				jsnRules.put(jsnRule);
			}
		}
		json.put("QoS", jsonQos);
		return json;
	}

	/**
	 * Sends the whole QoS section on every call, whether or not anything changed. It returns null
	 * only when building the JSON throws.
	 */
	public static JcmdInfo packSetQos(Device dev) {
		JcmdInfo info;
		JSONObject jsonCmd = new JSONObject();

		try {
			int cid = Jcmd.JCMD_SET_CONFIG_REQ;
			JSONObject jsonPL = qosUpdateCmd(dev);
			if (jsonPL == null) {
				return null;
			}
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);

			info = new JcmdInfo(cid, 0, jsonCmd.toString());
			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the L2TP-style block from the l2tp* fields of vpnSetup. Thirteen keys are always
	 * present: the eleven before the first if, plus mtu and mru. The ispptp flag chooses between
	 * the mppe/stateful pair and the tid/ts pair, so exactly one pair is added.
	 */
	private static JSONObject vpnL2tpUpdateCmd(Device dev, boolean ispptp) throws JSONException {
		JSONObject jsnL2tp = new JSONObject();

		jsnL2tp.put("server", dev.vpnSetup.l2tpServer);
		jsnL2tp.put("unm", dev.vpnSetup.l2tpUserName);
		jsnL2tp.put("pwd", dev.vpnSetup.l2tpPwd);
		jsnL2tp.put("ipm", dev.vpnSetup.l2tpIpm);
		jsnL2tp.put("lip", dev.vpnSetup.l2tpLip);
		jsnL2tp.put("mask", dev.vpnSetup.l2tpMask);
		jsnL2tp.put("gw", dev.vpnSetup.l2tpGateway);
		jsnL2tp.put("drt", dev.vpnSetup.l2tpDrt);
		jsnL2tp.put("alive", dev.vpnSetup.l2tpAlive);
		jsnL2tp.put("inv", dev.vpnSetup.l2tpInterval);
		jsnL2tp.put("auth", dev.vpnSetup.l2tpAuth);
		if (ispptp) {
			// only for pptp
			jsnL2tp.put("mppe", dev.vpnSetup.l2tpMppe);
			jsnL2tp.put("stateful", dev.vpnSetup.l2tpStateful);
		}
		jsnL2tp.put("mtu", dev.vpnSetup.l2tpMtu);
		jsnL2tp.put("mru", dev.vpnSetup.l2tpMru);
		if (!ispptp) {
			// only for l2tp
			jsnL2tp.put("tid", dev.vpnSetup.l2tpTid);
			jsnL2tp.put("ts", dev.vpnSetup.l2tpTs);
		}
		return jsnL2tp;
	}

	/**
	 * Copies the ipsec* fields of vpnSetup under short keys. Only dpdto and key depend on other
	 * values.
	 */
	private static JSONObject vpnIpsecUpdateCmd(Device dev) throws JSONException {
		JSONObject jsnIpsec = new JSONObject();

		jsnIpsec.put("nm", dev.vpnSetup.ipsecName);
		jsnIpsec.put("server", dev.vpnSetup.ipsecServer);
		jsnIpsec.put("tm", dev.vpnSetup.ipsecTransMode);
		jsnIpsec.put("mode", dev.vpnSetup.ipsecNetworkMode);
		jsnIpsec.put("lsub", dev.vpnSetup.ipsecLSubnet);
		jsnIpsec.put("lid", dev.vpnSetup.ipsecLId);
		jsnIpsec.put("rsub", dev.vpnSetup.ipsecRSubnet);
		jsnIpsec.put("rid", dev.vpnSetup.ipsecRId);

		jsnIpsec.put("auto", dev.vpnSetup.ipsecAuto);
		jsnIpsec.put("dbg", dev.vpnSetup.ipsecDbg);
		jsnIpsec.put("pfs", dev.vpnSetup.ipsecPfs);
		jsnIpsec.put("nat", dev.vpnSetup.ipsecNat);
		jsnIpsec.put("ipcomp", dev.vpnSetup.ipsecIpComp);
		jsnIpsec.put("dpd", dev.vpnSetup.ipsecDpd);
		// dpdto goes out only for a positive dpd. A dpd of 0 or below sends dpd alone.
		if (dev.vpnSetup.ipsecDpd > 0) {
			jsnIpsec.put("dpdto", dev.vpnSetup.ipsecDpdto);
		}

		jsnIpsec.put("am", dev.vpnSetup.ipsecAM);
		jsnIpsec.put("atype", dev.vpnSetup.ipsecAType);
		// key is sent for every atype except 1.
		if (dev.vpnSetup.ipsecAType != 1) {
			jsnIpsec.put("key", dev.vpnSetup.ipsecKey);
		}
		jsnIpsec.put("elt", dev.vpnSetup.ipsecElt);
		jsnIpsec.put("epea", dev.vpnSetup.ipsecEpea);
		jsnIpsec.put("ephash", dev.vpnSetup.ipsecEphash);
		jsnIpsec.put("dh", dev.vpnSetup.ipsecDh);

		jsnIpsec.put("ilt", dev.vpnSetup.ipsecIlt);
		jsnIpsec.put("ipea", dev.vpnSetup.ipsecIpea);
		jsnIpsec.put("iphash", dev.vpnSetup.ipsecIphash);

		jsnIpsec.put("ipep", dev.vpnSetup.ipsecIpep);

		return jsnIpsec;
	}

	/**
	 * Selects the blocks from vpnSetup.type. Type 1 gives an l2tp block with ispptp true, type 2
	 * gives an l2tp block with tid/ts, type 3 gives an ipsec block, and type 4 gives both, with
	 * l2tp built with ispptp false. Any other value, such as 0, sends only "type".
	 */
	private static JSONObject vpnUpdateCmd(Device dev) throws JSONException {
		JSONObject json = new JSONObject();
		JSONObject jsonVpn = new JSONObject();
		jsonVpn.put("type", dev.vpnSetup.type);
		if (dev.vpnSetup.type == 1 || dev.vpnSetup.type == 2) {
			JSONObject jsnL2tp = vpnL2tpUpdateCmd(dev, dev.vpnSetup.type == 1);
			jsonVpn.put("l2tp", jsnL2tp);
		} else if (dev.vpnSetup.type == 3) {
			JSONObject jsnIpsec = vpnIpsecUpdateCmd(dev);
			jsonVpn.put("ipsec", jsnIpsec);
		} else if (dev.vpnSetup.type == 4) {
			JSONObject jsnL2tp = vpnL2tpUpdateCmd(dev, false);
			jsonVpn.put("l2tp", jsnL2tp);

			JSONObject jsnIpsec = vpnIpsecUpdateCmd(dev);
			jsonVpn.put("ipsec", jsnIpsec);
		}
		json.put("VPN", jsonVpn);
		return json;
	}

	/**
	 * Sends the full VPN section on every call, with no comparison against earlier settings.
	 */
	public static JcmdInfo packSetVpn(Device dev) {
		JcmdInfo info;
		JSONObject jsonCmd = new JSONObject();

		try {
			int cid = Jcmd.JCMD_SET_CONFIG_REQ;
			JSONObject jsonPL = vpnUpdateCmd(dev);
			if (jsonPL == null) {
				return null;
			}
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);

			info = new JcmdInfo(cid, 0, jsonCmd.toString());
			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * DI/DO (GPIO) framing of every GPIO-enabled socket, sent in full as a SOCK array; the socket
	 * leaves VCOM mode. Null when no socket has GPIO enabled.
	 */
	public static JcmdInfo packSetGPIO(Device dev) {
		try {
			JSONArray jsonSocks = new JSONArray();
			for (int i = 0; i < dev.sockSetupList.size(); i++) {
				SockSetup sock = dev.sockSetupList.get(i);
				// A socket with GPIO off is left out of the array, not sent with GPIO_EN 0, so the
				// device receives nothing for it.
				if (!sock.gpioEn) {
					continue;
				}
				JSONObject json = new JSONObject();
				json.put("Name", sock.name);
				json.put("GPIO_EN", 1);
				json.put("PrefixLen", sock.prefixLen);
				json.put("PrefixCode", sock.prefixCode);
				json.put("SuffixLen", sock.suffixLen);
				json.put("SuffixCode", sock.suffixCode);
				// VcomEn is forced to 0 for each socket that is listed.
				json.put("VcomEn", 0);
				jsonSocks.put(json);
			}
			if (jsonSocks.length() == 0) {
				return null;
			}
			// Here the envelope comes from JcmdInfo.request with the command id and payload, not
			// from the hand-built CID/JCMD/PL object used elsewhere. SOCK is an array here, while
			// packAddSock and the diff send a single SOCK object.
			return JcmdInfo.request(Jcmd.JCMD_SET_CONFIG_REQ, new JSONObject().put("SOCK", jsonSocks));
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 删除Modbus Device
	 * 
	 * @param dev Device
	 * @param modbusDevName Modbus Device设备名
	 * @return Json命令
	 */
	public static JcmdInfo packDelModbus(Device dev, String modbusDevName) {
		JcmdInfo info;

		JSONObject jsonCmd = new JSONObject();

		try {
			int cid = Jcmd.JCMD_SET_CONFIG_REQ;
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);

			// PL
			JSONObject jsonPL = new JSONObject();
			// MODBUS DEVICE
			JSONObject jsonMd = new JSONObject();
			// DEVICE carries only the name and the delete marker. Both setters also receive
			// dev.status.swVer, and the key names are left to JcmdModDevConvert, since none are
			// written here.
			JcmdModDevConvert.setName(dev.status.swVer, jsonMd, modbusDevName);

			// Delete
			JcmdModDevConvert.setDelete(dev.status.swVer, jsonMd);

			// put ModbusDevice into PL
			jsonPL.put("DEVICE", jsonMd);

			// put PL into Cmd
			jsonCmd.put("PL", jsonPL);

			info = new JcmdInfo(cid, 0, jsonCmd.toString());
			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 删除Sock
	 * 
	 * @param dev Device
	 * @param sockName Sock名
	 * @return Json命令
	 */
	public static JcmdInfo packDelSock(Device dev, String sockName) {
		JcmdInfo info;
		JSONObject jsonPL = new JSONObject();
		JSONObject json = new JSONObject();
		JSONObject jsonCmd = new JSONObject();
		try {
			int cid = Jcmd.JCMD_SET_CONFIG_REQ;
			// SOCK holds only the socket name and Delete 1.
			json.put("Name", sockName);
			json.put("Delete", 1);

			jsonPL.put("SOCK", json);

			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);

			info = new JcmdInfo(cid, 0, jsonCmd.toString());
			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Describes one socket in full rather than as a difference. Protocol-specific keys come first,
	 * then the common keys every socket gets. The protocol comparisons are case-sensitive, so a
	 * protocol of "http" adds no HttpHead.
	 */
	public static JcmdInfo packAddSock(Device dev, SockSetup sock) {
		JcmdInfo info;
		JSONObject jsonPL = new JSONObject();
		JSONObject json = new JSONObject();
		JSONObject jsonCmd = new JSONObject();
		try {
			int cid = Jcmd.JCMD_SET_CONFIG_REQ;
			
			json.put("Name", sock.name);
			json.put("Protocol", sock.protocol);
			if (sock.protocol.equals("HTTP")) {
				json.put("HttpHead", getStrHttpHead(sock));
			}
			else if (sock.protocol.equals("WEBSOCKET")) {
				json.put("PingTime", sock.pingTime);
				json.put("WsPath", sock.wsPath);
				json.put("WsProtocol", sock.wsProtocol);
			}
			else if (sock.protocol.equals("MQTT")) {
				json.put("PingTime", sock.pingTime);
				json.put("MqVersion", sock.mqVersion);
				json.put("MqClientID", sock.mqClientID);
				json.put("MqUSER", sock.mqUser);
				json.put("MqPasswd", sock.mqPasswd);
				json.put("MqSubscribeTopic", sock.mqSubscribeTopic);
				json.put("MqSubscribeQos", sock.mqSubscribeQos);
				json.put("MqPublishTopic", sock.mqPublishTopic);
				json.put("MqPublishQos", sock.mqPublishQos);
			}
			else if (sock.protocol.equals("ALI-IOT")) {
				json.put("DomainAddr", sock.domainAddr);
				json.put("ProductKey", sock.productKey);
				json.put("ProductSecret", sock.productSecret);
				json.put("DeviceName", sock.deviceName);
				json.put("DeviceSecret", sock.deviceSecret);
				json.put("AccessMode", sock.accessMode);
				json.put("UploadTopic", sock.uploadTopic);
				json.put("DownTopic", sock.downTopic);
			}
			else if (sock.protocol.equals("TCP-SERVER")) 
			{
				// For a TCP server, maxClientNum is sent under the key maxAccept.
				json.put("maxAccept", sock.maxClientNum);
			}

			// DevMac is included only when the socket has a non-blank vnetMac and a positive
			// vcomEn.
			if (!EUtil.isBlank(sock.vnetMac) && sock.vcomEn > 0) {
				json.put("DevMac", sock.vnetMac);
			}
			
			json.put("Server", sock.servAddress);
			json.put("ServerPort", sock.servPort);
			json.put("LocalPort", sock.localPort);
			json.put("KeepAlive", sock.keepAlive);
			json.put("Timeout", sock.timeOut);
			
			// On a GPort product with exactly one UART, a route of "uart" in any case, such as
			// "UART", is sent as "uart1". Any other product, UART count or route passes sock.rout
			// unchanged.
			if (DevType.isGPort(dev.status.productID) && DevType.getUartNumber(dev.status.productID) == 1 && sock.rout.equalsIgnoreCase("uart")) {
				json.put("Rout", "uart1");
			}else {
				json.put("Rout", sock.rout);
			}
			
			json.put("BufSize", sock.bufSize);
			json.put("Security", sock.security);
			json.put("SecuKey", sock.secuKey);
			json.put("ConnectMode", sock.connectMode);
			json.put("StopSerial", sock.stopSerial);
			json.put("VpTag", sock.vpTag);

			json.put("VcomEn", sock.vcomEn);

			// The TCP port is taken from the shared Prof instance, not from the socket. It is sent
			// only when the socket has vcomTcp set and the device is local.
			if (sock.vcomTcp && dev.isLocal) {
				Prof prof = Prof.sharedInstance();
				json.put("VcomTCPPort", prof.vcomTcpPort);
			}
			// VPMacList is written only for vcomEn 7 with a non-null list. A zero-length list
			// still sends an empty array.
			if (sock.vcomEn == 7 && sock.vpMacList != null) {
				JSONArray vpmacList = new JSONArray();
				for (int i = 0; i < sock.vpMacList.length; i++) {
					vpmacList.put(sock.vpMacList[i]);
				}
				json.put("VPMacList", vpmacList);
			}
			json.put("HeartBeatEn", sock.heartBeatEn ? 1 : 0);
			json.put("HeartBeatCode", sock.heartBeatSerial);
			json.put("HeartBeatTime", sock.heartBeatTime);
			// Numeric modes map to names: 0 to Disable, 1 to Link, 2 to Data, and any other value,
			// such as 3 or -1, to Both.
			if (sock.registMode == 0) {
				json.put("RegistMode", "Disable");
			}
			else if (sock.registMode == 1) {
				json.put("RegistMode", "Link");
			}
			else if (sock.registMode == 2) {
				json.put("RegistMode", "Data");
			}
			else {
				json.put("RegistMode", "Both");
			}
			json.put("RegistCode", sock.registCode);
			
			jsonPL.put("SOCK", json);
			
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("PL", jsonPL);

			info = new JcmdInfo(cid, 0, jsonCmd.toString());
			return info;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	// builds the HTTP header and makes sure it ends with an empty line
	private static String getStrHttpHead(SockSetup sockNew)
	{
		// Request line, for example httpType GET, httpPath / and httpVersion 1.1 give "GET /
		// HTTP/1.1\r\n". Even with empty parts it is nine characters long, so the four-character
		// look-back below stays in range.
		String strHead = String.format("%s %s HTTP/%s\r\n", 
				sockNew.httpType,
				sockNew.httpPath,
				sockNew.httpVersion);
		
		// httpOther is appended as given, so it holds any further header lines and their line
		// breaks.
		strHead += sockNew.httpOther;
		int len = strHead.length();
		// The test asks whether each of the last four characters is a CR or an LF. Because &&
		// binds tighter than ||, the first line reads "the last character is neither CR nor LF".
		// If all four are line-break characters in any mix, such as \r\n\r\n or \n\n\n\n, the
		// header is left as it is.
		if (strHead.charAt(len - 1) != '\r' && strHead.charAt(len -1) != '\n' ||
				(strHead.charAt(len - 2) != '\r' && strHead.charAt(len -2) != '\n') ||
				(strHead.charAt(len - 3) != '\r' && strHead.charAt(len -3) != '\n') ||
				(strHead.charAt(len - 4) != '\r' && strHead.charAt(len -4) != '\n'))
		{
			// If the text already ends in two line-break characters, one CRLF completes the blank
			// line. Example: a header ending in "Host: h\r\n" gains "\r\n", while one ending in
			// "Host: h" gains "\r\n\r\n".
			if ((strHead.charAt(len - 1) == '\r' || strHead.charAt(len -1) == '\n') &&
				(strHead.charAt(len - 2) == '\r' || strHead.charAt(len -2) == '\n'))
			{
				strHead += "\r\n";
			}
			else
			{
				strHead += "\r\n\r\n";
			}
		}
		return strHead;
	}

	/**
	 * 将指定的Modbus Device转换为Json命令
	 * 
	 * @param dev 设备对象
	 * @param modbusDevName Modbus Device设备名
	 * @return 命令
	 * @throws JSONException
	 */
	private static JSONObject deviceModbusUpdateCmd(Device dev, String modbusDevName) throws JSONException {
		JSONObject jsonPL = new JSONObject();

		// Null is returned only for a missing or empty Modbus list, and packSetModbus treats that
		// as "nothing to send".
		if (dev.modbusDevList == null || dev.modbusDevList.size() <= 0) {
			return null;
		}

		int num = dev.modbusDevList.size();
		for (int i = 0; i < num; ++i) {
			ModbusDev md = dev.modbusDevList.get(i);
			// The first exact, case-sensitive name match is used, and the break means later
			// entries with the same name are never sent.
			if (md.name.equals(modbusDevName)) {
				JSONObject jsonMd = modbusDevUpdateCmd(dev, md);
				// A blank device name gives a null jsonMd, which leaves PL empty rather than null.
				if (jsonMd != null) {
					jsonPL.put("DEVICE", jsonMd);
				}
				break;
			}
		}
		return jsonPL;
	}

	private static JSONObject modbusDevUpdateCmd(Device dev, ModbusDev md) throws JSONException {
		// A blank name makes the whole device unsendable, and the caller then omits DEVICE. Each
		// JcmdModDevConvert setter is passed dev.status.swVer together with the value.
		if (EUtil.isBlank(md.name)) {
			return null;
		} else {
			JSONObject jsonMd = new JSONObject();
			JcmdModDevConvert.setName(dev.status.swVer, jsonMd, md.name);

			JcmdModDevConvert.setDriver(dev.status.swVer, jsonMd, md.driver);
			JcmdModDevConvert.setPort(dev.status.swVer, jsonMd, md.port);
			JcmdModDevConvert.setSlaveID(dev.status.swVer, jsonMd, md.devId);

			// ModbusAttr
			if (md.getModbusAttrNum() > 0) {
				JSONArray jsonMaList = new JSONArray();
				int num = md.getModbusAttrNum();
				for (int i = 0; i < num; ++i) {
					ModbusAttr ma = md.findModbusAttr(i);
					JSONObject jsonMa = modbusAttrUpdateCmd(dev, ma);
					if (jsonMa != null) {
						jsonMaList.put(jsonMa);
					}
				}
				JcmdModDevConvert.setDataConfig(dev.status.swVer, jsonMd, jsonMaList);
			}

			// tasklist
			if (md.taskList == null || md.taskList.size() <= 0) {
				return jsonMd;
			} else {
				JSONArray jsonMtList = new JSONArray();
				int num = md.taskList.size();
				for (int i = 0; i < num; ++i) {
					ModbusTask mt = md.taskList.get(i);
					// Tasks without attributes come back null and are skipped. TaskConfig is set
					// even if that leaves the array empty.
					JSONObject jsonMt = modbusTaskUpdateCmd(dev, mt);
					if (jsonMt != null) {
						jsonMtList.put(jsonMt);
					}
				}
				JcmdModDevConvert.setTaskConfig(dev.status.swVer, jsonMd, jsonMtList);
				return jsonMd;
			}
		}
	}

	/**
	 * 用新的ModbusAttr构造一个Json
	 * 
	 * @param dev 设备对象
	 * @param ma ModbusAttr对象
	 * @return 命令， 如果名称为空，返回为空。
	 * @throws JSONException
	 */
	private static JSONObject modbusAttrUpdateCmd(Device dev, ModbusAttr ma) throws JSONException {
		// A blank name gives null, which modbusDevUpdateCmd drops from the data list. Otherwise
		// all eight attribute properties are set through JcmdModDevConvert.
		if (EUtil.isBlank(ma.name)) {
			return null;
		} else {
			JSONObject jsonMa = new JSONObject();
			JcmdModDevConvert.setName(dev.status.swVer, jsonMa, ma.name);
			JcmdModDevConvert.setDataType(dev.status.swVer, jsonMa, ma.type);
			JcmdModDevConvert.setByteOrder(dev.status.swVer, jsonMa, ma.byteOrder);
			JcmdModDevConvert.setFunction(dev.status.swVer, jsonMa, ma.funcId);
			JcmdModDevConvert.setRegisterAddr(dev.status.swVer, jsonMa, ma.registAddr);
			JcmdModDevConvert.setNumOfRegister(dev.status.swVer, jsonMa, ma.registNum);
			JcmdModDevConvert.setMax(dev.status.swVer, jsonMa, ma.max);
			JcmdModDevConvert.setMin(dev.status.swVer, jsonMa, ma.min);
			return jsonMa;
		}
	}

	/**
	 * 参数转换为Json请求
	 * 
	 * @param dev 设备对象
	 * @param mt ModbusTask对象
	 * @return Json ModbusTask，如果任务没有属性，则返回为空
	 * @throws JSONException
	 */
	private static JSONObject modbusTaskUpdateCmd(Device dev, ModbusTask mt) throws JSONException {
		// A task with a null or empty attrs array gives null, so the caller skips it instead of
		// sending a task with no data.
		if (mt.attrs == null || mt.attrs.length <= 0) {
			return null;
		}
		int num = mt.attrs.length;
		JSONObject jsonMt = new JSONObject();

		JcmdModDevConvert.setTID(dev.status.swVer, jsonMt, mt.taskId);
		JcmdModDevConvert.setInterval(dev.status.swVer, jsonMt, mt.interval);

		// attrlist
		JSONArray jsonAttrList = new JSONArray();
		for (int i = 0; i < num; ++i) {
			// Attribute entries are copied in their stored order.
			jsonAttrList.put(mt.attrs[i]);
		}

		// Data Config
		JcmdModDevConvert.setDataConfig(dev.status.swVer, jsonMt, jsonAttrList);
		return jsonMt;
	}

	/**
	 * 比较新旧设备配置，生成配置设置Json命令
	 * 
	 * @param dev 设备对象
	 * @param devNew 新设备对象
	 * @return Json命令
	 */
	private static JSONObject deviceUpdateCmd(Device dev, Device devNew) {
		JSONObject jsonPL = new JSONObject();

		try {

			// The SYS difference is computed first, and a null means no system field changed.
			JSONObject jsonSys = deviceUpdateCmdSys(dev.sysSetup, devNew.sysSetup);
			JSONObject jsonUart = null;
			// The loop runs over the new device's UART count and indexes the old array with the
			// same i, so the old device needs at least as many UARTs. It stops at the first UART
			// with changes and tags it with UartID i. Example: if UART 0 is unchanged and UARTs 1
			// and 2 both changed, only UART 1 is sent in this request.
			for (int i = 0; i < devNew.uartSetup.length; ++i) {
				jsonUart = deviceUpdateCmdUart(dev.uartSetup[i], devNew.uartSetup[i]);
				if (jsonUart != null) {
					jsonUart.put("UartID", i);
					break;
				}
			}

			// As with the UARTs, at most one socket difference is returned per call.
			JSONObject jsonSock = deviceUpdateCmdSock(dev, devNew);

			if (jsonSys != null) {
				jsonPL.put("SYS", jsonSys);
			}
			if (jsonUart != null) {
				jsonPL.put("UART", jsonUart);
			}
			if (jsonSock != null) {
				jsonPL.put("SOCK", jsonSock);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// With no section present, null tells packSetConfig to build no request.
		if (jsonPL.length() == 0) {
			return null;
		}

		return jsonPL;
	}

	/**
	 * Walks the new device's sockets in list order and matches each to the old device by name. A
	 * socket the old device lacks is appended to dev.sockSetupList and produces no command. The
	 * first socket with any difference is returned, after its status is set to Disconnect in both
	 * devices when a status entry exists. Changes to later sockets are not part of this result.
	 */
	private static JSONObject deviceUpdateCmdSock(Device dev, Device devNew) throws JSONException {
		int cnt = devNew.sockSetupList.size();
		for (int i = 0; i < cnt; ++i) {
			SockSetup sockNew = devNew.sockSetupList.get(i);
			SockSetup sockOld = dev.findSockSetup(sockNew.name);
			if (sockOld == null) {
				dev.sockSetupList.add(sockNew);
				continue;
			}

			JSONObject json = deviceUpdateCmdOneSock(dev, sockOld, sockNew);
			if (json != null) {
				SockStatus sockStatus;
				sockStatus = dev.findSockStatus(sockNew.name);
				if (sockStatus != null) {
					sockStatus.status = "Disconnect";
				}
				sockStatus = devNew.findSockStatus(sockNew.name);
				if (sockStatus != null) {
					sockStatus.status = "Disconnect";
				}
				return json;
			}
		}
		return null;
	}

	private static JSONObject deviceUpdateCmdOneSock(Device dev, SockSetup sockOld, SockSetup sockNew)
			throws JSONException {

		// If both the old and the new protocol are "off", in any case, the socket is treated as
		// unchanged even when other fields differ.
		if (sockNew.protocol.equalsIgnoreCase("off") && sockOld.protocol.equalsIgnoreCase("off")) {
			return null;
		}

		JSONObject json = new JSONObject();

		// A new protocol always sends Protocol, plus a freshly built HttpHead when the new
		// protocol is exactly "HTTP".
		if (!sockNew.protocol.equals(sockOld.protocol)) {
			json.put("Protocol", sockNew.protocol);
			if (sockNew.protocol.equals("HTTP")) {
				json.put("HttpHead", getStrHttpHead(sockNew));
			}
		}
		else {
			// http 检查
			if (sockNew.httpType != null && sockNew.httpPath != null
					&& sockNew.httpVersion != null && sockNew.httpOther != null) {
				// With the same protocol, Protocol is resent whenever one of the four HTTP header
				// parts differs. HttpHead is added only for "HTTP". The check is skipped when any
				// of the four new parts is null.
				if (!(sockNew.httpType.equals(sockOld.httpType) &&
						sockNew.httpPath.equals(sockOld.httpPath) &&
						sockNew.httpVersion.equals(sockOld.httpVersion) &&
						sockNew.httpOther.equals(sockOld.httpOther))) {
					json.put("Protocol", sockNew.protocol);
					if (sockNew.protocol.equals("HTTP")) {
						json.put("HttpHead", getStrHttpHead(sockNew));
					}
				}
			}
		}
		
		// From here the string fields are compared with equals on the new value, so they must be
		// non-null. The fields further down use Objects.equals and tolerate null on either side.
		if (!sockNew.servAddress.equals(sockOld.servAddress)) {
			json.put("Server", sockNew.servAddress);
		}
		if (sockNew.servPort != sockOld.servPort) {
			json.put("ServerPort", sockNew.servPort);
		}
		if (sockNew.localPort != sockOld.localPort) {
			json.put("LocalPort", sockNew.localPort);
		}
		if (sockNew.keepAlive != sockOld.keepAlive) {
			json.put("KeepAlive", sockNew.keepAlive);
		}
		if (sockNew.timeOut != sockOld.timeOut) {
			json.put("Timeout", sockNew.timeOut);
		}
		// The comparison uses the raw route, before the GPort mapping. So an old "uart1" and a new
		// "uart" count as a change and send "uart1" again.
		if (!sockNew.rout.equals(sockOld.rout)) {
			if (DevType.isGPort(dev.status.productID) && DevType.getUartNumber(dev.status.productID) == 1 && sockNew.rout.equalsIgnoreCase("uart")) {
				json.put("Rout", "uart1");
			}else {
				json.put("Rout", sockNew.rout);
			}
		}
		if (sockNew.bufSize != sockOld.bufSize) {
			json.put("BufSize", sockNew.bufSize);
		}
		if (!sockNew.security.equals(sockOld.security)) {
			json.put("Security", sockNew.security);
		}
		if (!sockNew.secuKey.equals(sockOld.secuKey)) {
			json.put("SecuKey", sockNew.secuKey);
		}
		if (sockNew.heartBeatEn != sockOld.heartBeatEn) {
			json.put("HeartBeatEn", sockNew.heartBeatEn ? 1 : 0);
		}
		if (!sockNew.heartBeatSerial.equals(sockOld.heartBeatSerial)) {
			json.put("HeartBeatCode", sockNew.heartBeatSerial);
		}
		if (!sockNew.connectMode.equals(sockOld.connectMode)) {
			json.put("ConnectMode", sockNew.connectMode);
		}
		if (!sockNew.stopSerial.equals(sockOld.stopSerial)) {
			json.put("StopSerial", sockNew.stopSerial);
		}
		if (!sockNew.vpTag.equals(sockOld.vpTag)) {
			json.put("VpTag", sockNew.vpTag);
		}

		// The MAC list is sent only together with a change of vcomEn to 7. A changed list with
		// vcomEn unchanged is not written.
		if (sockNew.vcomEn != sockOld.vcomEn) {
			json.put("VcomEn", sockNew.vcomEn);
			if (sockNew.vcomEn == 7 && sockNew.vpMacList != null) {
				JSONArray vpmacList = new JSONArray();
				for (int i = 0; i < sockNew.vpMacList.length; i++) {
					vpmacList.put(sockNew.vpMacList[i]);
				}
				json.put("VPMacList", vpmacList);
			}
		}

		if (sockNew.heartBeatTime != sockOld.heartBeatTime) {
			json.put("HeartBeatTime", sockNew.heartBeatTime);
		}

		// The same number-to-name mapping as in packAddSock: 0 Disable, 1 Link, 2 Data, anything
		// else Both.
		if (sockNew.registMode != sockOld.registMode) {
			if (sockNew.registMode == 0) {
				json.put("RegistMode", "Disable");
			}
			else if (sockNew.registMode == 1) {
				json.put("RegistMode", "Link");
			}
			else if (sockNew.registMode == 2) {
				json.put("RegistMode", "Data");
			}
			else {
				json.put("RegistMode", "Both");
			}
		}

		if (!sockNew.registCode.equals(sockOld.registCode)) {
			json.put("RegistCode", sockNew.registCode);
		}

		if (sockNew.dataTagEn != sockOld.dataTagEn) {
			json.put("DataTagEn", sockNew.dataTagEn ? 1 : 0);
		}

		if (!sockNew.dataTag.equals(sockOld.dataTag)) {
			json.put("DataTag", sockNew.dataTag);
		}

		if (sockNew.maxClientNum != sockOld.maxClientNum) {
			json.put("maxAccept", sockNew.maxClientNum);
		}

		if (sockNew.gpioEn != sockOld.gpioEn) {
			json.put("GPIO_EN", sockNew.gpioEn ? 1 : 0);
		}

		if (sockNew.prefixLen != sockOld.prefixLen) {
			json.put("PrefixLen", sockNew.prefixLen);
		}
		if (sockNew.prefixCode != sockOld.prefixCode) {
			json.put("PrefixCode", sockNew.prefixCode);
		}
		if (sockNew.suffixLen != sockOld.suffixLen) {
			json.put("SuffixLen", sockNew.suffixLen);
		}
		if (sockNew.suffixCode != sockOld.suffixCode) {
			json.put("SuffixCode", sockNew.suffixCode);
		}
		if (sockNew.pingTime != sockOld.pingTime) {
			json.put("PingTime", sockNew.pingTime);
		}
		if (!Objects.equals(sockNew.wsPath, sockOld.wsPath)) {
			json.put("WsPath", sockNew.wsPath);
		}
		if (!Objects.equals(sockNew.wsProtocol, sockOld.wsProtocol)) {
			json.put("WsProtocol", sockNew.wsProtocol);
		}
		if (sockNew.mqVersion != sockOld.mqVersion) {
			json.put("MqVersion", sockNew.mqVersion);
		}
		if (!Objects.equals(sockNew.mqClientID, sockOld.mqClientID)) {
			json.put("MqClientID", sockNew.mqClientID);
		}

		if (!Objects.equals(sockNew.mqUser, sockOld.mqUser)) {
			json.put("MqUSER", sockNew.mqUser);
		}

		if (!Objects.equals(sockNew.mqPasswd, sockOld.mqPasswd)) {
			json.put("MqPasswd", sockNew.mqPasswd);
		}

		if (!Objects.equals(sockNew.mqSubscribeTopic, sockOld.mqSubscribeTopic)) {
			json.put("MqSubscribeTopic", sockNew.mqSubscribeTopic);
		}

		if (sockNew.mqSubscribeQos != sockOld.mqSubscribeQos) {
			json.put("MqSubscribeQos", sockNew.mqSubscribeQos);
		}

		if (!Objects.equals(sockNew.mqPublishTopic, sockOld.mqPublishTopic)) {
			json.put("MqPublishTopic", sockNew.mqPublishTopic);
		}

		if (sockNew.mqPublishQos != sockOld.mqPublishQos) {
			json.put("MqPublishQos", sockNew.mqPublishQos);
		}

		if (!Objects.equals(sockNew.domainAddr, sockOld.domainAddr)) {
			json.put("DomainAddr", sockNew.domainAddr);
		}

		if (!Objects.equals(sockNew.productKey, sockOld.productKey)) {
			json.put("ProductKey", sockNew.productKey);
		}

		if (!Objects.equals(sockNew.productSecret, sockOld.productSecret)) {
			json.put("ProductSecret", sockNew.productSecret);
		}

		if (!Objects.equals(sockNew.deviceName, sockOld.deviceName)) {
			json.put("DeviceName", sockNew.deviceName);
		}

		if (!Objects.equals(sockNew.deviceSecret, sockOld.deviceSecret)) {
			json.put("DeviceSecret", sockNew.deviceSecret);
		}

		// AccessMode is sent only for an ALI-IOT socket, in any case, when the value changed and
		// is 1 or 2. A change to 0 or 3 is not sent.
		if (sockNew.protocol.equalsIgnoreCase("ALI-IOT")) {
			if (sockNew.accessMode != sockOld.accessMode && sockNew.accessMode >= 1 && sockNew.accessMode <= 2) {
				json.put("AccessMode", sockNew.accessMode);
			}
		}

		if (!Objects.equals(sockNew.uploadTopic, sockOld.uploadTopic)) {
			json.put("UploadTopic", sockNew.uploadTopic);
		}

		if (!Objects.equals(sockNew.downTopic, sockOld.downTopic)) {
			json.put("DownTopic", sockNew.downTopic);
		}
		
		// Name is added after the emptiness check, so the name alone never makes a socket count as
		// changed.
		if (json.length() == 0) {
			return null;
		}
		json.put("Name", sockNew.name);
		return json;

	}

	/**
	 * 比较新旧Uart参数，生成Json对象
	 * 
	 * @param uartOld 旧Uart参数
	 * @param uartNew 新Uart参数
	 * @return UART的Json，如果没有变化，返回为空
	 * @throws JSONException
	 */
	private static JSONObject deviceUpdateCmdUart(UartSetup uartOld, UartSetup uartNew) throws JSONException {
		// Each key is added only when its field differs between the two UART setups, and null
		// results when none differs.
		JSONObject json = new JSONObject();
		if (uartNew.baudrate != uartOld.baudrate) {
			json.put("Baudrate", uartNew.baudrate);
		}
		if (uartNew.databits != uartOld.databits) {
			json.put("Databits", uartNew.databits);
		}
		if (uartNew.stopbits != uartOld.stopbits) {
			json.put("Stopbits", uartNew.stopbits);
		}
		if (!uartNew.parity.equals(uartOld.parity)) {
			json.put("Parity", uartNew.parity);
		}
		if (uartNew.flowCtrl != uartOld.flowCtrl) {
			// The flow control value goes out in the form produced by DevHelper.cnvFromFlowCtrl,
			// not as the stored field.
			json.put("FlowCtrl", DevHelper.cnvFromFlowCtrl(uartNew.flowCtrl));
		}
		if (uartNew.bufSize != uartOld.bufSize) {
			json.put("BufSize", uartNew.bufSize);
		}
		if (!uartNew.proto.equals(uartOld.proto)) {
			json.put("UartProto", uartNew.proto);
		}
		if (uartNew.gapTime != uartOld.gapTime) {
			json.put("GapTime", uartNew.gapTime);
		}
		if (uartNew.frameLen != uartOld.frameLen) {
			json.put("FrameLen", uartNew.frameLen);
		}
		if (uartNew.frameTime != uartOld.frameTime) {
			json.put("FrameTime", uartNew.frameTime);
		}
		if (uartNew.tagEn != uartOld.tagEn) {
			json.put("TagEnable", uartNew.tagEn ? 1 : 0);
		}
		if (uartNew.tagStart != uartOld.tagStart) {
			// Tag bytes are written as uppercase hex of at least two digits, for example 10
			// becomes "0A" and 255 becomes "FF". The same format is used for Xon and Xoff below.
			json.put("TagHead", String.format("%02X", uartNew.tagStart));
		}
		if (uartNew.tagEnd != uartOld.tagEnd) {
			json.put("TagTail", String.format("%02X", uartNew.tagEnd));
		}
		if (uartNew.swFlowCtrl != uartOld.swFlowCtrl) {
			json.put("SoftwareFlowCtrl", uartNew.swFlowCtrl ? 1 : 0);
		}
		if (uartNew.xon != uartOld.xon) {
			json.put("Xon", String.format("%02X", uartNew.xon));
		}
		if (uartNew.xoff != uartOld.xoff) {
			json.put("Xoff", String.format("%02X", uartNew.xoff));
		}
		if (!uartNew.cliGetin.equals(uartOld.cliGetin)) {
			json.put("CliGetIn", uartNew.cliGetin);
		}
		if (!uartNew.serialString.equals(uartOld.serialString)) {
			json.put("SerailString", uartNew.serialString);
		}
		if (uartNew.cliWaitTime != uartOld.cliWaitTime) {
			json.put("CliWaitTime", uartNew.cliWaitTime);
		}

		if (uartNew.heartBeatTime != uartOld.heartBeatTime) {
			json.put("HeartBeatTime", uartNew.heartBeatTime);
		}

		if (uartNew.heartBeatMode != uartOld.heartBeatMode) {
			// A mode of 0 is sent as "always", and every other value is sent as "burst".
			json.put("HeartBeatMode", uartNew.heartBeatMode == 0 ? "always" : "burst");
		}

		if (uartNew.heartBeatType != uartOld.heartBeatType) {
			// A type of 1 is sent as "ASCII", and every other value is sent as "HEX".
			json.put("HeartBeatType", uartNew.heartBeatType == 1 ? "ASCII" : "HEX");
		}

		if (!uartNew.heartBeatCode.equals(uartOld.heartBeatCode)) {
			json.put("HeartBeatCode", uartNew.heartBeatCode);
		}
		if (json.length() == 0) {
			return null;
		}
		return json;
	}

	/**
	 * 比较新旧SYS参数，生成Json
	 * 
	 * @param sysOld 旧SysSetup对象
	 * @param sysNew 新SysSetup对象
	 * @return SYS部分的Json，如果没有变化，返回为空
	 * @throws JSONException
	 */
	private static JSONObject deviceUpdateCmdSys(SysSetup sysOld, SysSetup sysNew) throws JSONException {
		JSONObject json = new JSONObject();
		// The string fields are compared with equals on the new value, so the new SysSetup must
		// have them non-null. ntpServer is the one string that is null-checked first.
		if (!sysNew.user.equals(sysOld.user)) {
			json.put("User", sysNew.user);
		}
		if (!sysNew.password.equals(sysOld.password)) {
			json.put("Password", sysNew.password);
		}
		if (!sysNew.hostName.equals(sysOld.hostName)) {
			json.put("HostName", sysNew.hostName);
		}
		// bTmp records that the static address block has already been written, so the per-field
		// comparisons below are skipped.
		boolean bTmp = false;
		if (sysNew.dhcpEn != sysOld.dhcpEn) {
			json.put("DhcpEn", sysNew.dhcpEn ? 1 : 0);
			// Turning DHCP off sends all four static settings, even unchanged ones. Example: DHCP
			// changes from on to off with the same IP gives DhcpEn 0, IpAddr, Mask, GateWay and
			// Dns. Turning DHCP on, or leaving it unchanged, falls through to the per-field
			// checks.
			if (!sysNew.dhcpEn) {
				json.put("IpAddr", sysNew.ipAddress);
				json.put("Mask", sysNew.mask);
				json.put("GateWay", sysNew.gateWay);
				json.put("Dns", sysNew.dns);
				bTmp = true;
			}
		}
		if (!bTmp) {
			if (!sysNew.ipAddress.equals(sysOld.ipAddress)) {
				json.put("IpAddr", sysNew.ipAddress);
			}
			if (!sysNew.mask.equals(sysOld.mask)) {
				json.put("Mask", sysNew.mask);
			}
			if (!sysNew.gateWay.equals(sysOld.gateWay)) {
				json.put("GateWay", sysNew.gateWay);
			}
			if (!sysNew.dns.equals(sysOld.dns)) {
				json.put("Dns", sysNew.dns);
			}
		}
		if (sysNew.telnetEn != sysOld.telnetEn) {
			json.put("TelnetEn", sysNew.telnetEn ? 1 : 0);
		}
		if (sysNew.telnetPort != sysOld.telnetPort) {
			json.put("TelnetPort", sysNew.telnetPort);
		}
		if (sysNew.telnetEcho != sysOld.telnetEcho) {
			json.put("TelnetEcho", sysNew.telnetEcho ? 1 : 0);
		}
		if (sysNew.webEn != sysOld.webEn) {
			json.put("WebEn", sysNew.webEn ? 1 : 0);
		}
		if (sysNew.webPort != sysOld.webPort) {
			json.put("WebPort", sysNew.webPort);
		}
		if (sysNew.ipv6En != sysOld.ipv6En) {
			json.put("Ipv6En", sysNew.ipv6En ? 1 : 0);
		}
		if (!sysNew.ipv6Addr.equals(sysOld.ipv6Addr)) {
			json.put("Ipv6Addr", sysNew.ipv6Addr);
		}
		if (sysNew.ipv6DhcpEn != sysOld.ipv6DhcpEn) {
			json.put("Ipv6DhcpEn", sysNew.ipv6DhcpEn ? 1 : 0);
		}

		if (sysNew.ntpEn != sysOld.ntpEn) {
			json.put("ntpEn", sysNew.ntpEn ? 1 : 0);
		}
		// A null new NTP server is never sent, even if the old one was set.
		if (sysNew.ntpServer != null && !sysNew.ntpServer.equals(sysOld.ntpServer)) {
			json.put("ntpServer", sysNew.ntpServer);
		}
		if (sysNew.ntpPort != sysOld.ntpPort) {
			json.put("ntpPort", sysNew.ntpPort);
		}
		if (sysNew.ntpGmt != sysOld.ntpGmt) {
			json.put("ntpGmt", sysNew.ntpGmt);
		}
		if (sysNew.hideSsid != sysOld.hideSsid) {
			json.put("WiFiHideSSID", sysNew.hideSsid ? 1 : 0);
		}

		// ethWan 0 maps to WAN and 1 to LAN, and any other value maps to 2LAN.
		if (sysNew.ethWan != sysOld.ethWan) {
			if (sysNew.ethWan == 0) {
				json.put("EthernetMode", "WAN");
			} else if (sysNew.ethWan == 1) {
				json.put("EthernetMode", "LAN");
			} else {
				json.put("EthernetMode", "2LAN");
			}
		}
		if (sysNew.wifiRoadmingEn != sysOld.wifiRoadmingEn) {
			json.put("WiFiRoamingEn", sysNew.wifiRoadmingEn ? 1 : 0);
		}
		if (sysNew.scanRssiThreshold != sysOld.scanRssiThreshold) {
			json.put("ScanRSSIThreshold", sysNew.scanRssiThreshold);
		}
		if (sysNew.connectRssiThreshold != sysOld.connectRssiThreshold) {
			json.put("ConnectRSSIThreshold", sysNew.connectRssiThreshold);
		}
		if (!sysNew.networkMode.equals(sysOld.networkMode)) {
			json.put("NetworkMode", sysNew.networkMode);
		}
		// WiFiOff accompanies every WiFiMode change: it is 1 for "OFF" in any case and 0 for every
		// other mode.
		if (!sysNew.wifiMode.equals(sysOld.wifiMode)) {
			json.put("WiFiMode", sysNew.wifiMode);
			if (sysNew.wifiMode.equalsIgnoreCase("OFF")) {
				json.put("WiFiOff", 1);
			}
			else {
				json.put("WiFiOff", 0);
			}
		}
		if (!sysNew.wifiAPSSID.equals(sysOld.wifiAPSSID)) {
			json.put("WiFiAPSSID", sysNew.wifiAPSSID);
		}
		if (!sysNew.wifiAPKey.equals(sysOld.wifiAPKey)) {
			json.put("WiFiAPKey", sysNew.wifiAPKey);
		}
		if (!sysNew.wifiStaSSID.equals(sysOld.wifiStaSSID)) {
			json.put("WiFiSTASSID", sysNew.wifiStaSSID);
		}
		if (!sysNew.wifiStaKey.equals(sysOld.wifiStaKey)) {
			json.put("WiFiSTAKey", sysNew.wifiStaKey);
		}
		if (!sysNew.lanIpAddr.equals(sysOld.lanIpAddr)) {
			json.put("LanIpAddress", sysNew.lanIpAddr);
		}
		if (!sysNew.lanMarsk.equals(sysOld.lanMarsk)) {
			json.put("LanMarsk", sysNew.lanMarsk);
		}
		if (sysNew.lanDhcpEn != sysOld.lanDhcpEn) {
			json.put("LanDhcpEn", sysNew.lanDhcpEn ? 1 : 0);
		}
		if (!sysNew.apn.equals(sysOld.apn)) {
			json.put("APN", sysNew.apn);
		}
		if (sysNew.apnAuth != sysOld.apnAuth) {
			json.put("APNAuth", sysNew.apnAuth);
		}
		if (!sysNew.apnUser.equals(sysOld.apnUser)) {
			json.put("APNUser", sysNew.apnUser);
		}
		if (!sysNew.apnPasswrod.equals(sysOld.apnPasswrod)) {
			json.put("APNPasswd", sysNew.apnPasswrod);
		}
		if (!sysNew.smsId.equals(sysOld.smsId)) {
			json.put("SMSID", sysNew.smsId);
		}
		if (!sysNew.smsPhone.equals(sysOld.smsPhone)) {
			json.put("SMSPhone", sysNew.smsPhone);
		}
		if (sysNew.smsStatus != sysOld.smsStatus) {
			json.put("SMSStatus", sysNew.smsStatus);
		}
		if (sysNew.vpnEn != sysOld.vpnEn) {
			json.put("VPN", sysNew.vpnEn ? 1 : 0);
		}
		if (!sysNew.pptpServer.equals(sysOld.pptpServer)) {
			json.put("PptpServer", sysNew.pptpServer);
		}
		if (!sysNew.pptpUser.equals(sysOld.pptpUser)) {
			json.put("PptpUser", sysNew.pptpUser);
		}
		if (!sysNew.pptpPassword.equals(sysOld.pptpPassword)) {
			json.put("PptpPasswd", sysNew.pptpPassword);
		}
		if (!sysNew.welCome.equals(sysOld.welCome)) {
			json.put("Welcome", sysNew.welCome);
		}

		if (sysNew.sleepEn != sysOld.sleepEn) {
			json.put("Sleep", sysNew.sleepEn ? "on" : "off");
		}
		if (sysNew.sleepTime != sysOld.sleepTime) {
			json.put("SleepTM", sysNew.sleepTime);
		}

		if (sysNew.mqttEn != sysOld.mqttEn) {
			json.put("MQTT", sysNew.mqttEn ? 1 : 0);
		}

		if (!sysNew.mqttServer.equals(sysOld.mqttServer)) {
			json.put("MqttServer", sysNew.mqttServer);
		}
		if (sysNew.mqttServerPort != sysOld.mqttServerPort) {
			json.put("MqttServerPort", sysNew.mqttServerPort);
		}
		if (!sysNew.mqttUserName.equals(sysOld.mqttUserName)) {
			json.put("MqttUserName", sysNew.mqttUserName);
		}
		if (!sysNew.mqttPassword.equals(sysOld.mqttPassword)) {
			json.put("MqttPassword", sysNew.mqttPassword);
		}
		if (!sysNew.mqttAccount.equals(sysOld.mqttAccount)) {
			json.put("MqttAccount", sysNew.mqttAccount);
		}
		if (!sysNew.mqttGateWayId.equals(sysOld.mqttGateWayId)) {
			json.put("MqttGatewayID", sysNew.mqttGateWayId);
		}
		
		if (!sysNew.gpsHead.equals(sysOld.gpsHead)) {
			json.put("GpsHead", sysNew.gpsHead);
		}
		if (sysNew.gpsInterval != sysOld.gpsInterval) {
			json.put("GpsInter", sysNew.gpsInterval);
		}
		if (!sysNew.iotStart.equals(sysOld.iotStart)) {
			json.put("IOTStartTime", sysNew.iotStart);
		}
		if (!sysNew.iotEnd.equals(sysOld.iotEnd)) {
			json.put("IOTEndTime", sysNew.iotEnd);
		}
		if (sysNew.wifiAPCh != sysOld.wifiAPCh) {
			json.put("WiFiAPCH", sysNew.wifiAPCh);
		}
		// The coordinates are doubles, so they are compared through EUtil.doubleEqual rather than
		// with !=.
		if (!EUtil.doubleEqual(sysNew.longitude, sysOld.longitude)) {
			json.put("Longitude", sysNew.longitude);
		}
		if (!EUtil.doubleEqual(sysNew.latitude, sysOld.latitude)) {
			json.put("Latitude", sysNew.latitude);
		}
		if (!sysNew.webLang.equals(sysOld.webLang)) {
			json.put("Lang", sysNew.webLang);
		}
		if (sysNew.didoctrl1 != sysOld.didoctrl1) {
			json.put("DiDoCtrl_1", sysNew.didoctrl1 ? 1 : 0);
		}
		if (sysNew.didoctrl2 != sysOld.didoctrl2) {
			json.put("DiDoCtrl_2", sysNew.didoctrl2 ? 1 : 0);
		}
		
		if (sysNew.outRuleType != sysOld.outRuleType) {
			json.put("OutRuleType", sysNew.outRuleType);
		}
		
		if (sysNew._4G_Only != sysOld._4G_Only) {
			json.put("4GOnly", sysNew._4G_Only ? 1 : 0);
		}
		
		if (sysNew.offlineBuffer != sysOld.offlineBuffer) {
			json.put("OffLineDataBuffer", sysNew.offlineBuffer ? 1 : 0);
		}
		
		if (sysNew.modbusTime != sysOld.modbusTime) {
			json.put("ModbusTime", sysNew.modbusTime);
		}
		
		if (sysNew.smartConfig != sysOld.smartConfig) {
			json.put("SmartConfig", sysNew.smartConfig);
		}
		
		// A change of either the enable flag or the code resends SimPinEn. The code itself goes
		// out only while enabled, so changing the code of a disabled PIN sends just SimPinEn 0.
		if (sysNew.simPinEn != sysOld.simPinEn || !sysNew.simPinCode.equals(sysOld.simPinCode)) {
			json.put("SimPinEn", sysNew.simPinEn ? 1 : 0);
			if (sysNew.simPinEn) {
				json.put("SimPin", sysNew.simPinCode);
			}
		}
		
		// Null tells deviceUpdateCmd to leave SYS out of the payload.
		if (json.length() == 0) {
			return null;
		}
		return json;
	}

}

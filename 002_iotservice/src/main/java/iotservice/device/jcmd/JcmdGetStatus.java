package iotservice.device.jcmd;

import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.setup.SockStatus;
import iotservice.device.setup.Status;
import iotservice.device.setup.modbus.ModbusStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get-status request (CID 10001, JCMD 1) whose "PL" array lists the sections wanted, and the
 * parse of the 10002 reply into dev.status. Reply sections, each optional:
 * <pre>
 * "SYS":  {SystemTime, Uptime, FreeMem, MaxBlock, HostName, DhcpEn, IpAddr, Mask, GateWay, Dns, MAC, CfgProtect}
 * "UART": [{UartID, UartCfg:"baud,data,stop,parity", RxCnt, TxCnt}]
 * "SOCK": [{Name, Protocol, Status:"Connect"|"Disconnect"}]
 * "WIFI": {Mode, Status, Rssi}
 * "GSM":  {Connect, Gslq, Sleep, ModuleSN, ICCID, IMEI, IMSI, CNum, 4GEnable, SimReady, Radio, Signal, Gver}
 * "GPS":  {Longitude, Latitude}
 * "DEVICE": [{Name, Status}]   (Modbus devices)
 * </pre>
 */
public class JcmdGetStatus {

	public static JcmdInfo pack(Device dev) {
		JSONArray jsonPL = new JSONArray();
		jsonPL.put("SYS");
		jsonPL.put("UART");
		jsonPL.put("SOCK");
		String pid = dev.status.productID;
		if (pid != null) {
			if (DevType.isSupportWifi(pid))
				jsonPL.put("WIFI");
			if (DevType.isGPort(pid) || DevType.isSupportMobileNet(pid))
				jsonPL.put("GSM");
			if (DevType.gpsSupport(pid))
				jsonPL.put("GPS");
		}
		return JcmdInfo.request(Jcmd.JCMD_GET_STATE_REQ, jsonPL);
	}

	/**
	 * Asks only for the Modbus devices' state; null for products without Modbus.
	 */
	public static JcmdInfo packModbus(Device dev) {
		if (dev.status.productID == null || !DevType.isSupportModbus(dev.status.productID))
			return null;
		JSONArray jsonPL = new JSONArray();
		jsonPL.put("DEVICE");
		return JcmdInfo.request(Jcmd.JCMD_GET_STATE_REQ, jsonPL);
	}

	/**
	 * Sections present in the reply replace what dev.status held for them; keys missing inside a
	 * section keep their old values. The socket and Modbus lists are rebuilt from the reply.
	 */
	public static JcmdInfo parse(JcmdInfo info, Device dev, JSONObject jsonPL) throws JSONException {
		Status st = dev.status;
		if (jsonPL.has("SYS")) {
			JSONObject sys = jsonPL.getJSONObject("SYS");
			st.systemTime = sys.optString("SystemTime", st.systemTime);
			st.upTime = sys.optString("Uptime", st.upTime);
			st.freeMemory = sys.optInt("FreeMem", st.freeMemory);
			st.maxBlockSize = sys.optInt("MaxBlock", st.maxBlockSize);
			st.hostName = sys.optString("HostName", st.hostName);
			if (sys.has("DhcpEn"))
				st.dhcpEn = sys.getInt("DhcpEn") == 1;
			st.ipAddress = sys.optString("IpAddr", st.ipAddress);
			st.mask = sys.optString("Mask", st.mask);
			st.gateWay = sys.optString("GateWay", st.gateWay);
			st.dns = sys.optString("Dns", st.dns);
			st.mac = sys.optString("MAC", st.mac);
			if (sys.has("CfgProtect"))
				st.cfgProtected = sys.getInt("CfgProtect") == 1;
		}
		if (jsonPL.has("UART")) {
			JSONArray uarts = jsonPL.getJSONArray("UART");
			for (int i = 0; i < uarts.length(); i++) {
				JSONObject u = uarts.getJSONObject(i);
				int id = u.optInt("UartID", i);
				// A UART the product does not have is ignored.
				if (st.uartStatus != null && id >= 0 && id < st.uartStatus.length && st.uartStatus[id] != null) {
					st.uartStatus[id].uartCfg = u.optString("UartCfg", st.uartStatus[id].uartCfg);
					st.uartStatus[id].rxCnt = u.optLong("RxCnt", st.uartStatus[id].rxCnt);
					st.uartStatus[id].txCnt = u.optLong("TxCnt", st.uartStatus[id].txCnt);
				}
			}
		}
		if (jsonPL.has("SOCK")) {
			JSONArray socks = jsonPL.getJSONArray("SOCK");
			dev.deleteSocket(false);
			for (int i = 0; i < socks.length(); i++) {
				JSONObject s = socks.getJSONObject(i);
				if (!s.has("Name"))
					continue;
				SockStatus ss = new SockStatus(s.getString("Name"));
				ss.protocol = s.optString("Protocol", "");
				ss.status = s.optString("Status", "Disconnect");
				dev.updateSockStatus(ss);
			}
		}
		if (jsonPL.has("WIFI")) {
			JSONObject wifi = jsonPL.getJSONObject("WIFI");
			st.wifiMode = wifi.optString("Mode", st.wifiMode);
			st.wifiStatus = wifi.optString("Status", st.wifiStatus);
			st.wifiRssi = wifi.optInt("Rssi", st.wifiRssi);
		}
		if (jsonPL.has("GSM")) {
			JSONObject gsm = jsonPL.getJSONObject("GSM");
			if (gsm.has("Connect"))
				st.gsmConnect = gsm.getInt("Connect") == 1;
			st.gslq = gsm.optInt("Gslq", st.gslq);
			if (gsm.has("Sleep"))
				st.sleepEn = gsm.getInt("Sleep") == 1;
			st.moduleSN = gsm.optString("ModuleSN", st.moduleSN);
			st.iccid = gsm.optString("ICCID", st.iccid);
			st.imei = gsm.optString("IMEI", st.imei);
			st.imsi = gsm.optString("IMSI", st.imsi);
			st.cNum = gsm.optString("CNum", st.cNum);
			st._4GEnable = gsm.optInt("4GEnable", st._4GEnable);
			if (gsm.has("SimReady"))
				st.simReady = gsm.getInt("SimReady") == 1;
			st.radio = gsm.optString("Radio", st.radio);
			st._4GSignal = gsm.optInt("Signal", st._4GSignal);
			st.gver = gsm.optString("Gver", st.gver);
		}
		if (jsonPL.has("GPS")) {
			JSONObject gps = jsonPL.getJSONObject("GPS");
			st.longitude = gps.optDouble("Longitude", st.longitude);
			st.latitude = gps.optDouble("Latitude", st.latitude);
		}
		if (jsonPL.has("DEVICE")) {
			JSONArray mds = jsonPL.getJSONArray("DEVICE");
			ArrayList<ModbusStatus> list = new ArrayList<ModbusStatus>();
			for (int i = 0; i < mds.length(); i++) {
				JSONObject m = mds.getJSONObject(i);
				ModbusStatus ms = new ModbusStatus();
				ms.name = m.optString("Name", "");
				ms.status = m.optString("Status", "");
				list.add(ms);
			}
			st.modbusStatusList = list;
		}
		return info;
	}
}

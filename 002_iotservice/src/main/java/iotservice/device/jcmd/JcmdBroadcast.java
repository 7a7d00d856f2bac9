/*
 * Builds the agent announcement text from the Prof singleton settings, and applies an agent
 * broadcast that a device received to that Device's status. pack writes fixed flags, the server
 * address with a fallback, and up to 70 local LVPath MACs from VPathManager, returning null on
 * JSONException. parse copies each optional field that is present, reallocates the per-UART arrays
 * only when the product type changes, and always marks the device local and online.
 */
package iotservice.device.jcmd;

import iotservice.IOTService;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.setup.UartSetup;
import iotservice.device.setup.UartStatus;
import iotservice.device.vpath.VPathManager;
import iotservice.main.Prof;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class JcmdBroadcast {
	
	//打包Jcmd组播数据
	public static String pack(String connMode, String strIp, String mac)
	{
		Prof prof = Prof.sharedInstance();
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Agent", 0);					//表征服务代理的数据
			jsonObject.put("Type", prof.type);				//产品的PID
			jsonObject.put("Version", IOTService.version);		//服务器agent的版本号
			jsonObject.put("ServEn", prof.servEn ? 1 : 0); 		//服务器Agent的服务器代理的使用
			
			String servIp = EUtil.getServerIp(strIp);
			if(servIp == null)
				servIp = "0.0.0.0";
			jsonObject.put("ServAddr", servIp); //服务器ip
			if(mac!=null)
				jsonObject.put("DevMac", mac);
			jsonObject.put("PasswordEn", prof.pwdEn ? 1 : 0);	//密码的使用方式
			jsonObject.put("ClientEn", prof.clientEn ? 1 : 0);  //允许client数据穿透
			jsonObject.put("Zone", prof.zone);
			jsonObject.put("ConnectMode", connMode);
			jsonObject.put("ServPort", 0);//Server port for device connect
			
			//把本地LVPath取出来（连接在网关上的LVPath的Mac地址）
			VPathManager vpMan = VPathManager.sharedInstance();
			List<String> lvpList = vpMan.getLocalMacList();
			//只放置连接在同一个网关上的子设备，最多70个
			if(lvpList != null && lvpList.size() > 0){
				JSONArray LVPath = new JSONArray();
				int num = lvpList.size();
				// With 100 local MACs, only the first 70 in getLocalMacList order are sent; LVPath
				// is left out when the list is empty.
				if(num > 70)
					num = 70;
				
				for(int i = 0; i < num; i++){
					LVPath.put(lvpList.get(i));
				}
				jsonObject.put("LVPath", LVPath);
			}
			
			String cmd = jsonObject.toString();
			return cmd;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	//解析Jcmd广播数据
	public static JcmdInfo parse(JSONObject json, Device dev)
	{
		try {
			// A missing or non-integer Agent is caught below, and a success info is still
			// returned.
			int agent = json.getInt("Agent");
			if(agent == 0)
			{
				if(json.has("Type")){
					String pid = json.getString("Type");
					// The arrays are rebuilt only when the type differs from the stored one; this
					// replaces any earlier UartSetup, while a repeated Type keeps the existing
					// arrays.
					if(dev.status.productID == null || !dev.status.productID.equals(pid)){
						dev.status.productID = json.getString("Type");
						//根据pid中的uart端口的个数，重新分配UartStatus和UartSetup对象[dev.status.uartStatus][dev.uartSetup]
						int uartNo = DevType.getUartNumber(dev.status.productID);
						dev.status.uartStatus = new UartStatus[uartNo];
						dev.uartSetup = new UartSetup[uartNo];
						for(int i = 0; i < uartNo; i++){
							dev.status.uartStatus[i] = new UartStatus();
							dev.uartSetup[i] = new UartSetup();
						}
					}
					
				}
				//设备的客户ID
				if(json.has("CustomerID"))
					dev.status.custID = json.getString("CustomerID");
				
				//设备的文件名字或者主机名
				if(json.has("HostName"))
					dev.status.hostName = json.getString("HostName");
				
				//设备的版本号
				if(json.has("Version"))
					dev.status.swVer = json.getString("Version");

				//设备的启动时间
				if(json.has("Uptime"))
					dev.status.upTime = json.getString("Uptime");
				//设备的物理地址
				if(json.has("MAC"))
					dev.status.mac = json.getString("MAC");
				//是否联网
				if(json.has("State"))
					dev.status.jcmdState = json.getString("State");
				//区域代码
				if(json.has("Zone"))
					dev.status.zone = json.getString("Zone");
				// Every Agent 0 broadcast marks the device local and online and stamps the time,
				// even when no optional field was present.
				dev.isLocal = true;
				dev.status.position = "Local";
				dev.isOnline = true;
				dev.lastLocalTime = EUtil.getNowMillis();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Returned regardless of the Agent value or any parse failure.
		return new JcmdInfo(Jcmd.JCMD_BROADCAST, Jcmd.JCMD_ERR_SUCCUSS, null);
	}
}

/*
 * Fetches one page of devices from the remote service over HTTP and merges each entry into the
 * DevManager registry. The request carries serviceKey, pageNum and pageSize, and the "data" array
 * of the JSON reply is walked entry by entry. An unknown MAC becomes a new remote device. A device
 * that is local and online only gets its WAN IP refreshed. Any other known device is overwritten
 * with the remote state, and an alarm mail is sent when it goes from online to offline. The return
 * value depends only on how many entries the page held.
 */
package iotservice.device;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import iotservice.itf.ItfHttp;
import iotservice.main.Prof;
import iotservice.protocol.BridgeProtoInfo;

import java.util.HashMap;
import java.util.Map;

import util.EUtil;
import util.Lang;
import util.MailSend;

public class AddDevice{

	/**
	 * page and pageSize are passed through as strings unchanged; the service key always comes from
	 * Prof.iotServId.
	 */
	public static BridgeProtoInfo addDeviceList(String page, String pageSize) {

		Prof prof = Prof.sharedInstance();
		
		Map<String, String> map = new HashMap<>();
		
		map.put("serviceKey", prof.iotServId);
		map.put("pageNum", page);
		map.put("pageSize", pageSize);
	
		// The URL is built from the Prof address and web port with no scheme added here, so
		// dalnoVelAddress must already carry whatever ItfHttp.get expects.
		String url = prof.dalnoVelAddress + ":" + prof.dalnoVelWebPort + "/device/getDeviceList";
		String respStr = ItfHttp.get(url, map);
		
		JSONObject respObj = (JSONObject) JSONObject.parse(respStr);
		JSONArray devList = respObj.getJSONArray("data");
		for(int i=0;i<devList.size();i++){
			// customerIndex is never filled from the reply, so every created or updated device
			// gets an empty custID.
			String customerIndex="";
			JSONObject jsonDev = devList.getJSONObject(i);
			String devMac = jsonDev.getString("DevMac");
			String devModuleType = jsonDev.getString("ModuleType");
			String devVersion = jsonDev.getString("Version");
			// Only Online == 1 counts as online; fastjson's getIntValue yields 0 for a missing
			// key, so an absent field means offline.
			boolean devIsOnline = jsonDev.getIntValue("Online")==1;
			String devIP = jsonDev.getString("WanIP");
			String devHostName = jsonDev.getString("HostName");
			String devLocalIP = jsonDev.getString("localIp");
			Long groupId = jsonDev.getLong("groupId");
			
			String location_en = "";
			String location_cn = "";
			// Each Address entry holds one language; only "en" and "zh-CN" are used, and a later
			// entry of the same language overwrites an earlier one.
			if(jsonDev.containsKey("Address"))
			{
				JSONArray addressArray = jsonDev.getJSONArray("Address");
				for(int j=0;j<addressArray.size();j++)
				{			
					JSONObject address = addressArray.getJSONObject(j);
					
					String language = address.getString("Language");
					String country = address.getString("Country");
					String city = address.getString("City");
					String province = address.getString("Province");
					
					if(language.equals("en"))
					{
						// Location is "country.city", else "country.province" when city is blank,
						// else just country, and empty when country is blank; e.g. country "CN",
						// province "GD", city "" gives "CN.GD".
						if(EUtil.isBlank(country))
						{
							location_en = "";
						}
						else if(EUtil.isBlank(province) && EUtil.isBlank(city))
						{
							location_en = country;
						}
						else
						{
							if(EUtil.isBlank(city))
							{
								location_en = country + "." + province;
							}
							else
							{
								location_en = country + "." + city;
							}
						}
					}
					else if(language.equals("zh-CN"))
					{
						if(EUtil.isBlank(country))
						{
							location_cn = "";
						}
						else
						{	
							if(EUtil.isBlank(province) && EUtil.isBlank(city))
							{
								location_cn = country;
							}
							else
							{
								if(EUtil.isBlank(city))
								{
									location_cn = country + "." + province;
								}
								else
								{
									location_cn = country + "." + city;
								}
							}
						}
					}
				}				
			}
			
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(devMac);
			// A MAC not yet in the registry is added as a remote device; addDevice sees no
			// existing entry and so does not report it upstream.
			if(dev == null){
				
				dev = new Device(devMac,devHostName,devModuleType, customerIndex, devVersion, devIsOnline, devIP, location_en, location_cn, groupId);
				dev.status.position = "Remote";
				dev.isLocal = false;								
				devMan.addDevice(dev);
			}else if(dev.isLocal && dev.isOnline == true){
				//本地且在线的模块只更新外网IP
				dev.wanIp = devIP;
			}else{
				// The alarm compares the stored isOnline with the new value, so it must run before
				// isOnline is overwritten below.
				if(dev.isOnline == true && devIsOnline == false){
					//下线,发出报警
					String sub = String.format(Lang.IOTSERVICEALARM[Lang.lang], prof.iotServId);
					String content = String.format(Lang.DEVICEOFFLINE[Lang.lang], dev.status.mac);
					MailSend.send(sub,content);
				}
				// Host name, location and groupId of an existing device are not refreshed here;
				// only version, type, online state and WAN IP are.
				dev.status.productID = devModuleType;	
				dev.status.custID = customerIndex;
				dev.status.swVer = devVersion;
				dev.isOnline = devIsOnline;				
				dev.wanIp = devIP;
				// This branch also turns a local device that is offline back into a remote one.
				dev.status.position = "Remote";
				dev.isLocal = false;
			}		
		}
		// Fewer than 500 entries yields null; 500 or more yields a BridgeProtoInfo with code
		// 20013.
		if(devList.size() < 500)
		{
			return null;
		}
		else
		{
			return new BridgeProtoInfo(0,20013, null);
		}
	}
}

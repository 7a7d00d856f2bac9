/*
 * Builds the scan request through JcmdInfo.request and turns each entry of the reply's list into a
 * WifiScanItem.
 */
package iotservice.device.jcmd;

import iotservice.device.Device;
import iotservice.device.setup.WifiScanItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WiFi scan: request 10011 (no PL), reply 10012 with PL {"List":[{SSID, MAC, Rssi, Channel,
 * Security}]}, which replaces dev.wifiScanList.
 */
public class JcmdWifiScan {

	public static JcmdInfo pack(Device dev) {
		return JcmdInfo.request(Jcmd.JCMD_WIFISCAN_REQ, null);
	}

	public static JcmdInfo parse(JcmdInfo info, Device dev, JSONObject jsonPL) throws JSONException {
		ArrayList<WifiScanItem> list = new ArrayList<WifiScanItem>();
		// A missing or non-array List yields an empty list, so the earlier scan result is still
		// cleared.
		JSONArray items = jsonPL.optJSONArray("List");
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				// Each entry must be an object, or getJSONObject throws and dev.wifiScanList keeps
				// its old value.
				JSONObject j = items.getJSONObject(i);
				WifiScanItem item = new WifiScanItem();
				item.ssid = j.optString("SSID", "");
				item.mac = j.optString("MAC", "");
				item.rssi = j.optInt("Rssi", 0);
				item.channel = j.optInt("Channel", 0);
				item.security = j.optString("Security", "");
				list.add(item);
			}
		}
		dev.wifiScanList = list;
		return info;
	}
}

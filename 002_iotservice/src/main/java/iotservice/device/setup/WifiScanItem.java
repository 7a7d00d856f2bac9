package iotservice.device.setup;

/**
 * One network found by a WiFi scan (10011/10012).
 */
public class WifiScanItem {
	public String ssid = "";
	public String mac = "";
	public int rssi;
	public int channel;
	public String security = "";
}

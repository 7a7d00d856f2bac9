package iotservice.device.firmware;

/**
 * A firmware known to the tool: the file served at url is the APP firmware for product devType,
 * version version. Device.doUpgrade sends that url to the module (20005), which fetches it.
 */
public class FirmwareInfo {
	public String devType = "";
	public String version = "";
	public String url = "";

	public FirmwareInfo(String devType, String version, String url) {
		this.devType = devType;
		this.version = version;
		this.url = url;
	}
}

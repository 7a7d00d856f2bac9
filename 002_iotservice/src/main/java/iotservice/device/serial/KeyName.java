package iotservice.device.serial;

/**
 * Display name of one script parameter key, as kept in a .kn file. hexShow groups a String_Hex
 * value for display (0 = no grouping, N = N bytes per group).
 */
public class KeyName {
	public String key;
	public String name;
	public int hexShow;

	public KeyName(String key, String name, int hexShow) {
		this.key = key;
		this.name = name;
		this.hexShow = hexShow;
	}
}

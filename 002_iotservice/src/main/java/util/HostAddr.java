package util;

/**
 * An IPv4 address of this host with its subnet mask, both dotted.
 */
public class HostAddr {
	public String strIp;
	public String mask;

	public HostAddr(String strIp, String mask) {
		this.strIp = strIp;
		this.mask = mask;
	}
}

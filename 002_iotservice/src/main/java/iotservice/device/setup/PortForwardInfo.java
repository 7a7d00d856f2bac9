package iotservice.device.setup;

/**
 * One port-forward rule of SYS PortForwardRules ("ip,src,dst,proto,comment;"). protocal is 1 TCP,
 * 2 UDP, 3 both.
 */
public class PortForwardInfo {
	public String strIp = "";
	public int srcPort;
	public int desPort;
	public int protocal = 1;
	public String comments = "";
}

package iotservice.itf.stun.comm;

/**
 * A party of the STUN service: clientType 1 device, 2 tool, 3 TURN relay; its NAT class
 * (ipType 1 UDP blocked, 2 firewall, 3 behind NAT, 4 public; natType 1 full cone,
 * 2 IP-restricted, 3 port-restricted, 4 symmetric) and its local and public UDP address.
 */
public class SClient {
	public int clientType;
	public String clientId;
	public int ipType;
	public int natType;

	private String natLocalIp = "";
	private int natLocalPort;
	private String natPublicIp = "";
	private int natPublicPort;

	public SClient(int clientType, String clientId) {
		this.clientType = clientType;
		this.clientId = clientId;
	}

	public void setNatAddr(String localIp, int localPort, String publicIp, int publicPort) {
		this.natLocalIp = localIp;
		this.natLocalPort = localPort;
		this.natPublicIp = publicIp;
		this.natPublicPort = publicPort;
	}

	public String getNatLocalIp() {
		return natLocalIp;
	}

	public int getNatLocalPort() {
		return natLocalPort;
	}

	public String getNatPublicIp() {
		return natPublicIp;
	}

	public void setNatPublicIp(String natPublicIp) {
		this.natPublicIp = natPublicIp;
	}

	public int getNatPublicPort() {
		return natPublicPort;
	}

	public void setNatPublicPort(int natPublicPort) {
		this.natPublicPort = natPublicPort;
	}
}

package iotservice.device.vpath.vthsock;

import iotservice.device.vpath.VThrough;

/**
 * The local end of a VThrough path: a TCP server, a TCP client or a UDP socket on this PC.
 * Bytes read there go to the path (owner.doSend); the module's bytes are written there (doSend).
 */
public abstract class VThSock {
	protected VThrough owner;

	public static VThSock create(int connType, String servAddr, int servPort, int localPort, VThrough owner){
		VThSock s;
		if(connType == VThrough.CONNTYPE_TCP_SERVER)
			s = new VThSockTcpServer(servPort);
		else if(connType == VThrough.CONNTYPE_TCP_CLIENT)
			s = new VThSockTcpClient(servAddr, servPort, localPort);
		else
			s = new VThSockUdp(servAddr, servPort, localPort);
		s.owner = owner;
		s.start();
		return s;
	}

	protected void didRead(byte[] buf, int len){
		byte[] data = new byte[len];
		System.arraycopy(buf, 0, data, 0, len);
		owner.doSend(data);
	}

	protected abstract void start();
	public abstract boolean sockConned();
	/*the path is up (state 4)*/
	public abstract void doConnect();
	/*the path is down*/
	public abstract void doDisconnect();
	public abstract void doSend(byte[] data);
	public abstract void doStop();
}

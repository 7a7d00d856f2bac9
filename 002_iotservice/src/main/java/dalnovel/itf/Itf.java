package dalnovel.itf;

/**
 * A listener the bridge receives LowProto frames on. type: 0 UDP, 1 TCP.
 */
public abstract class Itf implements Runnable {
	protected ItfCB recvCB;
	protected int type;
	protected int localPort;

	public Itf(ItfCB recvCB) {
		this.recvCB = recvCB;
	}

	public abstract boolean init(int localPort, boolean needEncrypt);

	public abstract void send(byte[] bSend, String strIp, int port);
}

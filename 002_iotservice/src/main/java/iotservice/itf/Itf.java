package iotservice.itf;

/**
 * One transport (type 0 UDP, 1 TCP). init opens it and starts the receive thread, which hands
 * every read to recvCB.
 */
public abstract class Itf implements Runnable {
	protected int type = 0;
	protected boolean closed = false;
	protected ItfCB recvCB = null;
	protected String servIp = null;
	protected int servPort = 0;
	protected int localPort = 0;
	protected boolean needEncrypt = false;

	public Itf(ItfCB recvCB) {
		this.recvCB = recvCB;
	}

	public abstract boolean init(String servAddr, int servPort, int localPort, boolean needEncrypt);

	public abstract void send(byte[] bSend, String strIp, int port);

	public abstract void close();

	public abstract String getServIp();

	public abstract int getServPort();

	public abstract int getLocalPort();

	public abstract void run();
}

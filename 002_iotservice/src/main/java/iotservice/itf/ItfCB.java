package iotservice.itf;

/**
 * Receive callback of an Itf transport: the bytes and the sender's address.
 */
public interface ItfCB {
	public void recvCb(byte[] data, String fromIp, int fromPort);
}

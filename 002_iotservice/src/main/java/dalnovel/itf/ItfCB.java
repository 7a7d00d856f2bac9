/*
 * Receives each incoming frame with its interface type and sender address.
 */
package dalnovel.itf;

public interface ItfCB {
	void recvCb(int itfType, byte[] data, String strIp, int port);
}

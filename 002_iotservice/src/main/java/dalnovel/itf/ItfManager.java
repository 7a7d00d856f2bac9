package dalnovel.itf;

import dalnovel.Prof;
import dalnovel.thread.ProcThread;
import dalnovel.thread.ThreadPool;

import org.apache.log4j.Logger;

/**
 * Starts the UDP and TCP listeners on the ports of Prof. Every frame received is handled by its
 * own ProcThread on the ThreadPool; answers go out on the interface they came in on.
 */
public class ItfManager {
	private static Logger logger = Logger.getLogger(ItfManager.class);
	private static ItfManager instance = new ItfManager();

	private ItfUdp itfUdp;
	private ItfTcp itfTcp;

	private ItfCB recvCB = new ItfCB() {
		@Override
		public void recvCb(int itfType, byte[] data, String strIp, int port) {
			ThreadPool.SharedInstance().execute(new ProcThread(itfType, data, strIp, port));
		}
	};

	public static ItfManager sharedInstance() {
		return instance;
	}

	public boolean init() {
		Prof prof = Prof.sharedInstance();
		itfUdp = new ItfUdp(recvCB);
		boolean udpOk = itfUdp.init(prof.udpPort, false);
		itfTcp = new ItfTcp(recvCB);
		boolean tcpOk = itfTcp.init(prof.tcpPort, false);
		logger.info("UDP " + prof.udpPort + (udpOk ? " OK" : " failed") + ", TCP " + prof.tcpPort
				+ (tcpOk ? " OK" : " failed"));
		return udpOk && tcpOk;
	}

	public void send(int itfType, byte[] b, String strIp, int port) {
		if (itfType == 0 && itfUdp != null)
			itfUdp.send(b, strIp, port);
		else if (itfType == 1 && itfTcp != null)
			itfTcp.send(b, strIp, port);
	}
}

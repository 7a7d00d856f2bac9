/*
 * Owns the device's one nonblocking UDP channel for talking to the servers and turns incoming JSON
 * datagrams into KVList commands. run, on its own thread, waits on the selector, reads each
 * datagram and hands it to didRecv, which adds cid, fromIp and fromPort and either wakes the
 * SendWaitInfo registered for that cid or passes the command to the listener. doSendWait registers
 * a waiter, sends, then blocks the caller until the reply comes or the ItfSendWait sweep times it
 * out. init must run before run and before any send.
 */
package iotservice.itf.stun.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.KVList;

public class ItfMain implements Runnable {
	private static Logger logger = Logger.getLogger(ItfMain.class);

	private static ItfMain instance = new ItfMain();

	private Selector selector;
	private DatagramChannel udpChannel;
	/**
	 * One receive buffer reused for every datagram; receive drops any bytes of a datagram beyond
	 * its 8192 capacity.
	 */
	ByteBuffer dataBuf = ByteBuffer.allocate(8192);

	public ItfMainListenning listen;

	private ItfSendWait itfSendWait = new ItfSendWait();

	private ItfMain() {
	}

	public static ItfMain sharedInstance() {
		return instance;
	}

	public boolean init(ItfMainListenning listen) {
		this.listen = listen;

		try {
			selector = Selector.open();
			// The channel is not bound here; the system binds it to a free port at the first send,
			// and replies come back to that port.
			udpChannel = DatagramChannel.open();
			udpChannel.configureBlocking(false);
			udpChannel.register(selector, SelectionKey.OP_READ);

			itfSendWait.startSendWaitTimer();

			return true;
		} catch (IOException e) {
			e.printStackTrace();

			return false;
		}
	}

	public KVList doSendWait(int waitCid, String strSend, String strIp,
			int port, int waitMs) {
		try {
			InetAddress addr = InetAddress.getByName(strIp);
			InetSocketAddress sa = new InetSocketAddress(addr, port);

			if (EUtil.isBlank(strSend))
				return null;
			ByteBuffer buf = ByteBuffer.wrap(strSend.getBytes());

			SendWaitInfo swi = new SendWaitInfo(waitCid, waitMs);
			// The waiter is registered before the send so a reply arriving at once still finds it;
			// a second doSendWait for the same cid replaces and releases the first.
			itfSendWait.addSendWait(swi);
			
			udpChannel.send(buf, sa);

			swi.doWait();

			// Null on timeout, because the sweep signals with a null reply.
			return swi.kvlRpl;
		} catch (UnknownHostException e) {
			e.printStackTrace();

			return null;
		} catch (IOException e) {
			e.printStackTrace();

			return null;
		}
	}

	public void doSend(byte[] bSend, String strIp, int port) {
		try {
			InetAddress addr = InetAddress.getByName(strIp);
			InetSocketAddress sa = new InetSocketAddress(addr, port);

			if (bSend != null) {
				ByteBuffer buf = ByteBuffer.wrap(bSend);
				udpChannel.send(buf, sa);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Text that is not valid JSON makes the JSONObject constructor throw; run catches and prints
	 * it, and the datagram is dropped.
	 */
	private void didRecv(byte[] b, String fromIp, int fromPort)
			throws JSONException {
		String str = EUtil.byteToString(b, "utf-8");
		if (str != null) {
			JSONObject json = new JSONObject(str);
			if (json != null && json.has("cid")) {

				int cid = json.getInt("cid");

				KVList kvl = ClientMsg.cmdParse(json, cid);
				if (kvl != null) {
					logger.info("Recv Cmd:" + str);
					kvl.put("cid", cid);
					kvl.put("fromIp", fromIp);
					kvl.put("fromPort", fromPort);

					// The waiter is found but not removed, so it stays listed until the timeout
					// sweep or a later registration for the same cid.
					SendWaitInfo swi = itfSendWait.findSendWait(cid);
					if (swi != null) {
						swi.doSignal(true, kvl);
					} else if (listen != null) {
						listen.didRecvUnwaitingCmd(kvl);
					}
				} else {
					logger.error("Wrong Cmd:" + str);
				}
			} else {
				logger.error("Recv Not JSON:" + str);
			}
		} else {
			logger.error("Recv Not Str!!");
		}
	}

	public void run() {
		while (true) {
			try {
				selector.select(1000);

				Iterator iter = selector.selectedKeys().iterator();

				if (iter == null || iter.hasNext() == false)
					continue;

				SelectionKey key = (SelectionKey) iter.next();
				iter.remove();

				if (key.channel() == udpChannel) {
					dataBuf.clear();

					InetSocketAddress recvAddr = (InetSocketAddress) udpChannel
							.receive(dataBuf);
					dataBuf.flip();
					if (dataBuf.remaining() > 0) {
						// substring(1) drops the slash that InetAddress.toString puts before the
						// address when no host name is held.
						String fromIp = recvAddr.getAddress().toString()
								.substring(1);
						int fromPort = recvAddr.getPort();

						logger.info("Recv " + dataBuf.remaining() + " from "
								+ fromIp + "/" + fromPort);

						byte[] b = new byte[dataBuf.remaining()];
						dataBuf.get(b);

						didRecv(b, fromIp, fromPort);
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public interface ItfMainListenning {
		public void didRecvUnwaitingCmd(KVList kvl);
	}
}

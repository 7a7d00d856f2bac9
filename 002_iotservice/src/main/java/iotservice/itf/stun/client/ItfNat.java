/*
 * Wraps a separately bound UDP socket for one traversal session, with its own waiter list and a
 * stop flag. run loops on its own thread until doStop, reading datagrams and passing them to
 * didRecv, then closes the channel and selector. Datagrams that parse as a known command either
 * wake the waiter for their cid or go to didRecvUnwaitingCmd; everything else reaches didRecvByte
 * with the sender's address. doSendWait sends and blocks for a reply, doWaitFor blocks without
 * sending, and doSend sends raw bytes; all three do nothing once stopped.
 */
package iotservice.itf.stun.client;

import java.io.IOException;
import java.net.DatagramSocket;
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

public class ItfNat implements Runnable {
	private static Logger logger = Logger.getLogger(ItfNat.class);

	private Selector selector;
	private DatagramChannel udpChannel;
	ByteBuffer dataBuf = ByteBuffer.allocate(8192);

	public ItfNatListenning listen;

	private ItfSendWait itfSendWait = new ItfSendWait();

	/**
	 * volatile because doStop is called from a thread other than the one looping in run.
	 */
	private volatile boolean stopped = false;

	/**
	 * Port the socket binds to; 0 lets the system choose, and init then stores the chosen one for
	 * getLocalPort.
	 */
	private int localPort;

	public int getLocalPort() {
		return localPort;
	}

	public boolean init(ItfNatListenning listen) {
		this.listen = listen;

		try {
			selector = Selector.open();
			udpChannel = DatagramChannel.open();
			DatagramSocket socket = udpChannel.socket();
			// Bound explicitly, unlike ItfMain's channel, so the local port is known before
			// anything is sent.
			socket.bind(new InetSocketAddress(localPort));
			if (localPort == 0) {
				String tmp = udpChannel.getLocalAddress().toString();
				int pos = tmp.lastIndexOf(":");
				localPort = EUtil.strToInt(tmp.substring(pos + 1));
			}
			udpChannel.configureBlocking(false);
			udpChannel.register(selector, SelectionKey.OP_READ);

			itfSendWait.startSendWaitTimer();

			return true;
		} catch (IOException e) {
			e.printStackTrace();

			return false;
		}
	}

	public void doStop() {
		stopped = true;
		// The sweep timer stops with it; the run loop notices the flag within about one 1000 ms
		// select timeout.
		itfSendWait.doStop();
	}

	public KVList doSendWait(int waitCid, String strSend, String strIp,
			int port, int waitMs) {
		if (stopped)
			return null;

		try {
			InetAddress addr = InetAddress.getByName(strIp);
			InetSocketAddress sa = new InetSocketAddress(addr, port);

			if (EUtil.isBlank(strSend))
				return null;

			logger.info("SendWait Cmd:" + strSend + ",to:" + strIp + "/"
					+ port);

			ByteBuffer buf = ByteBuffer.wrap(strSend.getBytes());

			SendWaitInfo swi = new SendWaitInfo(waitCid, waitMs);
			itfSendWait.addSendWait(swi);

			udpChannel.send(buf, sa);

			swi.doWait();

			return swi.kvlRpl;
		} catch (UnknownHostException e) {
			e.printStackTrace();

			return null;
		} catch (IOException e) {
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Registers a waiter for a command expected from the other side without sending anything
	 * first, returning its fields or null once waitMs has passed.
	 */
	public KVList doWaitFor(int waitCid, int waitMs) {
		if (stopped)
			return null;

		SendWaitInfo swi = new SendWaitInfo(waitCid, waitMs);
		itfSendWait.addSendWait(swi);

		swi.doWait();

		return swi.kvlRpl;
	}

	public void doSend(byte[] bSend, String strIp, int port) {

		if (stopped)
			return;

		try {
			InetAddress addr = InetAddress.getByName(strIp);
			InetSocketAddress sa = new InetSocketAddress(addr, port);

			if (bSend != null) {
				// Single-byte payloads are not logged as text; a first byte of '!' is logged as a
				// low heartbeat instead.
				if (bSend.length > 1)
					logger.info("Send Cmd:" + EUtil.byteToString(bSend, "utf-8") + ",to:" + strIp + "/"
							+ port);
				if(bSend[0]=='!')
					logger.info("Send Low HeartBeat!");
				
				ByteBuffer buf = ByteBuffer.wrap(bSend);
				udpChannel.send(buf, sa);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void didRecv(byte[] b, String fromIp, int fromPort) {
		try {
			String str = EUtil.byteToString(b, "utf-8");
			if (str != null) {
				logger.error("Recv:" + str);
				JSONObject json = new JSONObject(str);
				if (json != null && json.has("cid")) {
					int cid = json.getInt("cid");
					KVList kvl = ClientMsg.cmdParse(json, cid);
					if (kvl != null) {
						logger.info("Recv Cmd:" + str + ",from:" + fromIp + "/"
								+ fromPort);
						kvl.put("cid", cid);
						kvl.put("fromIp", fromIp);
						kvl.put("fromPort", fromPort);

						SendWaitInfo swi = itfSendWait.findSendWait(cid);
						if (swi != null) {
							swi.doSignal(true, kvl);
							// A matched command returns here and never also reaches didRecvByte.
							return;
						}
						if (listen != null) {
							listen.didRecvUnwaitingCmd(kvl);
						}
						return;
					} else {
						logger.error("Wrong Cmd:" + str);
					}
				} else {
					logger.error("Recv Not JSON:" + str);
				}
			} else {
				logger.error("Recv Not Str!!");
			}
		} catch (JSONException e) {
			// not a command, passed on as raw bytes below
		}

		// Reached by everything not handled as a command: a null result from byteToString, JSON
		// without cid, JSON that cmdParse rejects, and text that fails to parse as JSON.
		if (listen != null)
			listen.didRecvByte(b, fromIp, fromPort);
	}

	public void run() {
		// Because select waits at most 1000 ms, the loop sees stopped within about a second even
		// with no traffic.
		while (!stopped) {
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
			}
		}
		
		logger.info("Is stopped!!");
		
		// Closing happens on this thread after the loop, so no select or receive is in progress
		// when the channel closes.
		try {
			if (udpChannel != null && udpChannel.isOpen()) {
				udpChannel.close();
			}
			if (selector != null && selector.isOpen()) {
				selector.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public interface ItfNatListenning {
		public void didRecvUnwaitingCmd(KVList kvl);

		public void didRecvByte(byte[] bRecv, String fromIp, int fromPort);
	}
}

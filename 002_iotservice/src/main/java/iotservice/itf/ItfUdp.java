/*
 * Sends and receives UDP datagrams on one local port and hands each received datagram, with its
 * sender's address, to the receive callback. init binds the channel, enables broadcast, registers
 * it for reads and starts a thread running the select loop in run. send falls back to the resolved
 * server IP, and close sets closed to end the loop.
 */
package iotservice.itf;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import util.EUtil;

public class ItfUdp extends Itf {
	private Selector selector;
	private DatagramChannel udpChannel;
	/**
	 * A datagram longer than this 30720-byte buffer has its excess silently discarded by receive.
	 */
	ByteBuffer dataBuf = ByteBuffer.allocate(1024 * 30);

	public ItfUdp(ItfCB recvCB) {
		super(recvCB);
		type = 0;
	}

	@Override
	public boolean init(String servAddr, int servPort, int localPort, boolean needEncrypt) {
		InetAddress addr;
		try {
			// A failure to resolve the address is only printed; init still binds, and servIp keeps
			// its previous value.
			if (EUtil.isBlank(servAddr) == false) {
				addr = InetAddress.getByName(servAddr);
				if (addr != null) {
					servIp = addr.getHostAddress();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		try {
			this.servPort = servPort;
			this.localPort = localPort;
			this.needEncrypt = needEncrypt;

			selector = Selector.open();
			udpChannel = DatagramChannel.open();
			DatagramSocket socket = udpChannel.socket();
			try {
				socket.bind(new InetSocketAddress(localPort));
			} catch (SocketException e) {
				// Releases the selector and channel opened above before the outer catch turns the
				// failure into a false return.
				selector.close();
				udpChannel.close();
				throw e;
			}
			socket.setBroadcast(true);
			if (localPort == 0) {
				String tmp = udpChannel.getLocalAddress().toString();
				int pos = tmp.lastIndexOf(":");
				this.localPort = EUtil.strToInt(tmp.substring(pos + 1));
			}
			udpChannel.configureBlocking(false);
			udpChannel.register(selector, SelectionKey.OP_READ);
			closed = false;
			Thread th = new Thread(this);
			th.start();
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;

	}

	@Override
	public void send(byte[] bSend, String strIp, int port) {
		// A blank target uses servIp; if both are blank, the data is dropped. The port is always
		// the one passed in.
		if (EUtil.isBlank(strIp)) {
			strIp = servIp;
			if (EUtil.isBlank(strIp))
				return;
		}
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

	@Override
	public void close() {
		try {
			selector.close();
			udpChannel.close();
			closed = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getServIp() {
		return servIp;
	}

	@Override
	public int getServPort() {
		return servPort;
	}

	@Override
	public int getLocalPort() {
		return localPort;
	}

	private void udpRecv(ByteBuffer buf, String fromIp, int fromPort) {
		System.out.println("UdpRecv " + buf.remaining() + "-byte,from:" + fromIp + "/" + fromPort);
		byte[] b = new byte[buf.remaining()];
		buf.get(b);
		if (b != null && recvCB != null) {
			recvCB.recvCb(b, fromIp, fromPort);
		}
	}

	@Override
	public void run() {
		while (closed == false) {
			try {
				selector.select();
				Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
				while (iter.hasNext()) {
					SelectionKey key = iter.next();
					iter.remove();
					if (key.channel() == udpChannel) {
						dataBuf.clear();
						InetSocketAddress addr = (InetSocketAddress) udpChannel.receive(dataBuf);
						dataBuf.flip();
						System.out.println("Recv "+dataBuf.remaining());
						String strIp = addr.getAddress().toString().substring(1);
						int port = addr.getPort();
						udpRecv(dataBuf, strIp, port);
						dataBuf.clear();
					}
				}
			} catch (IOException e) {
				// Unlike the TCP loop, an I/O error here is only printed and the loop keeps
				// running.
				e.printStackTrace();
			}
		}
	}

}

/*
 * A UDP socket bound to localPort for the whole life of the path. A daemon thread passes each
 * received datagram to the path and remembers its sender. doSend sends the module's bytes to the
 * fixed addr:port, or to the last sender when no target is configured.
 */
package iotservice.device.vpath.vthsock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * UDP socket on localPort; the module's bytes go to addr:port (or to the last sender when no
 * address is set), datagrams received go to the module.
 */
public class VThSockUdp extends VThSock {
	private static Logger logger = Logger.getLogger(VThSockUdp.class);
	private String addr;
	private int port;
	private int localPort;
	private DatagramSocket sock = null;
	private volatile SocketAddress lastFrom = null;

	VThSockUdp(String addr, int port, int localPort){
		this.addr = addr;
		this.port = port;
		this.localPort = localPort;
	}

	@Override
	protected void start(){
		try{
			// A localPort of 0 lets the system pick any free port.
			sock = new DatagramSocket(localPort);
		}catch(IOException e){
			logger.error("VThrough UDP on "+localPort+": "+e.getMessage());
			sock = null;
			return;
		}
		final DatagramSocket ds = sock;
		Thread th = new Thread(new Runnable(){
			public void run(){
				// The buffer is reused for every datagram. didRead copies the received bytes
				// before the next receive, so reusing it is allowed. Datagrams longer than 2048
				// bytes are cut to that length.
				byte[] buf = new byte[2048];
				while(true){
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try{
						ds.receive(p);
					}catch(IOException e){
						// receive throws once doStop closes the socket, and that ends the thread.
						return;
					}
					lastFrom = p.getSocketAddress();
					didRead(p.getData(), p.getLength());
				}
			}
		}, "VThUdp:"+localPort);
		th.setDaemon(true);
		th.start();
	}

	@Override
	public boolean sockConned(){
		return sock != null && !sock.isClosed();
	}

	@Override
	public void doConnect(){
	}

	@Override
	public void doDisconnect(){
	}

	@Override
	public void doSend(byte[] data){
		if(sock == null)
			return;
		// With addr blank or port 0 or less, replies go to whoever sent the last datagram. Until
		// one has arrived, lastFrom is null and the data is dropped.
		SocketAddress to = EUtil.isBlank(addr) || port <= 0 ? lastFrom : new InetSocketAddress(addr, port);
		if(to == null)
			return;
		try{
			sock.send(new DatagramPacket(data, data.length, to));
		}catch(IOException e){
			// A failed send is only logged. The datagram is not sent again.
			logger.error("VThrough UDP send: "+e.getMessage());
		}
	}

	@Override
	public void doStop(){
		if(sock != null)
			sock.close();
	}
}

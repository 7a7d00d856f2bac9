/*
 * Opens a TCP connection to a local application only when the path comes up, and closes it again
 * when the path goes down or the connection fails. A daemon reader thread per connection passes
 * the application's bytes to the path. doSend writes the module's bytes to the socket that is
 * current at that moment.
 */
package iotservice.device.vpath.vthsock;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Connects to a local application's TCP server when the path comes up.
 */
public class VThSockTcpClient extends VThSock {
	private static Logger logger = Logger.getLogger(VThSockTcpClient.class);
	private String addr;
	private int port;
	private int localPort;
	private volatile Socket sock = null;
	private volatile boolean stopped = false;

	VThSockTcpClient(String addr, int port, int localPort){
		this.addr = addr;
		this.port = port;
		this.localPort = localPort;
	}

	@Override
	protected void start(){
	}

	@Override
	public boolean sockConned(){
		Socket s = sock;
		return s != null && s.isConnected() && !s.isClosed();
	}

	@Override
	public synchronized void doConnect(){
		// doConnect is synchronized, so two calls at the same time cannot open two sockets. After
		// doStop, stopped blocks any reconnect.
		if(stopped || sockConned())
			return;
		final Socket s = new Socket();
		try{
			if(localPort > 0){
				// With a fixed local port, reuse lets the same port be bound again soon after the
				// previous connection closed.
				s.setReuseAddress(true);
				s.bind(new InetSocketAddress(localPort));
			}
			s.connect(new InetSocketAddress(addr, port), 3000);
			s.setTcpNoDelay(true);
		}catch(IOException e){
			logger.error("VThrough TCP client to "+addr+":"+port+": "+e.getMessage());
			try{
				s.close();
			}catch(IOException e1){
			}
			// sock stays unchanged (null or closed), so sockConned is false and the next doConnect
			// tries again.
			return;
		}
		sock = s;
		Thread rd = new Thread(new Runnable(){
			public void run(){
				byte[] buf = new byte[4096];
				try{
					InputStream is = s.getInputStream();
					int n;
					while((n = is.read(buf)) > 0)
						didRead(buf, n);
				}catch(IOException e){
				}
				try{
					// The reader closes the socket it captured, so sock may still point to it.
					// isClosed then makes sockConned false and a later doConnect can reconnect.
					s.close();
				}catch(IOException e){
				}
			}
		}, "VThTcpClient");
		rd.setDaemon(true);
		rd.start();
	}

	@Override
	public synchronized void doDisconnect(){
		Socket s = sock;
		sock = null;
		if(s != null){
			try{
				s.close();
			}catch(IOException e){
			}
		}
	}

	@Override
	public void doSend(byte[] data){
		Socket s = sock;
		if(s == null)
			return;
		try{
			s.getOutputStream().write(data);
		}catch(IOException e){
			// A failed write drops the connection. The module's bytes are lost until the next
			// doConnect.
			doDisconnect();
		}
	}

	@Override
	public void doStop(){
		stopped = true;
		doDisconnect();
	}
}

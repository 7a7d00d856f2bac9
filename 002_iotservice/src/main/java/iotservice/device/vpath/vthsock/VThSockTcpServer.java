/*
 * Listens on port from creation until doStop, whatever the path state. Every accepted local
 * application gets its own daemon reader thread, which passes its bytes to the path. Every byte
 * from the module is written to all current clients. The clients list is shared by the accept
 * thread, the reader threads and doSend, and is changed only under this object's lock.
 */
package iotservice.device.vpath.vthsock;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Listens on port for local applications; every client gets the module's bytes.
 */
public class VThSockTcpServer extends VThSock {
	private static Logger logger = Logger.getLogger(VThSockTcpServer.class);
	private int port;
	private ServerSocket server = null;
	private ArrayList<Socket> clients = new ArrayList<Socket>();

	VThSockTcpServer(int port){
		this.port = port;
	}

	@Override
	protected void start(){
		try{
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(port));
		}catch(IOException e){
			logger.error("VThrough TCP server on "+port+": "+e.getMessage());
			// If binding fails, server is null, so sockConned is false and doStop has no server to
			// close.
			server = null;
			return;
		}
		final ServerSocket ss = server;
		Thread th = new Thread(new Runnable(){
			public void run(){
				while(true){
					Socket s;
					try{
						s = ss.accept();
					}catch(IOException e){
						// accept throws once doStop closes the server, and that ends the accept
						// thread.
						return;
					}
					synchronized(VThSockTcpServer.this){
						clients.add(s);
					}
					final Socket c = s;
					Thread rd = new Thread(new Runnable(){
						public void run(){
							readClient(c);
						}
					}, "VThTcpServerClient");
					rd.setDaemon(true);
					rd.start();
				}
			}
		}, "VThTcpServer:"+port);
		th.setDaemon(true);
		th.start();
	}

	private void readClient(Socket s){
		byte[] buf = new byte[4096];
		try{
			InputStream is = s.getInputStream();
			int n;
			while((n = is.read(buf)) > 0)
				didRead(buf, n);
		}catch(IOException e){
		}finally{
			// Whether the client ends the connection or a read fails, it is removed from the list
			// so that later sends skip it.
			close(s);
		}
	}

	private void close(Socket s){
		synchronized(this){
			clients.remove(s);
		}
		try{
			// close can run twice for one socket, from the reader and from doSend or doDisconnect.
			// Closing an already closed Socket has no effect.
			s.close();
		}catch(IOException e){
		}
	}

	@Override
	public boolean sockConned(){
		return server != null && !server.isClosed();
	}

	@Override
	public void doConnect(){
	}

	@Override
	public void doDisconnect(){
		ArrayList<Socket> list;
		synchronized(this){
			list = new ArrayList<Socket>(clients);
		}
		// Only the clients are closed. The server keeps listening, so applications can connect
		// again before the path comes back.
		for(Socket s : list)
			close(s);
	}

	@Override
	public void doSend(byte[] data){
		ArrayList<Socket> list;
		synchronized(this){
			list = new ArrayList<Socket>(clients);
		}
		// Writes go to a snapshot outside the lock, so a slow client delays the others but does
		// not block accept. A client whose write fails is dropped.
		for(Socket s : list){
			try{
				s.getOutputStream().write(data);
			}catch(IOException e){
				close(s);
			}
		}
	}

	@Override
	public void doStop(){
		if(server != null){
			try{
				server.close();
			}catch(IOException e){
			}
		}
		doDisconnect();
	}
}

/*
 * Accepts module connections on a daemon thread and gives each one its own daemon reader thread.
 * Live sockets sit in a map keyed "ip:port" and guarded by this object; a socket is added when
 * reading starts and removed when the peer closes or errors. Incoming bytes go to the path whose
 * peer port is one below the connection's source port. send() and isClientConnected() look the
 * socket up by that same source key.
 */
package iotservice.device.vpath;

import iotservice.main.Prof;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * TCP server on prof.vcomTcpPort for the modules' local TCP (HFVCOM) links. A module connects
 * from port peerPort+1 of its path; bytes read go to that path, send() writes to the module.
 */
public class VComTcpServer {
	private static Logger logger = Logger.getLogger(VComTcpServer.class);
	private static VComTcpServer instance = null;

	private ServerSocket server = null;
	private HashMap<String, Socket> clients = new HashMap<String, Socket>();

	public static synchronized VComTcpServer sharedInstance(){
		if(instance == null)
			instance = new VComTcpServer();
		return instance;
	}

	public boolean Init(){
		Prof prof = Prof.sharedInstance();
		try{
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(prof.vcomTcpPort));
		}catch(IOException e){
			logger.error("VComTcpServer on port "+prof.vcomTcpPort+": "+e.getMessage());
			return false;
		}
		Thread th = new Thread(new Runnable(){
			public void run(){
				while(true){
					try{
						final Socket s = server.accept();
						s.setTcpNoDelay(true);
						Thread rd = new Thread(new Runnable(){
							public void run(){
								readClient(s);
							}
						}, "VComTcpClient");
						rd.setDaemon(true);
						rd.start();
					}catch(IOException e){
						logger.error("VComTcpServer accept: "+e.getMessage());
						// An accept failure ends the accept thread for good, while existing
						// clients keep running.
						return;
					}
				}
			}
		}, "VComTcpServer");
		th.setDaemon(true);
		th.start();
		logger.info("VComTcpServer listening on "+prof.vcomTcpPort);
		return true;
	}

	private static String key(String ip, int port){
		return ip+":"+port;
	}

	private void readClient(Socket s){
		String ip = s.getInetAddress().getHostAddress();
		int port = s.getPort();
		synchronized(this){
			clients.put(key(ip, port), s);
		}
		logger.info("VComTcpServer client "+key(ip, port));
		byte[] buf = new byte[4096];
		try{
			InputStream is = s.getInputStream();
			int n;
			// The loop ends on end of stream (-1); the finally block then unregisters and closes
			// the socket.
			while((n = is.read(buf)) > 0){
				// Source port minus one: a module connecting from port 8900 feeds the path whose
				// peerPort is 8899. Bytes with no matching path are dropped.
				VPath vp = VPathManager.sharedInstance().findByPeer(ip, port-1);
				if(vp != null){
					// buf is reused by the next read, so each chunk is copied before it is handed
					// on.
					byte[] data = new byte[n];
					System.arraycopy(buf, 0, data, 0, n);
					vp.didRecv(data, 0);
				}
			}
		}catch(IOException e){
		}finally{
			synchronized(this){
				clients.remove(key(ip, port));
			}
			try{
				s.close();
			}catch(IOException e){
			}
		}
	}

	public synchronized boolean isClientConnected(String ip, int port){
		return clients.containsKey(key(ip, port));
	}

	public void send(byte[] data, String ip, int port){
		Socket s;
		synchronized(this){
			s = clients.get(key(ip, port));
		}
		// Data for a client that is not connected is dropped silently.
		if(s == null)
			return;
		try{
			// Locking on the socket stops writes from two threads interleaving on its stream.
			synchronized(s){
				s.getOutputStream().write(data);
			}
		}catch(IOException e){
			logger.error("VComTcpServer send to "+key(ip, port)+": "+e.getMessage());
		}
	}
}

/*
 * Keeps one TCP client connection and passes each chunk read from it to the receive callback. init
 * connects in blocking mode, then makes the channel non-blocking, registers it for reads and
 * starts a thread that runs the select loop in run. close shuts the selector and channel and sets
 * closed, which ends that loop; write errors, read errors and the peer closing all call it.
 */
package iotservice.itf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.apache.log4j.Logger;

import util.EUtil;

public class ItfTcp extends Itf {
	private static Logger logger=Logger.getLogger(ItfTcp.class);
	private Selector selector;
	public  SocketChannel tcpChannel;
	public ItfTcp(ItfCB recvCB) {
		super(recvCB);
		type=1;
		closed=true;
	}
	
	@Override
	public boolean init(String servAddr,int servPort,int localPort,boolean needEncrypt) {
		// A call while connected returns true and keeps the current connection, ignoring the new
		// arguments.
		if (closed==false) return true;
		try {
			// Leftovers from an earlier connection are shut before the address check, so a blank
			// address still clears them.
			if (selector!=null&&selector.isOpen()) {
				selector.close();
			}
			if (tcpChannel!=null&&tcpChannel.isOpen()) {
				tcpChannel.close();
			}
			if (EUtil.isBlank(servAddr)) return false;
			this.servPort=servPort;
			this.localPort=localPort;
			this.needEncrypt=needEncrypt;
			selector=Selector.open();
			tcpChannel=SocketChannel.open();
			tcpChannel.socket().setReuseAddress(true);
			if (localPort!=0)
				tcpChannel.socket().bind(new InetSocketAddress(localPort));
			InetSocketAddress da=new InetSocketAddress(servAddr,servPort);
			// The channel is still blocking here, so connect returns only once the connection is
			// made and the remote address below can be read.
			tcpChannel.connect(da);
			InetSocketAddress remote=(InetSocketAddress)tcpChannel.getRemoteAddress();
			servIp=remote.getAddress().getHostAddress();
			// register needs a non-blocking channel, so this step must come first.
			tcpChannel.configureBlocking(false);
			tcpChannel.register(selector, SelectionKey.OP_READ);
			closed=false;
			Thread th=new Thread(this);
			th.start();
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void send(byte[] bSend, String strIp, int port) {
		try {
			if (tcpChannel != null && tcpChannel.isOpen() && bSend!=null) {
				ByteBuffer buf=ByteBuffer.wrap(bSend);
				logger.info("TcpSend "+bSend.length+"-byte,To:"+strIp+"/"+port);
				while (buf.hasRemaining())
					tcpChannel.write(buf);
			}
		} catch (IOException e) {
			e.printStackTrace();
			close();
		}
	}

	@Override
	public void close() {
		try {
			selector.close();
			tcpChannel.close();
			closed=true;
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
	
	private void tcpRecv(ByteBuffer buf,String fromIp, int fromPort){
		logger.info("TcpRecv "+buf.remaining()+"-byte,from:"+fromIp+"/"+fromPort);
		byte[] b=new byte[buf.remaining()];
		buf.get(b);
		if (b!=null&&recvCB!=null) {
			recvCB.recvCb(b, fromIp, fromPort);
		}
	}

	@Override
	public void run() {
		ByteBuffer dataBuf=ByteBuffer.allocate(1024*20);
		while (closed==false) {
			try {
				selector.select();
				// Once close has shut the selector, this skips to the loop test so the thread can
				// exit.
				if (selector.isOpen()==false) continue;
				Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    iter.remove();
                    if (key.channel() == tcpChannel) {
                    	// One 20 KiB buffer is reused for every read; since TCP keeps no message
                    	// boundaries, a chunk may hold part of a sender's message or several.
                    	dataBuf.clear();
                    	// end of stream: the peer closed the connection
                    	if (tcpChannel.read(dataBuf) < 0) {
                    		close();
                    		break;
                    	}
                    	dataBuf.flip();
                    	tcpRecv(dataBuf, servIp, servPort);
                    }
                }
			} catch (IOException e) {
				e.printStackTrace();
				close();
			}
		}
	}
}

/*
 * Serves one UDP port: init binds a non-blocking DatagramChannel and starts run() on its own
 * thread, which hands each received datagram whole to recvCB with interface type 0. send()
 * transmits a byte array to a given ip and port over the same channel, so replies leave from the
 * bound port.
 */
package dalnovel.itf;

import common.LowProto;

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

/**
 * 基于UDP的协议接口
 * 
 */
public class ItfUdp extends Itf {
	private static Logger logger = Logger.getLogger(ItfUdp.class);// 日志
	private Selector selector;
	private DatagramChannel udpChannel;


	public ItfUdp(ItfCB recvCB) {
		super(recvCB);
		type = 0;
	}

	@Override
	public boolean init(int localPort,boolean needEncrypt) {
		try {
			this.localPort = localPort;
			this.selector = Selector.open();
			udpChannel = DatagramChannel.open();
			DatagramSocket socket = udpChannel.socket();
			socket.bind(new InetSocketAddress(localPort));
			udpChannel.configureBlocking(false);
			udpChannel.register(selector,SelectionKey.OP_READ);
			Thread th = new Thread(this);
			th.start();
			return true;
		} catch (IOException e) {
			logger.error(e.toString());
			try {
				if (udpChannel != null) udpChannel.close();
				if (selector != null) selector.close();
			} catch (IOException ex) {
				logger.error(ex.toString());
			}
		} 
		return false;
	}

	public void send(byte[] bSend, String strIp, int port) {
		try {
			// The host string is resolved on each call; a null payload sends nothing and errors
			// are only logged.
			InetAddress addr = InetAddress.getByName(strIp);
			InetSocketAddress sa = new InetSocketAddress(addr, port);
			if(bSend != null){
				ByteBuffer buf = ByteBuffer.wrap(bSend);
				udpChannel.send(buf, sa);
			}
		} catch (UnknownHostException e) {
			logger.error(e.toString());
		} catch (IOException e) {
			logger.error(e.toString());
		}
	}


	/**
	 * Reused for every datagram; DatagramChannel.receive silently discards any part of a datagram
	 * beyond the 30720 bytes that fit.
	 */
	ByteBuffer dataBuf = ByteBuffer.allocate(30*1024);
	public void run() {
		while (true){
			try {
				selector.select();//等待select
				Iterator iter = selector.selectedKeys().iterator();
				while (iter.hasNext()){
					SelectionKey key = (SelectionKey) iter.next();
					iter.remove();
					
					if ( key.channel() == udpChannel ){//Udp读事件
						dataBuf.clear();
						// In non-blocking mode receive returns null when no datagram is waiting.
						InetSocketAddress addr = (InetSocketAddress) udpChannel.receive(dataBuf);
						if(addr != null &&dataBuf != null){
						
						dataBuf.flip();
						// The address text starts with "/" when no host name is attached, which
						// substring(1) removes.
						String strIp = addr.getAddress().toString().substring(1);
						int port = addr.getPort();
						//取得读进来的所有数据							
						byte[] b = new byte[dataBuf.remaining()];
						dataBuf.get(b);
						
						//按现有格式处理，回调函数回调整个数据报文
						if(b!=null&&recvCB!= null&&b.length>LowProto.SID_NONE.length()){
								recvCB.recvCb(type, b, strIp, port);	
						}
						
						}else if(addr == null){
							logger.error("ItfUdp: after read, addr==null");
						}else{
							logger.error("ItfUdp: after read, dataBuf==null");
						}
					}
				}
			} catch (Exception e) {
				// Catching every Exception keeps the receive thread alive after a bad datagram or
				// a callback failure.
				logger.error(e);
				
			}
		}
	}

}

/*
 * Runs a non-blocking TCP server on one local port: init binds and registers the listening
 * channel, starts run() on its own thread and starts a cleanup timer. The selector thread accepts
 * connections into tcpClientList, reads incoming bytes, reassembles them into frames with
 * LowProto.nextFrame and hands each frame to recvCB with interface type 1. send() writes only to a
 * connection already accepted from the given peer ip and port. The timer closes connections whose
 * last received data is older than Prof.tcpTimeout, so tcpClientList is shared by the selector
 * thread, the timer thread and callers of send.
 */
package dalnovel.itf;

import common.LowProto;

import dalnovel.Prof;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * 基于TCP的协议接口
 * 
 */
public class ItfTcp extends Itf {
	private static Logger logger = Logger.getLogger(ItfTcp.class);// 日志

	// 通道部分
	private Selector selector;// 选择器
	private ServerSocketChannel serverChannel;// 服务通道
	/**
	 * Accepted connections, touched from three threads; every access goes through the synchronized
	 * helpers below, which lock one operation at a time, so loops over the list must allow for it
	 * shrinking between steps.
	 */
	private ArrayList<TcpClient> tcpClientList = new ArrayList<TcpClient>();

	public ItfTcp(ItfCB recvCB) {
		super(recvCB);
		// Interface type handed to recvCb so receivers can tell TCP (1) from UDP (0).
		type = 1;

	}
	
	/**
	 * Must run before send or run can work; on an IOException whatever was opened is closed and
	 * false is returned, with no thread or timer started.
	 */
	@Override
	public boolean init(int localPort,boolean needEncrypt) {
		try {
			this.localPort = localPort;
			selector = Selector.open();
			serverChannel = ServerSocketChannel.open();
			serverChannel.socket().bind(new InetSocketAddress(this.localPort));
			serverChannel.configureBlocking(false);
			serverChannel.register(selector,SelectionKey.OP_ACCEPT);
			Thread th = new Thread(this);
			th.start();
			checkTimer();//启动定时器
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			
			logger.error("ItfTcp init failed!");
			try {
				if (serverChannel != null) serverChannel.close();
				if (selector != null) selector.close();
			} catch (IOException ex) {
				logger.error(ex.toString());
			}
		}
		return false;
	}
	
	private synchronized void addTcpClientList(TcpClient client) {
		tcpClientList.add(client);
	}
	
	private synchronized void delTcpClientList(TcpClient client) {
		this.tcpClientList.remove(client);
	}
	
	/**
	 * Returns null instead of throwing when idx is out of range, which is how the scanning loops
	 * notice that another thread removed entries after they read the size.
	 */
	private synchronized TcpClient getTcpClientList(int idx) {
		if (idx >= 0 && idx < this.tcpClientList.size()) {
			return this.tcpClientList.get(idx);
		}
		return null;
	}
	
	private synchronized int getTcpClientListNum() {
		return this.tcpClientList.size();
	}
	
	
	//根据sip,port,在tcp已连接队列中查找
	private TcpClient findTcpClient(String strIp,int port) {
		TcpClient client;
		// Linear scan that stops at the first null, treating it as the end of a list that shrank
		// meanwhile; returns null when no connection matches, so send drops data for a peer that
		// never connected over TCP.
		int len = getTcpClientListNum();
		for(int i = 0;i < len;i++) {
			client = getTcpClientList(i);
			if (client == null) {
				break;
			}
			
			if (client.strIp.equals(strIp)&&client.port ==  port) {//在所有已连接的client中发现目的地址的连接
				return client;
			}
		}
		
		return null;
	}
	
	private TcpClient findTcpClient(SocketChannel channel) {
		int len = getTcpClientListNum();
		for(int i = 0;i < len;i++) {
			TcpClient client = getTcpClientList(i);
			if (client != null && client.channel == channel) {
				return client;
			}
		}
		return null;
	}
	
	//定时任务
	private void checkTimer() {
	    // Each call creates a new Timer thread, so every successful init starts one more cleanup
	    // timer.
	    Timer timer = new Timer();
	    // First pass after 1 second, then every 30 seconds, so a connection can stay open up to
	    // about tcpTimeout plus 30 seconds after its last data.
	    timer.schedule(new TimerTask() {
	      @Override
	      public void run() {
	    	  //定时检查client,如果长时间未发送过数据，将client从队列中去掉,
	          Prof prof = Prof.sharedInstance();
	          long now = EUtil.getNowMillis();
	          int len=getTcpClientListNum();
	          for(int i=0;i<len;i++) {
	        	  TcpClient client = getTcpClientList(i);
	        	  if(client == null) {
	        		  break;
	        	  }
	        	  if(now-client.time>prof.tcpTimeout) {//当前时间与最后收到包的时间相差大于tcpTimeout,
	        		  try {
	        			  logger.info("Close Client!");
						client.channel.close();
					} catch (IOException e) {
						logger.error(e.toString());
					}//关闭通道
	        		  delTcpClientList(client);//从队列中去除
	        		  // Removing shifts later entries down by one, so the bound shrinks and index
	        		  // i is checked again: with [A,B,C] and A idle, A is removed, i returns to 0
	        		  // and B, now at index 0, is checked next.
	        		  len--;
	        		  i--;
	        	  }
	          }
	        }
	      }, 1000, 30000);
	  }

	@Override
	public void send(byte[] bSend, String strIp, int port) {
		TcpClient tcpClient=findTcpClient(strIp,port);//在已建立tcp连接的client中查找,找到时返回
			if (tcpClient != null) {//如果不为空
			if(bSend != null){
				ByteBuffer buf = ByteBuffer.wrap(bSend);
				logger.info("UdpSend " + bSend.length + "-byte,To:" + strIp + "/" + port);
				try {
					
					// A non-blocking write may take only part of the buffer, so writing repeats
					// until nothing remains.
					while (buf.hasRemaining()) {
						tcpClient.channel.write(buf);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * One read buffer reused by the selector thread for every connection, so a single read takes
	 * at most 30*1024 = 30720 bytes and larger bursts arrive over several reads.
	 */
	ByteBuffer dataBuf = ByteBuffer.allocate(30*1024);
	
	@Override
	public void run() {
		while (true){
			try {
				selector.select(); //等待select
				Iterator iter = selector.selectedKeys().iterator();
				while (iter.hasNext()) {
					SelectionKey key = (SelectionKey) iter.next();
					iter.remove();
					if (key.channel() == serverChannel) {//如果是server channel读取到事件，则为tcpClient连接到此端口
						SocketChannel clientChannel = serverChannel.accept();
						String iotRemoteAddr = clientChannel.getRemoteAddress().toString();
						int idx=iotRemoteAddr.lastIndexOf(':');
						String strIp = iotRemoteAddr.substring(1,idx);
						Integer intPort = EUtil.strToInt(iotRemoteAddr.substring(idx+1));
						if(intPort == null) {
							clientChannel.close();
							continue;
						}
						int port = intPort.intValue();
						// The accept time counts as the first activity, so a new connection that
						// never sends is closed by the timer after tcpTimeout.
						TcpClient client = new TcpClient(clientChannel,strIp,port,EUtil.getNowMillis());//建一个链接实例
						addTcpClientList(client);//加入队列
						logger.info("TcpService:accept a socket:"+strIp+"/"+port);
						clientChannel.configureBlocking(false);//配置非阻塞
						clientChannel.register(selector,SelectionKey.OP_READ,new ByteArrayOutputStream());//注册读操作, 附带未收完的帧
					} else {//如果发生的是读操作（其他操作未监听），则从端口中读出数据，
						dataBuf.clear();
						SocketChannel sock = (SocketChannel) key.channel();
						int readn;
						try {
							readn = sock.read(dataBuf);//从tcp中读取数据
						} catch (IOException e) {
							readn = -1;//对方复位连接，同关闭处理
						}
						// End of stream and a read error are handled alike: the key is cancelled
						// so the selector stops reporting it and the client is removed so send no
						// longer finds it; a read of 0 bytes does nothing.
						if(readn<0){//对方已关闭
							key.cancel();
							TcpClient closed = findTcpClient(sock);
							if(closed != null) delTcpClientList(closed);
							sock.close();
						}else if(readn>0){
							dataBuf.flip();
							//获取socket上对方的ip和port
							String iotRemoteAddr = sock.getRemoteAddress().toString();
							int idx = iotRemoteAddr.lastIndexOf(':');
							String strIp = iotRemoteAddr.substring(1,idx);
							Integer intPort = EUtil.strToInt(iotRemoteAddr.substring(idx+1));
							TcpClient client = findTcpClient(sock);
							// Refreshing the time keeps the timer from closing a connection that
							// is still sending.
							if(client != null) client.time = EUtil.getNowMillis();//最后收到包的时间
							//取得读进来的所有数据							
							byte[] b = new byte[dataBuf.remaining()];
							dataBuf.get(b);
							// TCP may split a frame over reads or join several in one: the bytes
							// follow what is left from the last read, and each whole frame goes on alone
							ByteArrayOutputStream pending = (ByteArrayOutputStream) key.attachment();
							pending.write(b, 0, b.length);
							//按现有格式处理，回调函数回调每个完整的数据报文
							while((b = LowProto.nextFrame(pending)) != null){
								// Frames no longer than LowProto.SID_NONE are dropped; strIp and
								// intPort come from this socket's peer, so a reply through send
								// reaches the same connection.
								if(recvCB!= null&&b.length>LowProto.SID_NONE.length()){
									recvCB.recvCb(type, b, strIp, intPort);	
								}
							}
						}
					}
				}
			} catch (IOException e) {
				// An IOException in one pass is printed and the loop keeps serving; the thread
				// never ends.
				e.printStackTrace();
			}
		}
		
	}

}

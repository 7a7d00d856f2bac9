/*
 * Runs one KCP session over a transport supplied by the owner. Settings are held in fields and
 * copied into a new KcpOnUdp only by start. start also launches a worker that calls update every
 * interval milliseconds, woken early by send or onReceive. Outgoing packets go through out to
 * lowOutput, and decoded data goes from handleReceive to didRecv.
 */
package iotservice.itf.kcp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;

public class KcpModule implements Output, KcpListerner, Runnable {
	private int nodelay; // 是否启动无延迟模式
	private int interval = 100; // 协议内部工作的 interval，单位毫秒，比如 10ms或者 20ms
	private int resend; // 快速重传模式，默认0关闭，可以设置2（2次ACK跨越将会直接重传）
	private int nc; // 是否关闭流控，默认是0代表不关闭，1代表关闭
	private int sndwnd = 32; // 设置最大发送窗口，和rcvWnd保持一致
	private int rcvwnd = 32; // 接收最大窗口
	private int mtu = 1400; // 最大传输单元，默认数据为1400
	/**
	 * A random value from 0 to Integer.MAX_VALUE - 1; both peers must use the same one, so set it
	 * with setConv before start to match the peer.
	 */
	private int conv = (int) (Math.random() * Integer.MAX_VALUE); // 会话编号
	private boolean stream; // 是否为流模式，如果为true，那么将可能对相邻的分片进行合并
	private int minRto = 100; // 最小RTO
	private long timeout; // 连接超时时间
	private KcpOnUdp kcp;
	/**
	 * volatile because the worker reads it while other threads set it.
	 */
	private volatile boolean running;
	private final Object waitLock = new Object();
	private KcpModuleItf moduleItf;

	public void noDelay(int nodelay, int interval, int resend, int nc) {
		this.nodelay = nodelay;
		this.interval = interval;
		this.resend = resend;
		this.nc = nc;
	}

	/**
	 * 设置最大窗口：
	 * <ul>
	 * <li>sndWnd&nbsp;&nbsp;发送窗口</li>
	 * <li>rcvWnd&nbsp;&nbsp;接收窗口</li>
	 * </ul>
	 *
	 */
	public void wndSize(int sndwnd, int rcvwnd) {
		this.sndwnd = sndwnd;
		this.rcvwnd = rcvwnd;
	}

	/**
	 * 最大传输单元设置
	 */
	public void setMtu(int mtu) {
		this.mtu = mtu;
	}

	/**
	 * 设置会话编号：双方进行通信必须维护同一个会话编号
	 */
	public void setConv(int conv) {
		this.conv = conv;
	}

	public int getConv() {
		return conv;
	}

	public void setStream(boolean stream) {
		this.stream = stream;
	}

	public boolean isStream() {
		return stream;
	}

	/**
	 * 设置最小超时重传时间
	 */
	public void setMinRto(int minRto) {
		this.minRto = minRto;
	}

	/**
	 * 设置连接超时时间
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return this.timeout;
	}

	public boolean isRunning() {
		return this.running;
	}

	@Override
	public void out(ByteBuf msg, Kcp kcp, Object user) {
		// Copies the readable bytes and advances the reader index, so the owner gets its own
		// array.
		int len = msg.writerIndex() - msg.readerIndex();
		if (len > 0) {
			byte[] b = new byte[len];
			msg.readBytes(b); // 从bytebuf中读取数据，交给下层发送
			if (moduleItf != null)
				moduleItf.lowOutput(b);
		}
	}

	public void onReceive(byte[] b) {
		ByteBuf buf = Unpooled.copiedBuffer(b); // 把下层收到的数据构建成ByteBuf，让KCP进行处理
		// Input that arrives before start or after close is dropped.
		if (kcp != null && running) {
			kcp.input(buf);
			synchronized (waitLock) {
				waitLock.notify();//通知线程更新KCP
			}
		}
	}

	public void close() {
		if (running) {
			// The worker is not notified, so it may keep waiting for up to interval milliseconds
			// before it sees the flag, exits and releases the session.
			running = false;
		}
	}

	public void send(byte[] b) {
		ByteBuf bb = Unpooled.copiedBuffer(b); // 把用户的数据构建成ByteBuf，让KCP进行处理
		if (kcp != null && running) {
			kcp.send(bb);
			synchronized (waitLock) {
				waitLock.notify();//通知线程更新KCP
			}
		}
	}

	public void start(KcpModuleItf itf, InetSocketAddress remote, InetSocketAddress local) {
		// Does nothing while running; after close, a new call builds a fresh KcpOnUdp with the
		// current settings.
		if (!running) {
			moduleItf = itf;
			running = true;
			kcp = new KcpOnUdp(this, remote, local, this); // 构造KCP对象
			kcp.noDelay(nodelay, interval, resend, nc); // 定义一系列KCP的参数
			kcp.wndSize(sndwnd, rcvwnd);
			kcp.setTimeout(timeout);
			kcp.setMtu(mtu);
			kcp.setConv(conv);
			kcp.setStream(stream);
			kcp.setMinRto(minRto);
			Thread t = new Thread(this);
			t.setName("kcp client thread");
			t.start();
		}
	}

	@Override
	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (kcp.isClosed()) {
				running = false;
				continue;
			}
			kcp.update();//周期调用update
			long end = System.currentTimeMillis();
			// With interval 100 and an update that took 30 ms, the thread waits up to 70 ms. This
			// check keeps the wait argument positive, since wait(0) would block until notified.
			if (end - start < interval) {
				synchronized (waitLock) {
					try {
						waitLock.wait(interval - end + start);//等待下一轮调用
					} catch (InterruptedException e) {
					}
				}
			}
		}
		release();
	}

	private void release() {
		kcp.release();
	}

	@Override
	public void handleReceive(ByteBuf bb, KcpOnUdp kcp) {
		// 从KCP中读取服务器端的返回的数据
		int len = bb.writerIndex() - bb.readerIndex();
		if (len > 0) {
			byte[] b = new byte[len];
			bb.readBytes(b);
			if (moduleItf != null)
				moduleItf.didRecv(b);
		}

	}

	@Override
	public void handleException(Throwable ex, KcpOnUdp kcp) {
		System.out.println(ex);
	}

	@Override
	public void handleClose(KcpOnUdp kcp) {
		if (moduleItf != null)
			moduleItf.handleClose();
	}

	/**
	 * Implemented by the owner: didRecv gets decoded data, lowOutput gets packets to put on the
	 * transport, and handleClose is told that the session ended.
	 */
	public interface KcpModuleItf {

		public void didRecv(byte[] b);

		public void lowOutput(byte[] b);

		public void handleClose();
	}
}

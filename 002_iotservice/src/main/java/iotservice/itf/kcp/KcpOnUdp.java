package iotservice.itf.kcp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One KCP session over UDP. input() and send() may come from any thread; the queued packets
 * and data are fed to the engine by update(), which its owner calls periodically. Without input
 * for timeout ms the session closes.
 */
public class KcpOnUdp {
	private final Kcp kcp;
	private final Queue<ByteBuf> received = new ConcurrentLinkedQueue<ByteBuf>();
	private final Queue<ByteBuf> sendList = new ConcurrentLinkedQueue<ByteBuf>();
	private final KcpListerner listerner;
	private long timeout;
	private volatile long lastTime;
	private volatile boolean needUpdate;
	private volatile boolean closed;

	public KcpOnUdp(Output output, InetSocketAddress remote, InetSocketAddress local, KcpListerner listerner) {
		this.kcp = new Kcp(output, this);
		this.listerner = listerner;
		this.lastTime = System.currentTimeMillis();
	}

	public void noDelay(int nodelay, int interval, int resend, int nc) {
		kcp.noDelay(nodelay, interval, resend, nc);
	}

	public void wndSize(int sndwnd, int rcvwnd) {
		kcp.wndSize(sndwnd, rcvwnd);
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setMtu(int mtu) {
		kcp.setMtu(mtu);
	}

	public void setConv(int conv) {
		kcp.setConv(conv);
	}

	public void setStream(boolean stream) {
		kcp.setStream(stream);
	}

	public void setMinRto(int minRto) {
		kcp.setMinRto(minRto);
	}

	/**
	 * A packet from the wire.
	 */
	public void input(ByteBuf bb) {
		if (closed) {
			bb.release();
			return;
		}
		lastTime = System.currentTimeMillis();
		received.add(bb);
		if (closed)
			while ((bb = received.poll()) != null)
				bb.release();
		needUpdate = true;
	}

	/**
	 * User data to deliver.
	 */
	public void send(ByteBuf bb) {
		if (closed) {
			bb.release();
			return;
		}
		sendList.add(bb);
		if (closed)
			while ((bb = sendList.poll()) != null)
				bb.release();
		needUpdate = true;
	}

	public boolean isClosed() {
		return closed;
	}

	public void update() {
		if (closed)
			return;
		ByteBuf bb;
		while ((bb = received.poll()) != null) {
			int err = kcp.input(bb);
			bb.release();
			if (err != 0) {
				fail("input error :" + err);
				return;
			}
		}
		int len;
		while ((len = kcp.peekSize()) > 0) {
			ByteBuf out = PooledByteBufAllocator.DEFAULT.buffer(len);
			try {
				if (kcp.receive(out) > 0)
					listerner.handleReceive(out, this);
			} finally {
				out.release();
			}
		}
		while ((bb = sendList.poll()) != null) {
			// the engine releases what it is given to send
			int err = kcp.send(bb);
			if (err != 0) {
				fail("send error :" + err);
				return;
			}
		}
		long now = System.currentTimeMillis();
		if (needUpdate || now >= kcp.getNextUpdate()) {
			needUpdate = false;
			kcp.update(now);
			kcp.setNextUpdate(kcp.check(now));
		}
		if (timeout > 0 && now - lastTime > timeout) {
			closed = true;
			listerner.handleClose(this);
		}
	}

	private void fail(String msg) {
		closed = true;
		listerner.handleException(new IllegalStateException(msg), this);
		listerner.handleClose(this);
	}

	/**
	 * Frees what the session still holds.
	 */
	public void release() {
		closed = true;
		ByteBuf bb;
		while ((bb = received.poll()) != null)
			bb.release();
		while ((bb = sendList.poll()) != null)
			bb.release();
		try {
			// the engine's own release (its queued segments) is package-private
			Method m = org.beykery.jkcp.Kcp.class.getDeclaredMethod("release");
			m.setAccessible(true);
			m.invoke(kcp);
		} catch (Exception e) {
			listerner.handleException(e, this);
		}
	}
}

package iotservice.itf.kcp;

import io.netty.buffer.ByteBuf;

/**
 * The standard KCP engine (org.beykery:jkcp) handing its packets to this package's Output.
 * The engine gives up each packet buffer after the call, so it is released here.
 */
public class Kcp extends org.beykery.jkcp.Kcp {

	public Kcp(final Output output, Object user) {
		super(new org.beykery.jkcp.Output() {
			@Override
			public void out(ByteBuf data, org.beykery.jkcp.Kcp kcp, Object u) {
				try {
					output.out(data, (Kcp) kcp, u);
				} finally {
					data.release();
				}
			}
		}, user);
	}
}

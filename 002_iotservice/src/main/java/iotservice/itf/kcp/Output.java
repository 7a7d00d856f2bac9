/*
 * Callback through which a Kcp instance hands off packets to transmit.
 */
package iotservice.itf.kcp;

import io.netty.buffer.ByteBuf;

public interface Output {
    void out(ByteBuf data, Kcp kcp, Object user);
}

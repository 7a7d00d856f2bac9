/*
 * Callbacks through which a KCP connection reports received data, errors and closing.
 */
package iotservice.itf.kcp;

import io.netty.buffer.ByteBuf;

public interface KcpListerner {
    void handleReceive(ByteBuf bb, KcpOnUdp kcp);
    void handleException(Throwable ex, KcpOnUdp kcpOnUdp);
    void handleClose(KcpOnUdp kcpOnUdp);
}

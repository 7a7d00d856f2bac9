package dalnovel.itf;

import java.nio.channels.SocketChannel;

/**
 * One accepted TCP connection; time is when it last sent something.
 */
public class TcpClient {
	public SocketChannel channel;
	public String strIp;
	public int port;
	public long time;

	public TcpClient(SocketChannel channel, String strIp, int port, long time) {
		this.channel = channel;
		this.strIp = strIp;
		this.port = port;
		this.time = time;
	}
}

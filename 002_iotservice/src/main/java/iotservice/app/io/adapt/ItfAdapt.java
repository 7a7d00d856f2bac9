/*
 * Common base for the UART, TCP client and TCP server adapters. It holds a type code and the
 * callback that receives connection and data events. It declares the connect, send, close, remove,
 * baud-change and connection-status operations that each subclass implements.
 */
package iotservice.app.io.adapt;

public abstract class ItfAdapt {
	public static final int TYPE_UART = 0;
	public static final int TYPE_TCPS = 1;
	public static final int TYPE_TCPC = 2;
	public static final int TYPE_TCPS_MODBUS = 3;
	public static final int TYPE_TCPC_MODBUS = 4;

	public static final int STATE_SEARTCH_OK = 0;
	public static final int STATE_SEARTCH_FAILED = -1;
	public static final int STATE_SEARTCH_TIMEOUT = -2;
	public static final int STATE_SEARTCH_DISCONN = -3;
	public int type;
	public ItfCB callback;

	public ItfAdapt(int type, ItfCB callback) {
		this.type = type;
		this.callback = callback;
	}
	
	public abstract void doConnect();
	public abstract void doSend(byte[] buf);
	public abstract void doClose();
	public abstract void doRemove();	
	public abstract int doChangeBaud(int baud);
	public abstract boolean isConnect();
}

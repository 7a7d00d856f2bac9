/*
 * Drives one serial port through a single shared instance: set stores the line settings, connect
 * opens the port and starts a SerialReadSync thread that buffers incoming bytes, and the uartRead
 * methods take those bytes back out within time limits. Sends write straight to the port's output
 * stream, then sleep for fixed times. connect and disconnect share a semaphore so opening and
 * closing do not interleave. Every read method needs connect to have succeeded first, because
 * serialReadSync is only created there.
 */
package iotservice.itf.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import util.EUtil;

public class SerialItf {
	public static final int STATE_CONNECT = 0;
	public static final int STATE_READ = 1;
	public static final int STATE_DISCONNECT = 2;
	private static SerialItf instance = new SerialItf();
	/**
	 * These defaults apply when connect runs before set: COM14 at 115200 baud, 8 data bits, one
	 * stop bit, no parity.
	 */
	private String portName =  "COM14";
	private int baudRate = 115200;
	private int databits = 8;
	private int stopbits = 1;
	private int parity = SerialPort.NO_PARITY;
	private SerialPort serialPort;
	private SerialReadSync serialReadSync;
	
	private boolean connected = false; 
	private OutputStream out;
	
	private SerialReadCB callback;
	
	private SerialItf() {
	}
	public static SerialItf sharedInstance() {
		return instance;
	}
	public boolean isConnected( ) {
		return this.connected;
	}
	public void setCallback(SerialReadCB callback) {
		this.callback = callback;
	}
	public SerialReadCB getCallback() {
		return this.callback;
	}
	/**
	 * Port name is kept as the platform names it (COM3, /dev/ttyUSB0, /dev/pts/3). Stop bits change only for 1 or 2; other values keep the previous
	 * setting. Parity matching is case-sensitive, and anything other than "EVEN" or "ODD" selects
	 * no parity.
	 */
	public void set( String port, int baud, int db, int sb, String p ) {
		portName = port;
		baudRate = baud;
		databits = db;
		if( sb == 1 ) stopbits = SerialPort.ONE_STOP_BIT;
		else if( sb == 2 ) stopbits = SerialPort.TWO_STOP_BITS;
		// p must not be null, since equals is called on it.
		if( p.equals("None") ) parity = SerialPort.NO_PARITY;
		else if( p.equals("EVEN") ) parity = SerialPort.EVEN_PARITY;
		else if( p.equals("ODD") ) parity = SerialPort.ODD_PARITY;
		else parity = SerialPort.NO_PARITY;
	}
	public int uartHasData() {//获取RAM数据长度
		return serialReadSync.getDataLen();
	}
	
	/**
	 * Sends the first len bytes, then sleeps 100 ms; nothing is sent when not connected, and
	 * errors are only printed.
	 */
	public void uartSend( byte[] data, int len ) {
		if( !connected ) return;
		try {
			byte [] b = new byte [len];
			for(int i=0;i<len;i++) b[i]=data[i];
			out.write(b);
			Thread.sleep(100);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes in 10-byte chunks with a 1 ms pause after each, after a 10 ms lead-in and before a
	 * closing 50 ms pause; for len 25 the writes are 10, 10 and 5 bytes. The last chunk gets its
	 * own right-sized array so that stale bytes from the previous chunk are not sent.
	 */
	public void uartSendSlow( byte[] data, int len, boolean is485 ) {
		if( !connected ) return;
		int pos = 0;
		int bufLen = 10;
		try {
			Thread.sleep(10L);
			byte [] b = new byte [bufLen];					
			System.out.println("2-Time::"+EUtil.getTimeMsString());
			while( pos < len ) {
				if( len-pos > bufLen ) {
					System.arraycopy(data, pos, b, 0, bufLen);
					out.write(b);
					Thread.sleep(1);
					pos += bufLen;
				} else {
					int tmp = len-pos;
					b = new byte [tmp];
					System.arraycopy(data, pos, b, 0, tmp);
					out.write(b);
					Thread.sleep(1);
					break;
				}				
			}
			System.out.println("3-Time::"+EUtil.getTimeMsString());
			Thread.sleep(50);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gathers bytes until at least atLeast have arrived or msec has passed since the call; the
	 * first wait may use the whole budget, and later ones wait at most 200 ms each. With msec 1000
	 * and atLeast 20, a first chunk of 8 leaves left at 12, so polling goes on. Returns exactly
	 * the bytes gathered, or null if none came.
	 */
	public ByteBuffer uartRead( int msec, int atLeast ) {
		long start = EUtil.getNowMillis();
		int timeLeft = msec;
		int left = atLeast;
		int readn = 0;
		ByteBuffer buffer = ByteBuffer.allocate(SerialReadSync.MAXLEN);
		ByteBuffer buf;
		buf = serialReadSync.readBuffer(SerialReadSync.MAXLEN, timeLeft);
		if( buf != null ) {
			buffer.put(buf.array());
			left -= buf.remaining();
			readn += buf.remaining();
			timeLeft = (int) (msec-(EUtil.getNowMillis() - start));
			while( left > 0 && timeLeft > 0 ) {
				buf = serialReadSync.readBuffer(SerialReadSync.MAXLEN, 200);
				// A quiet poll ends the loop, and so does a chunk that would bring the total to
				// MAXLEN; that chunk is not added, so the result stays under 4096 bytes.
				if( buf == null || readn+buf.remaining() >= SerialReadSync.MAXLEN  ) break;
				left -= buf.remaining();
				readn += buf.remaining();
				timeLeft = (int) (msec-(EUtil.getNowMillis() - start));
				buffer.put(buf.array());
			}
		}
		if( readn > 0 ) {
			byte [] b = new byte [readn];
			buffer.flip();
			buffer.get(b);
			return ByteBuffer.wrap(b);
		} else {
			return null;
		}
		
	}
	/**
	 * Gathers like uartRead but with no byte goal, polling in 100 ms steps, then calls cb once
	 * with STATE_READ and the bytes, or with null if nothing arrived.
	 */
	public void uartReadMS( int msec, SerialReadCB cb ) {
		long start = EUtil.getNowMillis();
		int timeLeft = msec;
		int readn = 0;
		ByteBuffer buffer = ByteBuffer.allocate(SerialReadSync.MAXLEN);
		ByteBuffer buf;
		buf = serialReadSync.readBuffer(SerialReadSync.MAXLEN, timeLeft);
		if( buf != null ) {
			buffer.put(buf.array());
			readn += buf.remaining();
			timeLeft = (int) (msec-(EUtil.getNowMillis() - start));
			while( timeLeft > 0 ) {
				buf = serialReadSync.readBuffer(SerialReadSync.MAXLEN, 100);
				if( buf == null || readn+buf.remaining() >= SerialReadSync.MAXLEN  ) break;
				readn += buf.remaining();
				timeLeft = (int) (msec-(EUtil.getNowMillis() - start));
				buffer.put(buf.array());
			}
		}
		if( cb != null ) {
			if( readn > 0 ) {
				byte [] b = new byte [readn];
				buffer.flip();
				buffer.get(b);
				cb.cb(STATE_READ, ByteBuffer.wrap(b));
			} else {
				cb.cb(STATE_READ, null);
			}
		}
	}	
	/**
	 * Same as uartReadMS except the limit is given in seconds and each later poll waits up to 200
	 * ms.
	 */
	public void uartRead( int sec, SerialReadCB cb ) {
		long start = EUtil.getNowMillis();
		int timeLeft = sec * 1000;
		int readn = 0;
		ByteBuffer buffer = ByteBuffer.allocate(SerialReadSync.MAXLEN);
		ByteBuffer buf;
		buf = serialReadSync.readBuffer(SerialReadSync.MAXLEN, timeLeft);
		if( buf != null ) {
			buffer.put(buf.array());
			readn += buf.remaining();
			timeLeft = (int) ( sec*1000 - (EUtil.getNowMillis() - start));
			while( timeLeft > 0 ) {
				buf = serialReadSync.readBuffer(SerialReadSync.MAXLEN, 200);
				if( buf == null || readn+buf.remaining() >= SerialReadSync.MAXLEN  ) break;
				readn += buf.remaining();
				timeLeft = (int) ( sec*1000 - (EUtil.getNowMillis() - start));
				buffer.put(buf.array());
			}
		}
		if( cb != null ) {
			if( readn > 0 ) {
				byte [] b = new byte [readn];
				buffer.flip();
				buffer.get(b);
				cb.cb(STATE_READ, ByteBuffer.wrap(b));
			} else {
				cb.cb(STATE_READ, null);
			}
		}
	}
	/**
	 * Returns one chunk of up to MAXLEN bytes, or null if nothing arrives within msec.
	 */
	public ByteBuffer uartReadFast( int msec ) {
		ByteBuffer buffer = serialReadSync.readBuffer(SerialReadSync.MAXLEN, msec);	
		return buffer;
	}	
	/**
	 * The close flag is set and given 100 ms to reach the read loop before the port is closed.
	 */
	public void disconnect( ) {
		try {
			semaphore.acquire();
			if( connected ) {
				serialReadSync.setClose();
				EUtil.sleep(100);
				serialPort.closePort();
				connected = false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally { semaphore.release(); }
	}
	private static Semaphore semaphore = new Semaphore(1);
	/**
	 * Returns true only when the port was free and opened; false if already connected, in use,
	 * unknown, or if opening fails.
	 */
	public boolean connect( ) {
		if( connected ) return false;
		boolean ret = false;
		try {
			semaphore.acquire();
			serialPort = SerialPort.getCommPort( portName );
			if( !serialPort.isOpen() ) {
				serialPort.setComPortParameters(baudRate, databits, stopbits, parity);
				if( serialPort.openPort() ) {
					serialPort.setRTS();
					serialPort.setDTR();
					serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
					// Semi-blocking with a zero timeout makes each read wait until at least one
					// byte is available.
					serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
					out = serialPort.getOutputStream();
			
					// The reader and the connected flag are set up only after a successful open,
					// so a failed open leaves connected false.
					serialReadSync = new SerialReadSync(serialPort.getInputStream(), this );
					Thread thread = new Thread(serialReadSync);
					thread.start();
					connected = true;
					ret = true;

				}
			} else System.out.println(portName + " is Occupied!");
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (SerialPortInvalidPortException e) {
			// a name the platform has no port for (for example a closed /dev/pts/N)
			System.out.println(portName + " not found!");
		} finally { semaphore.release(); }
		return ret;
	}	
	
	/**
	 * Returns the platform's system port names, or an empty array, never null, when there are
	 * none.
	 */
	public static String [] getPcUartList() {
		
		String [] uartList = null;
		SerialPort [] portList = SerialPort.getCommPorts();
		int len = portList.length;

		if( len != 0 ) {
			uartList = new String[len];
			for(int i=0;i<len;i++) {
				SerialPort p  = portList[i];
				uartList[i] = p.getSystemPortName();
			}
		} else {
			uartList = new String[0];
		}
			
		return uartList;
	}
}

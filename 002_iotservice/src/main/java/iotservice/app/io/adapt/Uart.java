/*
 * Drives a serial port through jSerialComm and delivers received data as frames marked off by
 * silence. The constructor marks the adapter ready and starts the reader thread, which waits until
 * doConnect has opened the port with the current settings. The reader collects reads into a
 * 4096-byte buffer and stops when a read made 300 ms after the previous one returns nothing, or
 * when the next read would overflow the buffer. It then hands the whole frame to the callback.
 * doChangeBaud closes the port and reopens it at the new rate.
 */
package iotservice.app.io.adapt;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import util.EUtil;

public class Uart extends ItfAdapt implements Runnable
{
    private String portName	= "COM3";
    private int databits	= 8;
    private int stopbits	= 1;
    private int parity		= SerialPort.NO_PARITY;

	private SerialPort serialPort;
    private OutputStream out;
	private InputStream  in;
	
    private boolean inited		= false;
	private volatile boolean connected	= false;
	private volatile boolean removed		= false;
    private ByteBuffer dataBuffer = ByteBuffer.allocate(4096);
    private int baudRate = 115200;    
	
    public Uart(int type, ItfCB callback)
    {
    	super(type,callback);
        // No SetPara call is needed; without one, the field defaults apply (COM3 at 115200 baud).
        inited = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * The port name is used as the platform names it. An sb other than 1 or 2 keeps the previous stop bits. A parity
     * string other than "EVEN" or "ODD" means no parity.
     */
    public void SetPara(String port, int baud, int db, int sb, String p)
    {
    	// Values are only stored; an open port keeps its settings until it is closed and doConnect
    	// reopens it.
    	portName = port;
    	baudRate = baud;
    	databits = db;
    	if(sb == 1) stopbits = SerialPort.ONE_STOP_BIT;
    	else if(sb ==2) stopbits = SerialPort.TWO_STOP_BITS;

    	// p must not be null, because equals is called on it.
    	if(p.equals("None")) parity = SerialPort.NO_PARITY;
    	else if(p.equals("EVEN")) parity = SerialPort.EVEN_PARITY;
    	else if(p.equals("ODD")) parity = SerialPort.ODD_PARITY;
    	else parity = SerialPort.NO_PARITY;
    }

    public void doConnect()
    {
    	// Calling this while open does nothing, so new settings need doClose first.
    	if (connected)
    		return;
    	serialPort = SerialPort.getCommPort(portName);
    	if (!serialPort.isOpen())
    	{
    		serialPort.setComPortParameters(baudRate, databits, stopbits, parity);
    		if(serialPort.openPort())
    		{
            	serialPort.setRTS();
            	serialPort.setDTR();
        		serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        		// With semi-blocking reads, a read returns as soon as any bytes arrive, or after
        		// 100 ms with none; that wait sets how often the reader polls.
        		serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        		out = serialPort.getOutputStream();
        		in  = serialPort.getInputStream();
        		// connected is set only after both streams exist, because doSend and readUart use
        		// them once it is true.
        		connected = true;
        		if (callback != null)
        			callback.cb(ItfCB.STATE_CONNECTED, null);
    		}
    	}
		else
			System.out.println(portName+" is Occupied!");
    }

    public void doSend(byte[] buf)
    {
        if (!connected)
        	return;
        try
        {
        	System.out.println("UART Send:"+EUtil.printByte(buf));   
        	int len = buf.length;
        	// A copy of buf is written, and the 10 ms pause spaces out back-to-back sends.
        	byte[] b = new byte[len];
        	for(int i=0; i<len; i++) b[i]=buf[i];
            out.write(b);
        	Thread.sleep(10);
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
        catch (InterruptedException e)
        {
        	e.printStackTrace();
        }
    }
    
    public void doClose()
    {
    	if (connected)
    	{
	    	// Once connected is false, the reader thread goes back to idling.
	    	serialPort.closePort();
	    	connected = false;
    	}
    }

    @Override
    public void doRemove() {
		System.out.println("do Remove!!!");
    	// doClose runs before removed is set, so the reader may idle once more before it leaves
    	// the loop.
    	doClose();
    	removed = true;
    }

    @Override
	public boolean isConnect(){
		return connected;
	}
    
    public void run()
    {
    	byte[] buffer = new byte[1024];
    	int len = 0;
    	while (!removed)
    	{
    		if(!inited || !connected)
    		{
    			EUtil.sleep(300);
    			continue;
    		}
    		// a read that did not fit in the last frame starts this one
    		if(len <= 0)
    			len = readUart(buffer);
    		// Example: reads of 200 and 150 bytes followed by an empty read 300 ms later give one
    		// 350-byte frame. With 4000 bytes buffered, a next read of 200 stops the loop. The
    		// 4000 bytes go out as one frame, and len carries the 200 into the next frame.
    		dataBuffer.clear();
    		// keep reading until the line goes quiet, then deliver the whole frame
    		while(len > 0 && len <= dataBuffer.remaining()){
    			dataBuffer.put(buffer,0,len);
    			// A 300 ms gap with no new bytes, or a full 4096-byte dataBuffer, ends the frame.
    			EUtil.sleep(300);
                len = readUart(buffer);
        		System.out.println("Recv::"+len);

    		}
        	dataBuffer.flip();
        	// An empty frame, where no bytes came within the read timeout, raises no callback.
        	if (callback != null && dataBuffer.remaining() > 0)
	            {
            		byte[] b = new byte[dataBuffer.remaining()];
            		dataBuffer.get(b);
                	System.out.println("UART Recv("+b.length+"):"+EUtil.printByte(b));
	                callback.cb(ItfCB.STATE_RECEIVED, b);
	            }
    	}
    	// Reached only after doRemove; the port was already closed there.
    	doClose();
    }
    /**
     * Returns the byte count of one semi-blocking read, or 0 when disconnected or when the read
     * threw. The caller treats a -1 from the stream like no data.
     */
    private int readUart(byte[] buffer){
    	if(connected){
	        try {
				return in.read(buffer);
			} catch (IOException e) {
				// a failed read counts as no data
			}
    	}
		return 0;
    }

	@Override
	public int doChangeBaud(int baud) {
		// Returns 0 when the port ends up open at the new rate and -1 otherwise; an unchanged rate
		// on an open port returns 0 without reopening.
		if(connected){
			if(this.baudRate != baud){
				doClose();
				EUtil.sleep(500);
				// The reopen uses the new rate because doConnect reads baudRate.
				this.baudRate = baud;
				doConnect();				
				if(connected)
					return 0;
				else
					return -1;
			}
			else return 0;
		}
		// When not connected, this path still tries to open the port, so a baud change also works
		// as a connect.
		doClose();
		EUtil.sleep(500);
		this.baudRate = baud;
		doConnect();				
		if(connected)
			return 0;
		else
			return -1;
	}
}

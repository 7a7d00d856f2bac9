/*
 * Connects to a TCP server as a client and passes received bytes to the callback. The constructor
 * starts a reader thread, which waits until SetPara has given the address and doConnect has opened
 * the channel. It then blocks in select and passes each read of up to 1024 bytes to the callback
 * as a received event. doSend writes on the caller's thread. doClose runs after a send or read
 * failure and from doRemove; it closes the selector and channel and reports the disconnect one
 * second later on a timer thread. doRemove also makes the reader thread leave its loop.
 */
package iotservice.app.io.adapt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

import util.EUtil;

public class TcpClient extends ItfAdapt implements Runnable
{
    private int        localPort;
    private String     servAddr;
    private int        servPort;
    private volatile boolean inited	= false;
	private volatile boolean connected	= false;
	private volatile boolean removed	= false;
	
    private SocketChannel tcpChannel;
    private Selector   selector;
    private ByteBuffer dataBuffer = ByteBuffer.allocate(1024);

    public TcpClient(int type, ItfCB callback)
    {
    	super(type,callback);
    	
        // The reader thread starts before SetPara or doConnect; run waits in 300 ms steps until
        // both inited and connected are true.
        Thread thread = new Thread(this);
        thread.start();
    }

    public void SetPara(String servAddr, int servPort, int localPort)
    {
        this.servAddr = servAddr;
        this.servPort = servPort;
        this.localPort = localPort;
        inited = true;
    }

    public String getServAddr()
    {
        return servAddr;
    }

    public int getServPort()
    {
        return servPort;
    }

    public int getLocalPort()
    {
        return localPort;
    }

    public void doConnect()
    {
    	// A removed adapter is never reopened, because its reader loop has ended or is ending.
    	if (removed)
    		return;
        try
        {
            selector = Selector.open();
            InetSocketAddress da = new InetSocketAddress(servAddr, servPort);
            tcpChannel = SocketChannel.open();
            tcpChannel.socket().setReuseAddress(true);
            // A local port of 0 lets the operating system choose the source port.
            if (localPort != 0) 
                tcpChannel.socket().bind(new InetSocketAddress(localPort));

            // The connect happens while the channel is still blocking, so it returns only after
            // the connection is made. The switch to non-blocking comes afterwards because a
            // selector accepts only non-blocking channels.
            tcpChannel.connect(da);
            tcpChannel.configureBlocking(false);
            tcpChannel.register(selector, SelectionKey.OP_READ);
            connected = true;
            System.out.println("Connected!!!");
            if (callback != null)
                callback.cb(ItfCB.STATE_CONNECTED, null);
        }
        catch (IOException e)
        {
            // On failure, connected stays false and no callback fires; the caller has to call
            // doConnect again.
            e.printStackTrace(); 
        }
    }

    public void doSend(byte[] buf)
    {
        try
        {
            // Sends made while disconnected are dropped without notice.
            if (connected && tcpChannel != null && tcpChannel.isOpen())
            {
            	System.out.println("TcpClient Send:"+EUtil.printByte(buf));   
                ByteBuffer bbuf = ByteBuffer.wrap(buf);
                tcpChannel.write(bbuf);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A write failure is treated as a lost connection.
            doClose();
        }
    }
    
    public void doClose()
    {
    	System.out.println("doClose!!");
        // Clearing connected first makes the disconnect event fire once, even when both a failed
        // send and the reader call doClose.
        if (connected)
        {
        	connected = false;
        	// The disconnect event comes 1 s later on a new Timer thread, not on the caller's
        	// thread.
        	Timer timer = new Timer();
        	timer.schedule(new TimerTask(){
				public void run(){
		            if (callback != null)
		                callback.cb(ItfCB.STATE_DISCONN, null);
				}
				}, 1000);
        }
        if (selector != null && selector.isOpen())
        {
            try
            {
                // Closing the selector wakes a reader blocked in select; the reader then sees the
                // closed selector and goes back to waiting.
                selector.close();
                selector = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (tcpChannel != null && tcpChannel.isOpen())
        {
            try
            {
                tcpChannel.close();
                tcpChannel = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void doRemove() {
		System.out.println("do Remove!!!");
    	removed = true;
    	doClose();
    }
    @Override
	public boolean isConnect(){
		return connected;
	}
    
    public void run()
    {
    	while (!removed)
    	{
			// Idles both before the first connect and after doClose, until doConnect succeeds
			// again.
			if (!inited || !connected)							
			{
				EUtil.sleep(300);
				continue;
			}
			if (!connected)
				continue;
            try
            {
                // Local copies keep this pass on one selector and channel, even if doClose nulls
                // the fields meanwhile.
                Selector sel = selector;
                SocketChannel ch = tcpChannel;
                if (sel == null || ch == null)
                    continue;
                sel.select();
                // A close from another thread closes the selector; the loop then idles until
                // doConnect succeeds again.
                if (sel.isOpen())
                {
                	dataBuffer.clear();
                	// A return of -1 means end of stream; throwing hands it to the IOException
                	// handler, which calls doClose. A read of 0 bytes still reaches the callback
                	// as an empty array.
                	if (ch.read(dataBuffer) < 0)
                		throw new IOException("closed by peer");
                	dataBuffer.flip();
                	if (callback != null)
    		            {
                		// Each wake-up delivers at most 1024 bytes as one chunk, with no framing;
                		// longer messages arrive over several callbacks.
                		byte[] b = new byte[dataBuffer.remaining()];
                		dataBuffer.get(b);
                    	System.out.println("TcpClient Recv:"+EUtil.printByte(b));
    		                callback.cb(ItfCB.STATE_RECEIVED, b);
    		            }
	                }
                else
					continue;
            }
            catch (ClosedSelectorException e)
            {
                // This happens when doClose closes the selector between the null check and select.
                continue;
            }
            catch (IOException e)
            {
                e.printStackTrace(); // disconnected...
                doClose();
            }
    	}
    	// Reached only after doRemove; doClose then skips resources that are already closed.
    	doClose();
		EUtil.sleep(500);
	}

	@Override
	public int doChangeBaud(int baud) {
		// Baud rate has no meaning for TCP, so -1 reports the change as unsupported.
		return -1;
	}
}

/*
 * Listens on a local TCP port, serves one client at a time and passes that client's bytes to the
 * callback. doConnect binds the listening channel, registers it with a selector and then sets
 * inited. Setting inited releases the reader thread that the constructor started. That thread
 * selects on both the listener and the accepted client. An accept installs the newcomer only when
 * no client is connected, and closes it otherwise. A read delivers up to 1024 bytes per callback.
 * connected tracks the client, not the listener, so doSend writes only while a client is attached.
 */
package iotservice.app.io.adapt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import util.EUtil;

public class TcpServer extends ItfAdapt implements Runnable
{
    private int                 localPort;
    private volatile boolean  inited		= false;
	private volatile boolean  connected		= false;
	private volatile boolean  removed		= false;
	
    private ServerSocketChannel serverChannel;
    private SocketChannel       clientChannel;
    private Selector            selector;
    private ByteBuffer dataBuffer = ByteBuffer.allocate(1024);

    public TcpServer(int type, ItfCB callback)
    {
    	super(type, callback);
        // The thread waits in 300 ms steps until doConnect sets inited.
        Thread thread = new Thread(this);
        thread.start();
    }

    public void SetPara(int localPort)
    {
        // The new port takes effect only at the next doConnect.
        this.localPort = localPort;
    }

    public int getLocalPort()
    {
        return localPort;
    }

    public void doConnect()
    {
    	if (removed)
    		return;
        try
        {
            selector = Selector.open();
            serverChannel = ServerSocketChannel.open();
            // Reuse-address lets the port be bound again soon after an earlier listener on it
            // closed.
            serverChannel.socket().setReuseAddress(true);
            serverChannel.socket().bind(new InetSocketAddress(localPort));
            serverChannel.configureBlocking(false);
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
            // inited is set only after registration, so the reader never selects on a half-built
            // selector.
            inited = true;
            // STATE_CONNECTED here means the listener is up; no client has connected yet.
            if (callback != null)
                callback.cb(ItfCB.STATE_CONNECTED, null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void doSend(byte[] buf)
    {
        try
        {
            // Data sent while no client is attached is dropped.
            if (connected && clientChannel != null && clientChannel.isOpen())
            {
            	System.out.println("TcpServer Send:"+EUtil.printByte(buf));   
                ByteBuffer bbuf = ByteBuffer.wrap(buf);
                clientChannel.write(bbuf);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            doClose();
        }
    }
    
    public void doClose()
    {
    	System.out.println("doClose!!");
    	// Clearing inited parks the reader thread in its idle branch until doConnect runs again.
    	inited = false;
        // Clearing connected first makes the delayed disconnect event fire once per client.
        if (connected)
        {
        	connected = false;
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
                selector.close();
                selector = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // This tests isConnected, not isOpen, so a client the reader already closed is skipped and
        // the field keeps the old reference.
        if (clientChannel != null && clientChannel.isConnected())
        {
            try
            {
                clientChannel.close();
                clientChannel = null;
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
        if (serverChannel != null && serverChannel.isOpen())
        {
            try
            {
                serverChannel.close();
                serverChannel = null;
            }
            catch (IOException e)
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
			if (!inited)							
			{
				EUtil.sleep(300);
				continue;
			}

            try
            {
                // A local copy keeps a concurrent doClose, which nulls the field, from handing
                // select a null.
                Selector sel = selector;
                if (sel == null)
                    continue;
                sel.select();
                if (sel.isOpen())
                {
                	Set<SelectionKey> set = sel.selectedKeys();
                	Iterator<SelectionKey> iter = set.iterator();
                	while (iter.hasNext())
                	{
						SelectionKey key = iter.next();
						// The key must leave the selected set; otherwise the same event would be
						// handled again after the next select.
						iter.remove();
						// The event is routed by which channel it belongs to.
						if (key.channel() == serverChannel)
						{
							SocketChannel channel = serverChannel.accept();
							// only one client at a time; extra connections are refused
		                    if(clientChannel != null && clientChannel.isConnected())
		                    	channel.close();
					        else 
					        {
					        	// The client uses the same selector, so one thread handles both
					        	// accepts and reads.
					        	clientChannel = channel;
					        	connected = true;
					        	// Registration needs non-blocking mode, so configureBlocking must
					        	// come first.
					        	clientChannel.configureBlocking(false);
					        	clientChannel.register(sel, SelectionKey.OP_READ);
					        }
						}
						else if (key.channel() == clientChannel)
						{
	                    	dataBuffer.clear();
	                		// A return of -1 marks end of stream. Once closed, the client fails
	                		// the isConnected test at the next accept, which lets a new client in.
	                		// This path raises no disconnect callback.
	                		if (clientChannel.read(dataBuffer) < 0)
	                		{
	                			// peer closed: drop the client and wait for the next one
	                			clientChannel.close();
	                			connected = false;
	                			continue;
	                		}
	                    	dataBuffer.flip();
		                    if (callback != null)
		                    {
		                		// Each read delivers at most 1024 bytes; longer messages reach the
		                		// callback in several chunks.
		                		byte[] b = new byte[dataBuffer.remaining()];
		                		dataBuffer.get(b);
		                    	System.out.println("TcpServer Recv:"+EUtil.printByte(b));
		                        callback.cb(ItfCB.STATE_RECEIVED, b);
		                    }
						}
                	}
                }
                else
					continue;
            }
            catch (ClosedSelectorException e)
            {
                // This happens when doClose closes the selector while the reader is inside select.
                continue;
            }
            catch (IOException e)
            {
                e.printStackTrace();// disconnected...
                // Here the disconnect is reported at once on the reader thread, and only the
                // client is closed. The listener stays bound and keeps accepting.
                if (connected)
                {
                    connected = false;
                    if (callback != null)
                        callback.cb(ItfCB.STATE_DISCONN, null);
                }
                try
                {
                    clientChannel.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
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

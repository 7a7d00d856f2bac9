/*
 * Finds devices on the local network over UDP and tracks their upgrade replies. A singleton opens
 * one non-blocking, broadcast-enabled datagram channel. A timer sends a scan command every ten
 * seconds to the broadcast address and to each listed IP. A background thread feeds every datagram
 * to udpRecv, which updates the shared UpDeviceList and reports changes through the callback. The
 * binary head prefix marks encrypted frames; anything else is parsed as JSON.
 */
package upgrade;

import iotservice.device.jcmd.JcmdBroadcast;
import iotservice.main.Prof;
import iotservice.main.ScanListProf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.AESCrypt;
import util.EUtil;

public class UpgradeSock  implements Runnable {
	private static Logger logger = Logger.getLogger(UpgradeSock.class);
	private static UpgradeSock instance = null;
	private DatagramChannel udpChannel;
	private Selector selector;
	private String remoteIp="255.255.255.255";
	private int remotePort = 48899;
	private byte[] head = {'I','O','T','W','O','R','K','S','H','O','P'};
	private UpgradeSockCB callback;
	/**
	 * Counts pending scan suppressions: each setAutoScan(false) adds one and each
	 * setAutoScan(true) removes one, so scanning resumes only once every pause has been matched.
	 */
	public int autoScan = 0;
	public synchronized boolean getAutoScan(){
		// Zero or below means no caller has paused scanning, for example after one false then one
		// true the count is back to 0.
		if(this.autoScan<=0){
			return true;
		}
		return false;
	}
	
	public synchronized void  setAutoScan(boolean b){
		if (b==false){
			this.autoScan++;
		}
		else{
			this.autoScan--;
		}
	}
	
	private UpgradeSock(){

	}
	
    public static UpgradeSock sharedInstance()      
    {      
        if (instance == null) {
            instance = new UpgradeSock();
        }

        return instance;
    } 
    
    /**
     * Must run before any send, since both send methods and sendBroadCast use the channel opened
     * here. The broadcast target is replaced with the configured values from Prof. Returns false
     * only if opening or registering the channel throws.
     */
    public boolean init(UpgradeSockCB callback){
    	this.callback = callback;
    	Prof prof = Prof.sharedInstance();
    	remoteIp = prof.broadcastIp;
    	remotePort = prof.devPort;
		try {
			selector = Selector.open();
			udpChannel = DatagramChannel.open();      
			udpChannel.configureBlocking(false); 
			// The channel is registered with the selector before the receive thread starts, so the
			// first select in run already watches it.
			udpChannel.register(selector, SelectionKey.OP_READ); 
			udpChannel.socket().setBroadcast(true);
			
	    	Thread th = new Thread(this);
	    	th.start();
	    	
	    	this.doScan();
	    	return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * The result is true in every case; lookup and IO errors are only printed, so callers cannot
     * detect a failed send from it.
     */
    public boolean send(String str, String desIp, int desPort){
    	logger.info("Send:"+str+" to:"+desIp+"/"+desPort);
		try {
			InetAddress addr = InetAddress.getByName(desIp);
			InetSocketAddress sa = new InetSocketAddress(addr,desPort);
			ByteBuffer buf = null;
			buf = ByteBuffer.wrap(str.getBytes());
			udpChannel.send(buf, sa);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;

    }
    
    public boolean send(byte[] bSend, String desIp, int desPort){
    	logger.info("Send:"+bSend.length+" to:"+desIp+"/"+desPort);
		try {
			InetAddress addr = InetAddress.getByName(desIp);
			InetSocketAddress sa = new InetSocketAddress(addr,desPort);
			ByteBuffer buf = ByteBuffer.wrap(bSend);
			udpChannel.send(buf, sa);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
    }
    
    /**
     * Number of sendBroadCast calls so far, including the ones that sent nothing.
     */
    int broadCastTimes = 0;
    public void sendBroadCast(){
    	broadCastTimes++;
    	// Calls 1 and 2 return without sending; the head bytes go out on call 3 and on every call
    	// after it.
    	if(broadCastTimes<3){
    		return;
    	}
		try {
			InetAddress addr = InetAddress.getByName(remoteIp);
			InetSocketAddress sa = new InetSocketAddress(addr,remotePort);
			byte[] sendB = new byte[head.length];
			java.lang.System.arraycopy(head, 0, sendB, 0, head.length);
			ByteBuffer buf = ByteBuffer.wrap(sendB);
			udpChannel.send(buf, sa);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    private void doScan(){
    	Timer timer=new Timer();
    	// Runs first after 1 s and then every 10 s on the timer's own thread. It skips the round
    	// while auto-scan is paused.
    	timer.schedule(new TimerTask(){   
    		public void run(){
				if(getAutoScan()){
					System.out.println("Do Scan!");
					String strCmd = JcmdBroadcast.pack("Forbidden", null, null);
					send(strCmd, remoteIp, remotePort);
					
					ScanListProf scanProf = ScanListProf.sharedInstance();
					// Each saved scan-list IP gets the same command unicast on the device port,
					// which reaches hosts a broadcast may not.
					for(int i=0;i<scanProf.scanList.size();i++){
						String strIp = scanProf.scanList.get(i);
						send(strCmd, strIp, remotePort);
					}
				}
    		}
    		}, 1000,10000);//10s
    }
    
    /**
     * Returns the bytes after the head prefix, or null if the packet is not longer than the head
     * or does not start with it. Example: with the 11-byte head, a 17-byte matching packet yields
     * a 6-byte payload.
     */
    private byte[] checkHead(byte[] b){
    	if(b.length>head.length){
    		byte[] tmp = new byte[head.length];
    		java.lang.System.arraycopy(b, 0, tmp, 0, head.length);
    		for(int i=0;i<head.length;i++){
    			if(tmp[i]!=head[i]){
    				return null;
    			}
    		}
    		if(b.length-head.length>0){
    			byte[]ret = new byte[b.length-head.length];
    			java.lang.System.arraycopy(b, head.length, ret, 0, ret.length);
    			return ret;
    		}
    		return null;
    	}
    	return null;
    }
    
    private String getMac(byte[] b){
    	if(b.length>=6){
    		// Builds a 12-character uppercase MAC from the first six payload bytes.
    		String mac = String.format("%02X%02X%02X%02X%02X%02X", b[0],b[1],b[2],b[3],b[4],b[5]);
    		return mac;
    	}
    	return null;
    }
    
    private void udpRecv(ByteBuffer buf, String fromIp, int port){
    	byte[] b = new byte[buf.remaining()];
    	buf.get(b);
    	// A non-null result means a headed binary frame; null sends the packet down the JSON path
    	// below.
    	b = checkHead(b);
    	if(b!=null){
    		b = AESCrypt.HFDecrypt(b);
    		String mac = getMac(b);
    		// The false first argument and blank fields record a device known only by MAC and
    		// source IP. The callback fires only when addDevice reports it as newly added.
    		UpDevice dev = new UpDevice(false, "", "", mac, fromIp, "", "");
    		UpDeviceList list = UpDeviceList.sharedInstance();
    		if(list.addDevice(dev)){
    			System.out.println("Add unreachable device:"+mac);
    			if(callback!=null){
    				callback.cb(1, dev.devMac);
    			}
    		}
    	}
    	else{
        	// buf.get(b) moved the position to the limit, so flip sets position back to 0 with the
        	// same limit and the text decoder sees the whole packet again.
        	buf.flip();
    		String cmd = this.byteBufferToString(buf);
    		try {
    			String type = "";
    			String custId = ""; 
    			String mac = "";
    			String version = "";
    			String uptime = "";
				JSONObject json = new JSONObject(cmd);
				// Type without CID is a scan reply. getString throws JSONException when Version,
				// Uptime or MAC is absent, and the catch below drops that packet.
				if (json.has("Type")&&!json.has("CID")){
					logger.info("Recv:" + json.toString()+"from:"+fromIp+"/"+port);
					type = json.getString("Type");
    				if (json.has("CustomerID")){
    					custId = json.getString("CustomerID");
    				}
    				version = json.getString("Version");
    				uptime = json.getString("Uptime");
    				mac = json.getString("MAC");
    				UpDeviceList list = UpDeviceList.sharedInstance();    				
    				UpDevice upDev = list.findDeviceFinished(mac);
    				if(upDev==null){
    					upDev = list.findDeviceReachable(mac);
    					if(upDev!=null){
    						upDev.devType = type;
    						// When the reported Type equals CustomerID, both customer fields are
    						// cleared, so that value is not kept as a customer ID.
    						if(type.equals(custId)){
    							upDev.customerId = "";
    							upDev.CustID = "";
    						}
    						else{
    							upDev.customerId = custId;
        						upDev.CustID = custId;
    						}
    						upDev.version = version;
    						upDev.upTime = uptime;
    						upDev.strIp = fromIp;
    						System.out.println("1.Time update!!mac="+mac);
    						upDev.time = EUtil.getNowMillis();
    						upDev.recvRsp(0, "app", 0);
    						if(callback!=null){
        	    				callback.cb(1, upDev.devMac);
        	    			}
    					}
    					else{
    						UpDevice dev = new UpDevice(true, type, custId, mac, fromIp, version, uptime);
    						// A reachable entry for this MAC replaces any unreachable one found
    						// earlier by the binary path. The callback below fires even when
    						// addDevice rejects the entry.
    						if(list.addDevice(dev)){
    							System.out.println("Add device:"+mac);
    							if(list.findDeviceUnReachable(mac)!=null){
    								list.removeUnReachable(mac);
    							}
    						}
    						if(callback!=null){
        	    				callback.cb(1, dev.devMac);
        	    			}
    					}
    				}
    				else{
    					System.out.println("Dev finished:"+mac);
    					System.out.println("2.Time update!!mac="+mac);
    					// The finished entry's timestamp is refreshed first. The reachable entry
    					// for the same MAC, if any, is then updated as in the branch above, but
    					// without recvRsp.
    					upDev.time = EUtil.getNowMillis();
    					upDev = list.findDeviceReachable(mac);
    					if(upDev!=null){
    						upDev.devType = type;
    						if(type.equals(custId)){
    							upDev.customerId = "";
    							upDev.CustID = "";
    						}
    						else{
    							upDev.customerId = custId;
        						upDev.CustID = custId;
    						}
    						upDev.version = version;
    						upDev.upTime = uptime;
    						upDev.strIp = fromIp;
    						System.out.println("3.Time update!!mac="+mac);
    						upDev.time = EUtil.getNowMillis();
    						if(callback!=null){
        	    				callback.cb(1, upDev.devMac);
        	    			}
    					}
    				}
    			}
    			else{
    				logger.info("RECV CMD:" + cmd+"from:"+fromIp+"/"+port);
					UpDeviceList list = UpDeviceList.sharedInstance();
					// Command replies carry no MAC, so they are matched to a device by source IP.
					UpDevice upDev = list.findDeviceByStrIp(fromIp);
					if(upDev!=null){
						if(json.has("CID")&&json.has("Type")&&json.has("RC")){
							int cid = json.getInt("CID");
        					String ctype = json.getString("Type");
        					int rc = json.getInt("RC");
        					System.out.println(ctype+" finished!!!");
        					upDev.recvRsp(cid, ctype, rc);
        					if(callback!=null){
    	    					callback.cb(1, upDev.devMac);
    	    				}
						}
						else if(json.has("CID")&&upDev.status==4){
							System.out.println("Reload finished!!!");
        					int cid = json.getInt("CID");
        					upDev.recvRsp(cid, "reload", 0);
        					if(callback!=null){
    	    					callback.cb(1, upDev.devMac);
    	    				}
						}
						
					}
    			}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Decodes the UTF-8 bytes from the buffer's position to its limit. Malformed input makes the
     * decoder throw, so "" is returned, and JSONObject then fails on it inside udpRecv.
     */
    public String byteBufferToString(ByteBuffer buffer) {  
        CharBuffer charBuffer = null;  
        try {  
            Charset charset = Charset.forName("UTF-8");  
            CharsetDecoder decoder = charset.newDecoder();  
            charBuffer = decoder.decode(buffer);  
            return charBuffer.toString();    
        } catch (Exception ex) {  
            ex.printStackTrace();  
            return "";  
        }  
    }  

	@Override
	public void run() {
        int buflen = 1600;
        // One 1600-byte buffer is reused for every datagram. Bytes beyond that size are dropped by
        // receive.
        ByteBuffer dataBuf = ByteBuffer.allocate(buflen);
        while (true != false) {
        	try {
				selector.select();
				Iterator iter = selector.selectedKeys().iterator();
				while (iter.hasNext()) {
					SelectionKey key = (SelectionKey) iter.next();
					iter.remove();
					if (key.channel() == udpChannel) {
						InetSocketAddress addr = (InetSocketAddress) udpChannel.receive(dataBuf);						
						// Flip limits the buffer to the bytes just received. clear after udpRecv
						// readies it for the next datagram, so udpRecv must finish with the buffer
						// before returning.
						dataBuf.flip();
						// toString of an InetAddress with no host name begins with "/", so
						// substring(1) leaves the plain IP text used to match devices.
						udpRecv(dataBuf, addr.getAddress().toString().substring(1), addr.getPort());
						dataBuf.clear();
					}			
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }		
	}
}

/*
 * Keeps one TCP link to the local driver and reconnects from run() whenever it drops. Each
 * incoming frame is sent, by type, to the virtual paths held by VPathManager or to the open edit
 * dialog. send() shares the object lock with connect() and close(), so a write never sees a
 * half-set or closed stream. A failed write closes the link, and the run() loop then reconnects
 * and has every path add itself again.
 */
package iotservice.device.vpath;

import iotservice.main.Prof;
import iotservice.ui.DlgVPathEdit;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * Link to the virtual-COM / virtual-network driver: a local TCP socket at
 * prof.vcomDriverIp:prof.vcomDriverPort carrying VPathProto driver frames both ways.
 * Port data goes to the VCom of that COM number, adapter packets to the VNet of their
 * destination; the driver's answers confirm added ports and list the existing ones.
 */
public class VComDriverService implements Runnable {
	private static Logger logger = Logger.getLogger(VComDriverService.class);
	private static VComDriverService instance = null;

	private Socket sock = null;
	private DataInputStream in = null;
	private OutputStream out = null;

	public static synchronized VComDriverService sharedInstance(){
		if(instance == null)
			instance = new VComDriverService();
		return instance;
	}

	/**
	 * A failed first attempt is not final: while the link is down, run() retries every 3 seconds.
	 */
	public boolean init(){
		return connect();
	}

	private synchronized boolean connect(){
		Prof prof = Prof.sharedInstance();
		try{
			Socket s = new Socket();
			// Waits at most 3000 ms for the connection; Nagle is turned off so small driver frames
			// go out at once.
			s.connect(new InetSocketAddress(prof.vcomDriverIp, prof.vcomDriverPort), 3000);
			s.setTcpNoDelay(true);
			sock = s;
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
			logger.info("VCOM driver at "+prof.vcomDriverIp+":"+prof.vcomDriverPort);
			return true;
		}catch(IOException e){
			logger.error("VCOM driver at "+prof.vcomDriverIp+":"+prof.vcomDriverPort+" not reachable: "+e.getMessage());
			return false;
		}
	}

	private synchronized void close(){
		if(sock != null){
			try{
				sock.close();
			}catch(IOException e){
			}
		}
		sock = null;
		in = null;
		out = null;
	}

	@Override
	public void run(){
		while(true){
			DataInputStream din;
			// The stream is read under the lock but blocked on outside it, so a waiting read does
			// not hold up send() or close().
			synchronized(this){
				din = in;
			}
			if(din == null){
				EUtil.sleep(3000);
				if(connect()){
					// a new driver link has none of our ports: let the paths add them again
					for(VPath vp : VPathManager.sharedInstance().find(null)){
						if(vp.type == 0)
							((VCom)vp).vcomSetupUpdate(false);
						else if(vp.type == 3)
							((VNet)vp).vnetSetupUpdate(false);
					}
				}
				continue;
			}
			try{
				// Frame header: one type byte, a big-endian two-byte COM number and a four-byte
				// length, followed by that many payload bytes.
				int type = din.readUnsignedByte();
				int comNo = din.readUnsignedShort();
				int len = din.readInt();
				// A negative length or one above 0x100000 (1 MiB) ends the link as corrupt instead
				// of allocating the buffer.
				if(len < 0 || len > 0x100000)
					throw new IOException("bad frame length "+len);
				byte[] payload = new byte[len];
				din.readFully(payload);
				try{
					didRecv(type, comNo, payload);
				}catch(RuntimeException e){
					logger.error("driver frame "+type, e);
				}
			}catch(IOException e){
				logger.error("VCOM driver link lost: "+e);
				close();
			}
		}
	}

	private void didRecv(int type, int comNo, byte[] payload){
		VPathManager vpMan = VPathManager.sharedInstance();
		if(type == VPathProto.DRV_DATA){
			VCom vcom = vpMan.findVCom(comNo);
			if(vcom != null)
				vcom.doSend(payload);
		}else if(type == VPathProto.DRV_ADD){
			VCom vcom = vpMan.findVCom(comNo);
			if(vcom != null)
				vcom.vcomSetupUpdate(payload.length > 0 && payload[0] == 0);
		}else if(type == VPathProto.DRV_ENUM){
			final ArrayList<VcomEnum> list = new ArrayList<VcomEnum>();
			// Each 3-byte record is a big-endian COM number and one status byte, so 00 05 01
			// becomes VcomEnum(5, 1); a trailing partial record is dropped.
			for(int i=0; i+3 <= payload.length; i+=3)
				list.add(new VcomEnum(((payload[i]&0xff)<<8)|(payload[i+1]&0xff), payload[i+2]&0xff));
			final DlgVPathEdit dlg = DlgVPathEdit.instance;
			if(dlg != null){
				// The dialog is Swing, so the list is handed to it on the event thread.
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						dlg.vcomDriverCB(list);
					}
				});
			}
		}else if(type == VPathProto.DRV_VNET_ADD){
			// A first byte of 0 means the adapter was added; the remaining bytes are stored as the
			// MAC text, and every VNet then counts as set up.
			if(payload.length > 0 && payload[0] == 0){
				vpMan.vnetMac = new String(payload, 1, payload.length-1);
				for(VPath vp : vpMan.find(null)){
					if(vp.type == 3)
						((VNet)vp).vnetSetupUpdate(true);
				}
			}
		}else if(type == VPathProto.DRV_VNET_DATA){
			if(payload.length >= 20){
				String dest = (payload[16]&0xff)+"."+(payload[17]&0xff)+"."+(payload[18]&0xff)+"."+(payload[19]&0xff);
				VPath vp = vpMan.findVNetByIp(dest);
				if(vp != null)
					vp.doSend(payload);
			}
		}
	}

	/**
	 * Sends one driver frame; dropped while the driver is not connected.
	 */
	public synchronized void send(ByteBuffer buf){
		if(out == null || buf == null)
			return;
		// Consumes the buffer's remaining bytes; a failed write closes the link so that run()
		// reconnects.
		byte[] b = new byte[buf.remaining()];
		buf.get(b);
		try{
			out.write(b);
			out.flush();
		}catch(IOException e){
			logger.error("VCOM driver send: "+e.getMessage());
			close();
		}
	}

	/**
	 * Asks the driver for its COM ports; the answer goes to the open DlgVPathEdit.
	 */
	public void driverEnumSend(){
		send(ByteBuffer.wrap(VPathProto.dataDriverEnum().dataSend));
	}
}

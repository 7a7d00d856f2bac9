/*
 * Keeps every virtual path in one locked list that the lookups, add/del and save all share.
 * sharedInstance builds the manager once, restores the saved paths with load and then starts a
 * daemon timer that calls checkTimeout on each path every checkPeriod ms. Lookups hand back live
 * path objects. add and del change the list under the lock but stop the removed path only after
 * the lock is released. save and load turn VCom (type 0), VThrough (1) and VNet (3) paths to and
 * from a JSON array; types 2 and 4 exist only in memory.
 */
package iotservice.device.vpath;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import util.EUtil;
import util.MFileWriter;

/**
 * Holds all virtual paths, drives their timeouts once a second and keeps the saved list
 * (VCom, VThrough and VNet) in data/vpath.json.
 */
public class VPathManager {
	private static Logger logger = Logger.getLogger(VPathManager.class);
	private static VPathManager instance = null;

	public static String saveFile = "data/vpath.json";
	public static long checkPeriod = 1000;

	private ArrayList<VPath> vpList = new ArrayList<VPath>();
	private Timer timer = null;
	/*MAC of the virtual network adapter, reported by the driver*/
	public String vnetMac = "";

	public static synchronized VPathManager sharedInstance(){
		if(instance == null){
			// The instance is assigned before load, but the method is synchronized, so any other
			// caller waits until load and startTimer have finished.
			instance = new VPathManager();
			// load runs before the timer starts, so the first timeout check, checkPeriod ms later,
			// already sees the restored paths.
			instance.load();
			instance.startTimer();
		}
		return instance;
	}

	private void startTimer(){
		timer = new Timer("VPathManager", true);
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				// The timer walks a copy taken under the lock, so checkTimeout can call add or del
				// without changing the list being iterated, and no path is checked while the
				// manager is locked.
				for(VPath vp : all()){
					try{
						vp.checkTimeout();
					}catch(RuntimeException e){
						logger.error("checkTimeout "+vp.sockName, e);
					}
				}
			}
		}, checkPeriod, checkPeriod);
	}

	private synchronized ArrayList<VPath> all(){
		return new ArrayList<VPath>(vpList);
	}

	/**
	 * Paths of one device, or all (but the P2P tool's) when mac is null.
	 */
	public synchronized ArrayList<VPath> find(String mac){
		ArrayList<VPath> list = new ArrayList<VPath>();
		for(VPath vp : vpList){
			// Type 4 (VnetP2P) paths are always left out, even when mac matches. A null mac
			// returns all other paths.
			if(vp.type != 4 && (mac == null || mac.equalsIgnoreCase(vp.devMac)))
				list.add(vp);
		}
		return list;
	}

	public synchronized VPath find(String mac, String sockName){
		for(VPath vp : vpList){
			// The MAC is compared ignoring case and the socket name exactly. Only the first match
			// is returned, so add keeps at most one path per MAC and name.
			if(vp.devMac.equalsIgnoreCase(mac) && vp.sockName.equals(sockName))
				return vp;
		}
		return null;
	}

	public synchronized VPath findOtherDevice(String mac, String sockName){
		for(VPath vp : vpList){
			if(!vp.devMac.equalsIgnoreCase(mac) && vp.sockName.equals(sockName))
				return vp;
		}
		return null;
	}

	public synchronized VPath findBySid(String sid){
		// A blank sid returns null at once, so paths whose sid is still "" never match.
		if(EUtil.isBlank(sid))
			return null;
		for(VPath vp : vpList){
			if(sid.equals(vp.sid))
				return vp;
		}
		return null;
	}

	/**
	 * The local path whose module socket is ip:port.
	 */
	public synchronized VPath findByPeer(String ip, int port){
		for(VPath vp : vpList){
			if(vp.isLocal && vp.peerPort == port && ip.equals(vp.peerIp))
				return vp;
		}
		return null;
	}

	public synchronized VCom findVCom(int comNo){
		for(VPath vp : vpList){
			// The type check comes before the cast. Only type 0 objects are cast to VCom, so other
			// path types cannot raise a ClassCastException.
			if(vp.type == 0 && ((VCom)vp).comNo == comNo)
				return (VCom)vp;
		}
		return null;
	}

	/**
	 * The VNet (or P2P VNet) that carries a packet for destIp: the one listing it as a PLC IP,
	 * else the only one there is.
	 */
	public synchronized VPath findVNetByIp(String destIp){
		VPath any = null;
		for(VPath vp : vpList){
			String plcIp = null;
			if(vp.type == 3)
				plcIp = ((VNet)vp).plcIp;
			else if(vp.type == 4)
				plcIp = ((VnetP2P)vp).plcIp;
			else
				continue;
			if(plcIp != null){
				for(String ip : plcIp.split(",")){
					if(ip.trim().equals(destIp))
						return vp;
				}
			}
			// If no list names destIp, the first VNet or VnetP2P in list order is returned. With
			// no such path at all the result is null.
			any = any == null ? vp : any;
		}
		return any;
	}

	public synchronized VnetP2P findVNetP2P(String mac){
		for(VPath vp : vpList){
			if(vp.type == 4 && vp.devMac.equalsIgnoreCase(mac))
				return (VnetP2P)vp;
		}
		return null;
	}

	/**
	 * Adds a path, replacing (and stopping) one with the same MAC and name.
	 */
	public void add(VPath vp){
		VPath old;
		synchronized(this){
			old = find(vp.devMac, vp.sockName);
			if(old != null)
				vpList.remove(old);
			vpList.add(vp);
		}
		// The old path is stopped outside the lock, so a slow doStop does not block lookups.
		// Adding the same object again only moves it to the end of the list and does not stop it.
		if(old != null && old != vp)
			old.doStop();
	}

	public void del(VPath vp){
		boolean had;
		synchronized(this){
			had = vpList.remove(vp);
		}
		// Only a path that was actually in the list is stopped. Deleting it twice calls doStop
		// once.
		if(had)
			vp.doStop();
	}

	public void removeAll(){
		for(VPath vp : all()){
			del(vp);
			// del stops the path first, then the VCom or VNet asks for its driver port or adapter
			// to be removed. The file is saved once after the loop.
			if(vp.type == 0)
				((VCom)vp).doVcomRemove();
			else if(vp.type == 3)
				((VNet)vp).doVNetRemove();
		}
		save();
	}

	public synchronized ArrayList<VcomEnum> getVComEnum(){
		ArrayList<VcomEnum> list = new ArrayList<VcomEnum>();
		for(VPath vp : vpList){
			if(vp.type == 0)
				list.add(new VcomEnum(((VCom)vp).comNo, 1));
		}
		return list;
	}

	/**
	 * True if no VThrough uses port as its local port.
	 */
	public synchronized boolean checkLocalPort(int port){
		for(VPath vp : vpList){
			if(vp.type == 1 && ((VThrough)vp).localPort == port)
				return false;
		}
		return true;
	}

	/**
	 * A known module was found again: its idle remote paths take its current WAN address (the
	 * bridge's confirm sets the peer of a connecting one).
	 */
	public synchronized void updateLocal(String mac, String wanIp){
		for(VPath vp : vpList){
			// The address changes only when wanIp is not blank and the path is remote and idle
			// (state 0). Connecting or connected paths keep their peer.
			if(vp.devMac.equalsIgnoreCase(mac) && !vp.isLocal && vp.state == 0 && !EUtil.isBlank(wanIp))
				vp.peerIp = wanIp;
		}
	}

	/**
	 * MACs of the modules that have local paths.
	 */
	public synchronized List<String> getLocalMacList(){
		ArrayList<String> list = new ArrayList<String>();
		for(VPath vp : vpList){
			if(vp.isLocal && vp.type != 4 && !list.contains(vp.devMac))
				list.add(vp.devMac);
		}
		return list;
	}

	public String getVNetMac(){
		return vnetMac;
	}

	public synchronized void save(){
		JSONArray arr = new JSONArray();
		for(VPath vp : vpList){
			// D2D (type 2) and P2P VNet (type 4) paths are not written, so they are gone after a
			// restart.
			if(vp.type == 2 || vp.type == 4)
				continue;
			JSONObject j = new JSONObject();
			j.put("type", vp.type);
			j.put("devMac", vp.devMac);
			j.put("sockName", vp.sockName);
			j.put("vpTag", vp.vpTag);
			j.put("peerIp", vp.peerIp);
			j.put("peerPort", vp.peerPort);
			j.put("isLocal", vp.isLocal);
			// A null rout or servAddr is written as "" so that load reads a string back.
			j.put("rout", vp.rout == null ? "" : vp.rout);
			j.put("vpIdx", vp.vpIdx);
			j.put("plcSupport", vp.plcSupport);
			if(vp.type == 0){
				VCom vcom = (VCom)vp;
				j.put("comNo", vcom.comNo);
				j.put("vpTcpSupport", vcom.vpTcpSupport);
			}else if(vp.type == 1){
				VThrough vth = (VThrough)vp;
				j.put("connType", vth.connType);
				j.put("servAddr", vth.servAddr == null ? "" : vth.servAddr);
				j.put("servPort", vth.servPort);
				j.put("localPort", vth.localPort);
				j.put("vpTcpSupport", vth.vpTcpSupport);
			}else if(vp.type == 3){
				VNet vnet = (VNet)vp;
				j.put("plcIp", vnet.plcIp);
				j.put("vnetIp", vnet.vnetIp);
				j.put("vnetMask", vnet.vnetMask);
			}
			arr.put(j);
		}
		MFileWriter mfw = new MFileWriter();
		// If the file cannot be opened, nothing is written and the previous file stays as it was.
		if(mfw.open(saveFile)){
			mfw.write(arr.toString(1));
			mfw.close();
		}
	}

	private void load(){
		// No file means no saved paths, and the list stays empty.
		byte[] b = EUtil.fileReadByte(saveFile);
		if(b == null)
			return;
		try{
			JSONArray arr = new JSONArray(new String(b, "utf-8"));
			for(int i=0; i<arr.length(); i++){
				JSONObject j = arr.getJSONObject(i);
				// type, devMac and sockName are required, and so are comNo for type 0 and connType
				// for type 1. A missing key throws, which ends the loop. Paths read before that
				// entry stay in the list.
				int type = j.getInt("type");
				String mac = j.getString("devMac");
				String name = j.getString("sockName");
				String tag = j.optString("vpTag", "");
				String ip = j.optString("peerIp", "");
				int port = j.optInt("peerPort");
				boolean local = j.optBoolean("isLocal");
				String rout = j.optString("rout", "");
				// A missing vpIdx defaults to 1 and a missing plcSupport to false.
				int idx = j.optInt("vpIdx", 1);
				boolean plc = j.optBoolean("plcSupport");
				VPath vp = null;
				if(type == 0){
					VCom vcom = new VCom(j.getInt("comNo"), mac, name, tag, ip, port, local, rout, idx, plc);
					vcom.vpTcpSupport = j.optBoolean("vpTcpSupport");
					vp = vcom;
				}else if(type == 1){
					VThrough vth = new VThrough(mac, name, tag, j.getInt("connType"), j.optString("servAddr", ""),
							j.optInt("servPort"), j.optInt("localPort"), ip, port, local, rout, idx, plc);
					vth.vpTcpSupport = j.optBoolean("vpTcpSupport");
					vp = vth;
				}else if(type == 3){
					vp = new VNet(mac, name, tag, j.optString("plcIp", ""), j.optString("vnetIp", ""),
							j.optString("vnetMask", ""), ip, port, local, idx, plc);
				}
				// Entries of any type other than 0, 1 or 3 are skipped without a message.
				if(vp != null)
					vpList.add(vp);
			}
			logger.info("Loaded "+vpList.size()+" vpath(s) from "+saveFile);
		}catch(Exception e){
			logger.error("load "+saveFile, e);
		}
	}
}

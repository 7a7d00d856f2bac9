/*
 * Keeps the process-wide registry of Device objects, unique by MAC, behind a one-permit Semaphore
 * that EUtil.lock/unlock use as a mutex. Building the singleton starts a Timer. On each tick it
 * broadcasts a "Forbidden" jcmd to Prof.broadcastIp while scanning is on, then times out local
 * devices that have gone quiet. addDevice replaces entries by MAC and then either updates
 * VPathManager or reports a new local device upstream. The two deviceEach methods release the lock
 * around each callback, so callbacks may call lock-taking methods of this class.
 */
package iotservice.device;

import iotservice.device.jcmd.JcmdBroadcast;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.vpath.VPathManager;
import iotservice.itf.DalnoVelHelper;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

import util.EUtil;
import util.Lang;
import util.MailSend;

public class DevManager {
	private static Logger logger = Logger.getLogger(DevManager.class);
	
	/**
	 * Created lazily by the synchronized sharedInstance, so only one Timer is ever started.
	 */
	private static DevManager instance = null;
	private ArrayList<Device> deviceList = null;
	
	/**
	 * One permit and no reentrancy: code already holding it must not call another locking method,
	 * which is why deviceEach unlocks around callbacks.
	 */
	private Semaphore semaphore = null;
	/**
	 * Starts true; setScan only gates the broadcast, while the timeout check runs on every tick
	 * regardless.
	 */
	private boolean isScanning = true;
	private ArrayList<String> broadCastIpList = null;
	
	private DevManager(){
		deviceList = new ArrayList<Device>();
		
		semaphore = new Semaphore(1);
		
		startScanTimer();
	}

	public static synchronized DevManager sharedInstance(){
		if(instance == null){
			instance = new DevManager();
		}
		return instance;
	}
	
	public void setScan(boolean b){
		isScanning = b;
	}
	
	/**
	 * Removing any entry with the same MAC before adding keeps MACs unique; follow-up calls run
	 * after unlocking.
	 */
	public void addDevice(Device dev){
		logger.info("Add Device mac=" + dev.status.mac);
		
		EUtil.lock(semaphore);
		boolean replaced = deviceList.removeIf(d -> d.status.mac.equals(dev.status.mac));
		deviceList.add(dev);
		EUtil.unlock(semaphore);
		// A replaced device only has its WAN IP pushed to VPathManager; a new device is reported
		// upstream only if it is local and DalnoVelHelper.hasGetDeviceList is already set.
		if(replaced){
			VPathManager vpMan = VPathManager.sharedInstance();
			vpMan.updateLocal(dev.status.mac, dev.wanIp);
		}else{
			if(DalnoVelHelper.hasGetDeviceList){
				if(dev.isLocal){
					ArrayList<String> macList = new ArrayList<String>();
					macList.add(dev.status.mac);
					DalnoVelHelper.doAddDevice(macList, null);
				}
			}
		}	
	
	}
	
	/**
	 * An unknown MAC is a no-op; removal is by the object reference found in the lookup.
	 */
	public void removeDeviceByMac(String mac){
		Device tmp = findDeviceByMac(mac);
		if(tmp != null){
			EUtil.lock(semaphore);
			deviceList.remove(tmp);
			EUtil.unlock(semaphore);
		}
	}
	
	
	/**
	 * Linear scan returning the first match, or null if none matches.
	 */
	public Device findDeviceByMac(String mac){
		Device dev = null;
		
		EUtil.lock(semaphore);
		for(int i=0;i<deviceList.size();i++){
			Device tmp = deviceList.get(i);
			if(tmp.status.mac.equals(mac)){
				dev = tmp;
				break;
			}
		}
		EUtil.unlock(semaphore);
		
		return dev;
	}
	
	/**
	 * Lists the MACs of online devices, leaving out `except`; a null `except` excludes nothing,
	 * since equals(null) is false.
	 */
	public ArrayList<String> getOnlineMacList(String except){
		ArrayList<String> macArray = new ArrayList<String>();
		
		EUtil.lock(semaphore);
		for(int i=0;i<deviceList.size();i++){
			Device tmp = deviceList.get(i);
			if(tmp.isOnline && !tmp.status.mac.equals(except)){
				macArray.add(tmp.status.mac);
			}
		}
		EUtil.unlock(semaphore);
		
		return macArray;
	}
	
	public ArrayList<String> getDevMacList(){
		ArrayList<String> macArray = new ArrayList<String>();
		
		EUtil.lock(semaphore);
		for(int i=0;i<deviceList.size();i++){
			Device tmp = deviceList.get(i);
			macArray.add(tmp.status.mac);
		}
		EUtil.unlock(semaphore);
		return macArray;
	}
	
	/**
	 * Filters on DevType.supportVnet with each device's productID and swVer.
	 */
	public ArrayList<String> getDevMacListSupportVnet(){
		ArrayList<String> macArray = new ArrayList<String>();
		
		EUtil.lock(semaphore);
		for(int i=0;i<deviceList.size();i++){
			Device tmp = deviceList.get(i);
			if(DevType.supportVnet(tmp.status.productID, tmp.status.swVer)){
				macArray.add(tmp.status.mac);
			}
		}
		EUtil.unlock(semaphore);
		return macArray;
	}
	
	/**
	 * Returns distinct productIDs in first-seen order; isInList makes this quadratic in device
	 * count.
	 */
	public ArrayList<String> getDevTypeList(){
		ArrayList<String> devTypeArray = new ArrayList<String>();
		
		EUtil.lock(semaphore);
		for(int i=0;i<deviceList.size();i++){
			Device tmp = deviceList.get(i);
			
			boolean has = isInList(devTypeArray, tmp.status.productID);
			if(has == false){
				devTypeArray.add(tmp.status.productID);
			}
		}
		EUtil.unlock(semaphore);
		return devTypeArray;
	}

	
	/**
	 * type "all", in any case, matches every device; each version appears once, and only when
	 * checkVersion() returns false for the first device found with it.
	 */
	public ArrayList<String> getDevVersionList(String type){
		ArrayList<String> versionArray = new ArrayList<String>();
		
		EUtil.lock(semaphore);
		for(int i=0;i<deviceList.size();i++){
			Device tmp = deviceList.get(i);
			if(type.equalsIgnoreCase("all") || tmp.status.productID.equals(type)){
				boolean has = isInList(versionArray, tmp.status.swVer);
				if(has == false){
					boolean need = tmp.checkVersion();
					if(!need){
						versionArray.add(tmp.status.swVer);
					}
				}
			}
		}
		EUtil.unlock(semaphore);
		return versionArray;
	}
	
	/**
	 * Case-sensitive exact match.
	 */
	private boolean isInList(ArrayList<String> list, String str){
		for(int i=0;i<list.size();i++){
			if(list.get(i).equals(str)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only local devices with a non-blank localIp can match.
	 */
	public Device findDeviceByLocalIp(String ip){
		Device dev = null;
		
		EUtil.lock(semaphore);
		for(int i=0;i<deviceList.size();i++){
			Device tmp = deviceList.get(i);
			if(tmp.isLocal && !EUtil.isBlank(tmp.localIp)){
				if(tmp.localIp.equals(ip)){
					dev = tmp;
					break;
				}
			}
		}
		EUtil.unlock(semaphore);
		
		return dev;
	}
	
	/**
	 * Returns the internal list itself, taken without the lock.
	 */
	public ArrayList<Device> getDeviceList(){
		return this.deviceList;
	}
	
	/**
	 * Stops early when cb returns false; while the lock is released for cb, the list may change,
	 * and iteration resumes at the next index of the list as it then stands.
	 */
	public void deviceEach(String devType, String version, DeviceManCB cb){		
		if(cb == null){
			return;
		}
		
		EUtil.lock(semaphore);
		for(int i=0;i<deviceList.size();i++){
			Device dev = deviceList.get(i);
			if(devType.equalsIgnoreCase("all")
					|| dev.status.productID.equals(devType) && (version.equalsIgnoreCase("all") || dev.status.swVer.equals(version))){
				EUtil.unlock(semaphore);
				boolean ret = cb.cb(dev);
				EUtil.lock(semaphore);
				if(ret == false){
					break;
				}
			}
		}
		EUtil.unlock(semaphore);
	}
	
	/**
	 * Same as the filtered form but visits every device.
	 */
	public void deviceEach(DeviceManCB cb){		
		if(cb == null){
			return;
		}
		
		EUtil.lock(semaphore);
		for(int i=0;i<deviceList.size();i++){
			Device dev = deviceList.get(i);
			
			EUtil.unlock(semaphore);
			boolean ret = cb.cb(dev);
			EUtil.lock(semaphore);
			
			if(ret == false){
				break;
			}
		}
		EUtil.unlock(semaphore);
	}
	
	public int getDeviceNum(){
		return deviceList.size();
	}
	
	/**
	 * Copies the list under the lock, then sends the setting to local devices without holding it,
	 * with EUtil.sleep(1000) between devices.
	 */
	public void doLocalFSetting(){
		EUtil.lock(semaphore);
		ArrayList<Device> list = new ArrayList<Device>(deviceList);
		EUtil.unlock(semaphore);
		for(int i=0;i<list.size();i++){
			Device dev = list.get(i);
			if(dev.isLocal == true){
				dev.doFsetting(true, 5000, new JcmdCB(){
					public void cb(int state) {
					}
				});
				EUtil.sleep(1000);
			}
		}
	}
	
        	/**
        	 * First run after 500 ms, then repeated with Prof.scanInterval as the fixed delay; new
        	 * Timer() runs on a non-daemon thread.
        	 */
        	private void startScanTimer(){
        		Prof prof = Prof.sharedInstance();
        		Timer timer = new Timer();
        		
        		timer.schedule(new TimerTask() {
        			public void run() {
        				ItfManager itfMan = ItfManager.sharedInstance();
        				
						if(isScanning){
							broadCastIpList = new ArrayList<String>();
							broadCastIpList.add(prof.broadcastIp);
							
							// The broadcast goes to the first (and only) entry, the configured
							// broadcast IP.
							itfMan.sendJcmd(JcmdBroadcast.pack("Forbidden", broadCastIpList.get(0), null), null);
						}
						
						deviceTimeoutCheck();
        			}
        		}, 500, prof.scanInterval);
        	}
        	/**
        	 * Runs through deviceEach, so the callback works without the lock held.
        	 */
        	private void deviceTimeoutCheck(){
        		Prof prof = Prof.sharedInstance();
        		long now = EUtil.getNowMillis();
        		
        		deviceEach(new DeviceManCB(){
        			public boolean cb(Device dev) {
        				if(dev.isLocal && dev.isOnline == true){
        					// Example: now 100000, lastLocalTime 70000 and timeout 30000 give
        					// 30000 >= 30000, so the device is timed out.
        					if(now - dev.lastLocalTime>= DevType.getLocalTimeout(dev.status.productID)){
        						
        						// The device becomes remote and offline, so a later AddDevice page
        						// handles it in its full-update branch; its state is also
        						// requested upstream for this MAC.
        						dev.isLocal = false;
        						dev.isOnline = false;
        						
        						ArrayList<String> macList = new ArrayList<String>();
        						macList.add(dev.status.mac);
        						DalnoVelHelper.doGetDeviceList(macList, null);
        						
        						String sub = String.format(Lang.IOTSERVICEALARM[Lang.lang], prof.iotServId);
        						String content = String.format(Lang.DEVICEOFFLINE[Lang.lang], dev.status.mac);
        						MailSend.send(sub,content);
        					}
        				}
        				return true;
        			}
        		});
        	}
        	
	/**
	 * Remembers every MAC already returned by getLocalDevice; nothing in this class ever clears
	 * it.
	 */
	private ArrayList<String> macListAdded = new ArrayList<String>();
	
	/**
	 * Returns local devices (blank wanIp) not returned before: the first call gives all of them,
	 * and later calls give only MACs not seen yet.
	 */
	public ArrayList<String> getLocalDevice(){
		final ArrayList<String> macList = new ArrayList<String>();
		
		deviceEach(new DeviceManCB(){
			public boolean cb(Device dev) {
				if(!EUtil.isBlank(dev.wanIp)){
					//远端设备，直接放弃
					return true;
				}else{
					//本地
					for(String mac : macListAdded){
						if(mac.equals(dev.status.mac)){
							return true;
						}
					}
					
					macList.add(dev.status.mac);
					macListAdded.add(dev.status.mac);
				}
				return true;
			}
			
		});
		
		return macList;
	}
	
	/**
	 * Builds CSV lines of type or custID, MAC, host name, IP, location and version; MAC and
	 * version are wrapped as ="..." so spreadsheet programs keep them as text.
	 */
	public String getExportDeviceList(){
		String content="";
		EUtil.lock(semaphore);
		for (Device dev : deviceList) {
			if(dev.status.custID!=null&&!dev.status.custID.equals("")){
				content+=dev.status.custID+",";
			}else{
				content+=dev.status.productID+",";
			}
			content+="=\""+dev.status.mac+"\",";
			content+=dev.status.hostName+",";
			if(dev.isLocal){
				content+=dev.localIp+",";
			}else{
				content+=dev.wanIp+",";
			}
			// Lang.lang 0 picks the English location, any other value the Chinese one; a blank
			// location falls back to Lang.REMOTE.
			String location = Lang.lang==0?dev.location_en:dev.location_cn;
			if(EUtil.isBlank(location)){
				location = Lang.REMOTE[Lang.lang];
			}
			// A position of "Local" shows Lang.LOCAL in place of any location.
			content +=( dev.status.position.equals("Local")? Lang.LOCAL[Lang.lang]:location)+",";
			content+="=\""+dev.status.swVer+"\"\r\n";
		}
		EUtil.unlock(semaphore);
		return content;
	}
	
	/**
	 * Devices in the deleted group fall back to groupId 0.
	 */
	public void delGroup(long id) {
		EUtil.lock(semaphore);
		for(Device dev : this.deviceList) {
			if(dev.groupId == id) {
				dev.groupId = 0;
			}
		}
		EUtil.unlock(semaphore);
	}
}

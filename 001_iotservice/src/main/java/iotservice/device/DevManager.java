/*
 * Keeps the process-wide list of known devices, keyed by MAC, and answers lookups and filtered
 * listings over it. Each access to the list takes a one-permit semaphore, but outside calls such
 * as VPathManager, DalnoVelHelper, callbacks and per-device commands run after it is released,
 * either from a copied snapshot or by dropping it around each callback. Creating the single
 * instance starts a timer that periodically sends a broadcast command while scanning is on and
 * then marks local devices offline once their product's timeout passes. Offline devices are
 * reported to DalnoVelHelper and by mail.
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

	private static DevManager instance = null;
	private ArrayList<Device> deviceList = new ArrayList<Device>();
	private Semaphore semaphore;

	private boolean isScanning = true;

	/**
	 * The first call creates the instance, and that also starts the scan timer.
	 */
	public static DevManager sharedInstance() {
		if (instance == null) {
			instance = new DevManager();
		}
		return instance;
	}

	private DevManager() {
		semaphore = new Semaphore(1);
		startScanTimer();
	}

	public void setScan(boolean isScanning) {
		this.isScanning = isScanning;
	}

	/**
	 * A device whose MAC is already listed replaces the old entry, so there is at most one entry
	 * per MAC.
	 */
	public void addDevice(Device dev) {
		logger.info("Add Device mac=" + dev.status.mac);

		EUtil.lock(semaphore);
		boolean replaced = deviceList.removeIf(d -> d.status.mac.equals(dev.status.mac));
		deviceList.add(dev);
		EUtil.unlock(semaphore);
		// A replaced device only has its WAN IP pushed to VPathManager. A new device is reported
		// to DalnoVelHelper only if it is local and hasGetDeviceList is set.
		if (replaced) {
			VPathManager vpMan = VPathManager.sharedInstance();
			vpMan.updateLocal(dev.status.mac, dev.wanIp);
		} else {
			if (DalnoVelHelper.hasGetDeviceList && dev.isLocal) {
				ArrayList<String> macList = new ArrayList<String>();
				macList.add(dev.status.mac);
				DalnoVelHelper.doAddDevice(macList, null);
			}
		}
	}


	public void removeDeviceByMac(String mac) {
		Device tmp = findDeviceByMac(mac);
		if (tmp != null) {
			EUtil.lock(semaphore);
			deviceList.remove(tmp);
			EUtil.unlock(semaphore);
		}
	}

	public Device findDeviceByMac(String mac) {
		Device dev = null;
		Device tmp;
		EUtil.lock(semaphore);
		for (int i = 0; i < deviceList.size(); i++) {
			tmp = deviceList.get(i);
			if (tmp.status.mac.equals(mac)) {
				dev = tmp;
				break;
			}
		}
		EUtil.unlock(semaphore);
		return dev;
	}

	public ArrayList<String> getOnlineMacList(String except) {
		ArrayList<String> macArray = new ArrayList<String>();
		Device tmp;

		EUtil.lock(semaphore);
		for (int i = 0; i < deviceList.size(); i++) {
			tmp = deviceList.get(i);
			if (tmp.isOnline && !tmp.status.mac.equals(except)) {
				macArray.add(tmp.status.mac);
			}
		}
		EUtil.unlock(semaphore);

		return macArray;
	}

	public ArrayList<String> getDevMacList() {
		ArrayList<String> macArray = new ArrayList<String>();
		Device tmp;

		EUtil.lock(semaphore);
		for (int i = 0; i < deviceList.size(); i++) {
			tmp = deviceList.get(i);
			macArray.add(tmp.status.mac);
		}
		EUtil.unlock(semaphore);

		return macArray;
	}
	public ArrayList<String> getDevMacListSupportVnet() {
		ArrayList<String> macArray = new ArrayList<String>();
		Device tmp;
		EUtil.lock(semaphore);
		for (int i = 0; i < deviceList.size(); i++) {
			tmp = deviceList.get(i);
			if(DevType.supportVnet(tmp.status.productID, tmp.status.swVer)){
				macArray.add(tmp.status.mac);
			}
		}
		EUtil.unlock(semaphore);

		return macArray;
	}
	public ArrayList<String> getDevTypeList() {
		ArrayList<String> devTypeArray = new ArrayList<String>();
		Device tmp;

		EUtil.lock(semaphore);
		for (int i = 0; i < deviceList.size(); i++) {
			tmp = deviceList.get(i);
			if (!isInList(devTypeArray, tmp.status.productID)) devTypeArray.add(tmp.status.productID);
		}
		EUtil.unlock(semaphore);

		return devTypeArray;
	}

	/**
	 * Passing "all" as the type includes every product. A version is listed once, and only for
	 * devices whose checkVersion() returns false.
	 */
	public ArrayList<String> getDevVersionList(String devType) {
		ArrayList<String> verArray = new ArrayList<String>();
		Device tmp;

		EUtil.lock(semaphore);
		for (int i = 0; i < deviceList.size(); i++) {
			tmp = deviceList.get(i);
			if (devType.equalsIgnoreCase("all") || tmp.status.productID.equals(devType)) {
				if (!isInList(verArray, tmp.status.swVer) && !tmp.checkVersion()) verArray.add(tmp.status.swVer);
			}
		}
		EUtil.unlock(semaphore);

		return verArray;
	}

	private boolean isInList(ArrayList<String> list, String item) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(item)) return true;
		}
		return false;
	}

	public Device findDeviceByLocalIp(String localIp) {
		Device dev = null;
		Device tmp;

		EUtil.lock(semaphore);
		for (int i = 0; i < deviceList.size(); i++) {
			tmp = deviceList.get(i);
			if (tmp.isLocal && !EUtil.isBlank(tmp.localIp) && tmp.localIp.equals(localIp)) {
				dev = tmp;
				break;
			}
		}
		EUtil.unlock(semaphore);

		return dev;
	}

	/**
	 * Returns the internal list itself, not a copy, so callers read it without the semaphore.
	 */
	public ArrayList<Device> getDeviceList() {
		return deviceList;
	}

	/**
	 * The callback returns false to stop the walk. Both type and version accept "all" as a
	 * wildcard.
	 */
	public void deviceEach(String devType, String version, DeviceManCB cb) {
		if (cb == null) return;
		EUtil.lock(semaphore);
		for (int i = 0; i < deviceList.size(); i++) {
			Device dev = deviceList.get(i);
			if ((devType.equalsIgnoreCase("all") || 
					dev.status.productID.equals(devType)) && 
					(version.equalsIgnoreCase("all") || 
							dev.status.swVer.equals(version))
					) {
				// the callback runs without holding the lock
				EUtil.unlock(semaphore);
				boolean cont = cb.cb(dev);
				EUtil.lock(semaphore);
				if (!cont) break;
			}
		}
		EUtil.unlock(semaphore);
	}

	public void deviceEach(DeviceManCB cb) {
		if (cb == null) return;
		EUtil.lock(semaphore);
		for (int i = 0; i < deviceList.size(); i++) {
			Device dev = deviceList.get(i);

			EUtil.unlock(semaphore);
			boolean cont = cb.cb(dev);
			EUtil.lock(semaphore);
			if (!cont) break;
		}
		EUtil.unlock(semaphore);
	}

	/**
	 * Reads the size without taking the semaphore.
	 */
	public int getDeviceNum() {
		return deviceList.size();
	}

	private ArrayList<Device> snapshotDevices() {
		EUtil.lock(semaphore);
		ArrayList<Device> list = new ArrayList<Device>(deviceList);
		EUtil.unlock(semaphore);
		return list;
	}

	/**
	 * Works on a snapshot so no lock is held while commands run. It waits 1000 ms after each local
	 * device, and the result state in the callback is ignored.
	 */
	public void doLocalFSetting() {
		Device dev;

		ArrayList<Device> list = snapshotDevices();
		for (int i = 0; i < list.size(); i++) {
			dev = list.get(i);
			if (dev.isLocal) {
				dev.doFsetting(true, 5000, new JcmdCB() {
					public void cb(int state) {
					}
				});
				EUtil.sleep(1000);
			}
		}
	}

	private void startScanTimer() {
		Prof prof = Prof.sharedInstance();
		Timer timer = new Timer();
		// The first run is 500 ms after construction, then every prof.scanInterval ms. The timeout
		// check runs even while scanning is off.
		timer.schedule(new TimerTask() {
			public void run() {
				ItfManager itfMan = ItfManager.sharedInstance();
				if (isScanning) {
					broadCastIpList = new ArrayList<String>();
					broadCastIpList.add("255.255.255.255");

					String cmd = JcmdBroadcast.pack("Forbidden", broadCastIpList.get(0), null);
					itfMan.sendJcmd(cmd, null);
				}
				deviceTimeoutCheck();
			}
		}, 500, prof.scanInterval);
	}
 
	/**
	 * A device goes offline when it is local, online, and now minus lastLocalTime is at least its
	 * product timeout. For example, last seen at 10000 with now at 40000 and a timeout of 30000
	 * gives 30000 ≥ 30000, so it goes offline. Setting both flags false means the next pass skips
	 * it, so the mail goes out once per drop.
	 */
	private void deviceTimeoutCheck() {
		final Prof prof = Prof.sharedInstance();
		final long now = EUtil.getNowMillis();
		
		deviceEach(new DeviceManCB() {
			@Override
			public boolean cb(Device dev) {
				if (dev.isLocal && dev.isOnline && (now - dev.lastLocalTime >= DevType.getLocalTimeout(dev.status.productID))) {
					dev.isLocal = false;
					dev.isOnline = false;

					ArrayList<String> macList = new ArrayList<String>();
					macList.add(dev.status.mac);
					DalnoVelHelper.doGetDeviceList(macList, null);

					String subject = String.format(Lang.IOTSERVICEALARM[Lang.lang], prof.iotServId);
					String word = "";
					word = String.format(Lang.DEVICEOFFLINE[Lang.lang], dev.status.mac);
					MailSend.send(subject, word);
				}
				return true;
			}
		});

	}

	private ArrayList<String> broadCastIpList;

	/**
	 * Persists across calls to getLocalDevice, so each MAC is returned at most once for the life
	 * of the manager.
	 */
	private ArrayList<String> macListAdded = new ArrayList<String>();
	/**
	 * Returns the macs of devices without a wan ip that were not reported before.
	 */
	public ArrayList<String> getLocalDevice(){
		final ArrayList<String> macList = new ArrayList<String>();
		deviceEach(new DeviceManCB() {
			@Override
			public boolean cb(Device dev) {
				// Only devices with a blank WAN IP count. One already in macListAdded is skipped
				// by returning true, which keeps the walk going.
				if(EUtil.isBlank(dev.wanIp)){
					for(String mac : macListAdded){
						if(mac.equals(dev.status.mac)) return true;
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
	 * Builds the device list as CSV text.
	 */
	public String getExportDeviceList(){
		// Each row holds the customer ID (or the product ID if it is blank), MAC, host name, IP,
		// location and software version, ending in CRLF.
		String str = "";
		for (Device dev : snapshotDevices()) {
			if(dev.status.custID!=null&&!dev.status.custID.equals("")){
				str += dev.status.custID + ",";
			} else {
				str += dev.status.productID + ",";
			}
		  // MAC and version are written as ="..." so a spreadsheet keeps them as text instead of
		  // turning them into numbers.
		  str+="=\""+dev.status.mac+"\",";
		  str+=dev.status.hostName+",";
		  // Local devices show their LAN IP, others their WAN IP.
		  if(dev.isLocal){
		  	str+=dev.localIp+",";
		  } else {
			  str+=dev.wanIp+",";
		  }
		  // Lang.lang 0 picks the English location. A blank location falls back to the REMOTE
		  // text, and position "Local" overrides both with the LOCAL text.
		  String location = (Lang.lang == 0) ? dev.location_en : dev.location_cn; 
		  if(EUtil.isBlank(location)){
			  location = Lang.REMOTE[Lang.lang];
		  }
		  str += (dev.status.position.equals("Local") ?  Lang.LOCAL[Lang.lang] : location) +",";
		  str+="=\""+dev.status.swVer+"\"\r\n";
		}
		return str;
	}

	/**
	 * Devices in the deleted group are moved to group 0.
	 */
	public void delGroup(long groupId) {
		for (Device dev : snapshotDevices()) {
			if (dev.groupId == groupId) dev.groupId = 0;
		}
	}
}

package upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The modules found by the scan and the upgrade job the user started: which steps (act*), which
 * products (upgradeType) and the target firmware (destType, destVersion, destCustId). While
 * autoUpgrade is on, findDevice hands the reachable modules of those products to the upgrade
 * steps; a module that completes every step is counted once as a success.
 */
public class UpDeviceList {
	private static UpDeviceList instance = new UpDeviceList();

	public boolean actAppUpgrade = false;
	public boolean actWebUpgrade = false;
	public boolean actCfgUpgrade = false;
	public boolean actReload = false;
	public boolean actScript = false;
	public boolean autoUpgrade = false;

	public String destType = "";
	public String destVersion = "";
	public String destCustId = "";
	public ArrayList<String> upgradeType = new ArrayList<String>();

	public List<UpDevice> reachableDevList = new CopyOnWriteArrayList<UpDevice>();
	public List<UpDevice> unReachableDevList = new CopyOnWriteArrayList<UpDevice>();
	private List<UpDevice> finishedDevList = new CopyOnWriteArrayList<UpDevice>();

	private MFUpgrade mainFrame;

	public static UpDeviceList sharedInstance() {
		return instance;
	}

	public void setMainFrame(MFUpgrade mainFrame) {
		this.mainFrame = mainFrame;
	}

	private void needUpdate() {
		if (mainFrame != null)
			mainFrame.needUpdate(true);
	}

	private UpDevice find(List<UpDevice> list, String mac) {
		for (UpDevice dev : list) {
			if (dev.devMac != null && dev.devMac.equals(mac))
				return dev;
		}
		return null;
	}

	/**
	 * true when the module is new to its list (a reachable one then starts its step timer); a
	 * known one takes the new values.
	 */
	public boolean addDevice(UpDevice dev) {
		if (dev.devMac == null)
			return false;
		List<UpDevice> list = dev.reachable ? reachableDevList : unReachableDevList;
		UpDevice old = find(list, dev.devMac);
		if (old != null) {
			if (old.copy(dev))
				needUpdate();
			return false;
		}
		if (!dev.reachable && find(reachableDevList, dev.devMac) != null)
			return false;
		list.add(dev);
		if (dev.reachable)
			dev.startTimer();
		needUpdate();
		return true;
	}

	/**
	 * The reachable module to work on: only while auto upgrade runs and for the chosen products.
	 */
	public UpDevice findDevice(String mac) {
		UpDevice dev = find(reachableDevList, mac);
		if (dev == null || !autoUpgrade || !upgradeType.contains(dev.devType))
			return null;
		return dev;
	}

	public UpDevice findDeviceReachable(String mac) {
		return find(reachableDevList, mac);
	}

	public UpDevice findDeviceUnReachable(String mac) {
		return find(unReachableDevList, mac);
	}

	public UpDevice findDeviceFinished(String mac) {
		return find(finishedDevList, mac);
	}

	public UpDevice findDeviceByStrIp(String strIp) {
		for (UpDevice dev : reachableDevList) {
			if (dev.strIp != null && dev.strIp.equals(strIp))
				return dev;
		}
		return null;
	}

	public void removeUnReachable(String mac) {
		UpDevice dev = find(unReachableDevList, mac);
		if (dev != null)
			unReachableDevList.remove(dev);
		needUpdate();
	}

	public boolean isInFinished(UpDevice dev) {
		return find(finishedDevList, dev.devMac) != null;
	}

	/**
	 * Counted once per module: recorded in DBResult and added to the success counter.
	 */
	public synchronized void addFinished(UpDevice dev) {
		if (isInFinished(dev))
			return;
		finishedDevList.add(dev);
		DBResult.insert(destType, destCustId, dev.devMac, dev.version);
		if (mainFrame != null)
			mainFrame.addSuccess();
		needUpdate();
	}

	public void addFailed() {
		if (mainFrame != null)
			mainFrame.addFailed();
		needUpdate();
	}

	/**
	 * Starts the job: every found module begins again from its first step.
	 */
	public void setAutoStart() {
		ProfProd pp = ProfProd.sharedInstance();
		for (UpDevice dev : reachableDevList) {
			if (isInFinished(dev))
				continue;
			dev.appFinished = false;
			dev.webFinished = false;
			dev.cfgFinished = false;
			dev.reloadFinished = false;
			dev.scriptFinished = false;
			dev.updateType = "";
			dev.status = UpDevice.STATE_IDLE;
			dev.looptimes = pp.looptimes;
		}
		autoUpgrade = true;
		needUpdate();
	}

	/**
	 * Stops the job; clear: also forget which modules finished, so the next start upgrades them
	 * again.
	 */
	public void setAutoStop(boolean clear) {
		autoUpgrade = false;
		if (clear)
			finishedDevList.clear();
		needUpdate();
	}
}

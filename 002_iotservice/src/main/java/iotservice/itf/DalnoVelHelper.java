package iotservice.itf;

import common.Callback;

import iotservice.device.AddDevice;
import iotservice.device.DevManager;
import iotservice.device.group.DevGroupManager;
import iotservice.main.Prof;
import iotservice.protocol.BridgeCB;
import iotservice.protocol.BridgeProto;
import iotservice.protocol.BridgeProtoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

/**
 * Requests to the bridge (DalnoVel). Each request is sent with ItfManager.sendServ and its
 * callback waits for the reply CID (request + 1; a vpath connect 22020 is answered by 22011).
 * Replies come in order, so each reply ends the oldest request waiting for its CID. Without a
 * bridge login the callback gets STATE_FAILED at once.
 */
public class DalnoVelHelper {
	private static Logger logger = Logger.getLogger(DalnoVelHelper.class);

	/*the bridge's device list has been fetched after login*/
	public static boolean hasGetDeviceList = false;
	/*1 once the group list has been fetched*/
	public static int hasGetGroupList = 0;

	private static final int REMAIN_WAIT_MS = 3000;

	private static Map<Integer, LinkedList<BridgeCB>> waiting = new HashMap<Integer, LinkedList<BridgeCB>>();
	private static Timer remainTimer = null;

	private static void send(String cmd, BridgeCB cb) {
		int rspCid = 0;
		try {
			if (!EUtil.isBlank(cmd)) {
				int cid = new JSONObject(cmd).getInt("CID");
				rspCid = cid == 22020 ? 22011 : cid + 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ItfManager itfMan = ItfManager.sharedInstance();
		if (rspCid == 0 || !itfMan.isBridgeConnected()) {
			if (cb != null)
				cb.cb(BridgeCB.STATE_FAILED, rspCid, null);
			return;
		}
		synchronized (waiting) {
			LinkedList<BridgeCB> list = waiting.get(rspCid);
			if (list == null) {
				list = new LinkedList<BridgeCB>();
				waiting.put(rspCid, list);
			}
			list.add(cb);
		}
		itfMan.sendServ(cmd);
	}

	/**
	 * ItfManager hands every parsed service-channel message here.
	 */
	static void didRecv(BridgeProtoInfo info) {
		BridgeCB cb = null;
		synchronized (waiting) {
			LinkedList<BridgeCB> list = waiting.get(info.cid);
			if (list != null && !list.isEmpty())
				cb = list.removeFirst();
		}
		if (cb != null)
			cb.cb(info.state, info.cid, info.json);
		if (info.cid == 20013)
			checkDeviceListDone();
	}

	/**
	 * After the bridge login: the device list (sliced, see ItfManager.setRemoteDevNumbers, and
	 * from the bridge web service on a thread of its own), the product versions and the group list.
	 */
	static void didLogin() {
		synchronized (waiting) {
			waiting.clear();
		}
		hasGetDeviceList = false;
		doGetDeviceList(null, null);
		new Thread(new Runnable() {
			public void run() {
				doGetDeviceListHttp();
			}
		}).start();
		ItfManager.sharedInstance().sendServ(BridgeProto.packGetProductVersions(DevManager.sharedInstance().getDevTypeList()));
		DevGroupManager.getInstance().doListGroup(new Callback() {
			public void cb(boolean state) {
				if (state)
					hasGetGroupList = 1;
			}
		});
	}

	/**
	 * The list is complete when no index is missing; otherwise the missing ones are asked for
	 * once the slices stop coming for a while. Then the local devices are reported.
	 */
	private static synchronized void checkDeviceListDone() {
		if (remainTimer != null) {
			remainTimer.cancel();
			remainTimer = null;
		}
		final ItfManager itfMan = ItfManager.sharedInstance();
		if (itfMan.getRemainDevIdx().length() == 0) {
			deviceListDone();
			return;
		}
		remainTimer = new Timer(true);
		remainTimer.schedule(new TimerTask() {
			public void run() {
				JSONArray idx = itfMan.getRemainDevIdx();
				logger.info("Device list remain:" + idx.toString());
				if (idx.length() > 0)
					itfMan.sendServ(BridgeProto.packGetDeviceListRemain(idx, false));
				else
					deviceListDone();
			}
		}, REMAIN_WAIT_MS);
	}

	private static synchronized void deviceListDone() {
		if (hasGetDeviceList)
			return;
		hasGetDeviceList = true;
		ArrayList<String> macList = DevManager.sharedInstance().getLocalDevice();
		if (macList.size() > 0)
			doAddDevice(macList, null);
	}

	public static void doAddDevice(ArrayList<String> macList, BridgeCB cb) {
		if (macList == null || macList.size() == 0) {
			if (cb != null)
				cb.cb(BridgeCB.STATE_FAILED, 20015, null);
			return;
		}
		send(BridgeProto.packAddDevice(macList), cb);
	}

	/**
	 * A null list asks for every device of this service.
	 */
	public static void doGetDeviceList(ArrayList<String> macList, BridgeCB cb) {
		send(BridgeProto.packGetDeviceList(macList, false), cb);
	}

	/**
	 * The bridge web service's device list, page after page while AddDevice reports that more
	 * follow (20013), merged into DevManager.
	 */
	public static void doGetDeviceListHttp() {
		try {
			for (int page = 1; AddDevice.addDeviceList("" + page, "500") != null; page++)
				;
		} catch (RuntimeException e) {
			logger.error("HTTP device list failed: " + e);
		}
	}

	public static void doVpathConnect(String devMac, String sockNameTag, BridgeCB cb) {
		Prof prof = Prof.sharedInstance();
		send(BridgeProto.packVpathConnect(devMac, prof.iotServiceIp, ItfManager.sharedInstance().getVPathLocalPort(),
				sockNameTag), cb);
	}

	public static void doVpathDelete(String desMac, String sockName, BridgeCB cb) {
		send(BridgeProto.packVpathDelete(desMac, sockName), cb);
	}

	public static void doAddGroup(String gservKey, String gname, String descript, BridgeCB cb) {
		send(BridgeProto.packAddGroup(gservKey, gname, descript), cb);
	}

	public static void doDelServKey(String gservKey, BridgeCB cb) {
		send(BridgeProto.packDelServKey(gservKey), cb);
	}

	public static void doRecreateGroup(String gservKey, String gname, BridgeCB cb) {
		send(BridgeProto.packRecreateGroup(gservKey, gname), cb);
	}

	public static void doListGroup(BridgeCB cb) {
		send(BridgeProto.packListGroup(), cb);
	}

	public static void doEditGroup(Long gid, String gservKey, String gname, String descript, BridgeCB cb) {
		send(BridgeProto.packEditGroup(gid, gservKey, gname, descript), cb);
	}

	public static void doAddToGroup(long gid, List<String> macList, BridgeCB cb) {
		send(BridgeProto.packAddToGroup(gid, macList), cb);
	}

	public static void doDelFromGroup(long gid, List<String> macList, BridgeCB cb) {
		send(BridgeProto.packDelFromGroup(gid, macList), cb);
	}

	/**
	 * The device's custom settings from the bridge web service
	 * (http://bridge:webPort/device/getDeviceCustomOption?serviceKey&devMac -> {"data":{...}}),
	 * answered on its own thread with state 1 and the option object, or -1 (FrameMain opens the
	 * dialog on state > 0).
	 */
	public static void getDeviceCustomOption(final String mac, final BridgeCB cb) {
		new Thread(new Runnable() {
			public void run() {
				Prof prof = Prof.sharedInstance();
				Map<String, String> params = new HashMap<String, String>();
				params.put("serviceKey", prof.iotServId);
				params.put("devMac", mac);
				String rsp = ItfHttp.get(prof.dalnoVelAddress + ":" + prof.dalnoVelWebPort + "/device/getDeviceCustomOption", params);
				JSONObject json = null;
				try {
					if (!EUtil.isBlank(rsp))
						json = new JSONObject(rsp).optJSONObject("data");
				} catch (JSONException e) {
					logger.error("Custom option answer bad:" + rsp);
				}
				if (cb != null)
					cb.cb(json != null ? 1 : -1, 0, json);
			}
		}).start();
	}
}

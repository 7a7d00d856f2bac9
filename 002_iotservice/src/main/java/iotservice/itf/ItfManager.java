package iotservice.itf;

import common.LowInfo;
import common.LowProto;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathManager;
import iotservice.main.Prof;
import iotservice.main.ScanListProf;
import iotservice.protocol.BridgeProto;
import iotservice.protocol.BridgeProtoInfo;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

/**
 * The program's links: a UDP socket for the devices on the LAN (JCMD JSON to port 48899, scan by
 * broadcast and to the scan list), a UDP socket for local virtual-path data
 * (prof.vcomDataUdpPort), and the link to the bridge (DalnoVel) carrying LowProto frames: login
 * 20010, heartbeat, SID, reconnect, relayed JCMDs and virtual paths. Without a bridge the
 * program still scans and talks to local devices.
 */
public class ItfManager {
	private static Logger logger = Logger.getLogger(ItfManager.class);

	/*set from the console: log every scan reply*/
	public static boolean logScan = false;

	private static final int LINK_CHECK_MS = 1000;
	private static final int LOGIN_RETRY_MS = 10000;
	private static final int RECONNECT_MS = 10000;
	private static final int DEV_QUEUE_IDLE_MS = 10000;

	private static ItfManager instance = null;

	private ItfUdp jcmdItf = null;
	private ItfUdp vpathItf = null;
	private Itf bridgeItf = null;
	private Timer linkTimer = null;

	private volatile String mySid = LowProto.SID_NONE;
	private volatile boolean loggedIn = false;
	private long lastBridgeRecv = 0;
	private long lastLoginSend = 0;
	private long lastConnTry = 0;
	private long lastHeartBeat = 0;
	private ByteArrayOutputStream bridgeBuf = new ByteArrayOutputStream();
	/*a device's answers are handled in order off the receive thread, so a callback that blocks
	 (a modal dialog) holds up no scan reply and no other device*/
	private final Map<String, ExecutorService> devQueues = new ConcurrentHashMap<String, ExecutorService>();

	/*bookkeeping of the bridge's sliced device list: which of totalNum entries arrived*/
	private int remoteTotalNum = 0;
	private boolean[] remoteGot = new boolean[0];

	private ItfManager() {
	}

	public static synchronized ItfManager sharedInstance() {
		if (instance == null) {
			instance = new ItfManager();
		}
		return instance;
	}

	/**
	 * Opens the device socket and the local virtual-path socket (false if either fails) and
	 * starts the bridge link, which keeps retrying in the background.
	 */
	public boolean init() {
		Prof prof = Prof.sharedInstance();
		closeAll();
		ScanListProf.sharedInstance().init();

		jcmdItf = new ItfUdp(new ItfCB() {
			public void recvCb(byte[] data, String fromIp, int fromPort) {
				try {
					didRecvLocal(data, fromIp, fromPort);
				} catch (RuntimeException e) {
					logger.error("Device data from " + fromIp + " dropped", e);
				}
			}
		});
		if (!jcmdItf.init(null, prof.devPort, prof.jcmdLocalPort, false)) {
			logger.error("Cannot open the device socket on port " + prof.jcmdLocalPort);
			return false;
		}
		logger.info("Device socket on port " + jcmdItf.getLocalPort());

		vpathItf = new ItfUdp(new ItfCB() {
			public void recvCb(byte[] data, String fromIp, int fromPort) {
				try {
					didRecvVPathLocal(data, fromIp, fromPort);
				} catch (RuntimeException e) {
					logger.error("VPath data from " + fromIp + " dropped", e);
				}
			}
		});
		if (!vpathItf.init(null, 0, prof.vcomDataUdpPort, false)) {
			logger.error("Cannot open the vpath socket on port " + prof.vcomDataUdpPort);
			return false;
		}

		if (EUtil.isBlank(prof.dalnoVelAddress)) {
			logger.info("No bridge address set, bridge link off");
			return true;
		}
		if (prof.dalnoVelTcp)
			bridgeItf = new ItfTcp(new BridgeRecv());
		else
			bridgeItf = new ItfUdp(new BridgeRecv());
		linkTimer = new Timer("bridge-link", true);
		linkTimer.schedule(new TimerTask() {
			public void run() {
				try {
					checkBridgeLink();
				} catch (RuntimeException e) {
					logger.error("Bridge link check", e);
				}
			}
		}, 0, LINK_CHECK_MS);
		return true;
	}

	/**
	 * A repeated init starts over: the earlier links are closed and the bridge session dropped.
	 */
	private void closeAll() {
		if (linkTimer != null)
			linkTimer.cancel();
		linkTimer = null;
		closeItf(jcmdItf);
		closeItf(vpathItf);
		if (bridgeItf != null && !(bridgeItf.type == 1 && bridgeItf.closed))
			closeItf(bridgeItf);
		jcmdItf = null;
		vpathItf = null;
		bridgeItf = null;
		for (ExecutorService q : devQueues.values())
			q.shutdown();
		devQueues.clear();
		loggedIn = false;
		mySid = LowProto.SID_NONE;
		lastConnTry = 0;
		lastLoginSend = 0;
		lastHeartBeat = 0;
	}

	private static ExecutorService newDevQueue() {
		ThreadPoolExecutor q = new ThreadPoolExecutor(1, 1, DEV_QUEUE_IDLE_MS, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), r -> {
					Thread t = new Thread(r, "dev-queue");
					t.setDaemon(true);
					return t;
				});
		q.allowCoreThreadTimeOut(true);
		return q;
	}

	private static void closeItf(Itf itf) {
		if (itf == null)
			return;
		try {
			itf.close();
		} catch (RuntimeException e) {
			// never opened
		}
	}

	/**
	 * Local port of the device socket (the devices answer to it).
	 */
	public int getJcmdLocalPort() {
		return jcmdItf == null ? 0 : jcmdItf.getLocalPort();
	}

	/**
	 * Local port of the virtual-path data socket (modules send their path data to it).
	 */
	public int getVPathLocalPort() {
		return vpathItf == null ? Prof.sharedInstance().vcomDataUdpPort : vpathItf.getLocalPort();
	}

	/*------------------------------------------------ devices*/

	/**
	 * dev null: the scan, to the broadcast address and every scan-list address. A local device:
	 * unicast to its IP. Any other: relayed by the bridge on the JCMD channel.
	 */
	public void sendJcmd(String cmd, Device dev) {
		if (EUtil.isBlank(cmd) || jcmdItf == null)
			return;
		Prof prof = Prof.sharedInstance();
		byte[] b = EUtil.stringToByte(cmd, "utf-8");
		if (dev == null) {
			jcmdItf.send(b, prof.broadcastIp, prof.devPort);
			ScanListProf scanProf = ScanListProf.sharedInstance();
			for (int i = 0; i < scanProf.scanList.size(); i++) {
				jcmdItf.send(b, scanProf.scanList.get(i), prof.devPort);
			}
		} else if (dev.isLocal) {
			logger.info("Send to " + dev.localIp + ":" + cmd);
			jcmdItf.send(b, dev.localIp, prof.devPort);
		} else {
			if (bridgeItf == null)
				return;
			byte[] frame = LowProto.pack(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_JCMD, encryptFlag(), mySid,
					dev.status.mac, b);
			sendBridge(frame);
		}
	}

	private void didRecvLocal(byte[] data, String fromIp, int fromPort) {
		String str = EUtil.byteToString(data, "utf-8");
		DevManager devMan = DevManager.sharedInstance();
		JSONObject json = null;
		try {
			if (str != null && str.trim().startsWith("{"))
				json = new JSONObject(str);
		} catch (JSONException e) {
			json = null;
		}

		if (json != null && json.has("Agent")) {
			// scan answer; an agent's own broadcast carries no MAC
			if (!json.has("MAC"))
				return;
			if (logScan)
				logger.info("Scan from " + fromIp + ":" + str);
			String mac = json.optString("MAC");
			if (EUtil.isBlank(mac))
				return;
			Device dev = devMan.findDeviceByMac(mac);
			if (dev == null) {
				dev = new Device();
				dev.localIp = fromIp;
				dev.didRecvJcmd(str);
				devMan.addDevice(dev);
			} else {
				dev.localIp = fromIp;
				dev.didRecvJcmd(str);
			}
			return;
		}

		Device dev = devMan.findDeviceByLocalIp(fromIp);
		if (dev == null) {
			logger.info("Data from unknown device " + fromIp + "/" + fromPort);
			return;
		}
		devQueues.computeIfAbsent(fromIp, ip -> newDevQueue()).execute(() -> {
			try {
				if (!dev.didRecvJcmd(str))
					dev.didRecvJcmd(data);
			} catch (RuntimeException e) {
				logger.error("Device data from " + fromIp + " dropped", e);
			}
		});
	}

	/*------------------------------------------------ virtual paths*/

	/**
	 * Local: UDP from the vpath socket to the module's socket. Remote: a LowProto frame on the
	 * master vpath channel with the path's SID, through the bridge.
	 */
	public void sendVPath(boolean isLocal, byte[] data, VPath vp) {
		if (data == null || vp == null)
			return;
		if (isLocal) {
			if (vpathItf != null)
				vpathItf.send(data, vp.peerIp, vp.peerPort);
		} else {
			if (bridgeItf == null || EUtil.isBlank(vp.sid) || vp.sid.length() != LowProto.SID_NONE.length())
				return;
			sendBridge(LowProto.pack(LowProto.TYPE_DATA_HEX, LowProto.TYPE_CHANNEL_VPATHM, encryptFlag(), vp.sid, data, null));
		}
	}

	private void didRecvVPathLocal(byte[] data, String fromIp, int fromPort) {
		VPath vp = VPathManager.sharedInstance().findByPeer(fromIp, fromPort);
		if (vp == null) {
			logger.info("VPath data from unknown " + fromIp + "/" + fromPort);
			return;
		}
		vp.didRecv(data, 0);
	}

	private void didRecvVPathRemote(LowInfo li) {
		VPath vp = VPathManager.sharedInstance().findBySid(li.sid);
		if (vp == null || li.data == null) {
			return;
		}
		byte[] data = li.data;
		String head = data.length >= 8 ? new String(data, 0, 6) : "";
		if (head.equals("hfvcom")) {
			// reliable frame: "hfvcom" + SN16 (big endian) + data
			int sn = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
			byte[] b = new byte[data.length - 8];
			System.arraycopy(data, 8, b, 0, b.length);
			vp.didRecv(b, sn);
		} else if (head.equals("hfvack") || head.equals("hfvnak")) {
			logger.info("VPath " + li.sid + " " + head + ":" + (data[7] & 0xff));
		} else {
			vp.didRecv(data, li.sn);
		}
	}

	/**
	 * The bridge confirmed a path (22011): the path gets its SID and goes on with Hello.
	 */
	private void didVPathConfirm(JSONObject json) throws JSONException {
		String mac = json.getString("mac");
		String sockName = json.getString("sockName");
		VPathManager vpMan = VPathManager.sharedInstance();
		VPath vp = vpMan.find(mac, sockName);
		if (vp == null && sockName.indexOf('-') > 0)
			vp = vpMan.find(mac, sockName.substring(0, sockName.indexOf('-')));
		if (vp == null) {
			logger.info("VPath confirm for unknown " + mac + "/" + sockName);
			return;
		}
		vp.sid = json.getString("vpSid");
		vp.didConfirmed();
	}

	/*------------------------------------------------ bridge*/

	/**
	 * To the bridge on the service channel, with the session SID (the anonymous one before login).
	 */
	public void sendServ(String json) {
		if (EUtil.isBlank(json) || bridgeItf == null)
			return;
		byte[] b = EUtil.stringToByte(json, "utf-8");
		sendBridge(LowProto.pack(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_SERV, encryptFlag(), mySid, b, null));
	}

	public boolean isBridgeConnected() {
		return loggedIn && bridgeItf != null && !bridgeItf.closed;
	}

	private int encryptFlag() {
		return Prof.sharedInstance().dalnoVelEncrypt ? 1 : 0;
	}

	private void sendBridge(byte[] frame) {
		Itf itf = bridgeItf;
		if (frame == null || itf == null || itf.closed)
			return;
		itf.send(frame, itf.getServIp(), itf.getServPort());
	}

	/**
	 * Runs every second: (re)connects, logs in, sends heartbeats and drops a silent link.
	 */
	private void checkBridgeLink() {
		Prof prof = Prof.sharedInstance();
		long now = EUtil.getNowMillis();
		Itf bridgeItf = this.bridgeItf;
		if (bridgeItf == null)
			return;
		if (bridgeItf.type == 1 ? bridgeItf.closed : bridgeItf.getServPort() == 0) {
			// TCP not connected / UDP not opened yet
			loggedIn = false;
			mySid = LowProto.SID_NONE;
			if (lastConnTry != 0 && now - lastConnTry < RECONNECT_MS)
				return;
			lastConnTry = now;
			synchronized (bridgeBuf) {
				bridgeBuf.reset();
			}
			if (!bridgeItf.init(prof.dalnoVelAddress, prof.dalnoVelPort, 0, prof.dalnoVelEncrypt)) {
				logger.info("Bridge " + prof.dalnoVelAddress + ":" + prof.dalnoVelPort + " not reachable");
				return;
			}
			lastLoginSend = 0;
		}
		if (!loggedIn) {
			if (now - lastLoginSend >= LOGIN_RETRY_MS) {
				lastLoginSend = now;
				mySid = LowProto.SID_NONE;
				logger.info("Login to bridge " + prof.dalnoVelAddress + ":" + prof.dalnoVelPort);
				sendServ(BridgeProto.packLogin(bridgeItf.getLocalPort()));
			}
			return;
		}
		if (now - lastBridgeRecv > 3L * prof.heartBeatTime) {
			logger.info("Bridge silent, link lost");
			loggedIn = false;
			mySid = LowProto.SID_NONE;
			lastLoginSend = 0;
			if (bridgeItf.type == 1)
				bridgeItf.close();
			return;
		}
		if (now - lastHeartBeat >= prof.heartBeatTime) {
			lastHeartBeat = now;
			sendBridge(LowProto.pack(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_SERV, 0, mySid, (byte[]) null, null));
		}
	}

	private class BridgeRecv implements ItfCB {
		public void recvCb(byte[] data, String fromIp, int fromPort) {
			lastBridgeRecv = EUtil.getNowMillis();
			byte[] frame;
			synchronized (bridgeBuf) {
				if (bridgeItf == null || bridgeItf.type == 0)
					bridgeBuf.reset(); // one datagram is one frame
				bridgeBuf.write(data, 0, data.length);
			}
			while ((frame = nextFrame()) != null) {
				try {
					didRecvBridge(frame);
				} catch (Exception e) {
					logger.error("Bridge frame dropped", e);
				}
			}
		}
	}

	/**
	 * Cuts the next whole LowProto frame off the bridge buffer (the TCP link is a byte stream).
	 */
	private byte[] nextFrame() {
		synchronized (bridgeBuf) {
			return LowProto.nextFrame(bridgeBuf);
		}
	}

	private void didRecvBridge(byte[] frame) throws JSONException {
		LowInfo li = LowProto.parse(frame);
		if (li == null)
			return;
		switch (li.channelType) {
		case LowProto.TYPE_CHANNEL_SERV: {
			if (li.data == null)
				return; // heartbeat answer
			BridgeProtoInfo info = BridgeProto.parse(EUtil.byteToString(li.data, "utf-8"));
			if (info.cid == 20011) {
				if (info.state == 0 && info.json != null && !EUtil.isBlank(info.json.optString("SID"))
						&& info.json.getString("SID").length() == LowProto.SID_NONE.length()) {
					mySid = info.json.getString("SID");
					loggedIn = true;
					lastHeartBeat = EUtil.getNowMillis();
					logger.info("Bridge login OK, SID=" + mySid);
					DalnoVelHelper.didLogin();
				} else {
					logger.info("Bridge login failed");
				}
			} else if (info.cid == 22011 && info.state == 0 && info.json != null) {
				didVPathConfirm(info.json);
			}
			DalnoVelHelper.didRecv(info);
		}
			break;
		case LowProto.TYPE_CHANNEL_JCMD: {
			if (li.data == null || EUtil.isBlank(li.desMac))
				return;
			Device dev = DevManager.sharedInstance().findDeviceByMac(li.desMac);
			if (dev == null) {
				logger.info("JCMD for unknown device " + li.desMac);
				return;
			}
			if (!dev.didRecvJcmd(EUtil.byteToString(li.data, "utf-8")))
				dev.didRecvJcmd(li.data);
		}
			break;
		default:
			didRecvVPathRemote(li);
			break;
		}
	}

	/*------------------------------------------------ bridge device list slices*/

	/**
	 * One slice of the bridge's device list arrived: count entries ending before index nowNum
	 * (nowNum is the running count, so the slice is [nowNum-count, nowNum)).
	 */
	public synchronized void setRemoteDevNumbers(int totalNum, int nowNum, int count) {
		if (totalNum != remoteTotalNum) {
			remoteTotalNum = totalNum < 0 ? 0 : totalNum;
			remoteGot = new boolean[remoteTotalNum];
		}
		for (int i = nowNum - count; i < nowNum; i++) {
			if (i >= 0 && i < remoteTotalNum)
				remoteGot[i] = true;
		}
	}

	/**
	 * Indexes of the device-list entries not received yet.
	 */
	public synchronized JSONArray getRemainDevIdx() {
		JSONArray idx = new JSONArray();
		for (int i = 0; i < remoteTotalNum; i++) {
			if (!remoteGot[i])
				idx.put(i);
		}
		return idx;
	}
}

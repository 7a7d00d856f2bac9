package iotservice.device.vpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.LowInfo;
import common.LowProto;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A remote path through the bridge: connect request 22020, the bridge's confirm 22011 with the
 * path SID, Hello 22026 / HelloOk 22028 in the path, then the heartbeat and the module's
 * confirm. The test's socket plays the bridge and, behind it, the module.
 */
public class VPathBridgeTest {
	private static final String MAC = "F0FE6B4D00B1";
	private static final String SID = "BRIDGESESSION001";
	private static final String VPSID = "VPATHSESSION0001";

	private static DatagramSocket bridge;
	private static SocketAddress service;

	@BeforeClass
	public static void start() throws Exception {
		bridge = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		bridge.setSoTimeout(500);
		File saved = File.createTempFile("vpath", ".json");
		saved.delete();
		saved.deleteOnExit();
		VPathManager.saveFile = saved.getPath();

		Prof prof = Prof.sharedInstance();
		prof.init();
		prof.broadcastIp = "127.0.0.1";
		prof.jcmdLocalPort = 0;
		prof.vcomDataUdpPort = 0;
		prof.dalnoVelAddress = "127.0.0.1";
		prof.dalnoVelPort = bridge.getLocalPort();
		prof.dalnoVelTcp = false;
		prof.dalnoVelEncrypt = false;
		prof.iotSerialId = "test-serial";
		assertTrue(ItfManager.sharedInstance().init());
		VPathManager.sharedInstance();
		DevManager.sharedInstance();
	}

	@AfterClass
	public static void stop() {
		if (bridge != null)
			bridge.close();
	}

	private static void send(int channel, String sid, byte[] data) throws Exception {
		byte[] f = LowProto.pack(channel == LowProto.TYPE_CHANNEL_SERV ? LowProto.TYPE_DATA_STRING : LowProto.TYPE_DATA_HEX,
				channel, 0, sid, data, null);
		bridge.send(new DatagramPacket(f, f.length, service));
	}

	@Test
	public void remotePathCompletesHandshake() throws Exception {
		Device remote = new Device();
		remote.status.mac = MAC;
		remote.status.productID = "EW11";
		remote.isLocal = false;
		remote.isOnline = true;
		DevManager.sharedInstance().addDevice(remote);
		VThrough vth = new VThrough(MAC, "vthB", VThrough.CONNTYPE_UDP, "", 0, 0, "", 0, false, "uart", 2, false);
		VPathManager.sharedInstance().add(vth);
		boolean hello = false, heartbeat = false;
		try {
			byte[] buf = new byte[4096];
			long end = System.currentTimeMillis() + 15000;
			while (vth.state != 4 && System.currentTimeMillis() < end) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					bridge.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				byte[] b = new byte[p.getLength()];
				System.arraycopy(buf, 0, b, 0, b.length);
				LowInfo li = LowProto.parse(b);
				if (li == null || li.data == null)
					continue;
				service = p.getSocketAddress();
				if (li.channelType == LowProto.TYPE_CHANNEL_SERV) {
					JSONObject req = new JSONObject(new String(li.data, "UTF-8"));
					if (req.getInt("CID") == 20010) {
						send(LowProto.TYPE_CHANNEL_SERV, LowProto.SID_NONE, new JSONObject().put("CID", 20011).put("RC", 0)
								.put("PL", new JSONObject().put("SID", SID)).toString().getBytes("UTF-8"));
					} else if (req.getInt("CID") == 22020 && req.getJSONObject("PL").optString("Type").equals("vthB")) {
						assertEquals(MAC, req.getJSONObject("PL").getString("DesMac"));
						send(LowProto.TYPE_CHANNEL_SERV, SID, new JSONObject().put("CID", 22011).put("RC", 0)
								.put("PL", new JSONObject().put("DesMac", MAC).put("Type", "vthB").put("SID", VPSID)
										.put("PeerIP", "127.0.0.1").put("PeerPort", 40000).put("IsLocal", 0))
								.toString().getBytes("UTF-8"));
					}
				} else if (VPSID.equals(li.sid)) {
					String s = new String(li.data, "UTF-8");
					if (s.contains("\"CID\"") && s.contains("22026")) {
						hello = true;
						JSONObject rsp = new JSONObject().put("CID", 22028).put("SN", new JSONObject(s).getInt("SN"))
								.put("PL", new JSONObject().put("Type", "vthB"));
						send(LowProto.TYPE_CHANNEL_VPATHS, VPSID, rsp.toString().getBytes("UTF-8"));
					} else if (VPathProto.cmdModuleIsCmd(li.data)) {
						heartbeat = true;
						send(LowProto.TYPE_CHANNEL_VPATHS, VPSID, VPathProto.dataForHeartBeat(true, li.data[5]).dataSend);
					}
				}
			}
			assertTrue("Hello through the bridge", hello);
			assertTrue("heartbeat through the bridge", heartbeat);
			assertEquals(4, vth.state);
			assertEquals(VPSID, vth.sid);
		} finally {
			VPathManager.sharedInstance().del(vth);
		}
	}
}

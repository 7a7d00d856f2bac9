package iotservice.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static iotservice.BridgeRig.waitFor;

import common.Callback;
import common.LowProto;

import iotservice.BridgeRig;
import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.group.DevGroup;
import iotservice.device.group.DevGroupManager;
import iotservice.device.jcmd.JcmdCB;
import iotservice.itf.DalnoVelHelper;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import util.EUtil;

/**
 * IOTService's remote jobs against the project's own bridge: dalnovel.DalnoVel started as its
 * README says (own working directory with res/dalnovel.properties, own database on the MariaDB at
 * 127.0.0.1:3306 made from sql/schema.sql) and the device stand-in (stubs/device_sim.py --bridge),
 * whose modules log in to the bridge as devices. The modules sit on a port IOTService does not
 * scan, so they are reached through the bridge only. One user USERKEY owns the service SERVKEY
 * (the client's ServId) and, from the start, modules MAC1, MAC3 and MAC4 (an HF2411); MAC2 is nobody's.
 */
public class BridgeRemoteTest {
	private static final String USERKEY = "USERKEY9", SERVKEY = "SERVKEY9";
	private static final String MAC1 = ("B0" + EUtil.createUUID(10)).toUpperCase();
	private static final String MAC2 = ("B1" + EUtil.createUUID(10)).toUpperCase();
	private static final String MAC3 = ("B5" + EUtil.createUUID(10)).toUpperCase();
	private static final String MAC4 = ("B7" + EUtil.createUUID(10)).toUpperCase();
	private static BridgeRig rig;

	@BeforeClass
	public static void start() throws Exception {
		rig = new BridgeRig("iotremote_test_", USERKEY, SERVKEY);
		// the newest EW11 firmware the bridge offers (version list 20020)
		rig.update("insert into DB.iot_firmware(moduleType,type,version,url) values('EW11','APP','1.4.0','http://127.0.0.1/EW11.bin')");
		// three modules logging in to it as devices
		rig.startBridge("[{\"ip\":\"127.0.0.61\",\"type\":\"EW11\",\"mac\":\"" + MAC1
				+ "\",\"version\":\"1.3.5\",\"hostname\":\"remote-one\",\"custid\":\"ACME-7\"},"
				+ "{\"ip\":\"127.0.0.62\",\"type\":\"HF5111B\",\"mac\":\"" + MAC2 + "\",\"version\":\"1.36.20\",\"hostname\":\"remote-two\"},"
				+ "{\"ip\":\"127.0.0.63\",\"type\":\"EW10\",\"mac\":\"" + MAC3 + "\",\"version\":\"1.3.5\"},"
				+ "{\"ip\":\"127.0.0.64\",\"type\":\"HF2411\",\"mac\":\"" + MAC4 + "\",\"version\":\"2.0.1\"}]",
				MAC1, MAC2, MAC3, MAC4);
		rig.own(MAC1);
		rig.own(MAC3);
		rig.own(MAC4);
		rig.connect("remote-test-serial", MAC1);
	}

	@AfterClass
	public static void stop() throws Exception {
		rig.stop();
	}

	@Test
	public void loggedInClientListsTheRemoteModule() throws Exception {
		assertTrue(ItfManager.sharedInstance().isBridgeConnected());
		Device dev = DevManager.sharedInstance().findDeviceByMac(MAC1);
		assertFalse(dev.isLocal);
		assertTrue(dev.isOnline);
		assertEquals("Remote", dev.status.position);
		assertEquals("EW11", dev.status.productID);
		assertEquals("1.3.5", dev.status.swVer);
		// the group list came with the login: the Group Setting button may be used
		waitFor("group list", 5000, () -> DalnoVelHelper.hasGetGroupList == 1);
		// and the version list: the module is behind the bridge's newest firmware
		waitFor("version list", 5000, () -> "1.4.0".equals(DevType.getNowAppVer("EW11")));
	}

	@Test
	public void getConfigReachesTheModuleThroughTheBridge() throws Exception {
		Device dev = DevManager.sharedInstance().findDeviceByMac(MAC1);
		final AtomicInteger state = new AtomicInteger(-1);
		dev.doGetConfig(5000, new JcmdCB() {
			public void cb(int st) {
				state.set(st);
			}
		});
		waitFor("get-config answer", 10000, () -> state.get() >= 0);
		assertEquals(0, state.get());
		assertEquals("remote-one", dev.sysSetup.hostName);
		assertEquals("127.0.0.61", dev.sysSetup.ipAddress);
	}

	@Test
	public void addAndDeleteDeviceChangeTheBridge() throws Exception {
		final AtomicInteger state = new AtomicInteger(-1);
		DalnoVelHelper.doAddDevice(new ArrayList<String>(Arrays.asList(MAC2)), new BridgeCB() {
			public void cb(int st, int cid, JSONObject json) {
				state.set(cid == 20015 ? st : 99);
			}
		});
		waitFor("20015", 5000, () -> state.get() >= 0);
		assertEquals(0, state.get());
		assertEquals(USERKEY, rig.query("select userKey from DB.iot_device where mac=?", MAC2));
		Device dev = DevManager.sharedInstance().findDeviceByMac(MAC2);
		assertNotNull(dev);
		assertEquals("HF5111B", dev.status.productID);
		assertFalse(dev.isLocal);

		ItfManager.sharedInstance().sendServ(BridgeProto.packDelDevice(new ArrayList<String>(Arrays.asList(MAC2))));
		waitFor("device released", 5000, () -> rig.dbIs("", "select userKey from DB.iot_device where mac=?", MAC2));
	}

	@Test
	public void deviceComingOnlineIsPushedToTheClient() throws Exception {
		// the test's socket plays a third module
		String mac3 = ("B2" + EUtil.createUUID(10)).toUpperCase();
		DatagramSocket s = new DatagramSocket();
		s.setSoTimeout(5000);
		try {
			byte[] login = ("{\"CID\":10010,\"SN\":1,\"DevMac\":\"" + mac3
					+ "\",\"PL\":{\"ModuleType\":\"EW10\",\"Version\":\"1.0.1\",\"LocalIp\":\"127.0.0.1\",\"LocalPort\":1}}").getBytes("utf-8");
			byte[] frame = LowProto.pack(0, 0, 0, LowProto.SID_NONE, login, null);
			s.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), Prof.sharedInstance().dalnoVelPort));
			s.receive(new DatagramPacket(new byte[2048], 2048));
			final AtomicInteger state = new AtomicInteger(-1);
			DalnoVelHelper.doAddDevice(new ArrayList<String>(Arrays.asList(mac3)), new BridgeCB() {
				public void cb(int st, int cid, JSONObject json) {
					state.set(st);
				}
			});
			waitFor("20015", 5000, () -> state.get() >= 0);
			Device dev = DevManager.sharedInstance().findDeviceByMac(mac3);
			assertTrue(dev.isOnline);

			// the module was gone (offline at the bridge and in the table) and logs in again
			rig.update("update DB.iot_device set online=0 where mac=?", mac3);
			dev.isOnline = false;
			s.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), Prof.sharedInstance().dalnoVelPort));
			waitFor("online push", 5000, () -> dev.isOnline);
		} finally {
			s.close();
		}
	}

	/** a service-channel request of the test's own socket and the bridge's answer */
	private static JSONObject call(DatagramSocket s, String sid, String json) throws Exception {
		byte[] frame = LowProto.pack(0, 0, 0, sid, json.getBytes("utf-8"), null);
		s.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), Prof.sharedInstance().dalnoVelPort));
		DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
		s.receive(p);
		byte[] b = new byte[p.getLength()];
		System.arraycopy(p.getData(), 0, b, 0, b.length);
		return new JSONObject(new String(LowProto.parse(b).data, "utf-8"));
	}

	private static final String RAW_HEAD = "\"ServId\":\"" + SERVKEY + "\",\"SerialId\":\"raw-serial\"";

	/** dev logs in as the user's module mac of product type, serv as a second session of the service (its SID). */
	private static String rawLogins(DatagramSocket dev, String mac, String type, DatagramSocket serv) throws Exception {
		call(dev, LowProto.SID_NONE, "{\"CID\":10010,\"SN\":1,\"DevMac\":\"" + mac + "\",\"PL\":{\"ModuleType\":\"" + type + "\"}}");
		rig.own(mac);
		return call(serv, LowProto.SID_NONE, "{\"CID\":20010,\"SN\":1," + RAW_HEAD + ",\"PL\":{}}").getJSONObject("PL").getString("SID");
	}

	/** Nothing comes to s within its timeout. */
	private static void assertSilent(DatagramSocket s, String what) throws Exception {
		try {
			s.receive(new DatagramPacket(new byte[8192], 8192));
			throw new AssertionError(what);
		} catch (SocketTimeoutException e) {
			// silent
		}
	}

	@Test
	public void missedEntryIsSentAgainAlone() throws Exception {
		// what DalnoVelHelper sends when slices of the list were lost: only index 1 comes again
		String mac4 = ("B3" + EUtil.createUUID(10)).toUpperCase();
		DatagramSocket dev = new DatagramSocket(), serv = new DatagramSocket();
		dev.setSoTimeout(3000);
		serv.setSoTimeout(1000);
		try {
			String sid = rawLogins(dev, mac4, "EW10", serv);
			JSONObject rpl = call(serv, sid, "{\"CID\":20012,\"SN\":2," + RAW_HEAD + ",\"PL\":{\"RemainIdx\":[1]}}");
			assertEquals(20013, rpl.getInt("CID"));
			assertTrue(rpl.getJSONObject("PL").getInt("TotalNum") >= 2);
			assertEquals(2, rpl.getJSONObject("PL").getInt("NowNum"));
			assertEquals(1, rpl.getJSONObject("PL").getJSONArray("DeviceList").length());
			assertSilent(serv, "more than the missed entry came");
		} finally {
			dev.close();
			serv.close();
		}
	}

	/** An HTTP server on a free port of this machine that answers path with a 4096-byte file. */
	private static HttpServer serve(String path) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext(path, ex -> {
			ex.sendResponseHeaders(200, 4096);
			ex.getResponseBody().write(new byte[4096]);
			ex.close();
		});
		http.start();
		return http;
	}

	/** Row menu Upgrade Web Page: the bridge sends the module its product's Web file, which it fetches. */
	@Test
	public void webUpgradeThroughTheBridgeShowsTheNewVersion() throws Exception {
		HttpServer http = serve("/FWUpgrade/EW10/web_1.5.0.bin");
		try {
			rig.update("insert into DB.iot_firmware(moduleType,type,version,url) values('EW10','WEB','1.5.0',?)",
					"http://127.0.0.1:" + http.getAddress().getPort() + "/FWUpgrade/EW10/web_1.5.0.bin");
			waitFor("MAC3 listed", 5000, () -> DevManager.sharedInstance().findDeviceByMac(MAC3) != null);
			Device dev = DevManager.sharedInstance().findDeviceByMac(MAC3);
			dev.doUpgrade("Web");
			assertTrue(dev.upgradingWeb);
			waitFor("new version in the row", 10000, () -> "1.5.0".equals(dev.status.swVer));
		} finally {
			http.stop(0);
		}
	}

	/** the module's get-status (10001) through the bridge, as the Status screen reads it */
	private static void readStatus(Device dev) throws Exception {
		final AtomicInteger state = new AtomicInteger(-1);
		dev.doGetStatus(5000, new JcmdCB() {
			public void cb(int st) {
				state.set(st);
			}
		});
		waitFor("get-status answer", 10000, () -> state.get() >= 0);
		assertEquals(0, state.get());
	}

	/** Row menu Upgrade 4G Module after the Status screen: the bridge sends the GUART file of the module's 4G sub type. */
	@Test
	public void guartUpgradeThroughTheBridgeShowsTheNew4GVersion() throws Exception {
		HttpServer http = serve("/FWUpgrade/HF2411/guart_4G_V1.30.bin");
		try {
			rig.update("insert into DB.iot_firmware(moduleType,type,version,url) values('HF2411','GUART','4G_V1.30',?)",
					"http://127.0.0.1:" + http.getAddress().getPort() + "/FWUpgrade/HF2411/guart_4G_V1.30.bin");
			waitFor("MAC4 listed", 5000, () -> DevManager.sharedInstance().findDeviceByMac(MAC4) != null);
			Device dev = DevManager.sharedInstance().findDeviceByMac(MAC4);
			readStatus(dev);
			assertEquals("4G_V1.20", dev.status.gver);
			dev.doUpgrade("GUART");
			assertTrue(dev.upgrading4G);
			long end = System.currentTimeMillis() + 10000;
			while (!"4G_V1.30".equals(dev.status.gver) && System.currentTimeMillis() < end) {
				Thread.sleep(500);
				readStatus(dev);
			}
			assertEquals("4G_V1.30", dev.status.gver);
		} finally {
			http.stop(0);
		}
	}

	/** A module whose product has no firmware row: the service gets the bridge's error, the module nothing. */
	@Test
	public void upgradeWithoutFirmwareRowIsRefused() throws Exception {
		String mac5 = ("B6" + EUtil.createUUID(10)).toUpperCase();
		DatagramSocket dev = new DatagramSocket(), serv = new DatagramSocket();
		dev.setSoTimeout(2000);
		serv.setSoTimeout(3000);
		try {
			String sid = rawLogins(dev, mac5, "HF2211", serv);
			String req = new JSONObject(BridgeProto.packIndModuleUpgrade(new ArrayList<String>(Arrays.asList(mac5)), "Web", ""))
					.put("SerialId", "raw-serial").toString();
			JSONObject rpl = call(serv, sid, req);
			assertEquals(20023, rpl.getInt("CID"));
			assertEquals(-10001, rpl.getInt("RC"));
			assertSilent(dev, "the module was sent something");
		} finally {
			dev.close();
			serv.close();
		}
	}

	@Test
	public void httpDeviceListMergesIntoTheTable() throws Exception {
		Device dev = DevManager.sharedInstance().findDeviceByMac(MAC1);
		dev.isOnline = false;
		dev.status.swVer = "";
		DalnoVelHelper.doGetDeviceListHttp();
		assertTrue(dev.isOnline);
		assertEquals("1.3.5", dev.status.swVer);
	}

	@Test
	public void customerSettingReachesTheClient() throws Exception {
		final AtomicInteger state = new AtomicInteger();
		final JSONObject[] got = new JSONObject[1];
		DalnoVelHelper.getDeviceCustomOption(MAC1, new BridgeCB() {
			public void cb(int st, int cid, JSONObject json) {
				got[0] = json;
				state.set(st);
			}
		});
		waitFor("custom option", 10000, () -> state.get() != 0);
		assertTrue(state.get() > 0); // FrameMain opens DlgBasicSetting
		assertEquals("ACME-7", got[0].getString("CustomerID"));
		assertEquals("remote-one", got[0].getString("HostName"));
		// a module of nobody's is not shown
		state.set(0);
		DalnoVelHelper.getDeviceCustomOption(("B9" + EUtil.createUUID(10)).toUpperCase(), new BridgeCB() {
			public void cb(int st, int cid, JSONObject json) {
				state.set(st);
			}
		});
		waitFor("custom option", 10000, () -> state.get() != 0);
		assertTrue(state.get() < 0);
	}

	private static Callback done(final AtomicInteger n) {
		return new Callback() {
			public void cb(boolean state) {
				n.incrementAndGet();
			}
		};
	}

	private static final String GROUP = "select %s from DB.iot_user_group where gid=?";

	@Test
	public void groupAddEditRecreateAndDelete() throws Exception {
		waitFor("group list", 5000, () -> DalnoVelHelper.hasGetGroupList == 1);
		DevGroupManager gm = DevGroupManager.getInstance();
		final AtomicInteger n = new AtomicInteger();
		String name = "g" + EUtil.createUUID(5);
		gm.doAddGroup(null, name, "first floor", done(n));
		waitFor("30001", 5000, () -> n.get() == 1);
		DevGroup g = gm.findGroupByName(name);
		assertNotNull(g);
		long gid = g.getGid();
		assertEquals(name, rig.query(String.format(GROUP, "name"), gid));
		assertEquals("first floor", rig.query(String.format(GROUP, "descript"), gid));
		assertEquals(g.getGservKey(), rig.query(String.format(GROUP, "pwd"), gid));
		assertTrue(g.getGservKey().length() > 0);

		String name2 = "h" + EUtil.createUUID(5);
		gm.doEditGroup(null, g.getGservKey(), name2, "second floor", done(n));
		waitFor("30007", 5000, () -> n.get() == 2);
		assertEquals(name2, rig.query(String.format(GROUP, "name"), gid));
		assertEquals("second floor", rig.query(String.format(GROUP, "descript"), gid));
		assertEquals(name2, g.getGname());

		// only the description changes
		gm.doEditGroup(null, g.getGservKey(), null, "third floor", done(n));
		waitFor("30007", 5000, () -> n.get() == 3);
		assertEquals(name2, rig.query(String.format(GROUP, "name"), gid));
		assertEquals("third floor", rig.query(String.format(GROUP, "descript"), gid));

		String oldKey = g.getGservKey();
		gm.doRecreateGroup(name2, done(n));
		waitFor("30019", 5000, () -> n.get() == 4);
		assertNotEquals(oldKey, g.getGservKey());
		assertEquals(g.getGservKey(), rig.query(String.format(GROUP, "pwd"), gid));

		// a fresh list from the bridge has the group as it is now
		gm.doListGroup(done(n));
		waitFor("30003", 5000, () -> n.get() == 5);
		DevGroup listed = gm.findByGid(gid);
		assertEquals(name2, listed.getGname());
		assertEquals("third floor", listed.getDescript());
		assertEquals(g.getGservKey(), listed.getGservKey());

		gm.doDelGroup(listed.getGservKey(), done(n));
		waitFor("30017", 5000, () -> n.get() == 6);
		assertEquals("0", rig.query(String.format(GROUP, "enabled"), gid));
		assertNull(gm.findByGid(gid));
	}

	@Test
	public void devicesMoveIntoAndOutOfAGroup() throws Exception {
		waitFor("group list", 5000, () -> DalnoVelHelper.hasGetGroupList == 1);
		DevGroupManager gm = DevGroupManager.getInstance();
		final AtomicInteger n = new AtomicInteger();
		String name = "m" + EUtil.createUUID(5);
		gm.doAddGroup(null, name, "", done(n));
		waitFor("30001", 5000, () -> n.get() == 1);
		long gid = gm.findGroupByName(name).getGid();

		gm.doAddToGroup(gid, Arrays.asList(MAC1), done(n));
		waitFor("30009", 5000, () -> n.get() == 2);
		assertEquals("" + gid, rig.query("select groupId from DB.iot_device where mac=?", MAC1));
		Device dev = DevManager.sharedInstance().findDeviceByMac(MAC1);
		assertEquals(gid, dev.groupId);
		assertEquals(name, gm.getGroupName(dev.groupId));

		gm.doDelFromGroup(gid, Arrays.asList(MAC1), done(n));
		waitFor("30011", 5000, () -> n.get() == 3);
		assertEquals("0", rig.query("select groupId from DB.iot_device where mac=?", MAC1));
		assertEquals(0, dev.groupId);
	}
}

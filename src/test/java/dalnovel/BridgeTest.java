/*
 * Runs the bridge server inside the test JVM and drives it over three interfaces: UDP frames for
 * device and service logins, heartbeats, device, group and relay requests; TCP frames for logins,
 * split or joined frames and a connection reset; and the HTTP API. setUp must finish configuring
 * Prof before the worker pool, listeners and Jetty are initialised, since they read it. Each test
 * checks the JSON answers and, where the bridge writes state, the database rows read back through
 * BridgeRig. An answer carries the request's CID plus one, as 10010 gives 10011.
 */
package dalnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static iotservice.StandIns.field;
import static iotservice.StandIns.freeTcpPort;

import common.LowInfo;
import common.LowProto;

import dalnovel.database.DBLite_SID;
import dalnovel.itf.ItfManager;
import dalnovel.thread.ThreadPool;

import iotservice.BridgeRig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.EUtil;
import web.IotStart;

/**
 * The bridge server as DalnoVel starts it (UDP/TCP listeners, worker pool, Jetty with the HTTP API)
 * against a database of its own on the MariaDB at 127.0.0.1:3306 (root, no password), made from
 * sql/schema.sql. One user USERKEY1 owns the service SERVKEY1.
 */
public class BridgeTest {
	private static final String USERKEY = "USERKEY1", SERVKEY = "SERVKEY1";
	private static BridgeRig rig;
	private static int udpPort, httpPort;

	@BeforeClass
	public static void setUp() throws Exception {
		// Only the constructor is used. It creates a fresh database holding the one user and
		// service, and nothing runs as a separate process, so stop() in tearDown just drops that
		// database.
		rig = new BridgeRig("dalnovel_test_", USERKEY, SERVKEY);
		Prof prof = Prof.sharedInstance();
		// These Prof fields are set before DBLite_SID, ThreadPool and ItfManager are initialised,
		// so the listeners and database connections use the test database and ports.
		prof.mysql_addr = "127.0.0.1:3306/" + rig.db;
		prof.mysql_user = "root";
		prof.mysql_password = "";
		// A new temporary directory is used on each run, so no SID rows from an earlier run are
		// found.
		prof.sqliteFile = Files.createTempDirectory("bridgetest").resolve("sid.db").toString();
		// The UDP port number is taken from a free TCP port; httpPort is kept here for the HTTP
		// helper.
		prof.udpPort = udpPort = freeTcpPort();
		prof.tcpPort = freeTcpPort();
		httpPort = freeTcpPort();

		DBLite_SID.createTable();
		assertTrue(ThreadPool.SharedInstance().Init(4, 8, 100));
		assertTrue(ItfManager.sharedInstance().init());
		// This is set before the server thread starts, since the Jetty configuration is read only
		// when run() builds the server.
		System.setProperty("bridge.http.port", "" + httpPort);
		IotStart iot = IotStart.sharedInstance();
		iot.setConfig(DalnoVel.Jetty_Xml_Path, DalnoVel.Jetty_Web_Root_Path, DalnoVel.Jetty_Web_Xml_Path,
				DalnoVel.Jetty_Webdefault_Xml_Path);
		// run() blocks in join, so Jetty gets its own thread; the http helper retries while the
		// server is still starting.
		new Thread(iot).start();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		rig.stop();
	}

	/**
	 * Each test logs in a module of its own, so iot_device rows left by one test do not affect
	 * another test's assertions.
	 */
	private static String newMac() {
		return ("A0" + EUtil.createUUID(10)).toUpperCase();
	}

	/**
	 * Channel 0 carries the JSON login and service requests, and channel 1 carries the relayed
	 * module commands; a non-null desMac uses the pack overload that addresses the frame to that
	 * module.
	 */
	private static void send(DatagramSocket s, int channel, String sid, String desMac, String json) throws Exception {
		byte[] d = json.getBytes("utf-8");
		byte[] b = desMac == null ? LowProto.pack(0, channel, 0, sid, d, null) : LowProto.pack(0, channel, 0, sid, desMac, d);
		s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), udpPort));
	}

	private static LowInfo recv(DatagramSocket s) throws Exception {
		// The largest datagram read is 8192 bytes; only the received length is copied, so the
		// parser sees exactly one frame.
		DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
		s.receive(p);
		byte[] b = new byte[p.getLength()];
		System.arraycopy(p.getData(), 0, b, 0, b.length);
		return LowProto.parse(b);
	}

	/** a service-channel request and its answer */
	private static JSONObject call(DatagramSocket s, String sid, String json) throws Exception {
		send(s, 0, sid, null, json);
		LowInfo li = recv(s);
		// For a login sent with SID_NONE, any SID in the answer is accepted; after login, the
		// answer must carry the SID the request was sent with.
		assertEquals(sid.equals(LowProto.SID_NONE) ? li.sid : sid, li.sid);
		return new JSONObject(new String(li.data, "utf-8"));
	}

	private static DatagramSocket socket() throws Exception {
		DatagramSocket s = new DatagramSocket();
		// A missing answer then fails the test with a timeout after 5 s instead of blocking
		// forever.
		s.setSoTimeout(5000);
		return s;
	}

	/**
	 * Shared by the UDP and TCP logins; only DevMac changes between modules.
	 */
	private static String devLoginJson(String mac) {
		return "{\"CID\":10010,\"SN\":1,\"DevMac\":\"" + mac
				+ "\",\"PL\":{\"ModuleType\":\"EW11\",\"Version\":\"1.3.5\",\"LocalIp\":\"127.0.0.2\",\"LocalPort\":48899}}";
	}

	private static String devLogin(DatagramSocket s, String mac) throws Exception {
		JSONObject rpl = call(s, LowProto.SID_NONE, devLoginJson(mac));
		assertEquals(10011, rpl.getInt("CID"));
		assertEquals(0, rpl.getInt("RC"));
		return rpl.getJSONObject("PL").getString("SID");
	}

	private static JSONObject servLogin(DatagramSocket s) throws Exception {
		JSONObject rpl = call(s, LowProto.SID_NONE, "{\"CID\":20010,\"SN\":1,\"ServId\":\"" + SERVKEY
				+ "\",\"SerialId\":\"\",\"PL\":{\"LocalIp\":\"127.0.0.1\",\"LocalPort\":1,\"ServName\":\"test\"}}");
		assertEquals(20011, rpl.getInt("CID"));
		assertEquals(0, rpl.getInt("RC"));
		return rpl;
	}

	/**
	 * Holds the common fields of requests made after a service login, reusing the SerialId from
	 * the login answer; SN is fixed at 3.
	 */
	private static String servHead(JSONObject login, int cid) throws Exception {
		return "\"CID\":" + cid + ",\"SN\":3,\"ServId\":\"" + SERVKEY + "\",\"SerialId\":\"" + login.getString("SerialId") + "\"";
	}

	@Test
	public void deviceLoginGetsSidAndOnlineRow() throws Exception {
		DatagramSocket dev = socket();
		String mac = newMac();
		String sid = devLogin(dev, mac);
		// A granted SID is 16 characters long, and the login marks the module online and stores
		// its ModuleType.
		assertEquals(16, sid.length());
		assertEquals("1", rig.query("select online from DB.iot_device where mac=?", mac));
		assertEquals("EW11", rig.query("select moduleType from DB.iot_device where mac=?", mac));
		// a heartbeat of the logged-in device is echoed
		send(dev, 0, sid, null, "");
		LowInfo beat = recv(dev);
		assertEquals(sid, beat.sid);
		assertNull(beat.data);
		dev.close();
	}

	@Test
	public void serviceLoginGetsSidAndSerialId() throws Exception {
		DatagramSocket serv = socket();
		JSONObject rpl = servLogin(serv);
		assertEquals(16, rpl.getJSONObject("PL").getString("SID").length());
		assertTrue(rpl.getString("SerialId").length() > 0);
		assertEquals("1", rig.query("select count(*) from DB.iot_service where serviceKey=? and serialId=?", SERVKEY,
				rpl.getString("SerialId")));
		serv.close();
	}

	@Test
	public void serviceLoggingInFromTwoSerialIdsKeepsARowForEach() throws Exception {
		DatagramSocket serv = socket();
		// s1 logs in twice; the counts below show that the repeat reuses its row instead of adding
		// one.
		for (String serialId : new String[] { "s1", "s2", "s1" })
			assertEquals(0, call(serv, LowProto.SID_NONE, "{\"CID\":20010,\"SN\":1,\"ServId\":\"" + SERVKEY + "\",\"SerialId\":\""
					+ serialId + "\",\"PL\":{}}").getInt("RC"));
		assertEquals("1", rig.query("select count(*) from DB.iot_service where serviceKey=? and serialId='s1'", SERVKEY));
		assertEquals("1", rig.query("select count(*) from DB.iot_service where serviceKey=? and serialId='s2'", SERVKEY));
		serv.close();
	}

	@Test
	public void serviceAddsListsAndDeletesDevice() throws Exception {
		DatagramSocket dev = socket(), serv = socket();
		String mac = newMac();
		devLogin(dev, mac);
		JSONObject login = servLogin(serv);
		String sid = login.getJSONObject("PL").getString("SID");

		JSONObject add = call(serv, sid, "{" + servHead(login, 20014) + ",\"PL\":{\"MacList\":[\"" + mac + "\"]}}");
		assertEquals(20015, add.getInt("CID"));
		assertEquals(0, add.getInt("RC"));
		assertEquals(mac, add.getJSONObject("PL").getJSONArray("DeviceList").getJSONObject(0).getString("DevMac"));
		// Adding the MAC links the module to the user who owns SERVKEY1.
		assertEquals(USERKEY, rig.query("select userKey from DB.iot_device where mac=?", mac));

		JSONObject list = call(serv, sid, "{" + servHead(login, 20012) + ",\"PL\":{\"MacList\":[\"" + mac + "\"]}}");
		assertEquals(20013, list.getInt("CID"));
		assertEquals(1, list.getJSONObject("PL").getInt("TotalNum"));

		JSONObject del = call(serv, sid, "{" + servHead(login, 20016) + ",\"PL\":{\"MacList\":[\"" + mac + "\"]}}");
		assertEquals(20017, del.getInt("CID"));
		assertEquals(mac, del.getJSONObject("PL").getJSONArray("MacList").getString(0));
		// Deleting leaves the row in place but empties userKey, and listing the MAC afterwards
		// gives RC -10001.
		assertEquals("", rig.query("select userKey from DB.iot_device where mac=?", mac));

		JSONObject none = call(serv, sid, "{" + servHead(login, 20012) + ",\"PL\":{\"MacList\":[\"" + mac + "\"]}}");
		assertEquals(-10001, none.getInt("RC"));
		dev.close();
		serv.close();
	}

	@Test
	public void serviceOfNoUserIsAnsweredForItsList() throws Exception {
		DatagramSocket serv = socket();
		String servId = "NOUSER" + EUtil.createUUID(6);
		JSONObject login = call(serv, LowProto.SID_NONE, "{\"CID\":20010,\"SN\":1,\"ServId\":\"" + servId + "\",\"SerialId\":\"s1\",\"PL\":{}}");
		assertEquals(0, login.getInt("RC"));
		String sid = login.getJSONObject("PL").getString("SID");
		// A ServId that no user owns can still log in (RC 0), but both the plain list and the
		// paged list 20112 are answered with RC -10002.
		JSONObject list = call(serv, sid, "{\"CID\":20012,\"SN\":2,\"ServId\":\"" + servId + "\",\"SerialId\":\"s1\"}");
		assertEquals(20013, list.getInt("CID"));
		assertEquals(-10002, list.getInt("RC"));
		// the paged list too
		JSONObject page = call(serv, sid, "{\"CID\":20112,\"SN\":3,\"ServId\":\"" + servId
				+ "\",\"SerialId\":\"s1\",\"PL\":{\"Page\":0,\"Num\":10}}");
		assertEquals(20113, page.getInt("CID"));
		assertEquals(-10002, page.getInt("RC"));
		serv.close();
	}

	@Test
	public void groupAddAndList() throws Exception {
		DatagramSocket serv = socket();
		JSONObject login = servLogin(serv);
		String sid = login.getJSONObject("PL").getString("SID");
		String name = "g" + EUtil.createUUID(6);
		JSONObject add = call(serv, sid, "{" + servHead(login, 30000) + ",\"PL\":{\"Name\":\"" + name + "\",\"Pwd\":\"pw\"}}");
		assertEquals(30001, add.getInt("CID"));
		// The ID in the answer is the new group's gid, which the list below must show together
		// with its name.
		long gid = add.getJSONObject("PL").getLong("ID");

		JSONObject list = call(serv, sid, "{" + servHead(login, 30002) + ",\"PL\":{}}");
		assertEquals(30003, list.getInt("CID"));
		JSONArray groups = list.getJSONObject("PL").getJSONArray("List");
		boolean found = false;
		for (int i = 0; i < groups.length(); i++)
			found |= groups.getJSONObject(i).getLong("gid") == gid && groups.getJSONObject(i).getString("gname").equals(name);
		assertTrue(found);

		// a wrong default-group password is refused
		JSONObject bad = call(serv, sid, "{" + servHead(login, 30002) + ",\"PL\":{\"DefaultPwd\":\"x\"}}");
		assertEquals(-10007, bad.getInt("RC"));
		serv.close();
	}

	@Test
	public void groupWithBlankPwdIsOpenOnlyWhileItExists() throws Exception {
		DatagramSocket serv = socket();
		JSONObject login = servLogin(serv);
		String sid = login.getJSONObject("PL").getString("SID");
		long gid = call(serv, sid, "{" + servHead(login, 30000) + ",\"PL\":{\"Name\":\"gb\",\"Pwd\":\"\"}}")
				.getJSONObject("PL").getLong("ID");
		// A group edit request with a blank GPwd; the group ID is appended to complete it.
		String edit = "{" + servHead(login, 30006) + ",\"PL\":{\"GPwd\":\"\",\"Descript\":\"d\",\"ID\":";
		assertEquals(0, call(serv, sid, edit + gid + "}}").getInt("RC"));

		// After the group is deleted with 30004, the same edit is refused, as is an edit for the
		// ID next to it, so a blank password opens only an existing group.
		call(serv, sid, "{" + servHead(login, 30004) + ",\"PL\":{\"ID\":" + gid + "}}");
		assertEquals(-10007, call(serv, sid, edit + gid + "}}").getInt("RC"));
		assertEquals(-10007, call(serv, sid, edit + (gid + 1) + "}}").getInt("RC"));
		serv.close();
	}

	@Test
	public void deviceMovedIntoGroupIsListedThere() throws Exception {
		DatagramSocket dev = socket(), serv = socket();
		String mac = newMac();
		devLogin(dev, mac);
		JSONObject login = servLogin(serv);
		String sid = login.getJSONObject("PL").getString("SID");
		assertEquals(0, call(serv, sid, "{" + servHead(login, 20014) + ",\"PL\":{\"MacList\":[\"" + mac + "\"]}}").getInt("RC"));
		long gid = call(serv, sid, "{" + servHead(login, 30000) + ",\"PL\":{\"Name\":\"gm\",\"Pwd\":\"pw\"}}")
				.getJSONObject("PL").getLong("ID");

		// Moving the module sets groupId in its row; the group's device list, asked for with the
		// group password and page 0 of 10, then holds just this module.
		JSONObject move = call(serv, sid, "{" + servHead(login, 30008) + ",\"PL\":{\"ID\":" + gid + ",\"List\":[\"" + mac + "\"]}}");
		assertEquals(30009, move.getInt("CID"));
		assertEquals(0, move.getInt("RC"));
		assertEquals("" + gid, rig.query("select groupId from DB.iot_device where mac=?", mac));

		JSONObject list = call(serv, sid, "{" + servHead(login, 30012) + ",\"PL\":{\"GPwd\":\"pw\",\"ID\":" + gid
				+ ",\"Page\":0,\"Num\":10}}");
		assertEquals(30013, list.getInt("CID"));
		JSONArray devs = list.getJSONObject("PL").getJSONArray("DeviceList");
		assertEquals(1, devs.length());
		assertEquals(mac, devs.getJSONObject(0).getString("DevMac"));
		dev.close();
		serv.close();
	}

	private static JSONObject http(String body) throws Exception {
		// Retries only on ConnectException, every 300 ms for up to 10 s; any other failure, such
		// as an HTTP error status, is thrown at once.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/api").openConnection();
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				OutputStream out = c.getOutputStream();
				out.write(body.getBytes("utf-8"));
				out.close();
				InputStream in = c.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) > 0)
					bos.write(b, 0, n);
				return new JSONObject(new String(bos.toByteArray(), "utf-8"));
			} catch (java.net.ConnectException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(300); // Jetty still starting
			}
		}
	}

	@Test
	public void httpApiLogsInUserAndAnswers() throws Exception {
		JSONObject req = new JSONObject();
		// Data is itself a JSON document sent as a string; the Data in the answer is parsed again
		// the same way.
		req.put("Data", "{\"CID\":28010,\"SN\":5,\"UserKey\":\"" + USERKEY + "\"}");
		req.put("SID", LowProto.SID_NONE);
		req.put("SN", 5);
		req.put("Encrypt", 0);
		req.put("Type", "serv");
		JSONObject rsp = http(req.toString());
		assertEquals(0, rsp.getInt("RC"));
		JSONObject data = new JSONObject(rsp.getString("Data"));
		assertEquals(28011, data.getInt("CID"));
		assertEquals(0, data.getInt("RC"));
		String sid = data.getJSONObject("PL").getString("SID");
		// The outer SID of the answer is the SID granted by the user login inside Data.
		assertEquals(sid, rsp.getString("SID"));

		// an unknown SID is refused
		req.put("SID", "ZZZZZZZZZZZZZZZZ");
		req.put("Data", "{\"CID\":20012,\"SN\":6,\"UserKey\":\"" + USERKEY + "\"}");
		assertEquals(-4, http(req.toString()).getInt("RC"));
	}

	@Test
	public void jcmdFromServiceReachesDeviceAndBack() throws Exception {
		DatagramSocket dev = socket(), serv = socket();
		String mac = newMac();
		String devSid = devLogin(dev, mac);
		String servSid = servLogin(serv).getJSONObject("PL").getString("SID");

		// The service sends on channel 1 with its own SID and the module's MAC. The module
		// receives the payload unchanged but under its own SID, and its answer goes back under the
		// service's SID.
		send(serv, 1, servSid, mac, "{\"CID\":10001,\"JCMD\":1}");
		LowInfo li = recv(dev);
		assertEquals(1, li.channelType);
		assertEquals(devSid, li.sid);
		assertEquals(mac, li.desMac);
		assertEquals("{\"CID\":10001,\"JCMD\":1}", new String(li.data, "utf-8"));

		send(dev, 1, devSid, mac, "{\"CID\":10002,\"RC\":0}");
		LowInfo back = recv(serv);
		assertEquals(servSid, back.sid);
		assertEquals(mac, back.desMac);
		assertEquals("{\"CID\":10002,\"RC\":0}", new String(back.data, "utf-8"));
		dev.close();
		serv.close();
	}

	@Test
	public void silentDeviceGoesOfflineAfterTimeout() throws Exception {
		DatagramSocket dev = socket();
		String mac = newMac();
		devLogin(dev, mac);
		Prof prof = Prof.sharedInstance();
		long keep = prof.clientTimeout;
		// The timeout is lowered to 300 and the test sleeps 700, so the module is past it; the old
		// value is restored in finally so that later tests keep it.
		prof.clientTimeout = 300;
		try {
			Thread.sleep(700);
			DBLite_SID.checkTimeout(); // DalnoVel runs it every 30 s
		} finally {
			prof.clientTimeout = keep;
		}
		assertEquals("0", rig.query("select online from DB.iot_device where mac=?", mac));
		// Both the module row and its newest iot_device_online entry must show the module offline.
		assertEquals("0", rig.query("select online from DB.iot_device_online where deviceId=(select id from DB.iot_device where mac=?)"
				+ " order by id desc limit 1", mac));
		dev.close();
	}

	/** a device login over TCP, answered on the same connection */
	private static Socket tcpLogin() throws Exception {
		// Uses the TCP port set in setUp; the answer is taken from a single read of up to 8192
		// bytes.
		Socket s = new Socket("127.0.0.1", Prof.sharedInstance().tcpPort);
		s.setSoTimeout(5000);
		s.getOutputStream().write(LowProto.pack(0, 0, 0, LowProto.SID_NONE, devLoginJson(newMac()).getBytes("utf-8"), null));
		byte[] b = new byte[8192];
		int n = s.getInputStream().read(b);
		LowInfo li = LowProto.parse(Arrays.copyOf(b, n));
		assertEquals(10011, new JSONObject(new String(li.data, "utf-8")).getInt("CID"));
		return s;
	}

	@Test
	public void tcpClientThatResetsIsDroppedAndOthersAnswered() throws Exception {
		// The bridge's TCP client list, read by reflection through the itfTcp field of ItfManager.
		final List<?> clients = (List<?>) field(field(ItfManager.sharedInstance(), "itfTcp"), "tcpClientList");
		Socket reset = tcpLogin();
		// Linger on with a zero timeout makes close() reset the connection instead of closing it
		// normally.
		reset.setSoLinger(true, 0);
		reset.close();
		// The test passes once the client list is empty within 5 s and a new login is still
		// answered.
		BridgeRig.waitFor("reset TCP client dropped", 5000, () -> clients.isEmpty());
		tcpLogin().close();
	}

	/** a device login split over two writes, the second carrying a whole second login: both answered */
	@Test
	public void tcpFramesSplitOrJoinedAcrossReadsAreEachAnswered() throws Exception {
		Socket s = new Socket("127.0.0.1", Prof.sharedInstance().tcpPort);
		s.setSoTimeout(5000);
		byte[] one = LowProto.pack(0, 0, 0, LowProto.SID_NONE, devLoginJson(newMac()).getBytes("utf-8"), null);
		byte[] two = LowProto.pack(0, 0, 0, LowProto.SID_NONE, devLoginJson(newMac()).getBytes("utf-8"), null);
		byte[] both = Arrays.copyOf(one, one.length + two.length);
		System.arraycopy(two, 0, both, one.length, two.length);
		// The first write stops 30 bytes in, inside the first frame's payload after its 24-byte
		// header; the second write holds the rest of that frame and all of the second frame.
		s.getOutputStream().write(both, 0, 30);
		s.getOutputStream().flush();
		Thread.sleep(300);
		s.getOutputStream().write(both, 30, both.length - 30);
		DataInputStream in = new DataInputStream(s.getInputStream());
		for (int i = 0; i < 2; i++) {
			byte[] head = new byte[24];
			in.readFully(head);
			// The frame length is the 24-byte header plus the payload length stored little-endian
			// in header bytes 20 and 21. For example, bytes 0x10 and 0x01 give 16 + 256 = 272, a
			// 296-byte frame.
			byte[] frame = Arrays.copyOf(head, 24 + (head[20] & 0xff) + ((head[21] & 0xff) << 8));
			in.readFully(frame, 24, frame.length - 24);
			LowInfo li = LowProto.parse(frame);
			assertEquals(10011, new JSONObject(new String(li.data, "utf-8")).getInt("CID"));
		}
		s.close();
	}
}

package iotservice.device.vpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.EUtil;

/**
 * A VThrough path to a module reached only through the project's bridge: dalnovel.DalnoVel
 * (own working directory and database on the MariaDB at 127.0.0.1:3306, as its README says) and
 * stubs/device_sim.py --bridge, whose module logs in to the bridge. The path is set up by a JCMD
 * relayed by the bridge, connected with 22020 / 22022 / 22010 / 22011 and Hello / HelloOk, and
 * its data goes through the bridge's relay to the module's UART and back.
 */
public class VPathRemoteTest {
	private static final String ROOT_URL = "jdbc:mysql://127.0.0.1:3306/?useUnicode=true&characterEncoding=UTF-8";
	private static final String USERKEY = "USERKEYV", SERVKEY = "SERVKEYV";
	private static final String MAC = ("B2" + EUtil.createUUID(10)).toUpperCase();
	private static String db;
	private static Process bridge, sim;

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		DatagramSocket d = new DatagramSocket(p);
		d.close();
		return p;
	}

	private static Connection root() throws Exception {
		return DriverManager.getConnection(ROOT_URL, "root", "");
	}

	private static boolean online() {
		try {
			Connection c = root();
			try {
				PreparedStatement st = c.prepareStatement("select online from " + db + ".iot_device where mac=?");
				st.setString(1, MAC);
				ResultSet rs = st.executeQuery();
				return rs.next() && "1".equals(rs.getString(1));
			} finally {
				c.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		db = "iotvpath_test_" + EUtil.createUUID(8);
		Connection c = root();
		Statement st = c.createStatement();
		st.executeUpdate("create database " + db + " default character set utf8mb4");
		st.execute("use " + db);
		String schema = new String(Files.readAllBytes(new File("sql/schema.sql").toPath()), "utf-8");
		for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";"))
			if (sql.trim().length() > 0)
				st.executeUpdate(sql);
		PreparedStatement ps = c.prepareStatement("insert into iot_user(userKey,enabled) values(?,1)");
		ps.setString(1, USERKEY);
		ps.executeUpdate();
		ps = c.prepareStatement("insert into iot_user_service(serviceKey,userId,enabled,deleted) select ?,id,1,0 from iot_user where userKey=?");
		ps.setString(1, SERVKEY);
		ps.setString(2, USERKEY);
		ps.executeUpdate();
		c.close();

		int udpPort = freePort(), httpPort = freePort();
		Path dir = Files.createTempDirectory("vpathremote");
		Files.createDirectories(dir.resolve("res"));
		Files.createSymbolicLink(dir.resolve("ews_bridge"), new File("ews_bridge").getAbsoluteFile().toPath());
		String props = "MYSQL_ADDR=127.0.0.1:3306/" + db + "\nMYSQL_USER=root\nMYSQL_PASSWORD=\nUDP_PORT=" + udpPort
				+ "\nTCP_PORT=" + freePort() + "\nSQLITE_FILE=" + dir.resolve("sid.db") + "\nTHREAD_POOL_CORE=4\n";
		Files.write(dir.resolve("res/dalnovel.properties"), props.getBytes("utf-8"));
		bridge = new ProcessBuilder("java", "-Dbridge.http.port=" + httpPort, "-cp", System.getProperty("java.class.path"),
				"dalnovel.DalnoVel").directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("bridge.log").toFile()).start();

		String cfg = "[{\"ip\":\"127.0.0.65\",\"type\":\"EW11\",\"mac\":\"" + MAC + "\",\"version\":\"1.3.5\"}]";
		Files.write(dir.resolve("devices.json"), cfg.getBytes("utf-8"));
		sim = new ProcessBuilder("python3", new File("stubs/device_sim.py").getAbsolutePath(), "--config",
				dir.resolve("devices.json").toString(), "--broadcast", "", "--port", "" + freePort(), "--bridge",
				"127.0.0.1:" + udpPort, "--bridge-beat", "2").redirectErrorStream(true)
				.redirectOutput(dir.resolve("sim.log").toFile()).start();
		for (int i = 0; i < 200 && !online(); i++)
			Thread.sleep(100);
		assertTrue("module online at the bridge", online());
		Connection c2 = root();
		PreparedStatement own = c2.prepareStatement("update " + db + ".iot_device set userKey=?, uid=(select id from " + db
				+ ".iot_user where userKey=?) where mac=?");
		own.setString(1, USERKEY);
		own.setString(2, USERKEY);
		own.setString(3, MAC);
		own.executeUpdate();
		c2.close();

		File saved = File.createTempFile("vpath", ".json");
		saved.delete();
		saved.deleteOnExit();
		VPathManager.saveFile = saved.getPath();
		Prof prof = Prof.sharedInstance();
		prof.init();
		prof.broadcastIp = "127.0.0.1";
		prof.jcmdLocalPort = 0;
		prof.vcomDataUdpPort = 0;
		prof.iotServId = SERVKEY;
		prof.iotSerialId = "vpath-test-serial";
		prof.dalnoVelAddress = "127.0.0.1";
		prof.dalnoVelPort = udpPort;
		prof.dalnoVelWebPort = httpPort;
		prof.dalnoVelTcp = false;
		prof.dalnoVelEncrypt = false;
		assertTrue(ItfManager.sharedInstance().init());
		VPathManager.sharedInstance();
		DevManager.sharedInstance();
		for (int i = 0; i < 150 && !(ItfManager.sharedInstance().isBridgeConnected()
				&& DevManager.sharedInstance().findDeviceByMac(MAC) != null); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (sim != null)
			sim.destroy();
		if (bridge != null)
			bridge.destroy();
		Prof.sharedInstance().dalnoVelAddress = "";
		Connection c = root();
		c.createStatement().executeUpdate("drop database if exists " + db);
		c.close();
	}

	@Test
	public void remoteVThroughCarriesBytesThroughTheBridge() throws Exception {
		Device dev = DevManager.sharedInstance().findDeviceByMac(MAC);
		assertNotNull("remote module listed", dev);
		assertFalse(dev.isLocal);
		int tcpPort = freePort();
		VThrough vth = new VThrough(MAC, "vthR", VThrough.CONNTYPE_TCP_SERVER, "", tcpPort, 0, dev.wanIp,
				30000 + (int) (Math.random() * 20000), false, "uart", 1, false);
		VPathManager.sharedInstance().add(vth);
		try {
			final CountDownLatch done = new CountDownLatch(1);
			final AtomicInteger state = new AtomicInteger(-1);
			vth.doVPathAdd(dev, "vthR", new JcmdCB() {
				public void cb(int s) {
					state.set(s);
					done.countDown();
				}
			});
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertEquals("socket set on the module through the bridge", 0, state.get());
			for (int i = 0; i < 150 && vth.state != 4; i++)
				Thread.sleep(100);
			assertEquals("handshake through the bridge", 4, vth.state);
			assertEquals(16, vth.sid.length());

			Socket client = new Socket("127.0.0.1", tcpPort);
			try {
				client.setSoTimeout(5000);
				Thread.sleep(200);
				byte[] data = "through the bridge".getBytes("UTF-8");
				client.getOutputStream().write(data);
				byte[] in = new byte[data.length];
				InputStream is = client.getInputStream();
				int n = 0;
				while (n < in.length) {
					int r = is.read(in, n, in.length - n);
					if (r < 0)
						break;
					n += r;
				}
				assertArrayEquals(data, in);
			} finally {
				client.close();
			}
		} finally {
			VPathManager.sharedInstance().del(vth);
		}
	}
}

package iotservice;

import static org.junit.Assert.assertTrue;

import iotservice.device.DevManager;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import util.EUtil;

/**
 * What the bridge tests share: a throw-away database on the MariaDB at 127.0.0.1:3306 (root, no
 * password) made from sql/schema.sql, in which one user owns one service; dalnovel.DalnoVel started
 * on it as its README says (own working directory with res/dalnovel.properties); modules of
 * stubs/device_sim.py --bridge logging in to it; and IOTService's side as IOTService.main joins it.
 * In SQL given to query/update, "DB." names the database.
 */
public class BridgeRig {
	private static final String ROOT_URL = "jdbc:mysql://127.0.0.1:3306/?useUnicode=true&characterEncoding=UTF-8";
	public final String db;
	private final String userKey, servKey;
	private int udpPort, httpPort;
	/** TCP port of each module's simulated UART (device_sim --uart-port), on the module's address */
	public int uartPort;
	private Process bridge, sim;

	public BridgeRig(String prefix, String userKey, String servKey) throws Exception {
		this.userKey = userKey;
		this.servKey = servKey;
		db = prefix + EUtil.createUUID(8);
		Connection c = root();
		try {
			Statement st = c.createStatement();
			st.executeUpdate("create database " + db + " default character set utf8mb4");
			st.execute("use " + db);
			String schema = new String(Files.readAllBytes(new File("sql/schema.sql").toPath()), "utf-8");
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";"))
				if (sql.trim().length() > 0)
					st.executeUpdate(sql);
		} finally {
			c.close();
		}
		update("insert into DB.iot_user(userKey,enabled) values(?,1)", userKey);
		update("insert into DB.iot_user_service(serviceKey,userId,enabled,deleted) select ?,id,1,0 from DB.iot_user where userKey=?",
				servKey, userKey);
	}

	private static Connection root() throws Exception {
		return DriverManager.getConnection(ROOT_URL, "root", "");
	}

	private PreparedStatement prepare(Connection c, String sql, Object... params) throws Exception {
		PreparedStatement st = c.prepareStatement(sql.replace("DB.", db + "."));
		for (int i = 0; i < params.length; i++)
			st.setObject(i + 1, params[i]);
		return st;
	}

	/** The first column of the first row (null: no row). */
	public String query(String sql, Object... params) throws Exception {
		Connection c = root();
		try {
			ResultSet rs = prepare(c, sql, params).executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			c.close();
		}
	}

	public void update(String sql, Object... params) throws Exception {
		Connection c = root();
		try {
			prepare(c, sql, params).executeUpdate();
		} finally {
			c.close();
		}
	}

	public boolean dbIs(String expected, String sql, Object... params) {
		try {
			return expected.equals(query(sql, params));
		} catch (Exception e) {
			return false;
		}
	}

	/** Gives the module to the user. */
	public void own(String mac) throws Exception {
		update("update DB.iot_device set userKey=?, uid=(select id from DB.iot_user where userKey=?) where mac=?", userKey, userKey, mac);
	}

	public static void waitFor(String what, long ms, BooleanSupplier ok) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!ok.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out: " + what);
			Thread.sleep(100);
		}
	}

	private static int freePort() throws Exception {
		int p = StandIns.freeTcpPort();
		new DatagramSocket(p).close();
		return p;
	}

	/**
	 * Starts the bridge from a working directory of its own, then device_sim with the modules
	 * (its --config) logging in to it, and waits until the modules macs are online there.
	 */
	public void startBridge(String modules, final String... macs) throws Exception {
		udpPort = freePort();
		httpPort = freePort();
		Path dir = Files.createTempDirectory("bridgerig");
		Files.createDirectories(dir.resolve("res"));
		Files.createSymbolicLink(dir.resolve("ews_bridge"), new File("ews_bridge").getAbsoluteFile().toPath());
		String props = "MYSQL_ADDR=127.0.0.1:3306/" + db + "\nMYSQL_USER=root\nMYSQL_PASSWORD=\nUDP_PORT=" + udpPort
				+ "\nTCP_PORT=" + freePort() + "\nSQLITE_FILE=" + dir.resolve("sid.db") + "\nTHREAD_POOL_CORE=4\n";
		Files.write(dir.resolve("res/dalnovel.properties"), props.getBytes("utf-8"));
		bridge = new ProcessBuilder("java", "-Dbridge.http.port=" + httpPort, "-cp", System.getProperty("java.class.path"),
				"dalnovel.DalnoVel").directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("bridge.log").toFile()).start();

		Files.write(dir.resolve("devices.json"), modules.getBytes("utf-8"));
		sim = new ProcessBuilder("python3", new File("stubs/device_sim.py").getAbsolutePath(), "--config",
				dir.resolve("devices.json").toString(), "--broadcast", "", "--port", "" + freePort(), "--bridge",
				"127.0.0.1:" + udpPort, "--bridge-beat", "2", "--uart-port", "" + (uartPort = freePort())).redirectErrorStream(true)
				.redirectOutput(dir.resolve("sim.log").toFile()).start();
		waitFor("modules online at the bridge", 20000, () -> {
			for (String mac : macs)
				if (!dbIs("1", "select online from DB.iot_device where mac=?", mac))
					return false;
			return true;
		});
	}

	/**
	 * IOTService's side with the service's ServId, logged in to the bridge; waits until the bridge
	 * has listed the module mac.
	 */
	public void connect(String serialId, final String mac) throws Exception {
		Prof prof = Prof.sharedInstance();
		prof.init();
		prof.broadcastIp = "127.0.0.1";
		prof.jcmdLocalPort = 0;
		prof.vcomDataUdpPort = 0;
		prof.iotServId = servKey;
		prof.iotSerialId = serialId;
		prof.dalnoVelAddress = "127.0.0.1";
		prof.dalnoVelPort = udpPort;
		prof.dalnoVelWebPort = httpPort;
		prof.dalnoVelTcp = false;
		prof.dalnoVelEncrypt = false;
		assertTrue(ItfManager.sharedInstance().init());
		DevManager.sharedInstance();
		waitFor("login and device list", 15000,
				() -> ItfManager.sharedInstance().isBridgeConnected() && DevManager.sharedInstance().findDeviceByMac(mac) != null);
	}

	/** Stops what was started and drops the database. */
	public void stop() throws Exception {
		if (sim != null)
			sim.destroy();
		if (bridge != null) {
			bridge.destroy();
			Prof.sharedInstance().dalnoVelAddress = "";
		}
		Connection c = root();
		c.createStatement().executeUpdate("drop database if exists " + db);
		c.close();
	}
}

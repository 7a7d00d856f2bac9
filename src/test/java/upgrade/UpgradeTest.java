/*
 * Runs the batch upgrade end to end against simulated modules started once for the whole class.
 * setUp builds a temp database, stores a firmware through Upload.save, starts the web server and
 * the Python simulator, and points the scan at the simulator. It also fills the UpDeviceList job,
 * opens the window and opens the upgrade socket with the application's own callback. Every test
 * then shares these singletons and the same running auto upgrade. The two tests on the simulated
 * modules each call waitFinished first, so they hold in any order. The remaining test drives one
 * UpDevice directly against a socket of its own.
 */
package upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import iotservice.main.Prof;
import iotservice.main.ScanListProf;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The batch upgrade tool against simulated modules (stubs/device_sim.py) on 127.0.0.12-14 and its
 * firmware web server on port 8080: two modules on 1.0.0 get firmware 2.0.0, the third cannot take
 * the file (too little flash).
 */
public class UpgradeTest {
	/**
	 * The product type ties together the database entry, devices.json, the upgrade job and the web
	 * folder that tearDown deletes.
	 */
	private static final String TYPE = "SIMT";
	/**
	 * OK1 and OK2 are the modules on .12 and .13, and BAD is the module on .14.
	 */
	private static final String OK1 = "F0FE6B2A0F01", OK2 = "F0FE6B2A0F02", BAD = "F0FE6B2A0F03";
	private static File tmp;
	/**
	 * Kept so the bytes the web server hands out can be compared with what was uploaded.
	 */
	private static byte[] firmware;
	private static Process sim;
	private static MFUpgrade frame;

	@BeforeClass
	public static void setUp() throws Exception {
		tmp = Files.createTempDirectory("upgradetest").toFile();
		DBFirmware.dbFile = new File(tmp, "upgrade.db").getPath();
		DBFirmware.createTable();
		DBResult.createTable();

		// The values follow i*7 cut to a byte, so index 37 gives 259, which is stored as 3. A
		// truncated or shifted download therefore fails the array comparison.
		firmware = new byte[4096];
		for (int i = 0; i < firmware.length; i++)
			firmware[i] = (byte) (i * 7);
		File fw = new File(tmp, "fw.bin");
		FileOutputStream fos = new FileOutputStream(fw);
		fos.write(firmware);
		fos.close();
		// The returned name is built from the kind and the version, and it is also the last part
		// of the download URL checked later.
		assertEquals("app_2.0.0.bin", Upload.save(fw.getPath(), TYPE, "", "app", "2.0.0"));

		upgrade.web.IotStart iot = upgrade.web.IotStart.sharedInstance();
		iot.setConfig(Upgrade.Jetty_Xml_Path, Upgrade.Jetty_Web_Root_Path, Upgrade.Jetty_Web_Xml_Path,
				Upgrade.Jetty_Webdefault_Xml_Path);
		// The server starts on its own thread and nothing waits for it, which is why the download
		// test retries.
		new Thread(iot).start();

		File cfg = new File(tmp, "devices.json");
		FileOutputStream cf = new FileOutputStream(cfg);
		// BAD is given a flash of 1024, below the 4096-byte firmware.
		cf.write(("[{\"ip\":\"127.0.0.12\",\"type\":\"" + TYPE + "\",\"mac\":\"" + OK1 + "\",\"version\":\"1.0.0\"},"
				+ "{\"ip\":\"127.0.0.13\",\"type\":\"" + TYPE + "\",\"mac\":\"" + OK2 + "\",\"version\":\"1.0.0\"},"
				+ "{\"ip\":\"127.0.0.14\",\"type\":\"" + TYPE + "\",\"mac\":\"" + BAD
				+ "\",\"version\":\"1.0.0\",\"flash\":1024}]").getBytes("utf-8"));
		cf.close();
		// The output goes to sim.log in the temp folder, so an unread pipe cannot fill up and
		// stall the simulator.
		sim = new ProcessBuilder("python3", "stubs/device_sim.py", "--config", cfg.getPath(), "--broadcast", "")
				.redirectErrorStream(true).redirectOutput(new File(tmp, "sim.log")).start();

		// scan: "broadcast" and scan list point at the simulated modules
		Prof.sharedInstance().broadcastIp = "127.0.0.12";
		// The same port is bound by the test socket in the download test.
		Prof.sharedInstance().devPort = 48899;
		ScanListProf.sharedInstance().scanList.add("127.0.0.13");
		ScanListProf.sharedInstance().scanList.add("127.0.0.14");

		// the job the window sets up: app upgrade of the product to 2.0.0, auto mode on
		UpDeviceList list = UpDeviceList.sharedInstance();
		list.actAppUpgrade = true;
		list.upgradeType.add(TYPE);
		list.destType = TYPE;
		list.destVersion = "2.0.0";
		list.destCustId = "";
		list.setAutoStart();

		frame = new MFUpgrade(new Rectangle(0, 0, 1024, 768));
		// Upgrade keeps the frame in a private static field, set here by reflection so code that
		// reaches it finds this window.
		staticField("mainFrame").set(null, frame);
		list.setMainFrame(frame);
		Thread.sleep(500); // device_sim up
		// Upgrade's private callback is passed in, so module answers take the same path as in the
		// application.
		assertTrue(UpgradeSock.sharedInstance().init((UpgradeSockCB) staticField("sockCallback").get(null)));
	}

	/**
	 * Returns the field, not its value; callers read or write it with a null receiver because the
	 * field is static.
	 */
	private static Field staticField(String name) throws Exception {
		Field f = Upgrade.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static String label(String name) throws Exception {
		Field f = MFUpgrade.class.getDeclaredField(name);
		f.setAccessible(true);
		return ((JLabel) f.get(frame)).getText();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (sim != null)
			sim.destroy();
		if (frame != null)
			frame.dispose();
		// Removes the stored firmware from the web root, which lies outside the temp folder.
		File dir = new File("ews/webRoot/FWUpgrade/" + TYPE);
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	private static void waitFinished() throws InterruptedException {
		UpDeviceList list = UpDeviceList.sharedInstance();
		// It gives up silently after 18 s, leaving the callers' assertNotNull to say which module
		// did not finish.
		long end = System.currentTimeMillis() + 18000;
		while (System.currentTimeMillis() < end
				&& (list.findDeviceFinished(OK1) == null || list.findDeviceFinished(OK2) == null))
			Thread.sleep(200);
	}

	@Test
	public void uploadedFirmwareIsServedAtTheUrlGivenToTheModule() throws Exception {
		DatagramSocket module = new DatagramSocket(new InetSocketAddress("127.0.0.15", 48899));
		try {
			module.setSoTimeout(5000);
			// The MAC and address are not among the simulated modules, so only this socket
			// answers.
			UpDevice dev = new UpDevice(true, TYPE, TYPE, "F0FE6B2A0F09", "127.0.0.15", "1.0.0", "0-Day 00:00:05");
			dev.doAppUpgrade();
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			module.receive(p);
			JSONObject cmd = new JSONObject(new String(p.getData(), 0, p.getLength(), "utf-8"));
			assertEquals(20005, cmd.getInt("CID"));
			String url = cmd.getJSONObject("PL").getString("URL");
			assertEquals("http://127.0.0.1:8080/FWUpgrade/SIMT/app_2.0.0.bin", url);

			byte[] got = null;
			long end = System.currentTimeMillis() + 10000;
			// The download is retried every 300 ms for up to 10 s.
			while (got == null && System.currentTimeMillis() < end) {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = c.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					int n;
					while ((n = in.read(b)) > 0)
						bos.write(b, 0, n);
					in.close();
					got = bos.toByteArray();
				} catch (java.io.IOException e) {
					Thread.sleep(300); // web server still starting
				}
			}
			assertArrayEquals(firmware, got);
		} finally {
			module.close();
		}
	}

	@Test
	public void olderModulesEndUpgradedAndCountedOnce() throws Exception {
		waitFinished();
		UpDeviceList list = UpDeviceList.sharedInstance();
		// findDeviceFinished returns null until a module has been upgraded.
		UpDevice dev = list.findDeviceFinished(OK1);
		assertNotNull("module 1 not upgraded", dev);
		assertNotNull("module 2 not upgraded", list.findDeviceFinished(OK2));
		assertEquals("2.0.0", dev.version);
		assertEquals("Success", dev.geStringtStatus());

		// The success count must stay 2 after this repeated answer, showing that a finished module
		// is not counted again.
		dev.recvRsp(0, "app", 0); // a later answer of a finished module
		assertEquals(2, DBResult.getSuccessNum(TYPE, ""));
		Thread.sleep(1500); // labels are set by the callbacks
		assertEquals("2", label("lblSuccessNum"));
	}

	@Test
	public void moduleWhoseDownloadFailsIsCountedAsFailure() throws Exception {
		waitFinished(); // the scan that found the others upgraded saw this one too
		UpDeviceList list = UpDeviceList.sharedInstance();
		UpDevice dev = list.findDeviceReachable(BAD);
		assertNotNull(dev);
		assertEquals("1.0.0", dev.version);
		// BAD is neither finished nor failed yet, so only the step timeout can end it.
		assertEquals(UpDevice.STATE_UPDATING_APP, dev.status);
		assertFalse(list.isInFinished(dev));

		dev.upgradeTime -= 91 * 1000; // the step's 90 s run out
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s until the status is no longer positive.
		while (dev.status > 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals("App Update Failed", dev.geStringtStatus());
		Thread.sleep(300);
		assertEquals("1", label("lblFailNum"));
	}
}

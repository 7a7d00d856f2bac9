package iotservice.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static iotservice.StandIns.localModules;
import static iotservice.StandIns.waitDevice;

import iotservice.device.firmware.FirmwareInfo;
import iotservice.device.firmware.FirmwareInfoManag;
import iotservice.main.ScanListProf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import util.EUtil;

/**
 * The row menu's Upgrade APP (Device.doUpgrade) as IOTService runs it: the firmware settings name
 * the file for the product, the module (stubs/device_sim.py) is sent 20005 with that URL and
 * fetches the file from a loopback HTTP server. Each test works on its own product and module.
 */
public class DeviceUpgradeTest {
	private static final String[] IPS = { "127.0.0.70", "127.0.0.71" };
	private static final String[] TYPES = { "E10", "EE10" };
	private static final String[] MACS = { "F0FE6B5E0001", "F0FE6B5E0002" };

	private static Process sim;
	private static HttpServer http;
	private static File fwFile = new File(EUtil.getWorkHome() + "/data/firmware.json");
	private static File fwSaved;

	@BeforeClass
	public static void start() throws Exception {
		fwSaved = File.createTempFile("firmware", ".bak");
		if (fwFile.exists())
			Files.copy(fwFile.toPath(), fwSaved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			fwSaved.delete();

		// only this file is served, every other path answers 404
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/FWUpgrade/E10/app_2.0.0.bin", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] fw = new byte[64 * 1024];
				ex.sendResponseHeaders(200, fw.length);
				OutputStream os = ex.getResponseBody();
				os.write(fw);
				os.close();
			}
		});
		http.start();

		JSONArray mods = new JSONArray();
		for (int i = 0; i < IPS.length; i++)
			mods.put(new JSONObject().put("ip", IPS[i]).put("type", TYPES[i]).put("mac", MACS[i]).put("version", "1.3.5")
					.put("restart_time", 0.3));
		sim = localModules(mods, false, IPS);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (sim != null)
			sim.destroy();
		if (http != null)
			http.stop(0);
		ScanListProf.sharedInstance().scanList = new ArrayList<String>();
		for (int i = 0; i < IPS.length; i++) {
			DevManager.sharedInstance().removeDeviceByMac(MACS[i]);
			FirmwareInfoManag.sharedIntance().remove(TYPES[i]);
		}
		if (fwSaved.exists())
			Files.move(fwSaved.toPath(), fwFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			fwFile.delete();
	}

	private static String url(String file) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/FWUpgrade/E10/" + file;
	}

	/** The module fetches the product's firmware file and its next scan answer shows the new version. */
	@Test
	public void upgradeFromServedFileChangesVersion() throws Exception {
		Device dev = waitDevice(MACS[0]);
		assertNotNull(dev);
		assertEquals("1.3.5", dev.status.swVer);
		FirmwareInfoManag.sharedIntance().add(new FirmwareInfo(TYPES[0], "2.0.0", url("app_2.0.0.bin")));

		dev.doUpgrade("APP");
		assertTrue(dev.upgrading);
		for (int i = 0; i < 100 && !"2.0.0".equals(dev.status.swVer); i++)
			Thread.sleep(100);
		assertEquals("2.0.0", dev.status.swVer);
	}

	/**
	 * A firmware URL that answers 404: the module keeps its version, and the row shows the upgrade
	 * until the product's upgrade time (15 s for EE10) has passed.
	 */
	@Test
	public void missingFirmwareFileKeepsVersion() throws Exception {
		Device dev = waitDevice(MACS[1]);
		assertNotNull(dev);
		FirmwareInfoManag.sharedIntance().add(new FirmwareInfo(TYPES[1], "2.0.1", url("app_2.0.1.bin")));

		long t0 = System.currentTimeMillis();
		dev.doUpgrade("APP");
		assertTrue(dev.upgrading);
		while (dev.upgrading && System.currentTimeMillis() - t0 < 17000)
			Thread.sleep(100);
		assertFalse("upgrade state ends after the upgrade time", dev.upgrading);
		assertTrue(System.currentTimeMillis() - t0 >= DevType.getUpgradeTime(TYPES[1], "APP") - 200);
		Thread.sleep(1000);
		assertTrue(dev.isOnline);
		assertEquals("1.3.5", dev.status.swVer);
	}
}

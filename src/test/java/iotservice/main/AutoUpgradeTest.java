/*
 * Tests AutoUpgrade's version check against a Python update server that serves a temporary folder
 * of release zips. start() takes the port from the server's first line and builds the base URL.
 * check() points Prof's autoUpgradeUrl at a URL, calls getNewVersion and waits up to 10 s for the
 * callback. The test expects AU_NEW while a newer zip exists, AU_NONE once only the current one is
 * left, and AU_ERR for a path that is not there.
 */
package iotservice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iotservice.IOTService;
import iotservice.StandIns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AutoUpgrade asks the version source (AUTO_UPGRADE_URL) on loopback whether a newer IOTService
 * exists: the release server's stand-in (stubs/update_server.py) over a folder of packages.
 */
public class AutoUpgradeTest {
	private static Process server;
	private static File dir;
	private static String base;

	@BeforeClass
	public static void start() throws IOException {
		dir = Files.createTempDirectory("releases").toFile();
		server = new ProcessBuilder("python3", "stubs/update_server.py", "--port", "0", "--dir", dir.getPath())
				.redirectErrorStream(true).start();
		String first = StandIns.firstLine(server);
		assertTrue(first, first.startsWith("LISTENING "));
		base = "http://127.0.0.1:" + first.substring(10).trim() + "/IOTService/";
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		server.destroy();
		server.waitFor();
		// The files go first because File.delete does not remove a directory that still has
		// entries.
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	private static int check(String url) throws InterruptedException {
		Prof.sharedInstance().autoUpgradeUrl = url;
		final CountDownLatch done = new CountDownLatch(1);
		// -1 remains if no callback arrives within the wait, so the caller's assertEquals then
		// fails with -1.
		final AtomicInteger state = new AtomicInteger(-1);
		AutoUpgrade.sharedInstance().getNewVersion(new AutoUpgradeCB() {
			public void cb(int s) {
				state.set(s);
				done.countDown();
			}
		});
		done.await(10, TimeUnit.SECONDS);
		return state.get();
	}

	private static File release(String version) throws IOException {
		File f = new File(dir, "IOTService-" + version + ".zip");
		Files.write(f.toPath(), version.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void newerVersionIsReported() throws Exception {
		AutoUpgrade au = AutoUpgrade.sharedInstance();
		String[] v = IOTService.version.split("\\.");
		// Needs a version of at least three parts with a numeric third, e.g. "1.2.3" gives
		// "1.2.13".
		File newer = release(v[0] + "." + v[1] + "." + (Integer.parseInt(v[2]) + 10));
		release(IOTService.version);
		assertEquals(au.AU_NEW, check(base + "version.json"));
		newer.delete();
		assertEquals(au.AU_NONE, check(base + "version.json"));
		assertEquals(au.AU_ERR, check(base + "missing"));
	}
}

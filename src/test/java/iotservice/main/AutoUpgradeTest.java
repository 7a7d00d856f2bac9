package iotservice.main;

import static org.junit.Assert.assertEquals;

import iotservice.IOTService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * AutoUpgrade asks the version source (AUTO_UPGRADE_URL) on loopback whether a newer IOTService exists.
 */
public class AutoUpgradeTest {
	private static HttpServer server;
	private static volatile String latest = "";

	@BeforeClass
	public static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version.json", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] b = ("{\"Version\":\"" + latest + "\",\"URL\":\"http://127.0.0.1/IOTService.zip\"}").getBytes("UTF-8");
				ex.sendResponseHeaders(200, b.length);
				OutputStream os = ex.getResponseBody();
				os.write(b);
				os.close();
			}
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static int check(String url) throws InterruptedException {
		Prof.sharedInstance().autoUpgradeUrl = url;
		final CountDownLatch done = new CountDownLatch(1);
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

	@Test
	public void newerVersionIsReported() throws Exception {
		AutoUpgrade au = AutoUpgrade.sharedInstance();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json";
		String[] v = IOTService.version.split("\\.");
		latest = v[0] + "." + v[1] + "." + (Integer.parseInt(v[2]) + 10);
		assertEquals(au.AU_NEW, check(url));
		latest = IOTService.version;
		assertEquals(au.AU_NONE, check(url));
		assertEquals(au.AU_ERR, check("http://127.0.0.1:" + server.getAddress().getPort() + "/missing"));
	}
}

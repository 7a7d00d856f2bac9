package iotservice;

import static org.junit.Assert.assertTrue;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.vpath.VPathManager;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;
import iotservice.main.ScanListProf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * What the tests share for running the stand-ins in stubs/ (tests run from the repository root)
 * and waiting on the modules they simulate.
 */
public class StandIns {

	public static int freeUdpPort(String ip) throws Exception {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(ip, 0));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public static int freeTcpPort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** The stand-in's first output line, "" when it ended without one. */
	public static String firstLine(Process p) throws IOException {
		String line = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")).readLine();
		return line == null ? "" : line;
	}

	/** Keeps the stand-in's output pipe from filling. */
	public static void drain(final Process p) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] b = new byte[4096];
				try {
					InputStream is = p.getInputStream();
					while (is.read(b) >= 0) {
					}
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Starts stubs/device_sim.py with the modules mods (its --config) answering on UDP port, and
	 * waits for its start line.
	 */
	public static Process deviceSim(JSONArray mods, int port) throws Exception {
		File cfg = File.createTempFile("devices", ".json");
		cfg.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(cfg);
		fos.write(mods.toString().getBytes("UTF-8"));
		fos.close();
		Process sim = new ProcessBuilder("python3", "stubs/device_sim.py", "--config", cfg.getPath(), "--port", "" + port,
				"--broadcast", "").redirectErrorStream(true).start();
		String line = firstLine(sim);
		assertTrue("device stand-in did not start: " + line, line.startsWith("device_sim:"));
		return sim;
	}

	/**
	 * Starts device_sim with the modules mods on a free port and points IOTService's scan at them as
	 * IOTService.main joins it: broadcast to the first module's address, the scan list scanList, no
	 * bridge. The device socket is opened anew unless keepOpen and one is open already.
	 */
	public static Process localModules(JSONArray mods, boolean keepOpen, String... scanList) throws Exception {
		String ip = mods.getJSONObject(0).getString("ip");
		int port = freeUdpPort(ip);
		Process sim = deviceSim(mods, port);
		Prof prof = Prof.sharedInstance();
		prof.init();
		prof.devPort = port;
		prof.broadcastIp = ip;
		prof.scanInterval = 300;
		ItfManager itfMan = ItfManager.sharedInstance();
		if (!keepOpen || itfMan.getJcmdLocalPort() == 0) {
			prof.jcmdLocalPort = 0;
			prof.vcomDataUdpPort = 0;
			prof.dalnoVelAddress = "";
			assertTrue(itfMan.init());
		}
		ScanListProf.sharedInstance().scanList = new ArrayList<String>(Arrays.asList(scanList));
		DevManager.sharedInstance();
		return sim;
	}

	/** Virtual paths are saved to a fresh temporary file (none yet), not to the program's own. */
	public static void tempVPathFile() throws IOException {
		File saved = File.createTempFile("vpath", ".json");
		saved.delete();
		saved.deleteOnExit();
		VPathManager.saveFile = saved.getPath();
	}

	/** Writes out to s and reads as many bytes back (fewer: the rest stay 0), waiting up to 5 s. */
	public static byte[] exchange(Socket s, byte[] out) throws IOException {
		s.setSoTimeout(5000);
		s.getOutputStream().write(out);
		byte[] in = new byte[out.length];
		int n = 0;
		InputStream is = s.getInputStream();
		while (n < in.length) {
			int r = is.read(in, n, in.length - n);
			if (r < 0)
				break;
			n += r;
		}
		return in;
	}

	/** The private field name of o (the tests read a dialog's or server's own state). */
	public static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The module with this MAC once the scan has found it (null after 10 s). */
	public static Device waitDevice(String mac) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Device dev = DevManager.sharedInstance().findDeviceByMac(mac);
			if (dev != null)
				return dev;
			Thread.sleep(100);
		}
		return null;
	}

	public interface Cmd {
		void run(JcmdCB cb);
	}

	/** Runs a command and returns the state its callback got (-1: none in waitMs). */
	public static int call(Cmd cmd, long waitMs) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicInteger state = new AtomicInteger(-1);
		cmd.run(new JcmdCB() {
			public void cb(int s) {
				state.set(s);
				done.countDown();
			}
		});
		done.await(waitMs, TimeUnit.MILLISECONDS);
		return state.get();
	}
}

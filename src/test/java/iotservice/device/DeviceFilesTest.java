/*
 * Checks that a script file uploaded to one simulated HF2411 module reads back byte for byte, and
 * that the module's nlog can be downloaded and decoded into text. One device_sim module is started
 * once for the whole class. Passing keepOpen reuses the device socket if another test class has
 * already opened it. Each test waits for the scan to find the module by MAC, then runs Device
 * commands through StandIns.call with a 10 s limit and expects callback state 0.
 */
package iotservice.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static iotservice.StandIns.localModules;
import static iotservice.StandIns.waitDevice;

import iotservice.StandIns;
import iotservice.StandIns.Cmd;
import iotservice.device.jcmd.JcmdCB;
import iotservice.nlog.NLog_Parse;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.EUtil;

/**
 * What the Device layer reads from and writes to a module's files (script, script parameters,
 * nlog), through ItfManager against stubs/device_sim.py.
 */
public class DeviceFilesTest {
	private static final String IP = "127.0.0.35";
	private static final String MAC = "F0FE6B4E0011";

	private static Process sim;

	@BeforeClass
	public static void start() throws Exception {
		sim = localModules(new JSONArray().put(new JSONObject().put("ip", IP).put("type", "HF2411").put("mac", MAC)
				.put("version", "2.1.4")), true);
	}

	@AfterClass
	public static void stop() {
		if (sim != null)
			sim.destroy();
	}

	private static int call(Cmd cmd) throws InterruptedException {
		return StandIns.call(cmd, 10000);
	}

	@Test
	public void scriptUploadThenDownload() throws Exception {
		final Device dev = waitDevice(MAC);
		assertNotNull(dev);
		final File up = File.createTempFile("script", ".txt");
		up.deleteOnExit();
		StringBuilder sb = new StringBuilder();
		// Sixty lines, each ending in a non-ASCII comment, so the upload must carry UTF-8 bytes
		// unchanged and span several 512-byte units in the wait below.
		for (int i = 0; i < 60; i++)
			sb.append("SET REG").append(i).append(" = ").append(i * 7).append(" ; 读取\r\n");
		byte[] script = sb.toString().getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(up);
		out.write(script);
		out.close();
		assertEquals(0, call(new Cmd() {
			public void run(JcmdCB cb) {
				dev.doSetConfigScript(5000, cb, up.getPath());
			}
		}));
		// The wait grows with the number of 512-byte units: a 3000-byte script, for example, waits
		// 500 + 200 * (5 + 2) = 1900 ms.
		Thread.sleep(500 + 200 * (script.length / 512 + 2)); // the chunks follow the reply

		final File down = File.createTempFile("script-read", ".txt");
		// Only a unique path is wanted, so the file is removed and the download creates it itself.
		down.delete();
		assertEquals(0, call(new Cmd() {
			public void run(JcmdCB cb) {
				dev.doGetConfigScript(5000, cb, down.getPath());
			}
		}));
		assertArrayEquals(script, EUtil.fileReadByte(down.getPath()));
		down.delete();
	}

	@Test
	public void nlogReadAndDecoded() throws Exception {
		final Device dev = waitDevice(MAC);
		assertNotNull(dev);
		assertEquals(0, call(new Cmd() {
			public void run(JcmdCB cb) {
				dev.doGetConfig(5000, cb);
			}
		}));
		// The config is read first so the clone holds the module's current settings, and only the
		// host name differs when it is written back.
		final Device newDev = Device.clone(dev);
		newDev.sysSetup.hostName = "nlog-test";
		assertEquals(0, call(new Cmd() {
			public void run(JcmdCB cb) {
				dev.doSetConfig(5000, cb, newDev);
			}
		}));
		final File raw = File.createTempFile("nlog", ".bin");
		raw.delete();
		assertEquals(0, call(new Cmd() {
			public void run(JcmdCB cb) {
				dev.doGetNLog(5000, cb, raw.getPath());
			}
		}));
		File log = File.createTempFile("nlog", ".log");
		log.deleteOnExit();
		// The decode table is read from data/ under the repository root. The decoded text must
		// open with a bracketed Log start line and close with a line for an answered command.
		assertTrue(NLog_Parse.doNLogParse("data/nlog_parse.txt", raw.getPath(), log.getPath()));
		String text = new String(EUtil.fileReadByte(log.getPath()), "UTF-8");
		assertTrue(text, text.startsWith("[") && text.contains("] Log start\r\n"));
		assertTrue(text, text.endsWith("] Command 10005 answered, RC 0\r\n"));
		raw.delete();
	}
}

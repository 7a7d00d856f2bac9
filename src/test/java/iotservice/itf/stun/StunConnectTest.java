package iotservice.itf.stun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static iotservice.StandIns.drain;
import static iotservice.StandIns.firstLine;
import static iotservice.StandIns.localModules;
import static iotservice.StandIns.tempVPathFile;
import static iotservice.StandIns.waitDevice;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.itf.stun.client.ClientProf;
import iotservice.itf.stun.client.StunNode;
import iotservice.itf.stun.client.tool.ToolClientInst;
import iotservice.itf.stun.client.tool.ToolManageListen;
import iotservice.itf.stun.client.tool.ToolStunNodeManage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * P2P connect as DlgStunTool drives it (ClientProf, ToolStunNodeManage, ToolClientInst,
 * StunNode, JCMD 50001 to the module) against the STUN stand-in (stubs/stun_sim.py, which also
 * plays the module's end of the tunnel) and a simulated module (stubs/device_sim.py).
 */
public class StunConnectTest {
	private static final String IP = "127.0.0.25";
	private static final String MAC = "F0FE6B4D0002";
	private static final String PROF_FILE = "res/clientTool.properties";

	private static Process sim;
	private static Process stun;
	private static byte[] savedProf;

	@BeforeClass
	public static void start() throws Exception {
		// Saved here so stop() can put back the file's exact original bytes whatever the run
		// writes to it.
		savedProf = Files.readAllBytes(Paths.get(PROF_FILE));

		stun = new ProcessBuilder("python3", "stubs/stun_sim.py", "--main", "127.0.0.1:0", "--assist", "127.0.0.26:0",
				"--devices", MAC, "--heartbeat", "1", "--kcp-keys", "uart").redirectErrorStream(true).start();
		String line = firstLine(stun);
		Matcher m = Pattern.compile("main (\\S+):(\\d+) assist (\\S+):(\\d+)").matcher(line);
		assertTrue(line, m.find());
		drain(stun);

		tempVPathFile();
		sim = localModules(new JSONArray().put(new JSONObject().put("ip", IP).put("type", "HF9624").put("mac", MAC)
				.put("version", "1.0.0")), false);
		drain(sim);

		// what DlgStunTool does first, then the stand-in's addresses
		ClientProf cp = ClientProf.sharedInstance();
		// The addresses are assigned after init(2), so they win over anything init sets on the
		// same fields.
		cp.init(2);
		cp.mainServIp = m.group(1);
		cp.mainServPort = Integer.parseInt(m.group(2));
		cp.assiServIp = m.group(3);
		cp.assiServPort = Integer.parseInt(m.group(4));
		cp.localIp = "127.0.0.1";
		cp.heartBeatTime = 4000;
	}

	@AfterClass
	public static void stop() throws IOException {
		// Null checks cover a start() that failed before either process existed.
		if (sim != null)
			sim.destroy();
		if (stun != null)
			stun.destroy();
		if (savedProf != null)
			Files.write(Paths.get(PROF_FILE), savedProf);
	}

	/* what DlgStunTool's listener gets */
	private static class Listen implements ToolManageListen {
		/**
		 * The tool's callbacks add entries while the test thread calls contains(), so a concurrent
		 * list is used.
		 */
		final List<String> states = new CopyOnWriteArrayList<String>();
		final ByteArrayOutputStream cli = new ByteArrayOutputStream();
		final StringBuffer uart = new StringBuffer();

		public void didStateUpdate(String info) {
			states.add(info);
		}

		public void didRecvCmd(int cid, String content) {
		}

		public void didRecv(byte[] bRecv) {
		}

		/**
		 * cli keeps only flag-1 data. uart keeps every chunk, each prefixed with its flag digit,
		 * so flag 1 with "poll 1\r\n" appends "1poll 1\r\n". This is synchronized with cliText()
		 * so reads never see a half-finished write.
		 */
		public synchronized void didKeyRecv(byte[] data, int flag, String key) {
			if (key.equals("cli") && flag == 1)
				cli.write(data, 0, data.length);
			if (key.equals("uart"))
				uart.append(flag).append(new String(data));
		}

		synchronized String cliText() {
			return new String(cli.toByteArray());
		}
	}

	@Test
	public void connectThenKeyDataComesBack() throws Exception {
		final Device dev = waitDevice(MAC);
		assertNotNull(dev);

		// as DlgStunTool: Connect is offered once both NAT types are known (the tool logs in and
		// checks its NAT on its own; Select asks the module's)
		ToolStunNodeManage tsnMan = ToolStunNodeManage.sharedInstance();
		ToolClientInst tci = ToolClientInst.sharedInstance();
		// Polls up to 100 × 100 ms, about 10 s, for the tool's own NAT check to leave "UNKNOWN".
		for (int i = 0; i < 100 && tci.getNatState().equals("UNKNOWN"); i++)
			Thread.sleep(100);
		assertEquals("IP_TYPE_PUBLIC", tci.getNatState());
		final CountDownLatch info = new CountDownLatch(1);
		// The latch opens whatever state the callback gets, so the NAT-type assertion below is
		// what judges the answer.
		dev.doStunInfo(3000, new JcmdCB() {
			public void cb(int state) {
				info.countDown();
			}
		});
		assertTrue(info.await(5, TimeUnit.SECONDS));
		assertEquals("NAT_TYPE_FULLCONE", tsnMan.getDevStunState(MAC));

		Listen listen = new Listen();
		assertTrue("connect started", tsnMan.doConnect(MAC, listen));
		// Both the connected flag and the "Connected2" state update are awaited, for up to about
		// 10 s.
		for (int i = 0; i < 100 && !(tsnMan.isDeviceConnected(MAC) && listen.states.contains("Connected2")); i++)
			Thread.sleep(100);
		assertTrue("connected: " + listen.states, tsnMan.isDeviceConnected(MAC));
		assertTrue(listen.states.contains("Connected2"));

		ArrayList<String> keys = null;
		// The module's key list can arrive after the connect, so it is re-read every 100 ms for up
		// to 5 s until "cli" appears.
		for (int i = 0; i < 50 && (keys == null || !keys.contains("cli")); i++) {
			Thread.sleep(100);
			keys = tsnMan.getDevStrunKeys(MAC);
		}
		assertTrue("module keys: " + keys, keys != null && keys.contains("cli"));
		tsnMan.doSetKey(MAC, "cli", true);
		// Gives the key selection time to take effect before data is sent on it.
		Thread.sleep(300);
		// Each byte goes out as its own send, like typed keys; the module echoes "mac\r\n" and
		// then answers with its MAC.
		for (byte b : "mac\r".getBytes("UTF-8"))
			tsnMan.doKeySend(new byte[] { b }, MAC, "cli");
		for (int i = 0; i < 50 && !listen.cliText().contains(MAC); i++)
			Thread.sleep(100);
		assertTrue(listen.cliText(), listen.cliText().startsWith("mac\r\n" + MAC));

		// the module announces "uart" with kcpEnable: its frames travel inside KCP; its serial
		// line talks on its own (poll sent, flag 1; the device's reading received, flag 0)
		tsnMan.doSetKey(MAC, "uart", true);
		for (int i = 0; i < 50 && !listen.uart.toString().contains("0reading 1"); i++)
			Thread.sleep(100);
		// The flag prefixes show the order: the serial line's poll going out (1), then the
		// device's reading coming back (0).
		assertTrue(listen.uart.toString(), listen.uart.toString().startsWith("1poll 1\r\n0reading 1, uptime "));
		tsnMan.doKeySend("through KCP".getBytes("UTF-8"), MAC, "uart");
		for (int i = 0; i < 50 && !listen.uart.toString().contains("0through KCP"); i++)
			Thread.sleep(100);
		assertTrue(listen.uart.toString(), listen.uart.toString().contains("0through KCP"));
	}

	@Test
	public void connectToUnansweringServerEndsDisconnected() throws Exception {
		final List<Integer> states = new CopyOnWriteArrayList<Integer>();
		// Uses StunNode directly, bypassing the tool managers and their listener.
		StunNode node = new StunNode(new StunNode.NodeListenning() {
			public void didStateUpdate(int state) {
				states.add(state);
			}

			public void didNatRecv(byte[] bRecv) {
			}
		});
		try {
			long t0 = System.currentTimeMillis();
			// the stand-in knows no module of this id, so the server never answers the connect
			node.doConnect("F0FE6B4D00FF", "0123456789abcdef");
			// doConnect returns only once it has given up, so at least 9 s measured from t0 shows
			// it waited for the server rather than failing at once.
			assertTrue(System.currentTimeMillis() - t0 >= 9000);
			assertEquals(Integer.valueOf(StunNode.STATE_CONN_START), states.get(0));
			assertEquals(Integer.valueOf(StunNode.STATE_DIS_CONN), states.get(states.size() - 1));
		} finally {
			// Stopped in finally so the node is shut down even when an assertion fails.
			node.doStop();
		}
	}
}

/*
 * Starts two simulated modules on loopback aliases and a UDP socket that plays the bridge. Prof is
 * set so that ItfManager reaches module 1 through the broadcast address and module 2 through
 * ScanListProf, and DevManager's scan timer then finds both. The tests share these singletons:
 * they wait for a Device by MAC, run asynchronous commands whose JcmdCB state call collects, and
 * compare the results with the simulator's configuration. bridgeLoginGivesSession answers the
 * login ItfManager sends to the fake bridge with a session id, then checks that a remote device's
 * JCMD frame carries it.
 */
package iotservice.itf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static iotservice.StandIns.deviceSim;
import static iotservice.StandIns.freeUdpPort;
import static iotservice.StandIns.waitDevice;

import common.LowInfo;
import common.LowProto;

import iotservice.BridgeRig;
import iotservice.StandIns;
import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.main.Prof;
import iotservice.main.ScanListProf;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scan and command path as IOTService joins it (Prof -> ItfManager.init -> DevManager scan
 * timer -> Device commands), against stubs/device_sim.py on loopback and a fake bridge socket.
 * Module 1 is reached through the broadcast-address setting, module 2 through the scan list;
 * module 2 never answers get-status (10001).
 */
public class DeviceScanTest {
	private static final String IP1 = "127.0.0.12";
	private static final String IP2 = "127.0.0.13";
	private static final String MAC1 = "F0FE6B3C0001";
	private static final String MAC2 = "F0FE6B3C0002";
	/**
	 * Session id returned in the fake login reply; the remote JCMD frame must then carry exactly
	 * this value.
	 */
	private static final String SID = "ABCDEFGH12345678";

	private static Process sim;
	/**
	 * Bound to a free loopback port whose number goes into prof.dalnoVelPort. Its 5 s timeout
	 * makes receive throw instead of hanging when nothing arrives.
	 */
	private static DatagramSocket bridge;

	@BeforeClass
	public static void start() throws Exception {
		// Both simulated modules use this one port, which also becomes prof.devPort.
		int port = freeUdpPort(IP1);
		bridge = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		bridge.setSoTimeout(5000);

		JSONArray mods = new JSONArray();
		// The hostname and the 57600 UART entry differ from module 2's settings, so the scan and
		// getConfig assertions can tell the modules apart.
		mods.put(new JSONObject().put("ip", IP1).put("type", "EW11").put("mac", MAC1).put("version", "1.3.5")
				.put("hostname", "sim-one").put("UART", new JSONArray().put(new JSONObject().put("UartID", 0).put("Baudrate", 57600))));
		mods.put(new JSONObject().put("ip", IP2).put("type", "HF5111B").put("mac", MAC2).put("version", "1.36.20")
				.put("hostname", "sim-two").put("mute", new JSONArray().put(10001)));
		sim = deviceSim(mods, port);

		Prof prof = Prof.sharedInstance();
		prof.init();
		prof.devPort = port;
		prof.broadcastIp = IP1;
		prof.jcmdLocalPort = 0;
		prof.vcomDataUdpPort = 0;
		prof.scanInterval = 300;
		prof.dalnoVelAddress = "127.0.0.1";
		prof.dalnoVelPort = bridge.getLocalPort();
		// Plain UDP without encryption lets the test parse the frames it receives directly with
		// LowProto.
		prof.dalnoVelTcp = false;
		prof.dalnoVelEncrypt = false;
		prof.iotSerialId = "test-serial";
		assertTrue(ItfManager.sharedInstance().init());
		ArrayList<String> scanList = new ArrayList<String>();
		scanList.add(IP2);
		// The scan list is set before DevManager is first created below.
		ScanListProf.sharedInstance().scanList = scanList;
		DevManager.sharedInstance();
	}

	@AfterClass
	public static void stop() {
		if (sim != null)
			sim.destroy();
		if (bridge != null)
			bridge.close();
	}

	/* runs a command and returns the state its callback got (-1: none in time) */
	private interface Cmd {
		void run(Device dev, JcmdCB cb);
	}

	/**
	 * Adapts this file's Cmd to StandIns.Cmd by binding the device, and returns the callback state
	 * or -1 after waitMs.
	 */
	private static int call(final Device dev, final Cmd cmd, long waitMs) throws InterruptedException {
		return StandIns.call(new StandIns.Cmd() {
			public void run(JcmdCB cb) {
				cmd.run(dev, cb);
			}
		}, waitMs);
	}

	/**
	 * Uses a 3 s command timeout and waits up to 5 s for the callback; 0 is the state every caller
	 * expects.
	 */
	private static int getConfig(Device dev) throws InterruptedException {
		return call(dev, new Cmd() {
			public void run(Device d, JcmdCB cb) {
				d.doGetConfig(3000, cb);
			}
		}, 5000);
	}

	@Test
	public void scanFindsModules() throws Exception {
		Device d1 = waitDevice(MAC1);
		Device d2 = waitDevice(MAC2);
		assertNotNull("module found through the broadcast setting", d1);
		assertNotNull("module found through the scan list", d2);
		assertEquals("EW11", d1.status.productID);
		assertEquals("1.3.5", d1.status.swVer);
		assertEquals("sim-one", d1.status.hostName);
		assertEquals(IP1, d1.localIp);
		assertTrue(d1.isLocal && d1.isOnline);
		assertEquals("HF5111B", d2.status.productID);
		assertEquals(IP2, d2.localIp);
		assertEquals(DevType.getUartNumber("EW11"), d1.uartSetup.length);
	}

	@Test
	public void getConfigFillsUartAndSockets() throws Exception {
		Device dev = waitDevice(MAC1);
		assertNotNull(dev);
		assertEquals(0, getConfig(dev));
		assertEquals(57600, dev.uartSetup[0].baudrate);
		assertEquals(8, dev.uartSetup[0].databits);
		assertEquals("NONE", dev.uartSetup[0].parity);
		assertNotNull(dev.findSockSetup("netp"));
		assertEquals("TCP-SERVER", dev.findSockSetup("netp").protocol);
		assertEquals(8899, dev.findSockSetup("netp").localPort);
		assertEquals("admin", dev.sysSetup.user);
	}

	@Test
	public void setConfigChangesModule() throws Exception {
		final Device dev = waitDevice(MAC2);
		assertNotNull(dev);
		assertEquals(0, getConfig(dev));
		// The edits go into a clone, so dev still holds the module's current values while
		// doSetConfig receives the edited copy.
		final Device newDev = Device.clone(dev);
		newDev.uartSetup[0].baudrate = 9600;
		newDev.findSockSetup("netp").localPort = 9001;
		assertEquals(0, call(dev, new Cmd() {
			public void run(Device d, JcmdCB cb) {
				d.doSetConfig(3000, cb, newDev);
			}
		}, 5000));

		// The local values are zeroed first, so the values asserted below can only come from the
		// fresh read.
		dev.uartSetup[0].baudrate = 0;
		dev.findSockSetup("netp").localPort = 0;
		assertEquals(0, getConfig(dev));
		assertEquals(9600, dev.uartSetup[0].baudrate);
		assertEquals(9001, dev.findSockSetup("netp").localPort);
	}

	@Test
	public void unansweredCommandTimesOut() throws Exception {
		final Device dev = waitDevice(MAC2);
		assertNotNull(dev);
		// The outer wait is the product's configuration timeout plus 3 s.
		long limit = DevType.getConfigTimeout(dev.status.productID) + 3000;
		long t0 = System.currentTimeMillis();
		// the module never answers get-status; the command queued behind it still gets its answer
		final AtomicInteger next = new AtomicInteger(-1);
		final CountDownLatch nextDone = new CountDownLatch(1);
		// The inner callback first passes the get-status state to call, then queues doGetConfig on
		// the same module. The follow-up's state is recorded separately in next.
		int state = call(dev, new Cmd() {
			public void run(Device d, final JcmdCB cb) {
				d.doGetStatus(2000, new JcmdCB() {
					public void cb(int s) {
						cb.cb(s);
						dev.doGetConfig(3000, new JcmdCB() {
							public void cb(int s2) {
								next.set(s2);
								nextDone.countDown();
							}
						});
					}
				});
			}
		}, limit);
		assertEquals(7, state);
		assertTrue(System.currentTimeMillis() - t0 >= 1000);
		// The await result is not checked; if the follow-up never answers, next stays at -1 and
		// the next assertion fails.
		nextDone.await(4000, TimeUnit.MILLISECONDS);
		assertEquals(0, next.get());
	}

	@Test
	public void blockedCallbackHoldsUpNoOtherModule() throws Exception {
		Device d1 = waitDevice(MAC1), d2 = waitDevice(MAC2);
		final CountDownLatch blocking = new CountDownLatch(1), release = new CountDownLatch(1);
		// Module 1's callback holds its thread for up to 20 s. The test requires that module 2's
		// getConfig and a new scan reply from it are still handled meanwhile.
		d1.doGetConfig(3000, new JcmdCB() {
			public void cb(int state) {
				blocking.countDown();
				try {
					release.await(20, TimeUnit.SECONDS); // as a modal password prompt does
				} catch (InterruptedException e) {
				}
			}
		});
		try {
			assertTrue(blocking.await(5, TimeUnit.SECONDS));
			// Snapshot of module 2's last scan reply time; a later value proves a new reply was
			// processed while module 1's callback was still blocked.
			long seen = d2.lastLocalTime;
			assertEquals(0, getConfig(d2));
			BridgeRig.waitFor("scan reply of the other module", 3000, () -> d2.lastLocalTime > seen);
		} finally {
			// Released in the finally block, so the blocked callback thread is freed even when an
			// assertion fails.
			release.countDown();
		}
	}

	@Test
	public void bridgeLoginGivesSession() throws Exception {
		ItfManager itfMan = ItfManager.sharedInstance();
		byte[] buf = new byte[4096];
		LowInfo li = null;
		DatagramPacket p = null;
		// Reads up to 5 frames until one whose payload contains 20010. buf is reused for each
		// read, so only p.getLength() bytes are copied out before parsing.
		for (int i = 0; i < 5 && (li == null || li.data == null || !new String(li.data, "UTF-8").contains("20010")); i++) {
			p = new DatagramPacket(buf, buf.length);
			bridge.receive(p);
			byte[] b = new byte[p.getLength()];
			System.arraycopy(buf, 0, b, 0, b.length);
			li = LowProto.parse(b);
		}
		assertNotNull(li);
		// The login goes out without a session; ItfManager must not count as connected until the
		// reply arrives.
		assertEquals(LowProto.SID_NONE, li.sid);
		JSONObject login = new JSONObject(new String(li.data, "UTF-8"));
		assertEquals(20010, login.getInt("CID"));
		assertFalse(itfMan.isBridgeConnected());

		// The reply carries CID 20011, RC 0, the SerialId set in prof and the session SID. It is
		// sent back to the port the login came from.
		JSONObject rsp = new JSONObject().put("CID", 20011).put("RC", 0).put("SerialId", "test-serial")
				.put("PL", new JSONObject().put("SID", SID));
		byte[] frame = LowProto.pack(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_SERV, 0, LowProto.SID_NONE,
				rsp.toString().getBytes("UTF-8"), null);
		bridge.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), p.getPort()));
		for (int i = 0; i < 50 && !itfMan.isBridgeConnected(); i++)
			Thread.sleep(100);
		assertTrue(itfMan.isBridgeConnected());

		// a remote device's command now goes to the bridge on the JCMD channel with the session SID
		Device remote = new Device();
		remote.status.mac = "F0FE6B3C00FF";
		itfMan.sendJcmd("{\"CID\":10001,\"JCMD\":1}", remote);
		LowInfo jcmd = null;
		// Frames on other channels are skipped for up to 10 reads; each read throws if nothing
		// arrives within 5 s.
		for (int i = 0; i < 10 && (jcmd == null || jcmd.channelType != LowProto.TYPE_CHANNEL_JCMD); i++) {
			p = new DatagramPacket(buf, buf.length);
			bridge.receive(p);
			byte[] b = new byte[p.getLength()];
			System.arraycopy(buf, 0, b, 0, b.length);
			jcmd = LowProto.parse(b);
		}
		assertEquals(LowProto.TYPE_CHANNEL_JCMD, jcmd.channelType);
		assertEquals(SID, jcmd.sid);
		assertEquals("F0FE6B3C00FF", jcmd.desMac);
	}

	@Test
	public void remainingDeviceListSlices() {
		ItfManager itfMan = ItfManager.sharedInstance();
		// These calls change the state of the shared ItfManager. Only getRemainDevIdx is checked:
		// after the first two calls it must list 3, 4 and 5, and after the third it must be empty.
		itfMan.setRemoteDevNumbers(8, 3, 3);
		itfMan.setRemoteDevNumbers(8, 8, 2);
		assertEquals("[3,4,5]", itfMan.getRemainDevIdx().toString());
		itfMan.setRemoteDevNumbers(8, 6, 3);
		assertEquals(0, itfMan.getRemainDevIdx().length());
	}
}

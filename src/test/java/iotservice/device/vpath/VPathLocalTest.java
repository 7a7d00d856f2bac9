/*
 * Tests local virtual paths end to end. A simulated module and a Python virtual-COM driver start
 * once for the whole class. Prof is pointed at them, and then ItfManager, the VComDriverService
 * thread, VPathManager, DevManager and VComTcpServer are brought up in that order. Most tests wait
 * for the scanned Device by MAC, then create a VCom, VThrough or VNet and register it, send its
 * add command through add, and wait for state 4. They then push bytes through a driver COM port,
 * its pseudo-terminal, a TCP server or the driver's adapter port and expect the module's answer.
 * All singletons are shared across tests, so each test uses its own COM number and socket name.
 */
package iotservice.device.vpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static iotservice.StandIns.deviceSim;
import static iotservice.StandIns.drain;
import static iotservice.StandIns.exchange;
import static iotservice.StandIns.firstLine;
import static iotservice.StandIns.freeTcpPort;
import static iotservice.StandIns.freeUdpPort;
import static iotservice.StandIns.tempVPathFile;
import static iotservice.StandIns.waitDevice;

import iotservice.StandIns;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.jcmd.JcmdSetConfig;
import iotservice.device.setup.SockSetup;
import iotservice.itf.ItfManager;
import iotservice.itf.serial.SerialItf;
import iotservice.main.Prof;
import iotservice.ui.DlgVPathList;
import iotservice.ui.PnlVPath;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Local virtual paths as IOTService joins them (ItfManager, VComDriverService, VPathManager,
 * VComTcpServer, DevManager scan) against the driver stand-in (stubs/vcom_driver.py) and a
 * simulated module (stubs/device_sim.py) whose UART echoes what it gets.
 */
public class VPathLocalTest {
	/**
	 * Loopback alias the simulated module answers on; the tests find its scanned Device by MAC.
	 */
	private static final String IP = "127.0.0.22";
	private static final String MAC = "F0FE6B4D0001";

	private static Process sim;
	private static Process driver;
	/**
	 * Driver COM ports listen on TCP comBase + n for COM n; for example, COM7 is reached at
	 * comBase + 7.
	 */
	private static int comBase;
	/**
	 * UDP port where the driver exposes its virtual network adapter; the VNet test sends raw IPv4
	 * packets to it and reads the replies.
	 */
	private static int vnetPort;
	private static File devDir;

	@BeforeClass
	public static void start() throws Exception {
		int devPort = freeUdpPort(IP);
		sim = deviceSim(new JSONArray().put(new JSONObject().put("ip", IP).put("type", "EW11").put("mac", MAC)
				.put("version", "1.3.5")), devPort);

		// Subtracting 7 makes COM7, the first COM port used, land exactly on the port just found
		// free.
		comBase = freeTcpPort() - 7;
		vnetPort = freeUdpPort("127.0.0.1");
		devDir = Files.createTempDirectory("vcomdev").toFile();
		// With --port 0 the driver picks its own control port and prints it after the last colon
		// of its first line; that line is parsed into prof.vcomDriverPort below.
		driver = new ProcessBuilder("python3", "stubs/vcom_driver.py", "--port", "0", "--com-base", "" + comBase,
				"--vnet-port", "" + vnetPort, "--dev-dir", devDir.getPath()).redirectErrorStream(true).start();
		String line = firstLine(driver);
		assertTrue(line, line.startsWith("vcom_driver listening"));
		drain(sim);
		drain(driver);

		tempVPathFile();

		Prof prof = Prof.sharedInstance();
		// init runs first, so the assignments below override what it sets up; all of them are in
		// place before ItfManager.init is called.
		prof.init();
		prof.devPort = devPort;
		prof.broadcastIp = IP;
		prof.jcmdLocalPort = 0;
		prof.scanInterval = 300;
		prof.vcomDataUdpPort = freeUdpPort("0.0.0.0");
		prof.vcomTcpPort = freeTcpPort();
		prof.vcomDriverIp = "127.0.0.1";
		prof.vcomDriverPort = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
		prof.dalnoVelAddress = "";
		assertTrue(ItfManager.sharedInstance().init());
		VComDriverService drv = VComDriverService.sharedInstance();
		assertTrue(drv.init());
		// The service runs on a daemon thread, so it cannot keep the JVM alive once the tests
		// finish.
		Thread th = new Thread(drv);
		th.setDaemon(true);
		th.start();
		// Calling sharedInstance creates these managers at this point, before VComTcpServer.Init.
		VPathManager.sharedInstance();
		DevManager.sharedInstance();
		VComTcpServer.sharedInstance().Init();
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		if (sim != null)
			sim.destroy();
		if (driver != null) {
			driver.destroy();
			// Waits up to 5 s for the driver to exit before the device directory is deleted.
			driver.waitFor(5, TimeUnit.SECONDS);
		}
		if (devDir != null)
			devDir.delete();
	}

	/**
	 * Registers the path with VPathManager first, then sends the add command to the module.
	 * Returns the state the command's callback reported within 8 s; every caller expects 0.
	 */
	private static int add(final VPath vp, final Device dev) throws InterruptedException {
		VPathManager.sharedInstance().add(vp);
		return StandIns.call(new StandIns.Cmd() {
			public void run(JcmdCB cb) {
				vp.doVPathAdd(dev, vp.sockName, cb);
			}
		}, 8000);
	}

	/**
	 * Polls every 100 ms for up to 80 tries, about 8 s. If the path never gets there, the
	 * assertion reports the state it did reach.
	 */
	private static void waitState(VPath vp, int state) throws InterruptedException {
		for (int i = 0; i < 80 && vp.state != state; i++)
			Thread.sleep(100);
		assertEquals("path state", state, vp.state);
	}

	/**
	 * Retries the connect every 100 ms and rethrows the IOException on the 52nd failure (i > 50).
	 * That gives the driver about 5 s to open the COM port.
	 */
	private static Socket connectRetry(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Rereads the module's configuration and reports whether the named socket is in it. The
	 * callback's state is ignored; the method only asserts that the callback arrived within 5 s.
	 */
	private static boolean moduleHasSocket(Device dev, String name) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		dev.doGetConfig(3000, new JcmdCB() {
			public void cb(int s) {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return dev.findSockSetup(name) != null;
	}

	@Test
	public void vcomCarriesBytesBothWays() throws Exception {
		Device dev = waitDevice(MAC);
		assertNotNull(dev);
		// Math.random() * 20000 gives 0 to 19999, so the module-side port falls in 30000 to 49999.
		int devPort = 30000 + (int) (Math.random() * 20000);
		// on a socket the module already has, so the path marks the live socket with its tag
		assertTrue(moduleHasSocket(dev, "netp"));
		VCom vcom = new VCom(7, MAC, "netp", "t7", dev.localIp, devPort, true, "uart", 1, false);
		vcom.doVcomSetup();
		assertEquals(0, add(vcom, dev));
		waitState(vcom, 4);
		// an edit screen's copy of the module sends nothing for the path (no "VpTag":"")
		assertNull(JcmdSetConfig.packSetConfig(dev, Device.clone(dev)));
		// nor when a socket text comes back from a field as an equal but new String
		Device edited = Device.clone(dev);
		SockSetup sock = edited.findSockSetup("netp");
		sock.mqUser = new String(sock.mqUser);
		assertNull(JcmdSetConfig.packSetConfig(dev, edited));
		// The driver adds COM7 on its own schedule, so isVcomSetup is polled for up to 5 s.
		for (int i = 0; i < 50 && !vcom.isVcomSetup(); i++)
			Thread.sleep(100);
		assertTrue("driver added COM7", vcom.isVcomSetup());

		Socket com = connectRetry(comBase + 7);
		try {
			byte[] data = "hello COM7\r\n".getBytes("UTF-8");
			// The module's UART echoes what it gets, so the bytes read back must equal those
			// written. The send counter matches right away, but the receive counter is polled for
			// up to 1 s because it is updated when the echo arrives.
			assertArrayEquals(data, exchange(com, data));
			assertEquals(data.length, vcom.getStatisSend());
			for (int i = 0; i < 20 && vcom.getStatisRecv() < data.length; i++)
				Thread.sleep(50);
			assertEquals(data.length, vcom.getStatisRecv());
		} finally {
			com.close();
		}
		// the same port opened as a serial port, as the serial tool opens it, through the driver's pseudo-terminal
		SerialItf itf = SerialItf.sharedInstance();
		// The driver creates one pseudo-terminal entry per COM port in devDir, named after the
		// port, so SerialItf can open COM7 like any serial device.
		itf.set(new File(devDir, "COM7").getPath(), 115200, 8, 1, "None");
		assertTrue("COM7 opens as a serial port", itf.connect());
		try {
			byte[] data = "via the serial port".getBytes("UTF-8");
			itf.uartSend(data, data.length);
			ByteBuffer back = itf.uartRead(5000, data.length);
			assertNotNull("module echo through COM7", back);
			assertArrayEquals(data, back.array());
		} finally {
			itf.disconnect();
		}
	}

	@Test
	public void vcomOverLocalTcpCarriesBytes() throws Exception {
		Device dev = waitDevice(MAC);
		assertNotNull(dev);
		int devPort = 30000 + (int) (Math.random() * 20000);
		VCom vcom = new VCom(9, MAC, "vcomL", dev.localIp, devPort, true, "uart", 1, false);
		// vpTcpSupport is set before doVcomSetup so the path is built for local TCP. The assertion
		// then expects the module's client connection at devPort + 1 on VComTcpServer.
		vcom.vpTcpSupport = true;
		vcom.doVcomSetup();
		assertEquals(0, add(vcom, dev));
		waitState(vcom, 4);
		assertTrue("module linked to VComTcpServer", VComTcpServer.sharedInstance().isClientConnected(dev.localIp, devPort + 1));

		Socket com = connectRetry(comBase + 9);
		try {
			byte[] data = "over local TCP".getBytes("UTF-8");
			assertArrayEquals(data, exchange(com, data));
		} finally {
			com.close();
		}
	}

	@Test
	public void vcomWithShortSendDelayCarriesBytes() throws Exception {
		Device dev = waitDevice(MAC);
		assertNotNull(dev);
		int devPort = 30000 + (int) (Math.random() * 20000);
		VCom vcom = new VCom(10, MAC, "vcomD", dev.localIp, devPort, true, "uart", 1, false);
		vcom.doVcomSetup();
		assertEquals(0, add(vcom, dev));
		waitState(vcom, 4);
		Prof prof = Prof.sharedInstance();
		// Prof is shared by every test, so the send delay is lowered to 2 only after the path is
		// up and restored in the finally block.
		int delay = prof.vcomSendDelay;
		prof.vcomSendDelay = 2;
		Socket com = connectRetry(comBase + 10);
		try {
			byte[] data = "after a 2 ms send delay".getBytes("UTF-8");
			assertArrayEquals(data, exchange(com, data));
		} finally {
			com.close();
			prof.vcomSendDelay = delay;
		}
	}

	@Test
	public void vthroughTcpServerCarriesBytes() throws Exception {
		Device dev = waitDevice(MAC);
		assertNotNull(dev);
		int tcpPort = freeTcpPort();
		int devPort = 30000 + (int) (Math.random() * 20000);
		// With CONNTYPE_TCP_SERVER and an empty address, the path listens on tcpPort and the test
		// connects to it as a client.
		VThrough vth = new VThrough(MAC, "vthA", VThrough.CONNTYPE_TCP_SERVER, "", tcpPort, 0, dev.localIp, devPort,
				true, "uart", 1, false);
		assertEquals(0, add(vth, dev));
		waitState(vth, 4);
		assertTrue(vth.isVthSockOK());
		assertTrue(moduleHasSocket(dev, "vthA"));

		Socket client = connectRetry(tcpPort);
		try {
			Thread.sleep(200);
			// The 300 bytes run 0 to 255 and then wrap to 0 to 43, so every byte value crosses the
			// path, not just text.
			byte[] data = new byte[300];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) i;
			assertArrayEquals(data, exchange(client, data));
		} finally {
			client.close();
		}
	}

	/**
	 * Computes the Internet checksum: it adds the range as big-endian 16-bit words, pads an odd
	 * last byte with a zero low byte, folds carries above 16 bits back in, and returns the one's
	 * complement. For example, words 0xFFFF and 0x0002 sum to 0x10001, fold to 0x0002 and
	 * complement to 0xFFFD.
	 */
	private static int sum(byte[] b, int off, int len) {
		int s = 0;
		for (int i = 0; i < len; i += 2)
			s += ((b[off + i] & 0xff) << 8) | (i + 1 < len ? b[off + i + 1] & 0xff : 0);
		while ((s >> 16) != 0)
			s = (s & 0xffff) + (s >> 16);
		return ~s & 0xffff;
	}

	@Test
	public void vnetCarriesPingToModuleLan() throws Exception {
		Device dev = waitDevice(MAC);
		assertNotNull(dev);
		int devPort = 30000 + (int) (Math.random() * 20000);
		VNet vnet = new VNet(MAC, "vnetA", "", "192.168.50.10", "192.168.50.2", "255.255.255.0", dev.localIp, devPort,
				true, 1, false);
		vnet.doVNetSetup();
		assertEquals(0, add(vnet, dev));
		waitState(vnet, 4);
		// The adapter comes up on the driver's side after the path reaches state 4, so getVNetMac
		// is polled for up to 5 s.
		for (int i = 0; i < 50 && VPathManager.sharedInstance().getVNetMac().isEmpty(); i++)
			Thread.sleep(100);
		assertTrue("driver brought the adapter up", !VPathManager.sharedInstance().getVNetMac().isEmpty());

		// ICMP echo request 192.168.50.2 -> 192.168.50.10 into the virtual adapter
		byte[] p = new byte[28];
		byte[] head = { 0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0, 0, (byte) 192, (byte) 168, 50, 2, (byte) 192, (byte) 168, 50, 10 };
		System.arraycopy(head, 0, p, 0, 20);
		// The header checksum is computed while its own bytes 10 and 11 are still zero, then
		// stored there big-endian. The ICMP checksum over bytes 20 to 27 is done the same way into
		// bytes 22 and 23, after the other ICMP bytes are set.
		int c = sum(p, 0, 20);
		p[10] = (byte) (c >> 8);
		p[11] = (byte) c;
		p[20] = 8;
		p[24] = 0x12;
		p[26] = 1;
		c = sum(p, 20, 8);
		p[22] = (byte) (c >> 8);
		p[23] = (byte) c;
		// This socket plays the host side of the adapter: it sends to the driver's vnet port and
		// waits up to 5 s for the reply.
		DatagramSocket nic = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		try {
			nic.setSoTimeout(5000);
			nic.send(new DatagramPacket(p, p.length, new InetSocketAddress("127.0.0.1", vnetPort)));
			DatagramPacket r = new DatagramPacket(new byte[1500], 1500);
			nic.receive(r);
			byte[] b = r.getData();
			assertEquals(28, r.getLength());
			assertEquals("echo reply", 0, b[20]);
			// Bytes 12 to 15 of an IPv4 header hold the source address, so the reply must come
			// from the module-side address.
			assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 50, 10 }, java.util.Arrays.copyOfRange(b, 12, 16));
			assertEquals(28, vnet.getStatisSend());
		} finally {
			nic.close();
		}
	}

	@Test
	public void moduleHeartbeatTimeoutDropsLocalPathToState3() throws Exception {
		// Needs no device or driver. The state is forced to 4 and lastTime is set 1 s past this
		// MAC's heartbeat timeout, so a single checkTimeout call must drop the state to 3. doStop
		// in the finally block then stops the path's UDP ports.
		VThrough vth = new VThrough(MAC, "vthT", VThrough.CONNTYPE_UDP, "127.0.0.1", freeUdpPort("127.0.0.1"),
				freeUdpPort("127.0.0.1"), IP, 9, true, "uart", 1, false);
		try {
			vth.state = 4;
			vth.lastTime = System.currentTimeMillis() - VPath.getHeatBeatTimeout(MAC) - 1000;
			vth.checkTimeout();
			assertEquals(3, vth.state);
		} finally {
			vth.doStop();
		}
	}

	@Test
	public void removedPathDeletesModuleSocket() throws Exception {
		// Skipped on headless JVMs because the test builds Swing dialogs.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Device dev = waitDevice(MAC);
		assertNotNull(dev);
		int devPort = 30000 + (int) (Math.random() * 20000);
		VCom vcom = new VCom(8, MAC, "vcomR", dev.localIp, devPort, true, "uart", 1, false);
		vcom.doVcomSetup();
		assertEquals(0, add(vcom, dev));
		waitState(vcom, 4);
		assertTrue(moduleHasSocket(dev, "vcomR"));

		// The path is removed through the list dialog's removePnl, as the UI does. Afterwards
		// VPathManager must no longer find it, and the module's socket list is polled up to 20
		// times, 200 ms apart, until the socket is gone.
		DlgVPathList list = new DlgVPathList(new Rectangle(0, 0, 800, 600), MAC);
		PnlVPath pnl = new PnlVPath(list);
		pnl.setVPath(vcom);
		list.removePnl(pnl);
		list.dispose();

		assertNull(VPathManager.sharedInstance().find(MAC, "vcomR"));
		boolean gone = false;
		for (int i = 0; i < 20 && !gone; i++) {
			gone = !moduleHasSocket(dev, "vcomR");
			if (!gone)
				Thread.sleep(200);
		}
		assertTrue("socket deleted on the module", gone);
		// the module no longer carries the path
		DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		try {
			// With a 500 ms receive timeout, silence ends in the expected SocketTimeoutException,
			// while any datagram received fails the test.
			s.setSoTimeout(500);
			byte[] b = "ping".getBytes("UTF-8");
			s.send(new DatagramPacket(b, b.length, new InetSocketAddress(IP, devPort)));
			try {
				s.receive(new DatagramPacket(new byte[64], 64));
				assertFalse("module still echoes on the removed path", true);
			} catch (java.net.SocketTimeoutException e) {
			}
		} finally {
			s.close();
		}
	}
}

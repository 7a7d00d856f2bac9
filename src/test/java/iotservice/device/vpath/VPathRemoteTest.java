package iotservice.device.vpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static iotservice.BridgeRig.waitFor;
import static iotservice.StandIns.field;

import iotservice.StandIns;
import iotservice.BridgeRig;
import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.itf.DalnoVelHelper;
import iotservice.ui.DlgAddD2DClient;
import iotservice.ui.DlgEdit;
import iotservice.ui.DlgHelper;
import iotservice.ui.DlgVPathEdit;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.EUtil;

/**
 * A VThrough path to a module reached only through the project's bridge: dalnovel.DalnoVel
 * (own working directory and database on the MariaDB at 127.0.0.1:3306, as its README says) and
 * stubs/device_sim.py --bridge, whose module logs in to the bridge. The path is set up by a JCMD
 * relayed by the bridge, connected with 22020 / 22022 / 22010 / 22011 and Hello / HelloOk, and
 * its data goes through the bridge's relay to the module's UART and back. A D2D path is added
 * through the edit screens and carries the master's UART (device_sim --uart-port) to its slaves.
 */
public class VPathRemoteTest {
	private static final String MAC = ("B2" + EUtil.createUUID(10)).toUpperCase();
	/** a D2D master (on 127.0.0.85) and three modules (.86 - .88) to be its slaves */
	private static final String[] D2D = new String[4];
	private static final Rectangle BOUNDS = new Rectangle(0, 0, 800, 600);
	private static BridgeRig rig;

	@BeforeClass
	public static void start() throws Exception {
		rig = new BridgeRig("iotvpath_test_", "USERKEYV", "SERVKEYV");
		String mods = "{\"ip\":\"127.0.0.65\",\"type\":\"EW11\",\"mac\":\"" + MAC + "\",\"version\":\"1.3.5\"}";
		for (int i = 0; i < D2D.length; i++) {
			D2D[i] = ("D2" + EUtil.createUUID(10)).toUpperCase();
			mods += ",{\"ip\":\"127.0.0." + (85 + i) + "\",\"type\":\"HF5111B\",\"mac\":\"" + D2D[i] + "\",\"version\":\"1.36.20\"}";
		}
		rig.startBridge("[" + mods + "]", MAC, D2D[0], D2D[1], D2D[2], D2D[3]);
		rig.own(MAC);
		StandIns.tempVPathFile();
		VPathManager.sharedInstance();
		rig.connect("vpath-test-serial", MAC);
	}

	@AfterClass
	public static void stop() throws Exception {
		rig.stop();
	}

	@Test
	public void remoteVThroughCarriesBytesThroughTheBridge() throws Exception {
		final Device dev = DevManager.sharedInstance().findDeviceByMac(MAC);
		assertNotNull("remote module listed", dev);
		assertFalse(dev.isLocal);
		int tcpPort = StandIns.freeTcpPort();
		final VThrough vth = new VThrough(MAC, "vthR", VThrough.CONNTYPE_TCP_SERVER, "", tcpPort, 0, dev.wanIp,
				30000 + (int) (Math.random() * 20000), false, "uart", 1, false);
		VPathManager.sharedInstance().add(vth);
		try {
			assertEquals("socket set on the module through the bridge", 0, StandIns.call(new StandIns.Cmd() {
				public void run(JcmdCB cb) {
					vth.doVPathAdd(dev, "vthR", cb);
				}
			}, 10000));
			for (int i = 0; i < 150 && vth.state != 4; i++)
				Thread.sleep(100);
			assertEquals("handshake through the bridge", 4, vth.state);
			assertEquals(16, vth.sid.length());

			Socket client = new Socket("127.0.0.1", tcpPort);
			try {
				Thread.sleep(200);
				byte[] data = "through the bridge".getBytes("UTF-8");
				assertArrayEquals(data, StandIns.exchange(client, data));
			} finally {
				client.close();
			}
		} finally {
			VPathManager.sharedInstance().del(vth);
		}
	}

	private static void press(Object dlg, String method) throws Exception {
		Method m = dlg.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(dlg);
	}

	/** What comes back on s within half a second. */
	private static String read(Socket s) throws Exception {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		byte[] b = new byte[256];
		s.setSoTimeout(500);
		try {
			for (int n; (n = s.getInputStream().read(b)) > 0;)
				in.write(b, 0, n);
		} catch (SocketTimeoutException e) {
		}
		return in.toString("UTF-8");
	}

	/**
	 * As a user: Add Device of the modules, the master's edit screen > VirPath > Add VPath > VPath
	 * D2D with two slaves; what is typed on the master's UART comes back from both slaves'
	 * loopback plugs through the bridge; then the row's Add with a third module at once.
	 */
	@Test
	public void d2dPathCarriesMasterUartToSlavesAndTakesAClientAtOnce() throws Exception {
		DalnoVelHelper.doAddDevice(new ArrayList<String>(Arrays.asList(D2D)), null);
		waitFor("modules added", 10000, () -> DevManager.sharedInstance().findDeviceByMac(D2D[3]) != null);
		final Device master = DevManager.sharedInstance().findDeviceByMac(D2D[0]);
		SwingUtilities.invokeLater(() -> DlgHelper.showDlgEdit(master, BOUNDS));
		waitFor("edit screen read the module", 10000, () -> DlgEdit.sharedInstance() != null
				&& DlgEdit.sharedInstance().isVisible() && master.findSockSetup("netp") != null);
		try {
			final DlgVPathEdit[] add = new DlgVPathEdit[1];
			SwingUtilities.invokeAndWait(() -> add[0] = new DlgVPathEdit(BOUNDS, D2D[0]));
			((JTextComponent) field(add[0], "txtD2DSockName")).setText("d2d");
			((JTextComponent) field(add[0], "txtD2DMacList")).setText(D2D[1] + ";" + D2D[2]);
			press(add[0], "addVPathD2D");
			waitFor("path added", 15000, () -> add[0].newVPath != null);

			Socket uart = new Socket("127.0.0.85", rig.uartPort);
			try {
				String back = "";
				for (int i = 0; i < 20 && !back.equals("typedtyped"); i++) {
					uart.getOutputStream().write("typed".getBytes("UTF-8"));
					back = read(uart);
				}
				assertEquals("both slaves answer through the bridge", "typedtyped", back);
			} finally {
				uart.close();
			}

			final DlgAddD2DClient client = new DlgAddD2DClient(BOUNDS, (VPathD2D) add[0].newVPath);
			((JTextComponent) field(client, "txtD2DMacList")).setText(D2D[3]);
			press(client, "addClient");
			waitFor("client added", 15000, () -> client.setok);
			Device slave = DevManager.sharedInstance().findDeviceByMac(D2D[3]);
			assertEquals(0, StandIns.call(cb -> slave.doGetConfig(5000, cb), 8000));
			SockSetup ss = slave.findSockSetup("d2d");
			assertTrue("the third slave's socket aims at the master's port",
					ss != null && ss.vcomEn >= 1 && ss.vcomEn <= 6 && ss.servPort == master.findSockSetup("d2d").localPort);
		} finally {
			SwingUtilities.invokeLater(() -> DlgEdit.sharedInstance().setVisible(false));
		}
	}
}

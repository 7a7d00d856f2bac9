/*
 * Drives the device editing, status and transfer screens end to end against simulated modules on
 * loopback addresses. start() launches one simulated module for each address in IPS, and each test
 * picks a module by index. device() waits until the scan has registered that module in DevManager.
 * call() and getConfig() run a device command and return the state its callback reports. The Swing
 * helpers find buttons by their text, set private text fields through reflection and click on the
 * event thread. Most tests change a setting through a dialog or a command, clear the local copy,
 * re-read the module with getConfig and check that the value came back from the module.
 */
package iotservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import iotservice.IOTService;
import iotservice.StandIns;
import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.main.Resource;
import iotservice.main.ScanListProf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.Lang;

/**
 * The device settings and status screens against stubs/device_sim.py on loopback (needs a
 * display: CI runs the tests under Xvfb). Each test works on its own simulated module.
 */
public class DeviceScreensTest {
	/**
	 * Bounds handed to each dialog built in this class.
	 */
	static final Rectangle BOUNDS = new Rectangle(0, 0, 1000, 700);
	/**
	 * IPS[i] and TYPES[i] describe the same module i, and start() reads both with one index, so
	 * TYPES must be at least as long as IPS.
	 */
	static final String[] IPS = { "127.0.0.60", "127.0.0.61", "127.0.0.62", "127.0.0.63", "127.0.0.64", "127.0.0.65", "127.0.0.66" };
	static final String[] TYPES = { "EW11", "HF5111B", "HF5111B", "EW11", "EW11", "EW11", "EW11" };
	/** module 5 has a password of its own */
	static final String PASSWORD = "secret-5";
	/**
	 * Simulator process started once for the class and ended by stop().
	 */
	static Process sim;

	@BeforeClass
	public static void start() throws Exception {
		Lang.setLang("EN");
		Resource.resFold = "./res/";
		// Each record is what module i reports: its address, type, MAC, version, hostname
		// "screen-i", restart delay and system password. Only index 5 gets a different password,
		// which wrongPasswordClosesEditScreen relies on.
		JSONArray mods = new JSONArray();
		for (int i = 0; i < IPS.length; i++) {
			mods.put(new JSONObject().put("ip", IPS[i]).put("type", TYPES[i]).put("mac", mac(i)).put("version", "1.3.5")
					.put("hostname", "screen-" + i).put("restart_time", 0.3)
					.put("SYS", new JSONObject().put("Password", i == 5 ? PASSWORD : "admin")));
		}
		// The returned process is kept so that stop() can end it even when tests fail.
		sim = StandIns.localModules(mods, false, IPS);
	}

	@AfterClass
	public static void stop() {
		// sim is still null if start() threw before the simulator was launched.
		if (sim != null)
			sim.destroy();
		// The scan list and DevManager are shared singletons, so the scan list is emptied and
		// every module of this class is removed for the test classes that run later.
		ScanListProf.sharedInstance().scanList = new ArrayList<String>();
		for (int i = 0; i < IPS.length; i++)
			DevManager.sharedInstance().removeDeviceByMac(mac(i));
	}

	/**
	 * MAC of module i, so mac(3) gives F0FE6B4D0003. The single-digit suffix keeps the MAC at
	 * twelve characters only while i is below 10.
	 */
	static String mac(int i) {
		return "F0FE6B4D000" + i;
	}

	/** The module i as the scan found it. */
	static Device device(final int i) throws Exception {
		// Polls for roughly 10 s until the scan has added the module to DevManager. The lookup is
		// then repeated to return the device.
		waitFor("scan answer of " + IPS[i], new Cond() {
			public boolean ok() {
				return DevManager.sharedInstance().findDeviceByMac(mac(i)) != null;
			}
		});
		return DevManager.sharedInstance().findDeviceByMac(mac(i));
	}

	/**
	 * Device command that receives the device as well as the callback; call() adapts it to
	 * StandIns.Cmd, which receives only the callback.
	 */
	interface Cmd {
		void run(Device dev, JcmdCB cb);
	}

	/** Runs a command and returns the state its callback got (-1: none in 8 s). */
	static int call(final Device dev, final Cmd cmd) throws InterruptedException {
		return StandIns.call(new StandIns.Cmd() {
			public void run(JcmdCB cb) {
				cmd.run(dev, cb);
			}
		}, 8000);
	}

	/**
	 * Reads the module's whole configuration with a 3000 ms command timeout inside call()'s 8000
	 * ms wait. The tests treat a state of 0 as success.
	 */
	static int getConfig(Device dev) throws InterruptedException {
		return call(dev, new Cmd() {
			public void run(Device d, JcmdCB cb) {
				d.doGetConfig(3000, cb);
			}
		});
	}

	/**
	 * Condition polled by waitFor. An exception thrown here ends the wait and propagates to the
	 * test.
	 */
	interface Cond {
		boolean ok() throws Exception;
	}

	/**
	 * Checks cond up to 100 times with 100 ms sleeps, so it gives up after about 10 s, longer if
	 * ok() is itself slow. The check runs before the first sleep, so a condition that is already
	 * true returns at once.
	 */
	static void waitFor(String what, Cond cond) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (cond.ok())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static <T extends Window> T waitWindow(final Class<T> cls) throws Exception {
		// A one-element array carries the window out of the anonymous class, because captured
		// locals must be final.
		final Object[] found = new Object[1];
		waitFor(cls.getSimpleName(), new Cond() {
			public boolean ok() {
				for (Window w : Window.getWindows()) {
					// Visibility is required because getWindows() can still return hidden or
					// disposed dialogs of the same class left by earlier tests.
					if (cls.isInstance(w) && w.isVisible()) {
						found[0] = w;
						return true;
					}
				}
				return false;
			}
		});
		return cls.cast(found[0]);
	}

	/**
	 * Depth-first search for the first button whose text equals text exactly. It returns null when
	 * there is none.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))
				return (AbstractButton) comp;
			// Buttons are containers too, so the search also descends into them.
			if (comp instanceof Container) {
				AbstractButton b = button((Container) comp, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Builds a list of every button's quoted text for the failure message in click().
	 */
	static String texts(Container c) {
		String s = "";
		for (Component comp : c.getComponents()) {
			if (comp instanceof AbstractButton)
				s += "'" + ((AbstractButton) comp).getText() + "' ";
			if (comp instanceof Container)
				s += texts((Container) comp);
		}
		return s;
	}

	/** Clicks later on the event thread, since the click may open a modal dialog. */
	static void click(final Container c, final String text) {
		final AbstractButton b = button(c, text);
		assertNotNull("button " + text + " in " + texts(c), b);
		// The caller continues before the click has run. Callers therefore wait for its effects
		// with waitFor or waitWindow.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	static void setText(Object dlg, String field, final String text) throws Exception {
		// getDeclaredField sees only fields declared on the dialog's own class. A field inherited
		// from a superclass raises NoSuchFieldException.
		Field f = dlg.getClass().getDeclaredField(field);
		f.setAccessible(true);
		final JTextField txt = (JTextField) f.get(dlg);
		// invokeAndWait makes sure the text is in place before any later click is queued.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				txt.setText(text);
			}
		});
	}

	/**
	 * True when any JTable under c has a row whose first two cells equal a and b. String.equals
	 * returns false for a non-String cell, so such a cell never matches.
	 */
	static boolean tableHas(Container c, String a, String b) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof JTable) {
				JTable t = (JTable) comp;
				for (int r = 0; r < t.getRowCount(); r++) {
					if (a.equals(t.getValueAt(r, 0)) && b.equals(t.getValueAt(r, 1)))
						return true;
				}
			} else if (comp instanceof Container && tableHas((Container) comp, a, b)) {
				return true;
			}
		}
		return false;
	}

	/** DlgEditWifi on dev once it has filled its form from the module. */
	static DlgEditWifi editWifi(final Device dev) throws Exception {
		// The dialog is built on the event thread, and a one-element array returns it to the test
		// thread.
		final DlgEditWifi[] dlg = new DlgEditWifi[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dlg[0] = new DlgEditWifi(BOUNDS, dev);
			}
		});
		waitFor("form filled from the module", new Cond() {
			public boolean ok() {
				// Seeing the socket name "netp" selected is taken as the sign that the module's
				// configuration has loaded. A module whose socket has another name would time out
				// here.
				return "netp".equals(dlg[0].comboSockName.getSelectedItem());
			}
		});
		return dlg[0];
	}

	@Test
	public void socketEditedInDlgEditWifiReachesModule() throws Exception {
		final Device dev = device(0);
		final DlgEditWifi dlg = editWifi(dev);
		// New local port that the read-back at the end must return.
		setText(dlg, "txtLocalPort", "8898");
		// Confirm opens a DlgAlert, and that alert's own Confirm button sends the settings.
		click(dlg, Lang.CONFIRM[Lang.lang]);
		click(waitWindow(DlgAlert.class), Lang.CONFIRM[Lang.lang]);
		waitFor("the device taking the change", new Cond() {
			public boolean ok() {
				return dev.findSockSetup("netp").localPort == 8898;
			}
		});

		// Zeroing the local copy proves that the 8898 checked next comes from the module, not from
		// what the dialog wrote into the device object.
		dev.findSockSetup("netp").localPort = 0;
		assertEquals(0, getConfig(dev));
		assertEquals(8898, dev.findSockSetup("netp").localPort);
	}

	@Test
	public void httpSettingsFromThePenReachModule() throws Exception {
		final Device dev = device(6);
		final DlgEditWifi dlg = editWifi(dev);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The protocol is switched to HTTP before the pen button is clicked.
				dlg.combProtocol.setSelectedItem("HTTP");
			}
		});
		// btnHttp is private, so it is fetched by reflection. It is clicked with invokeLater
		// because the dialog it opens may block.
		Field pen = DlgEditWifi.class.getDeclaredField("btnHttp");
		pen.setAccessible(true);
		final AbstractButton btnHttp = (AbstractButton) pen.get(dlg);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				btnHttp.doClick();
			}
		});
		final DlgHttpHead head = waitWindow(DlgHttpHead.class);
		setText(head, "txtPath", "/data");
		click(head, Lang.CONFIRM[Lang.lang]);
		// The main form is confirmed only after the header dialog has closed, so the path entered
		// there is sent with it.
		waitFor("the HTTP dialog closing", new Cond() {
			public boolean ok() {
				return !head.isVisible();
			}
		});
		click(dlg, Lang.CONFIRM[Lang.lang]);
		click(waitWindow(DlgAlert.class), Lang.CONFIRM[Lang.lang]);
		waitFor("the device taking the change", new Cond() {
			public boolean ok() {
				return "HTTP".equals(dev.findSockSetup("netp").protocol);
			}
		});

		// httpPath is cleared so that the "/data" read back must come from the module.
		dev.findSockSetup("netp").httpPath = null;
		assertEquals(0, getConfig(dev));
		assertEquals("HTTP", dev.findSockSetup("netp").protocol);
		assertEquals("/data", dev.findSockSetup("netp").httpPath);
	}

	@Test
	public void wrongPasswordClosesEditScreen() throws Exception {
		final Device dev = device(5);
		final DlgEditWifi[] dlg = new DlgEditWifi[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dlg[0] = new DlgEditWifi(BOUNDS, dev);
			}
		});
		// The dialog is built with invokeAndWait but shown with invokeLater, so the test thread is
		// not held if showing it blocks.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dlg[0].setVisible(true);
			}
		});
		DlgInputPwd pwd = waitWindow(DlgInputPwd.class);
		// A wrong guess for module 5, whose password is PASSWORD.
		setText(pwd, "textField", "guess");
		click(pwd, Lang.CONFIRM[Lang.lang]);
		waitFor("the edit screen closing", new Cond() {
			public boolean ok() {
				return !dlg[0].isVisible();
			}
		});
		// After the rejected guess, IOTService.devEditKey must not hold module 5's real password.
		assertFalse(PASSWORD.equals(IOTService.devEditKey));
	}

	@Test
	public void outOfRangePortIsRefusedAndNothingSent() throws Exception {
		final Device dev = device(1);
		final DlgEdit[] dlg = new DlgEdit[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dlg[0] = new DlgEdit(BOUNDS, dev);
			}
		});
		waitFor("form filled from the module", new Cond() {
			public boolean ok() throws Exception {
				Field f = DlgEdit.class.getDeclaredField("txtLocalPort");
				f.setAccessible(true);
				// 8899 is the local port module 1 reports, so seeing it in the field means the
				// form has loaded.
				return "8899".equals(((JTextField) f.get(dlg[0])).getText());
			}
		});
		// 70000 is above 65535, the largest TCP or UDP port.
		setText(dlg[0], "txtLocalPort", "70000");
		click(dlg[0], Lang.CONFIRM[Lang.lang]);
		DlgAlert alert = waitWindow(DlgAlert.class);
		// A check alert has no Confirm button, unlike the confirmation alert in the other tests,
		// so this alert is closed with Close.
		assertEquals("a check alert, not the confirmation", null, button(alert, Lang.CONFIRM[Lang.lang]));
		click(alert, Lang.CLOSE[Lang.lang]);

		// After zeroing the local copy, the module must still report 8899, which shows that
		// nothing was sent.
		dev.findSockSetup("netp").localPort = 0;
		assertEquals(0, getConfig(dev));
		assertEquals(8899, dev.findSockSetup("netp").localPort);
	}

	@Test
	public void statusShowsWhatModuleReports() throws Exception {
		final Device dev = device(3);
		final DlgStatusWifi[] dlg = new DlgStatusWifi[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dlg[0] = new DlgStatusWifi(BOUNDS, dev.status.productID, dev);
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dlg[0].setVisible(true);
			}
		});
		// The dialog is closed in finally so that a failed wait does not leave it open for later
		// tests.
		try {
			waitFor("status rows", new Cond() {
				public boolean ok() {
					// Each expected row is a label/value pair: the first UART's settings, the netp
					// socket's mode, the hostname given in start() and the WiFi mode.
					return tableHas(dlg[0], "UART 1", "115200,8,1,NONE") && tableHas(dlg[0], "netp", "TCP-SERVER")
							&& tableHas(dlg[0], Lang.HOSTNAME[Lang.lang], "screen-3") && tableHas(dlg[0], "WiFi " + Lang.MODE[Lang.lang], "STA");
				}
			});
		} finally {
			click(dlg[0], Lang.CLOSE[Lang.lang]);
		}
	}

	@Test
	public void xmlExportImportRoundTrip() throws Exception {
		final Device dev = device(2);
		final File file = File.createTempFile("config", ".xml");
		file.deleteOnExit();
		// The export writes the module's configuration as XML into the temporary file.
		assertEquals(0, call(dev, new Cmd() {
			public void run(Device d, JcmdCB cb) {
				d.doGetConfigXml(5000, cb, file.getPath());
			}
		}));
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Both values are checked before replacing them, because String.replace silently changes
		// nothing when the text is missing and the test would then fail in a less clear place.
		assertTrue(xml, xml.contains("<HostName>screen-2</HostName>"));

		assertTrue(xml, xml.contains("<Baudrate>115200</Baudrate>"));
		xml = xml.replace("<HostName>screen-2</HostName>", "<HostName>imported</HostName>");
		Files.write(file.toPath(), xml.replace("<Baudrate>115200</Baudrate>", "<Baudrate>9600</Baudrate>").getBytes("UTF-8"));
		assertEquals(0, call(dev, new Cmd() {
			public void run(Device d, JcmdCB cb) {
				d.doSetConfigXml(5000, cb, file.getPath());
			}
		}));
		Thread.sleep(600); // the module restarts after an import
		dev.deleteSocket(true);
		assertEquals(0, getConfig(dev));
		// Both edited values come back from the module, and the netp socket still exists after the
		// import.
		assertEquals("imported", dev.sysSetup.hostName);
		assertEquals(9600, dev.uartSetup[0].baudrate);
		assertNotNull(dev.findSockSetup("netp"));
	}

	@Test
	public void flashParameterSetAndReadBack() throws Exception {
		Device dev = device(3);
		// One parameter, "slave", of type int with value 7. Value is passed as a string even for
		// an int.
		final JSONArray paras = new JSONArray().put(new JSONObject().put("Key", "slave").put("Type", "int").put("Value", "7"));
		assertEquals(0, call(dev, new Cmd() {
			public void run(Device d, JcmdCB cb) {
				d.doSetFlashPara(3000, cb, paras);
			}
		}));
		// flashPara is emptied so that the value parsed below can only come from the read.
		dev.flashPara = "";
		assertEquals(0, call(dev, new Cmd() {
			public void run(Device d, JcmdCB cb) {
				d.doGetFlashPara(3000, cb);
			}
		}));
		// After the read, flashPara holds the JSON array text that the module returned.
		JSONObject para = new JSONArray(dev.flashPara).getJSONObject(0);
		assertEquals("slave", para.getString("Key"));
		assertEquals("7", para.getString("Value"));
	}

	@Test
	public void wifiScanAnswersTheLinkedClone() throws Exception {
		Device dev = device(4);
		// The clone is linked to the scanned device by updateDevIndex, and the scan runs on the
		// clone.
		final Device dev0 = Device.clone(dev);
		dev.updateDevIndex(dev0);
		assertEquals(0, call(dev0, new Cmd() {
			public void run(Device d, JcmdCB cb) {
				d.doWifiScan(3000, cb);
			}
		}));
		// The scan result, whose first access point is "sim-ap", lands on the clone, while the
		// original device's list stays empty.
		assertTrue(dev0.wifiScanList.size() > 0);
		assertEquals("sim-ap", dev0.wifiScanList.get(0).ssid);
		assertEquals(0, dev.wifiScanList.size());
	}

	@Test
	public void gpioFramingSentAndReadBack() throws Exception {
		Device dev = device(4);
		// Fresh configuration first, so the socket settings sent next are the module's own apart
		// from the three fields changed.
		assertEquals(0, getConfig(dev));
		dev.findSockSetup("netp").gpioEn = true;
		dev.findSockSetup("netp").prefixLen = 2;
		dev.findSockSetup("netp").prefixCode = "AA 55";
		assertEquals(0, call(dev, new Cmd() {
			public void run(Device d, JcmdCB cb) {
				d.doUpdateGPIO(3000, d, cb);
			}
		}));
		// The fields are cleared locally so that the read-back proves the module stored them.
		dev.findSockSetup("netp").prefixCode = "";
		dev.findSockSetup("netp").gpioEn = false;
		assertEquals(0, getConfig(dev));
		assertEquals("AA 55", dev.findSockSetup("netp").prefixCode);
		assertTrue(dev.findSockSetup("netp").gpioEn);
	}
}

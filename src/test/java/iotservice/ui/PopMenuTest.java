/*
 * Exercises three parts of PopMenu: the CSV export of DevManager's devices, the hiding of items
 * listed in CustMenu, and the batch restart item. Each test adds its own devices or menu keys to
 * shared singletons and takes them out again in finally. device() builds a Device by hand. Local
 * devices carry localIp, while remote ones carry wanIp, position "Remote" and the location "Hall",
 * which the export then shows.
 */
package iotservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.main.CustMenu;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import util.Lang;

public class PopMenuTest {

	/**
	 * The isLocal flag decides which address field and location are set. Every device built here
	 * is online.
	 */
	static Device device(String mac, String type, String host, String ver, boolean isLocal, String ip) {
		Device dev = new Device();
		dev.status.mac = mac;
		dev.status.productID = type;
		dev.status.hostName = host;
		dev.status.swVer = ver;
		dev.isLocal = isLocal;
		dev.isOnline = true;
		if (isLocal) {
			dev.localIp = ip;
		} else {
			dev.wanIp = ip;
			dev.status.position = "Remote";
			dev.location_en = "Hall";
		}
		return dev;
	}

	/** Export list: a title row, then one row per device with its six fields in column. */
	@Test
	public void csvExportHasOneRowPerDeviceWithFieldsInColumn() throws Exception {
		Lang.setLang("EN");
		DevManager devMan = DevManager.sharedInstance();
		devMan.addDevice(device("F0FE6B2A0E01", "HF5111B", "line1", "1.36.20", true, "127.0.0.2"));
		devMan.addDevice(device("F0FE6B2A0E02", "HF5122", "store", "2.1.10", false, "127.0.0.40"));
		File f = File.createTempFile("devlist", ".csv");
		try {
			PopMenu.exportDeviceList(f.getPath());
			List<String> lines = Files.readAllLines(f.toPath());
			// The header row uses index 0 of each Lang array, the same index as the expected rows
			// below.
			assertEquals(Lang.DEVTYPE[0] + "," + Lang.MAC[0] + "," + Lang.HOSTNAME[0] + "," + Lang.IPADRESS[0] + ","
					+ Lang.POSITION[0] + "," + Lang.Version[0], lines.get(0));
			String local = null, remote = null;
			// Rows are found by MAC because their order is not checked.
			for (String line : lines) {
				if (line.contains("F0FE6B2A0E01"))
					local = line;
				if (line.contains("F0FE6B2A0E02"))
					remote = line;
			}
			// MAC and version are written as ="…" so that a spreadsheet keeps them as text, for
			// example 1.36.20 is not read as a number. The remote row shows its wanIp, and its
			// location "Hall" in the position column.
			assertEquals("HF5111B,=\"F0FE6B2A0E01\",line1,127.0.0.2," + Lang.LOCAL[0] + ",=\"1.36.20\"", local);
			assertEquals("HF5122,=\"F0FE6B2A0E02\",store,127.0.0.40,Hall,=\"2.1.10\"", remote);
		} finally {
			devMan.removeDeviceByMac("F0FE6B2A0E01");
			devMan.removeDeviceByMac("F0FE6B2A0E02");
			f.delete();
		}
	}

	/** A key listed in the customer menu settings hides that item, and only that one. */
	@Test
	public void custMenuHidesListedItem() {
		CustMenu cm = CustMenu.sharedInstance();
		// Adding REFRESH must hide only the Refresh item; every other JMenuItem has to stay
		// visible.
		cm.pop.add("REFRESH");
		try {
			PopMenu pop = new PopMenu(null);
			boolean refreshSeen = false;
			for (Component c : pop.getComponents()) {
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(Lang.REFRESH[Lang.lang])) {
					refreshSeen = true;
					assertFalse(c.isVisible());
				} else if (c instanceof JMenuItem) {
					assertTrue(((JMenuItem) c).getText(), c.isVisible());
				}
			}
			assertTrue(refreshSeen);
		} finally {
			// The key is removed in finally so that later PopMenus show all their items.
			cm.pop.remove("REFRESH");
		}
	}

	/**
	 * Joins the text of every text component under c, used here to read the alert's message.
	 */
	static String shownText(Container c) {
		String s = "";
		for (Component comp : c.getComponents()) {
			if (comp instanceof JTextComponent)
				s += ((JTextComponent) comp).getText();
			else if (comp instanceof Container)
				s += shownText((Container) comp);
		}
		return s;
	}

	/** Batch restart runs off the event thread: the click returns at once and the count follows in an alert. */
	@Test
	public void batchRestartReturnsAtOnceAndReportsTheCount() throws Exception {
		DevManager devMan = DevManager.sharedInstance();
		devMan.addDevice(device("F0FE6B2A0E03", "HF9624", "g1", "1.0", false, "127.0.0.41"));
		PopMenu pop = new PopMenu(null);
		pop.setInvoker(new JPanel());
		JMenuItem restart = null;
		// The restart item is the third entry, at index 2, of the submenu with this title. If that
		// submenu is missing, the click thread fails at once and the test then fails at
		// waitWindow.
		for (Component c : pop.getComponents()) {
			if (c instanceof JMenu && ((JMenu) c).getText().equals("临时工具"))
				restart = ((JMenu) c).getItem(2);
		}
		final JMenuItem item = restart;
		// The click runs on its own thread with a 500 ms join. If the item ran the restarts on the
		// calling thread, that thread would still be alive.
		Thread click = new Thread(() -> item.doClick(0));
		try {
			click.start();
			click.join(500);
			assertFalse("the click waited for the restarts", click.isAlive());
			DlgAlert alert = DeviceScreensTest.waitWindow(DlgAlert.class);
			// Exactly one device was added here, and the alert reports a count of 1.
			assertEquals("total 4G number:1", shownText(alert).trim());
		} finally {
			// Every DlgAlert is disposed, including one left behind by a failed assertion.
			for (Window w : Window.getWindows()) {
				if (w instanceof DlgAlert)
					w.dispose();
			}
			devMan.removeDeviceByMac("F0FE6B2A0E03");
		}
	}
}

/*
 * Checks the main window's device table against two devices put straight into DevManager, one
 * local and online and one remote, without any network. setUp builds and shows one FrameMain for
 * the whole class, and tearDown removes both devices and disposes the frame. Cells are read on the
 * event thread through isInTable and the table model. waitCell polls because the table changes
 * after the device objects do. The tests cover the status columns, the right-click row menu, the
 * filter dialog and the fallback when no system tray exists.
 */
package iotservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.main.Prof;
import iotservice.main.Resource;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.Lang;

/**
 * The main window's device table, as IOTService builds it over DevManager (needs a display:
 * CI runs the tests under Xvfb).
 */
public class FrameMainTest {
	/**
	 * The two MACs differ only in their last byte. The filter test searches for "2A0F02", which of
	 * these two only MAC_REMOTE contains.
	 */
	static final String MAC_LOCAL = "F0FE6B2A0F01";
	static final String MAC_REMOTE = "F0FE6B2A0F02";
	static FrameMain frame;
	/**
	 * Kept so that a test can flip its online and local flags and watch the table follow.
	 */
	static Device local;

	@BeforeClass
	public static void setUp() throws Exception {
		// Settings, language and resource folder are set up before the frame is built.
		Prof.sharedInstance().init();
		Lang.setLang("EN");
		Resource.resFold = "./res/";
		local = new Device();
		local.status.mac = MAC_LOCAL;
		local.status.productID = "HF5111B";
		local.status.hostName = "line1";
		local.status.swVer = "1.36.20";
		local.localIp = "127.0.0.2";
		local.isLocal = true;
		local.isOnline = true;
		DevManager.sharedInstance().addDevice(local);
		Device remote = new Device(MAC_REMOTE, "far", "HF5122", "", "2.1.10", false, "127.0.0.30", "", "", 0);
		remote.status.position = "Remote";
		DevManager.sharedInstance().addDevice(remote);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The frame is built and shown on the event thread, once for all tests.
				frame = new FrameMain(new Rectangle(0, 0, 900, 600));
				frame.setVisible(true);
			}
		});
	}

	@AfterClass
	public static void tearDown() throws Exception {
		DevManager.sharedInstance().removeDeviceByMac(MAC_LOCAL);
		DevManager.sharedInstance().removeDeviceByMac(MAC_REMOTE);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.dispose();
			}
		});
	}

	/** Model row of the MAC, -1 when absent (read on the EDT). */
	static int rowOf(final String mac) throws Exception {
		// A one-element array carries the row out of the event thread. isInTable gives the model
		// row.
		final int[] row = { -1 };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				row[0] = frame.isInTable(mac);
			}
		});
		return row[0];
	}

	static String cell(final String mac, final int col) throws Exception {
		final String[] val = { null };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				int row = frame.isInTable(mac);
				if (row >= 0)
					val[0] = String.valueOf(((DefaultTableModel) frame.mainTable.getModel()).getValueAt(row, col));
			}
		});
		return val[0];
	}

	static void waitCell(String mac, int col, String expect) throws Exception {
		// Polls every 100 ms for up to 8 s, then asserts once more so that a failure shows the
		// last value seen.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end && !expect.equals(cell(mac, col)))
			Thread.sleep(100);
		assertEquals(expect, cell(mac, col));
	}

	@Test
	public void tableFillsFromDevicesAndMarksSilentModuleOffline() throws Exception {
		// The columns used are 1 for type, 4 for address, 5 for position, 7 for online state and 8
		// for "version#MAC", the form that VersionColRender splits.
		waitCell(MAC_LOCAL, 7, Lang.ONLINE[Lang.lang]);
		assertEquals("HF5111B", cell(MAC_LOCAL, 1));
		assertEquals("127.0.0.2", cell(MAC_LOCAL, 4));
		assertEquals(Lang.LOCAL[Lang.lang], cell(MAC_LOCAL, 5));
		assertEquals("1.36.20#" + MAC_LOCAL, cell(MAC_LOCAL, 8));
		waitCell(MAC_REMOTE, 7, Lang.OFFLINE[Lang.lang]);
		assertEquals("127.0.0.30", cell(MAC_REMOTE, 4));
		// The local device's model row comes before the remote one's.
		assertTrue(rowOf(MAC_LOCAL) < rowOf(MAC_REMOTE));

		// What DevManager does to a module that went silent.
		local.isLocal = false;
		local.isOnline = false;
		// Both directions are checked: the local device turns offline, then back online.
		waitCell(MAC_LOCAL, 7, Lang.OFFLINE[Lang.lang]);
		local.isLocal = true;
		local.isOnline = true;
		waitCell(MAC_LOCAL, 7, Lang.ONLINE[Lang.lang]);
	}

	@Test
	public void rightClickOnRowSelectsItAndShowsRowMenuWithPopMenuItems() throws Exception {
		// Waiting for the remote row first makes sure the table has been filled.
		waitCell(MAC_REMOTE, 7, Lang.OFFLINE[Lang.lang]);
		final JPopupMenu[] menu = { null };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The model row is converted to a view row because the table may be sorted or
				// filtered.
				int viewRow = frame.mainTable.convertRowIndexToView(frame.isInTable(MAC_REMOTE));
				Rectangle r = frame.mainTable.getCellRect(viewRow, 2, true);
				// A synthetic right-button press five pixels inside the column 2 cell of that row.
				// The open popup is then read as the first element of MenuSelectionManager's
				// selected path.
				frame.mainTable.dispatchEvent(new MouseEvent(frame.mainTable, MouseEvent.MOUSE_PRESSED,
						System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true,
						MouseEvent.BUTTON3));
				MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
				if (path.length > 0 && path[0] instanceof JPopupMenu)
					menu[0] = (JPopupMenu) path[0];
			}
		});
		assertTrue("no menu shown", menu[0] != null);
		// selectMac is read after invokeAndWait has returned, so the press has already been
		// handled.
		assertEquals(MAC_REMOTE, frame.selectMac);
		ArrayList<String> texts = new ArrayList<String>();
		for (Component c : menu[0].getComponents()) {
			if (c instanceof JMenuItem)
				texts.add(((JMenuItem) c).getText());
		}
		// FrameMain's own row menu ...
		assertTrue(texts.toString(), texts.contains(Lang.DEVICESSTATUS[Lang.lang]));
		assertTrue(texts.toString(), texts.contains(Lang.UPGRADEDEV4G[Lang.lang]));
		assertTrue(texts.toString(), texts.contains(Lang.COPYDEV[Lang.lang]));
		// ... followed by PopMenu's items.
		assertTrue(texts.toString(), texts.contains(Lang.EXPORTDEVICELIST[Lang.lang]));
		assertTrue(texts.toString(), texts.contains(Lang.UPGRADEALL[Lang.lang]));
		assertTrue(texts.toString(), texts.contains(Lang.UPGRADEWEBSELECTED[Lang.lang]));
		// The popup is hidden so that it does not remain open during later tests.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				menu[0].setVisible(false);
			}
		});
	}

	@Test
	public void tableFilterKeepsOnlyMatchingRows() throws Exception {
		waitCell(MAC_REMOTE, 7, Lang.OFFLINE[Lang.lang]);
		final int[] rows = { 0, 0 };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The filter dialog is never shown; doFilter is called directly on the event
				// thread.
				DlgDevTableFilter dlg = new DlgDevTableFilter(frame.getBounds());
				dlg.doFilter("2A0F02");
				rows[0] = frame.mainTable.getRowCount();
				// An empty filter restores every row. The check that follows uses at least two
				// rather than exactly two, because DevManager is shared and may hold other
				// devices.
				dlg.doFilter("");
				rows[1] = frame.mainTable.getRowCount();
			}
		});
		assertEquals(1, rows[0]);
		assertTrue(rows[1] >= 2);
	}

	/** Where the platform has no system tray, the main window stays reachable: it is shown. */
	@Test
	public void withoutSystemTrayWindowStaysShown() throws Exception {
		// The test is skipped wherever the platform does have a tray.
		assumeFalse(SystemTray.isSupported());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The frame is hidden first, so that the check below shows that showInfo made it
				// visible.
				frame.setVisible(false);
			}
		});
		Tray tray = Tray.sharedInstance(frame);
		tray.showInfo();
		final boolean[] shown = { false };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				shown[0] = frame.isVisible();
			}
		});
		assertTrue(shown[0]);
	}
}

/*
 * Static helpers that open the edit or status dialog matching a device's product ID and refresh
 * whichever of those dialogs are showing. There are three families, Wifi, Gprs (chosen through
 * DevType.isGPort) and plain, each reached through a sharedInstance accessor that the refresh
 * methods test for null and visibility. showDlgEdit and showDlgStatus block in setVisible until
 * the dialog closes, while the refresh methods only start device requests whose callbacks call
 * viewUpdate.
 */
package iotservice.ui;

import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import util.Lang;

public class DlgHelper {

	public static void showDlgEditAlert(String word) {
		// Runs on the Swing event thread; the alert is placed over the first visible edit dialog,
		// tested in the order plain, Wifi, Gprs.
		SwingUtilities.invokeLater(() -> {
			JDialog dlgEdit = null;

			if (DlgEdit.sharedInstance().isVisible()) {
				dlgEdit = DlgEdit.sharedInstance();

			} else if (DlgEditWifi.sharedInstance().isVisible()) {
				dlgEdit = DlgEditWifi.sharedInstance();

			} else if (DlgEditGprs.sharedInstance().isVisible()) {
				dlgEdit = DlgEditGprs.sharedInstance();
			}

			DlgAlert dlg = new DlgAlert(dlgEdit.getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
		});
	}

	public static void showDlgEdit(Device dev, Rectangle bounds) {

		// Wifi support is tested before isGPort, so a product ID passing both checks gets the Wifi
		// dialog.
		if (DevType.isSupportWifi(dev.status.productID)) {
			DlgEditWifi editWifi = new DlgEditWifi(bounds, dev);
			editWifi.setVisible(true); // blocking

			// After a reset the matching status dialog singleton is hidden once the editor has
			// closed.
			if (editWifi.reseted) {
				DlgStatusWifi status = DlgStatusWifi.sharedInstance();
				if (status != null)
					status.setVisible(false);

			}

		} else if (DevType.isGPort(dev.status.productID)) {
			DlgEditGprs editGprs = new DlgEditGprs(bounds, dev);
			editGprs.setVisible(true); // blocking

			if (editGprs.reseted) {
				DlgStatusGprs status = DlgStatusGprs.sharedInstance();
				if (status != null)
					status.setVisible(false);
			}

		} else {
			DlgEdit edit = new DlgEdit(bounds, dev);
			edit.setVisible(true); // blocking

			if (edit.reseted) {
				DlgStatus status = DlgStatus.sharedInstance();
				if (status != null)
					status.setVisible(false);
			}
		}
	}

	public static void showDlgStatus(Device dev, Rectangle bounds) {

		if (DevType.isSupportWifi(dev.status.productID)) {
			DlgStatusWifi statusWifi = new DlgStatusWifi(bounds, dev.status.productID, dev);
			statusWifi.setVisible(true); // blocking

		} else if (DevType.isGPort(dev.status.productID)) {
			DlgStatusGprs statusGprs = new DlgStatusGprs(bounds, dev.status.productID, dev);
			statusGprs.setVisible(true); // blocking

		} else {
			// The plain status dialog gets the fixed "EP-10" where the other two get the device's
			// product ID.
			DlgStatus status = new DlgStatus(bounds, "EP-10", dev);
			status.setVisible(true); // blocking
		}
	}

	/**
	 * updateDlgEdit (the open edit screen reads the config, sockets too, again), then the same as
	 * udpateDlgStatus but without the null check on dev. Each visible status dialog sends its own
	 * status request; GPRS waits 10000 ms, the others 5000 ms.
	 */
	public static void udpateDlgAll(Device dev) {
		updateDlgEdit(dev);
		DlgStatus status = DlgStatus.sharedInstance();
		if (status != null && status.isVisible()) {
			dev.doGetStatus(1000 * 5, new JcmdCB() {

				@Override
				public void cb(int state) {
					status.viewUpdate();
				}
			});
		}

		DlgStatusGprs statusGprs = DlgStatusGprs.sharedInstance();
		if (statusGprs != null && statusGprs.isVisible()) {

			dev.doGetStatus(1000 * 10, new JcmdCB() {

				@Override
				public void cb(int state) {
					statusGprs.viewUpdate();
				}
			});
		}

		DlgStatusWifi statusWifi = DlgStatusWifi.sharedInstance();
		if (statusWifi != null && statusWifi.isVisible()) {
			dev.doGetStatus(1000 * 5, new JcmdCB() {

				@Override
				public void cb(int state) {
					statusWifi.viewUpdate();
				}
			});
		}
	}

	public static void udpateDlgStatus(Device dev) {

		if (dev == null)
			return;

		DlgStatus status = DlgStatus.sharedInstance();
		if (status != null && status.isVisible()) {

			// Each visible status dialog gets its own request, 5000 ms here and 10000 ms for Gprs,
			// and each callback refreshes its view whatever state comes back.
			dev.doGetStatus(1000 * 5, new JcmdCB() {

				@Override
				public void cb(int state) {
					status.viewUpdate();
				}
			});
		}

		DlgStatusGprs statusGprs = DlgStatusGprs.sharedInstance();
		if (statusGprs != null && statusGprs.isVisible()) {

			dev.doGetStatus(1000 * 10, new JcmdCB() {

				@Override
				public void cb(int state) {
					statusGprs.viewUpdate();
				}
			});
		}

		DlgStatusWifi statusWifi = DlgStatusWifi.sharedInstance();
		if (statusWifi != null && statusWifi.isVisible()) {

			dev.doGetStatus(1000 * 5, new JcmdCB() {

				@Override
				public void cb(int state) {
					statusWifi.viewUpdate();
				}
			});
		}

	}

	/**
	 * Same probing as udpateDlgStatus, but it asks for the config with doGetConfig and refreshes
	 * the visible edit dialogs; Gprs again waits 10000 ms and the others 5000 ms.
	 */
	public static void updateDlgEdit(Device dev) {
		DlgEdit edit = DlgEdit.sharedInstance();
		if (edit != null && edit.isVisible()) {
			dev.doGetConfig(1000 * 5, new JcmdCB() {

				@Override
				public void cb(int state) {
					edit.viewUpdate();
				}
			});
		}

		DlgEditGprs editGprs = DlgEditGprs.sharedInstance();
		if (editGprs != null && editGprs.isVisible()) {

			dev.doGetConfig(1000 * 10, new JcmdCB() {

				@Override
				public void cb(int state) {
					editGprs.viewUpdate();
				}
			});
		}

		DlgEditWifi editWifi = DlgEditWifi.sharedInstance();
		if (editWifi != null && editWifi.isVisible()) {

			dev.doGetConfig(1000 * 5, new JcmdCB() {

				@Override
				public void cb(int state) {
					editWifi.viewUpdate();
				}
			});
		}

	}
}

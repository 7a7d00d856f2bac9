/*
 * Button handler that opens a DlgQosList for the Wi-Fi dialog's device, positioned from the
 * dialog's bounds; no result is read back.
 */
package iotservice.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DlgEditWifi$26 implements ActionListener {
	final DlgEditWifi dialog;

	DlgEditWifi$26(DlgEditWifi wifi) {
		this.dialog = wifi;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		DlgQosList dlg = new DlgQosList(this.dialog.getBounds(), this.dialog.device);
		dlg.setVisible(true);
	}
}

/*
 * Checkbox action handler that enables btnPortForwardSetup only while chckPortForwardEn is
 * checked, and disables it whenever the box is cleared.
 */
package iotservice.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DlgEditWifi$28 implements ActionListener {
	final DlgEditWifi dialog;

	DlgEditWifi$28(DlgEditWifi wifi) {
		this.dialog = wifi;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		if (this.dialog.chckPortForwardEn.isSelected()) {
			this.dialog.btnPortForwardSetup.setEnabled(true);
		} else {
			this.dialog.btnPortForwardSetup.setEnabled(false);
		}
	}
}

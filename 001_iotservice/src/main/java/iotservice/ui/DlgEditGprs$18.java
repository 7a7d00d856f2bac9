/*
 * Button handler that opens a DlgVPathList for the device's MAC address, positioned from the
 * dialog's bounds; nothing is read back afterwards.
 */
package iotservice.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DlgEditGprs$18 implements ActionListener {
	final DlgEditGprs dialog;

	DlgEditGprs$18(DlgEditGprs dialog) {
		this.dialog = dialog;
    }
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		DlgVPathList vpathList = new DlgVPathList(this.dialog.getBounds(),this.dialog.device.status.mac);
		vpathList.setVisible(true);
	}
}

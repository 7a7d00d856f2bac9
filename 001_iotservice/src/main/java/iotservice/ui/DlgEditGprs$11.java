/*
 * Button handler that opens DlgRegistMode, prefilled with the current registration code and
 * product ID.
 */
package iotservice.ui;

import iotservice.ui.serial.DlgRegistMode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DlgEditGprs$11 implements ActionListener {
	final DlgEditGprs dialog;

	DlgEditGprs$11(DlgEditGprs dialog) {
		this.dialog = dialog;
    }
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		DlgRegistMode dlg = new DlgRegistMode(this.dialog.getBounds(), this.dialog.txtRegistCode.getText(), this.dialog.device.status.productID);
		dlg.setVisible(true);
		// isConfirm is read once setVisible returns; if it is not set, txtRegistCode keeps its old
		// text.
		if(dlg.isConfirm)
		{
			this.dialog.txtRegistCode.setText(dlg.registCode);
		}
	}
}

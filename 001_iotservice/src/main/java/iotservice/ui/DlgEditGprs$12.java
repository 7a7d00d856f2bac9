/*
 * Button handler that reuses DlgRegistMode to edit the socket heartbeat code. It opens with the
 * current txtSockHeartBeatCode text and product ID, and copies registCode back only when isConfirm
 * is set.
 */
package iotservice.ui;

import iotservice.ui.serial.DlgRegistMode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DlgEditGprs$12 implements ActionListener {
	final DlgEditGprs dialog;

	DlgEditGprs$12(DlgEditGprs dialog) {
		this.dialog = dialog;
    }
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		DlgRegistMode dlg = new DlgRegistMode(this.dialog.getBounds(), this.dialog.txtSockHeartBeatCode.getText(),
				this.dialog.device.status.productID);
		dlg.setVisible(true);
		if(dlg.isConfirm)
		{
			this.dialog.txtSockHeartBeatCode.setText(dlg.registCode);
		}
	}
}

/*
 * Completion callback for the socket save in DlgEditGprs$12$1. It first hides the Waiting view
 * shown before doSetConfig. Then state 0 commits newDev to the live device, hides the dialog and
 * updates status, state 8 keeps the dialog open, and other states hide it.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

class DlgEditGprs$12$1$1 implements JcmdCB {
	final private Device newDev;
	final DlgEditGprs$12$1 parent;

	DlgEditGprs$12$1$1(DlgEditGprs$12$1 dlgEditGprs$12$1, Device dev) {
		this.parent = dlgEditGprs$12$1;
		this.newDev = dev;
	}

	@Override
	public void cb(int state) {
		Waiting.hideView();
		if (state == 0) {
			this.parent.parent.dialog.device.copy(newDev);
			DlgEditGprs.sharedInstance().setVisible(false);
			DlgHelper.udpateDlgStatus(this.parent.parent.dialog.device);
		} else if (state != 8) {
			// state 8: leave the dialog open
			System.out.println("Update Do nothing!");
			DlgEditGprs.sharedInstance().setVisible(false);
		}

	}
}

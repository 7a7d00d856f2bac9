/*
 * Completion callback for the doSetConfig call in DlgEditGprs$11$1. State 0 copies newDev into the
 * live device, hides the shared dialog and passes the device to DlgHelper.udpateDlgStatus. State 8
 * does nothing, and any other state only hides the dialog.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

class DlgEditGprs$11$1$1 implements JcmdCB {
	final private Device newDev;
	final DlgEditGprs$11$1 parent;

	DlgEditGprs$11$1$1(DlgEditGprs$11$1 dlgEditGprs$11$1, Device dev) {
		this.parent = dlgEditGprs$11$1;
		this.newDev = dev;
	}

	@Override
	public void cb(int state) {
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

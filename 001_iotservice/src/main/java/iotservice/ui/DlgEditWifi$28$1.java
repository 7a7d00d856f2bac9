/*
 * Callback for a port-forward update. State 0 copies newDev into the dialog's live device. Any
 * other state logs the failure and shows a set-failed alert over DlgEditWifi.instance, leaving the
 * live device unchanged.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import util.Lang;

class DlgEditWifi$28$1 implements JcmdCB {
	final private Device newDev;
	final DlgEditWifi$28 parent;

	DlgEditWifi$28$1(DlgEditWifi$28 dlgEditWifi$28, Device dev) {
		this.parent = dlgEditWifi$28;
		this.newDev = dev;
	}

	@Override
	public void cb(int state) {
		if (state == 0) {
			this.parent.dialog.device.copy(newDev);

		} else {
			System.out.println("Update PortForward failed!");
			DlgAlert alert = new DlgAlert(DlgEditWifi.instance.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
			alert.setVisible(true);
		}

	}
}

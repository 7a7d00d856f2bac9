/*
 * Callback that, on err 0, refreshes the dialog with viewUpdate before hiding Waiting. On failure
 * it hides Waiting, shows a connection-failed alert suggesting a retry, and then closes the
 * dialog.
 */
package iotservice.ui;

import iotservice.device.jcmd.JcmdCB;

import util.Lang;

class DlgEditGprs$18$1 implements JcmdCB {
	final DlgEditGprs$18 parent;

	DlgEditGprs$18$1(DlgEditGprs$18 dlgEditGprs$18) {
		this.parent = dlgEditGprs$18;
    }
	
	@Override
	public void cb(int err) {
		if (err == 0)
		{
			this.parent.dialog.viewUpdate();
			
			Waiting.hideView();
		}
		else
		{
			DlgAlert alert = new DlgAlert(this.parent.dialog.getBounds(), 1, Lang.ALERTCONNFAILED[Lang.lang], Lang.ALERTDOAGAIN[Lang.lang], null);
			Waiting.hideView();
			alert.setVisible(true);
			this.parent.dialog.setVisible(false);
		}
		
	}


}

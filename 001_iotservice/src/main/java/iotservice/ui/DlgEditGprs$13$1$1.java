/*
 * Callback that acts only when err is 0: it shows an import-finished alert, then hides the shared
 * DlgEditGprs and any visible DlgStatus. A nonzero err leaves every window as it is.
 */
package iotservice.ui;

import iotservice.device.jcmd.JcmdCB;

import util.Lang;

class DlgEditGprs$13$1$1 implements JcmdCB {
	final DlgEditGprs$13$1 parent;

	DlgEditGprs$13$1$1(DlgEditGprs$13$1 dlgEditGprs$13$1) {
		this.parent = dlgEditGprs$13$1;
    }
	
	@Override
	public void cb(int err) {
		if(err == 0)
		{
			DlgAlert alert = new DlgAlert(this.parent.parent.dialog.getBounds(), 2, Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTIMPORTFINISHED[Lang.lang], null);
			alert.setVisible(true);
			DlgEditGprs.sharedInstance().setVisible(false);
			DlgStatus status = DlgStatus.sharedInstance();
			if((status != null) && status.isVisible())
			{
				status.setVisible(false);
			}
		}
	}


}

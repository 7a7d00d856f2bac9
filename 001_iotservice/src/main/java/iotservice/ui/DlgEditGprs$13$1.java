/*
 * Export completion callback that hides the Waiting view at once, then shows an information alert
 * reporting success for err 0 or failure for any other value.
 */
package iotservice.ui;

import iotservice.device.jcmd.JcmdCB;

import javax.swing.SwingUtilities;

import util.Lang;

class DlgEditGprs$13$1 implements JcmdCB {
	final DlgEditGprs$13 parent;

	DlgEditGprs$13$1(DlgEditGprs$13 dlgEditGprs$13) {
		this.parent = dlgEditGprs$13;
    }
	
	@Override
	public void cb(int err) {
		Waiting.hideView();
		// invokeLater builds the alert on the Swing event dispatch thread, whichever thread calls
		// cb.
		SwingUtilities.invokeLater(()->{
			if(err == 0)
			{
				DlgAlert alert = new DlgAlert(this.parent.dialog.getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.ALERTEXPORTOK[Lang.lang], null);
				alert.setVisible(true);
			}
			else
			{
				DlgAlert alert = new DlgAlert(this.parent.dialog.getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.ALERTEXPORTFAIL[Lang.lang], null);
				alert.setVisible(true);
			}
		});


	}
}

/*
 * Button handler that hides the editing dialog by calling setVisible(false) on the static
 * DlgEditGprs.instance.
 */
package iotservice.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DlgEditGprs$17 implements ActionListener {
	final DlgEditGprs dialog;

	DlgEditGprs$17(DlgEditGprs dialog) {
		this.dialog = dialog;
    }
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		DlgEditGprs.instance.setVisible(false);
	}


}

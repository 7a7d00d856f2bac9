/*
 * Handles the dialog's cancel action by hiding it, leaving action and the data holder unchanged.
 */
package iotservice.ui.group;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DlgGroupEdit$5 implements ActionListener {

	final DlgGroupEdit dlg;

	DlgGroupEdit$5(DlgGroupEdit dlgGroupEdit) {
		dlg = dlgGroupEdit;
	}

	public void actionPerformed(ActionEvent e) {
		dlg.setVisible(false);
	}
}

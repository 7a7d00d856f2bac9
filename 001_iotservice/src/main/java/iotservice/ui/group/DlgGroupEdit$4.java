/*
 * Handles the group dialog's confirm action. It copies the name, description and MAC list from the
 * dialog into the data holder's group, creating the group if it is null, then sets action to 1 and
 * hides the dialog.
 */
package iotservice.ui.group;

import iotservice.device.group.DevGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DlgGroupEdit$4 implements ActionListener {

	final DlgGroupEdit dlg;

	DlgGroupEdit$4(DlgGroupEdit dlgGroupEdit) {
		dlg = dlgGroupEdit;
	}

	public void actionPerformed(ActionEvent e) {
		if(DlgGroupEdit.getDataHolder(dlg).group == null)
			DlgGroupEdit.getDataHolder(dlg).group = new DevGroup();
		DlgGroupEdit.getDataHolder(dlg).group.name = DlgGroupEdit.getNameField(dlg)
				.getText();
		DlgGroupEdit.getDataHolder(dlg).group.descript = DlgGroupEdit
				.getDescriptField(dlg).getText();
		DlgGroupEdit.getDataHolder(dlg).group.macList = DlgGroupEdit.getMacList(dlg);
		dlg.action = 1;
		dlg.setVisible(false);
	}
}

/*
 * Item listener on a DlgEditGprs combo box that calls combDataTagEnChanged only for SELECTED
 * events, so deselection events are ignored.
 */
package iotservice.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DlgEditGprs$10 implements ItemListener {
	final DlgEditGprs dialog;

	DlgEditGprs$10(DlgEditGprs dlgEditGprs) {
		this.dialog = dlgEditGprs;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			this.dialog.combDataTagEnChanged();

		} 

	}
}

/*
 * Item listener that forwards only SELECTED events to combRegistModeChanged, so each combo change
 * makes a single call.
 */
package iotservice.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DlgEditGprs$9 implements ItemListener {
	final DlgEditGprs dialog;

	DlgEditGprs$9(DlgEditGprs gprs) {
		this.dialog = gprs;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			this.dialog.combRegistModeChanged();
		} 

	}


}

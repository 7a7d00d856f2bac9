/*
 * Item listener that calls combSecurityChanged on DlgEditGprs when an item becomes selected;
 * deselection events are ignored.
 */
package iotservice.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DlgEditGprs$13 implements ItemListener {
	final DlgEditGprs dialog;

	DlgEditGprs$13(DlgEditGprs dialog) {
		this.dialog = dialog;
    }
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			this.dialog.combSecurityChanged();

		} 

	}
}

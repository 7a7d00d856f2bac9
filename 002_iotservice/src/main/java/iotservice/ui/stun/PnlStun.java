/*
 * Base tab panel that pairs a key name (pnlName, which the dialog matches to find or remove its
 * tab) with a device id; its send, receive and focus hooks do nothing.
 */
package iotservice.ui.stun;

import javax.swing.JPanel;

public class PnlStun extends JPanel {
	private static final long serialVersionUID = 1L;
	
	public String pnlName;
	public String devId;
	
	public PnlStun(String name, int keyId, String devId) {
		this.pnlName = name;
		this.devId = devId;
	}

	public void addSendStr(byte[] b) {
		;
	}
	
	public void addRecvStr(byte[] b) {
		;
	}

	public void setFocus() {
		;
	}
	
}

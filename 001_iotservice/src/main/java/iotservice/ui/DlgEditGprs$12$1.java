/*
 * Alert callback for saving one socket, acting only on state 1. It clones the device and, when
 * sockHttpNew names the socket selected in comboSockName, merges its settings into that socket. It
 * then runs the local-port and protocol checks. Only if both pass does it apply dialog values,
 * show a Waiting view and send the config; DlgEditGprs$12$1$1 commits the clone on success. Any
 * other state only logs a cancel.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.setup.SockSetup;

import util.Lang;

class DlgEditGprs$12$1 implements DlgAlertCB {
	final DlgEditGprs$12 parent;

	DlgEditGprs$12$1(DlgEditGprs$12 dlgEditGprs$12) {
		this.parent = dlgEditGprs$12;
	}

	@Override
	public void cb(int state) {
		if (state == 1) {
			System.out.println("Alert Confirmed");
			Device newDev = Device.clone(this.parent.dialog.device);
			// The item selected in comboSockName names the socket being saved; it is cast to String.
			String sName = (String) this.parent.dialog.comboSockName.getSelectedItem();
			SockSetup sock = null;
			// Settings from sockHttpNew are copied only when it names the selected socket; otherwise
			// the clone's existing setup is used unchanged.
			if ((DlgEditGprs.sockHttpNew(this.parent.dialog) != null)&&(sName.equals(DlgEditGprs.sockHttpNew(this.parent.dialog).name)))
			{
				sock = newDev.findSockSetup(DlgEditGprs.sockHttpNew(this.parent.dialog).name);
				if (sock == null)
				{
					sock = new SockSetup(DlgEditGprs.sockHttpNew(this.parent.dialog).name, this.parent.dialog.device.status.productID);
					newDev.sockSetupList.add(sock);
				}
				if(sock != null)
				{
					// proto comes from the same combo as sName, so a copy method runs only when
					// the selected name also equals the protocol ignoring case. For example, name
					// and protocol both "MQTT" call copyMqtt, while name "s1" with protocol "MQTT"
					// copies nothing.
					String proto = (String) this.parent.dialog.comboSockName.getSelectedItem();
					if(sock != null && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase("HTTP") && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase(proto))
					{
						sock.copyHttp(DlgEditGprs.sockHttpNew(this.parent.dialog));

					}
					else if(sock != null && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase("WEBSOCKET") && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase(proto))
					{
						sock.copyWebsocket(DlgEditGprs.sockHttpNew(this.parent.dialog));

					}
					else if(sock != null && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase("MQTT") && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase(proto))
					{
						sock.copyMqtt(DlgEditGprs.sockHttpNew(this.parent.dialog));

					}
					else if(sock != null && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase("ALI-IOT") && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase(proto))
					{
						sock.copyAliiot(DlgEditGprs.sockHttpNew(this.parent.dialog));

					}		

				}
				
			}
			else
			{
				// When sockHttpNew is null or names another socket, the clone's existing setup is
				// used. sock stays null if none matches, and then the local-port check is skipped.
				sock = newDev.findSockSetup(sName);			
			}
			// A false result from checkLocalPort shows the same-local-port alert and stops before any
			// config is sent.
			if (sock != null &&  DlgEditGprs.checkLocalPort(this.parent.dialog, sock) == false) {

				// Type 1 alert with the same-local-port message; the return keeps the edit dialog
				// open, and nothing is sent to the device.
				DlgAlert alert = new DlgAlert(DlgEditGprs.sharedInstance().getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSAMELOCALPORT[Lang.lang], null);
				alert.setVisible(true);

				return;
			}	
			if (DlgEditGprs.checkProto2(this.parent.dialog, newDev) == false)
				return;

			DlgEditGprs.deviceUpdate(this.parent.dialog, newDev);
			// The Waiting view is placed from the dialog bounds and tagged with the device MAC;
			// DlgEditGprs$12$1$1 hides it when doSetConfig reports back.
			Waiting.showView(this.parent.dialog.getBounds(), 35000, DlgEditGprs.sharedInstance(), this.parent.dialog.device.status.mac);
			this.parent.dialog.device.doSetConfig(1000 * 10, new DlgEditGprs$12$1$1(this, newDev),newDev);

		} else {
			System.out.println("Alert Canceled");

		}

	}
}

/*
 * Alert callback that acts only on confirmation (state 1). It clones the dialog's device, merges
 * the pending settings from sockHttpNew into the matching socket, validates the clone with
 * checkProto2, applies dialog values with deviceUpdate and sends it with doSetConfig. The live
 * device is overwritten only later, in DlgEditGprs$11$1$1. Any other state just logs a cancel.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.setup.SockSetup;

class DlgEditGprs$11$1 implements DlgAlertCB {
	final DlgEditGprs$11 parent;

	DlgEditGprs$11$1(DlgEditGprs$11 dlgEditGprs$11) {
		this.parent = dlgEditGprs$11;
	}

	@Override
	public void cb(int state) {
		if (state == 1) {
			System.out.println("Alert Confirmed");
			// All edits go to this clone, so the live device is unchanged if checkProto2 fails or
			// the device rejects the config.
			Device newDev = Device.clone(this.parent.dialog.device);

			if (DlgEditGprs.sockHttpNew(this.parent.dialog) != null) {
				SockSetup sock = newDev.findSockSetup(DlgEditGprs.sockHttpNew(this.parent.dialog).name);
				// A socket that is not yet on the clone is created with the device's product ID
				// and appended to its list.
				if (sock == null)
				{
					sock = new SockSetup(DlgEditGprs.sockHttpNew(this.parent.dialog).name, this.parent.dialog.device.status.productID);
					newDev.sockSetupList.add(sock);
				}
				if(sock != null)
				{
					// The protocol is compared ignoring case, and only the copy method for that
					// protocol runs; any other protocol string leaves the socket as it was found
					// or created.
					if(sock != null && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase("HTTP"))
					{
						sock.copyHttp(DlgEditGprs.sockHttpNew(this.parent.dialog));

					}
					else if(sock != null && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase("WEBSOCKET"))
					{
						sock.copyWebsocket(DlgEditGprs.sockHttpNew(this.parent.dialog));

					}
					else if(sock != null && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase("MQTT"))
					{
						sock.copyMqtt(DlgEditGprs.sockHttpNew(this.parent.dialog));

					}
					else if(sock != null && DlgEditGprs.sockHttpNew(this.parent.dialog).protocol.equalsIgnoreCase("ALI-IOT"))
					{
						sock.copyAliiot(DlgEditGprs.sockHttpNew(this.parent.dialog));

					}

				}

			}
			// A false result from checkProto2 stops here, before deviceUpdate runs or any config is
			// sent.
			if (DlgEditGprs.checkProto2(this.parent.dialog, newDev) == false)
				return;
			DlgEditGprs.deviceUpdate(this.parent.dialog, newDev);

			// newDev is handed to the callback so it can be committed to the live device on a
			// state 0 result.
			this.parent.dialog.device.doSetConfig(10000, new DlgEditGprs$11$1$1(this, newDev), newDev);			

		} else {
			System.out.println("Alert Canceled");

		}

	}
}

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
		// Only state 1 (confirmed) builds and sends a config; any other state just logs.
		if (state == 1) {
			System.out.println("Alert Confirmed");
			// Edits go to a clone, so the shown device stays unchanged until the set-config
			// callback reports success.
			Device newDev = Device.clone(DlgEditGprs.access$2(DlgEditGprs$11.access$0(this.parent)));

			if (DlgEditGprs.access$8(DlgEditGprs$11.access$0(this.parent)) != null) {
				SockSetup sock = newDev.findSockSetup(DlgEditGprs.access$8(DlgEditGprs$11.access$0(this.parent)).name);
				// A socket missing from the clone is created and appended, so the copied settings
				// are sent.
				if (sock == null)
				{
					sock = new SockSetup(DlgEditGprs.access$8(DlgEditGprs$11.access$0(this.parent)).name, DlgEditGprs.access$2(DlgEditGprs$11.access$0(this.parent)).status.productID);
					newDev.sockSetupList.add(sock);
				}
				if(sock != null)
				{
					if(sock != null && DlgEditGprs.access$8(DlgEditGprs$11.access$0(this.parent)).protocol.equalsIgnoreCase("HTTP"))
					{
						sock.copyHttp(DlgEditGprs.access$8(DlgEditGprs$11.access$0(this.parent)));

					}
					else if(sock != null && DlgEditGprs.access$8(DlgEditGprs$11.access$0(this.parent)).protocol.equalsIgnoreCase("WEBSOCKET"))
					{
						sock.copyWebsocket(DlgEditGprs.access$8(DlgEditGprs$11.access$0(this.parent)));

					}
					else if(sock != null && DlgEditGprs.access$8(DlgEditGprs$11.access$0(this.parent)).protocol.equalsIgnoreCase("MQTT"))
					{
						sock.copyMqtt(DlgEditGprs.access$8(DlgEditGprs$11.access$0(this.parent)));

					}
					else if(sock != null && DlgEditGprs.access$8(DlgEditGprs$11.access$0(this.parent)).protocol.equalsIgnoreCase("ALI-IOT"))
					{
						sock.copyAliiot(DlgEditGprs.access$8(DlgEditGprs$11.access$0(this.parent)));

					}

				}

			}
			// A false result from access$16 stops here, before access$17 runs or any config is
			// sent.
			if (DlgEditGprs.access$16(DlgEditGprs$11.access$0(this.parent), newDev) == false)
				return;
			DlgEditGprs.access$17(DlgEditGprs$11.access$0(this.parent), newDev);

			DlgEditGprs.access$2(DlgEditGprs$11.access$0(this.parent)).doSetConfig(10000, new DlgEditGprs$11$1$1(this, newDev), newDev);			

		} else {
			System.out.println("Alert Canceled");

		}

	}
}

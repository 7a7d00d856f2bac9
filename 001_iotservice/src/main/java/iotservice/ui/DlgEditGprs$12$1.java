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
			// Edits go to a clone; the live device changes only when the set-config callback
			// reports state 0.
			Device newDev = Device.clone(DlgEditGprs.access$2(DlgEditGprs$12.access$0(this.parent)));
			// The item selected in access$5 names the socket being saved; it is cast to String.
			String sName = (String) DlgEditGprs.access$5(DlgEditGprs$12.access$0(this.parent)).getSelectedItem();
			SockSetup sock = null;
			// Settings from access$8 are copied only when it names the selected socket; otherwise
			// the clone's existing setup is used unchanged.
			if ((DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)) != null)&&(sName.equals(DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)).name)))
			{
				sock = newDev.findSockSetup(DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)).name);
				// A socket missing from the clone is created and appended so the copied settings
				// have a target.
				if (sock == null)
				{
					sock = new SockSetup(DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)).name, DlgEditGprs.access$2(DlgEditGprs$12.access$0(this.parent)).status.productID);
					newDev.sockSetupList.add(sock);
				}
				if(sock != null)
				{
					String proto = (String) DlgEditGprs$12.access$0(this.parent).comboSockName.getSelectedItem();
					// The copy also needs the protocol to match comboSockName's selection,
					// ignoring case; with no match the socket keeps its prior settings.
					if(sock != null && DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)).protocol.equalsIgnoreCase("HTTP") && DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)).protocol.equalsIgnoreCase(proto))
					{
						sock.copyHttp(DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)));

					}
					else if(sock != null && DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)).protocol.equalsIgnoreCase("WEBSOCKET") && DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)).protocol.equalsIgnoreCase(proto))
					{
						sock.copyWebsocket(DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)));

					}
					else if(sock != null && DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)).protocol.equalsIgnoreCase("MQTT") && DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)).protocol.equalsIgnoreCase(proto))
					{
						sock.copyMqtt(DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)));

					}
					else if(sock != null && DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)).protocol.equalsIgnoreCase("ALI-IOT") && DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)).protocol.equalsIgnoreCase(proto))
					{
						sock.copyAliiot(DlgEditGprs.access$8(DlgEditGprs$12.access$0(this.parent)));

					}		

				}
				
			}
			else
			{
				// May stay null, in which case the local-port check below is skipped.
				sock = newDev.findSockSetup(sName);			
			}
			// A false result from access$17 shows the same-local-port alert and stops before any
			// config is sent.
			if (sock != null &&  DlgEditGprs.access$17(DlgEditGprs$12.access$0(this.parent), sock) == false) {

				DlgAlert alert = new DlgAlert(DlgEditGprs.access$16().getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSAMELOCALPORT[Lang.lang], null);
				alert.setVisible(true);

				return;
			}	
			if (DlgEditGprs.access$18(DlgEditGprs$12.access$0(this.parent), newDev) == false)
				return;

			DlgEditGprs.access$19(DlgEditGprs$12.access$0(this.parent), newDev);
			Waiting.showView(DlgEditGprs$12.access$0(this.parent).getBounds(), 35000, DlgEditGprs.access$16(), DlgEditGprs.access$2(DlgEditGprs$12.access$0(this.parent)).status.mac);
			DlgEditGprs.access$2(DlgEditGprs$12.access$0(this.parent)).doSetConfig(1000 * 10, new DlgEditGprs$12$1$1(this, newDev),newDev);

		} else {
			System.out.println("Alert Canceled");

		}

	}
}

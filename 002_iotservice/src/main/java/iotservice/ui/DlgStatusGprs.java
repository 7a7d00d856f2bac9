/*
 * Adds the cellular rows to the status table of a GPort device: link state, signal quality, radio,
 * SIM readiness, module and SIM identifiers, phone number and firmware, plus longitude and
 * latitude when the product ID supports GPS. Each row is a two-element array holding a label and a
 * value read from device.status.
 */
package iotservice.ui;

import iotservice.device.DevType;
import iotservice.device.Device;

import java.awt.Rectangle;
import java.util.ArrayList;

import util.Lang;

/**
 * Status view for GPort (cellular) products: DlgStatus plus the cellular link, SIM identity and,
 * where supported, the GPS position.
 */
public class DlgStatusGprs extends DlgStatus {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the most recently constructed dialog; sharedInstance returns null until one has been
	 * built.
	 */
	private static DlgStatusGprs instance = null;

	public static DlgStatusGprs sharedInstance() {
		return instance;
	}

	public DlgStatusGprs(Rectangle bounds, String label, Device dev) {
		super(bounds, label, dev);
		instance = this;
	}

	@Override
	protected void addRows(ArrayList<String[]> rows) {
		// gsmConnect true shows the connected word and false the disconnected word.
		rows.add(new String[] { Lang.CELLSTATE[Lang.lang], device.status.gsmConnect ? Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang] });
		rows.add(new String[] { Lang.GSLQ[Lang.lang], "" + device.status.gslq });
		rows.add(new String[] { "Radio", device.status.radio });
		rows.add(new String[] { "SIM", device.status.simReady ? "Ready" : "Not ready" });
		rows.add(new String[] { Lang.MODULESN[Lang.lang], device.status.moduleSN });
		rows.add(new String[] { "ICCID", device.status.iccid });
		rows.add(new String[] { "IMEI", device.status.imei });
		rows.add(new String[] { "IMSI", device.status.imsi });
		rows.add(new String[] { Lang.PHONE[Lang.lang], device.status.cNum });
		rows.add(new String[] { Lang.GUARTFIRMWARE[Lang.lang], device.status.gver });
		// GPS support is decided from the product ID alone, so products without it get no position
		// rows.
		if (DevType.gpsSupport(device.status.productID)) {
			rows.add(new String[] { Lang.LONGITUDE[Lang.lang], "" + device.status.longitude });
			rows.add(new String[] { Lang.LATITUDE[Lang.lang], "" + device.status.latitude });
		}
	}
}

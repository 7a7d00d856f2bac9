/*
 * Adds three WiFi rows to the status table (mode, link state and RSSI), each as a label and value
 * pair read from device.status.
 */
package iotservice.ui;

import iotservice.device.Device;

import java.awt.Rectangle;
import java.util.ArrayList;

import util.Lang;

/**
 * Status view for WiFi products: DlgStatus plus the WiFi mode, link state and RSSI.
 */
public class DlgStatusWifi extends DlgStatus {
	private static final long serialVersionUID = 1L;
	/**
	 * Each constructor sets this, so sharedInstance returns the last dialog built, or null before
	 * any.
	 */
	private static DlgStatusWifi instance = null;

	public static DlgStatusWifi sharedInstance() {
		return instance;
	}

	public DlgStatusWifi(Rectangle bounds, String label, Device dev) {
		super(bounds, label, dev);
		instance = this;
	}

	@Override
	protected void addRows(ArrayList<String[]> rows) {
		rows.add(new String[] { "WiFi " + Lang.MODE[Lang.lang], device.status.wifiMode });
		rows.add(new String[] { "WiFi " + Lang.STATE[Lang.lang], device.status.wifiStatus });
		// The RSSI is numeric and is turned into text by string concatenation.
		rows.add(new String[] { "WiFi " + Lang.RSSI[Lang.lang], "" + device.status.wifiRssi });
	}
}

package iotservice.ui;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.firmware.FirmwareInfoManag;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import util.Lang;

/**
 * Renders the version column, whose cells hold "version#MAC". Only the version is shown; a module
 * older than the known firmware of its product (from the bridge or the firmware settings;
 * Device.checkVersion false) is shown in red, and one that is upgrading says so.
 */
public class VersionColRender extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	public VersionColRender() {
		// The firmware list of the firmware settings holds known versions too: load it now.
		FirmwareInfoManag.sharedIntance();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		String str = (value == null) ? "" : value.toString();
		String ver = str;
		String mac = "";
		int idx = str.lastIndexOf('#');
		if (idx >= 0) {
			ver = str.substring(0, idx);
			mac = str.substring(idx + 1);
		}
		Device dev = DevManager.sharedInstance().findDeviceByMac(mac);
		boolean old = (dev != null && !dev.checkVersion());
		if (dev != null && (dev.upgrading || dev.upgradingWeb || dev.upgrading4G))
			ver += " (" + (dev.upgradingWeb ? Lang.UPGRADINGWEB[Lang.lang] : Lang.UPGRADING[Lang.lang]) + ")";
		super.getTableCellRendererComponent(table, ver, isSelected, hasFocus, row, column);
		setForeground(old ? Color.RED : (isSelected ? table.getSelectionForeground() : table.getForeground()));
		setToolTipText(old ? Lang.NEWVERSION[Lang.lang] + ": " + DevType.getNowAppVer(dev.status.productID) : null);
		return this;
	}
}

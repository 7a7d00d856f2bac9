/*
 * Checks that VersionColRender splits a "version#MAC" cell, shows only the version part, and
 * colours it red when that MAC's device is behind the version registered for its product in
 * DevType. The two devices are added to DevManager under the MACs used in the cells and are
 * removed in finally.
 */
package iotservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Test;

public class VersionColRenderTest {

	/** A module older than the known firmware of its product is shown in red; an up-to-date one is not. */
	@Test
	public void olderVersionMarked() {
		// The test needs 1.36.9 to count as older than 1.36.20. That holds when parts are compared
		// as numbers (9 < 20) but not as text ("9" > "2").
		DevType.setNewAppVer("HF5111B", "1.36.20");
		Device old = new Device();
		old.status.mac = "F0FE6B2A0D01";
		old.status.productID = "HF5111B";
		old.status.swVer = "1.36.9";
		Device now = new Device();
		now.status.mac = "F0FE6B2A0D02";
		now.status.productID = "HF5111B";
		now.status.swVer = "1.36.20";
		DevManager devMan = DevManager.sharedInstance();
		devMan.addDevice(old);
		devMan.addDevice(now);
		try {
			// A one-cell table only gives the renderer a table to render into.
			JTable table = new JTable(1, 1);
			VersionColRender render = new VersionColRender();
			Component c = render.getTableCellRendererComponent(table, "1.36.9#F0FE6B2A0D01", false, false, 0, 0);
			assertEquals("1.36.9", ((JLabel) c).getText());
			assertEquals(Color.RED, c.getForeground());
			c = render.getTableCellRendererComponent(table, "1.36.20#F0FE6B2A0D02", false, false, 0, 0);
			assertEquals("1.36.20", ((JLabel) c).getText());
			assertNotEquals(Color.RED, c.getForeground());
		} finally {
			devMan.removeDeviceByMac("F0FE6B2A0D01");
			devMan.removeDeviceByMac("F0FE6B2A0D02");
		}
	}
}

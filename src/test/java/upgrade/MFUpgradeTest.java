package upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import iotservice.ui.DlgAlert;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;

import org.junit.Test;

/**
 * The batch upgrade window's auto upgrade: it takes the products shown and ticked for the chosen
 * type, and the firmware picked for them.
 */
public class MFUpgradeTest {

	private static Object field(MFUpgrade frame, String name) throws Exception {
		Field f = MFUpgrade.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(frame);
	}

	/** turns auto upgrade on as its checkbox does; an alert (a refused entry) fails the step */
	private static void autoOn(final MFUpgrade frame) throws Exception {
		final Method setUpgrade = MFUpgrade.class.getDeclaredMethod("setUpgrade", boolean.class);
		setUpgrade.setAccessible(true);
		Thread t = new Thread(() -> {
			try {
				setUpgrade.invoke(frame, true);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		t.join(3000);
		assertFalse("auto upgrade refused with an alert", t.isAlive());
	}

	@Test
	public void autoUpgradeTakesTheShownProductsAndTheirFirmware() throws Exception {
		DBFirmware.dbFile = new File(Files.createTempDirectory("mfupgrade").toFile(), "upgrade.db").getPath();
		DBFirmware.createTable();
		DBResult.createTable();
		DBFirmware.insert("E20-PIN", "", "app", "3.1", "app_3.1.bin");
		DBFirmware.insert("HF-C", "", "app", "4.2", "app_4.2.bin");
		ProfProd pp = ProfProd.sharedInstance();
		pp.compProdList.put("TWO", new String[] { "E20-PIN", "HF-B" });
		pp.compProdList.put("ONE", new String[] { "HF-C" });
		pp.compProdList.put("NOFW", new String[] { "HF-D" });
		UpDeviceList list = UpDeviceList.sharedInstance();
		MFUpgrade frame = new MFUpgrade(new Rectangle(0, 0, 1024, 768));
		try {
			JComboBox<?> type = (JComboBox<?>) field(frame, "combProductType");
			JComboBox<?> firmware = (JComboBox<?>) field(frame, "combFirmware");

			// a product name that holds a "-"
			type.setSelectedItem("TWO");
			assertEquals("E20-PIN-3.1", firmware.getSelectedItem());
			autoOn(frame);
			assertEquals("E20-PIN", list.destType);
			assertEquals("3.1", list.destVersion);

			// a type with fewer products: the hidden, still ticked HF-B is not taken
			list.upgradeType = new ArrayList<String>();
			type.setSelectedItem("ONE");
			autoOn(frame);
			assertEquals(Arrays.asList("HF-C"), list.upgradeType);
			assertEquals("HF-C", list.destType);

			// a type without firmware leaves none of the last type picked
			type.setSelectedItem("NOFW");
			assertNull(firmware.getSelectedItem());
		} finally {
			list.setAutoStop(false);
			list.upgradeType = new ArrayList<String>();
			pp.compProdList.remove("TWO");
			pp.compProdList.remove("ONE");
			pp.compProdList.remove("NOFW");
			for (Window w : Window.getWindows()) {
				if (w instanceof DlgAlert)
					w.dispose();
			}
			frame.dispose();
		}
	}
}

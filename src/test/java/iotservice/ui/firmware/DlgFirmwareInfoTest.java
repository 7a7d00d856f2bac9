/*
 * Checks that the firmware settings dialog refuses an entry with an ftp URL and stores one with an
 * http URL. The stored entry goes both into the shared FirmwareInfoManag and into
 * data/firmware.json under the work home. It then checks that a device of that product on an older
 * version fails checkVersion. The settings file is backed up first and restored in finally, so the
 * test leaves disk and manager as it found them.
 */
package iotservice.ui.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iotservice.device.Device;
import iotservice.device.firmware.FirmwareInfoManag;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import util.EUtil;
import util.Lang;

public class DlgFirmwareInfoTest {

	/**
	 * An entry saved in the firmware settings is the product's firmware (file kept), and a module of
	 * that product with an older version then counts as out of date (Device.checkVersion).
	 */
	@Test
	public void savedFirmwareKeptAndOlderModuleMarked() throws Exception {
		File file = new File(EUtil.getWorkHome() + "/data/firmware.json");
		// Backup of the shared settings file, because doAdd writes to the same file the
		// application uses.
		File saved = File.createTempFile("firmware", ".bak");
		boolean existed = file.exists();
		if (existed)
			Files.copy(file.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		FirmwareInfoManag fiMan = FirmwareInfoManag.sharedIntance();
		Device dev = new Device();
		dev.status.productID = "HF5122";
		dev.status.swVer = "2.1.10";
		try {
			DlgFirmwareInfo dlg = new DlgFirmwareInfo(new Rectangle(0, 0, 800, 600));
			dlg.combType.setSelectedItem("HF5122");
			dlg.txtVersion.setText("2.1.12");
			dlg.txtUrl.setText("ftp://127.0.0.1/app_2.1.12.bin");
			// On refusal doAdd returns the alert text and stores nothing; on success it returns
			// null, as the next step shows.
			assertEquals(Lang.CHECKURL[Lang.lang], dlg.doAdd());
			assertNull(fiMan.findByDevType("HF5122"));

			String url = "http://127.0.0.1:18080/FWUpgrade/HF5122/app_2.1.12.bin";
			dlg.txtUrl.setText(url);
			assertNull(dlg.doAdd());
			// The lowercase lookup shows that findByDevType matches the product regardless of
			// case.
			assertEquals(url, fiMan.findByDevType("hf5122").url);
			assertTrue(new String(Files.readAllBytes(file.toPath()), "utf-8").contains("app_2.1.12.bin"));
			// 2.1.10 is below the saved 2.1.12, so the device counts as out of date.
			assertFalse("the older module of the product is marked", dev.checkVersion());
		} finally {
			// The entry is removed from the singleton manager, since restoring the file alone
			// would leave it in memory for later tests.
			fiMan.remove("HF5122");
			if (existed)
				Files.copy(saved.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				file.delete();
			saved.delete();
		}
	}
}

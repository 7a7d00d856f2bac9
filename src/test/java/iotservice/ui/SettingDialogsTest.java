/*
 * Round-trips the scan list dialog and the software settings dialog through the settings files
 * under res/, and checks DlgAddDevice's MAC parsing. backup() copies a file to a temporary copy,
 * and restore() copies it back and deletes the copy. Each test wraps its work in these two calls
 * and re-runs init() afterwards, so the singletons match the restored file again.
 */
package iotservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iotservice.main.Prof;
import iotservice.main.ScanListProf;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Settings dialogs save what was entered, and the settings classes read it back. The settings
 * files of the repository (res/) are kept and put back afterwards.
 */
public class SettingDialogsTest {
	static final Rectangle BOUNDS = new Rectangle(0, 0, 800, 600);

	/**
	 * REPLACE_EXISTING is needed because createTempFile has already created the empty target.
	 */
	static File backup(String path) throws Exception {
		File saved = File.createTempFile("res", ".bak");
		Files.copy(new File(path).toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return saved;
	}

	static void restore(File saved, String path) throws Exception {
		Files.copy(saved.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
		saved.delete();
	}

	@Test
	public void scanListSavedAndReloaded() throws Exception {
		File saved = backup(ScanListProf.SCANLIST_FILE);
		ScanListProf scanProf = ScanListProf.sharedInstance();
		try {
			scanProf.scanList = new ArrayList<String>(Arrays.asList("127.0.0.5"));
			DlgScanList dlg = new DlgScanList(BOUNDS);
			assertTrue(dlg.listModel.contains("127.0.0.5"));
			dlg.listModel.removeElement("127.0.0.5");
			dlg.listModel.addElement("127.0.0.77");
			dlg.listModel.addElement("127.0.0.78");
			dlg.doSave();
			// The list is emptied in memory so that init() must read it back from the saved file.
			scanProf.scanList = new ArrayList<String>();
			scanProf.init();
			// The removed entry is gone and the two added entries keep their order.
			assertEquals(Arrays.asList("127.0.0.77", "127.0.0.78"), scanProf.scanList);
		} finally {
			restore(saved, ScanListProf.SCANLIST_FILE);
			scanProf.init();
		}
	}

	@Test
	public void softwareSettingSavedAndReadBackByProf() throws Exception {
		File saved = backup(Prof.PROF_FILE);
		Prof prof = Prof.sharedInstance();
		try {
			prof.init();
			DlgSoftwareSetting dlg = new DlgSoftwareSetting(BOUNDS);
			dlg.txtZone.setText("zone-7");
			dlg.txtServPort.setText("18999");
			// The addresses are typed with ";" and Prof returns them joined with ",".
			dlg.txtMailTo.setText("ops@localhost;duty@localhost");
			assertTrue(dlg.doSave());
			// These fields are cleared so that the values checked below come from the file through
			// init().
			prof.zone = "";
			prof.dalnoVelPort = 0;
			prof.remove("MAIL_TO");
			prof.init();
			assertEquals("zone-7", prof.zone);
			assertEquals(18999, prof.dalnoVelPort);
			assertEquals("ops@localhost,duty@localhost", prof.getProperty("MAIL_TO"));
		} finally {
			restore(saved, Prof.PROF_FILE);
			prof.init();
		}
	}

	@Test
	public void addDeviceMacsNormalisedAndBadEntryRejected() {
		// Colons, dashes, lower case and newline, comma or semicolon separators are all accepted.
		// ac:cf:23:00:00:01 becomes ACCF23000001, and the dashed repeat of …02 appears only once.
		assertEquals(Arrays.asList("ACCF23000001", "ACCF23000002"),
				DlgAddDevice.parseMacs("ac:cf:23:00:00:01\nACCF23000002, AC-CF-23-00-00-02;"));
		// A 5-digit entry makes the whole input null; it is not simply skipped.
		assertNull(DlgAddDevice.parseMacs("ACCF23000001 12345"));
		// A blank input gives an empty, non-null list.
		assertFalse(DlgAddDevice.parseMacs(" ").size() > 0);
	}
}

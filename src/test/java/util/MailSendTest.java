/*
 * Checks that a module going offline sends exactly one alarm mail. The test starts a simulated
 * local module and an SMTP sink process that stores each received mail as an .eml file, then
 * points the Prof mail settings at the sink. Once the scan has found the module, the simulator is
 * stopped and the module's last answer is dated back by one timeout. The test waits until the
 * device is marked offline, then counts the stored mails naming the MAC, expecting one. In finally
 * the processes are stopped, the mail settings are put back, and the mail folder is emptied and
 * deleted.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static iotservice.StandIns.firstLine;
import static iotservice.StandIns.localModules;
import static iotservice.StandIns.waitDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.main.Prof;

public class MailSendTest {
	private static final String IP = "127.0.0.80";
	private static final String MAC = "F0FE6B500080";

	/**
	 * A local module found by the scan falls silent; DevManager's timeout check marks it offline
	 * and one alarm mail naming it goes through SMTP to the stand-in server, which stores it.
	 */
	@Test
	public void offlineModuleSendsOneAlarmMail() throws Exception {
		Process sim = localModules(new JSONArray().put(new JSONObject().put("ip", IP).put("type", "EW11").put("mac", MAC)
				.put("version", "1.3.5")), true);
		File dir = Files.createTempDirectory("mail").toFile();
		// Port 0 lets the sink pick a free port, which it reports on its first output line.
		Process smtp = new ProcessBuilder("python3", "stubs/smtp_sink.py", "--port", "0", "--dir", dir.getPath())
				.redirectErrorStream(true).start();
		Prof prof = Prof.sharedInstance();
		String[] keys = { "MAIL_SMTP_HOST", "MAIL_SMTP_PORT", "MAIL_FROM", "MAIL_TO", "MAIL_USER" };
		String[] saved = new String[keys.length];
		try {
			String first = firstLine(smtp);
			assertTrue(first, first.startsWith("LISTENING "));
			for (int i = 0; i < keys.length; i++)
				saved[i] = prof.getProperty(keys[i]);
			prof.setProperty("MAIL_SMTP_HOST", "127.0.0.1");
			// substring(10) drops the ten characters of "LISTENING ", so "LISTENING 2525" gives
			// "2525".
			prof.setProperty("MAIL_SMTP_PORT", first.substring(10).trim());
			prof.setProperty("MAIL_FROM", "iot@localhost");
			// The two recipients separated by ";" come back as a comma-separated envelope list, as
			// checked below.
			prof.setProperty("MAIL_TO", "ops@localhost;duty@localhost");
			prof.setProperty("MAIL_USER", "");

			Device dev = waitDevice(MAC);
			assertNotNull("module found by the scan", dev);
			assertTrue(dev.isLocal && dev.isOnline);

			// the module falls silent; instead of waiting out its timeout, its last answer is dated back
			sim.destroy();
			sim.waitFor();
			Thread.sleep(500);
			// Subtracting the product's local timeout makes the last answer a full timeout old, so
			// the next check marks the device offline.
			dev.lastLocalTime -= DevType.getLocalTimeout(dev.status.productID);
			// Waits up to 5 s in 100 ms steps.
			for (int i = 0; i < 50 && dev.isOnline; i++)
				Thread.sleep(100);
			assertFalse("marked offline", dev.isOnline || dev.isLocal);

			// Waits up to 10 s for the first mail.
			for (int i = 0; i < 100 && mails(dir).isEmpty(); i++)
				Thread.sleep(100);
			Thread.sleep(1000); // later ticks send no repeat
			List<MimeMessage> mails = mails(dir);
			assertEquals("alarm mails stored by the SMTP stand-in", 1, mails.size());
			MimeMessage msg = mails.get(0);
			assertEquals("ops@localhost, duty@localhost", msg.getHeader("X-Envelope-To", null));
			assertTrue(msg.getSubject(), msg.getSubject().contains("IOTService"));
			assertTrue(msg.getContent().toString(), msg.getContent().toString().contains(MAC));
		} finally {
			sim.destroy();
			smtp.destroy();
			smtp.waitFor();
			for (int i = 0; i < keys.length; i++) {
				// A key that was unset before is removed rather than set to null.
				if (saved[i] == null)
					prof.remove(keys[i]);
				else
					prof.setProperty(keys[i], saved[i]);
			}
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
	}

	/* the stored mails naming the module (other modules of a shared run may time out meanwhile) */
	private static List<MimeMessage> mails(File dir) throws Exception {
		List<MimeMessage> list = new ArrayList<MimeMessage>();
		for (File f : dir.listFiles()) {
			if (!f.getName().endsWith(".eml"))
				continue;
			InputStream in = new FileInputStream(f);
			// The stored file is parsed as a MIME message with no mail session.
			MimeMessage msg = new MimeMessage(null, in);
			if (msg.getContent().toString().contains(MAC))
				list.add(msg);
			in.close();
		}
		return list;
	}
}

package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

import iotservice.main.Prof;

public class MailSendTest {

	/** An offline alarm goes through SMTP to the stand-in server, which stores it. */
	@Test
	public void alarmMailReachesSmtpServer() throws Exception {
		File dir = Files.createTempDirectory("mail").toFile();
		Process p = new ProcessBuilder("python3", "stubs/smtp_sink.py", "--port", "0", "--dir", dir.getPath())
				.redirectErrorStream(true).start();
		Prof prof = Prof.sharedInstance();
		String[] keys = { "MAIL_SMTP_HOST", "MAIL_SMTP_PORT", "MAIL_FROM", "MAIL_TO", "MAIL_USER" };
		String[] saved = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			saved[i] = prof.getProperty(keys[i]);
		try {
			String first = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			assertTrue(first, first != null && first.startsWith("LISTENING "));
			prof.setProperty("MAIL_SMTP_HOST", "127.0.0.1");
			prof.setProperty("MAIL_SMTP_PORT", first.substring(10).trim());
			prof.setProperty("MAIL_FROM", "iot@localhost");
			prof.setProperty("MAIL_TO", "ops@localhost;duty@localhost");
			prof.setProperty("MAIL_USER", "");

			assertTrue(MailSend.sendNow("IOTService Alarm, ServId=S1", "Device (ACCF23000001) is offline!"));

			File[] mails = dir.listFiles((d, n) -> n.endsWith(".eml"));
			assertEquals(1, mails.length);
			String text = new String(Files.readAllBytes(mails[0].toPath()), "utf-8");
			assertTrue(text, text.contains("X-Envelope-To: ops@localhost, duty@localhost"));
			assertTrue(text, text.contains("Subject: IOTService Alarm, ServId=S1"));
			assertTrue(text, text.contains("ACCF23000001"));

			prof.setProperty("MAIL_TO", "");
			assertFalse(MailSend.sendNow("no recipient", "x"));
		} finally {
			p.destroy();
			p.waitFor();
			for (int i = 0; i < keys.length; i++) {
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
}

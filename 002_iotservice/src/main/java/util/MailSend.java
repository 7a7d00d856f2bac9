package util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import iotservice.main.Prof;

/**
 * Alarm mail (e.g. a device gone offline). The SMTP server and the addresses are keys of the
 * service settings (res/iotservice.properties): MAIL_SMTP_HOST, MAIL_SMTP_PORT, MAIL_FROM,
 * MAIL_TO (comma-separated; blank means no mail is sent), and MAIL_USER / MAIL_PASSWORD when
 * the server wants a login.
 */
public class MailSend {
	private static Logger logger = Logger.getLogger(MailSend.class);

	/** Sends the mail in the background, so the caller (a timer or the network thread) goes on. */
	public static void send(final String subject, final String content) {
		new Thread("MailSend") {
			public void run() {
				sendNow(subject, content);
			}
		}.start();
	}

	/** Sends the mail and waits for the server; false when no mail went out. */
	public static boolean sendNow(String subject, String content) {
		Prof prof = Prof.sharedInstance();
		String to = prof.getProperty("MAIL_TO", "").trim();
		if (to.isEmpty()) {
			logger.info("No MAIL_TO set, mail not sent: " + subject);
			return false;
		}
		String host = prof.getProperty("MAIL_SMTP_HOST", "127.0.0.1").trim();
		String port = prof.getProperty("MAIL_SMTP_PORT", "2525").trim();
		String from = prof.getProperty("MAIL_FROM", "iotservice@localhost").trim();
		final String user = prof.getProperty("MAIL_USER", "").trim();
		final String pwd = prof.getProperty("MAIL_PASSWORD", "");

		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "10000");
		Authenticator auth = null;
		if (!user.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, pwd);
				}
			};
		}
		try {
			MimeMessage msg = new MimeMessage(Session.getInstance(props, auth));
			msg.setFrom(new InternetAddress(from));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ',')));
			msg.setSubject(subject, "UTF-8");
			msg.setText(content, "UTF-8");
			msg.setSentDate(new Date());
			Transport.send(msg);
			logger.info("Mail sent to " + to + ": " + subject);
			return true;
		} catch (MessagingException e) {
			logger.error("Mail to " + to + " failed: " + e.getMessage());
			return false;
		}
	}
}

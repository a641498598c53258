/*
 * Sends one message per Mail block. Each message uses an SMTP session built from that block's Host
 * and Port and the block's From, To and Subject. The summary text is the first part and each
 * existing log follows as an attachment. Authentication is used only when both AuthUser and
 * AuthPass are present. A failure with one block is printed to standard error, and the remaining
 * blocks are still tried.
 */
import com.internationalnetwork.util.conf.ConfigurationDirective;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Mails a run's summary, with its logs attached, once for each Mail block of the Copy operation.
 */
public class TransmitMail {

	private final ConfigurationDirective[] mail;

	public TransmitMail(final ConfigurationDirective[] mail) {
		this.mail = mail;
	}

	public void sendMail(final String body, final Path log, final Path errorLog) {
		for (ConfigurationDirective conf : mail) {
			try {
				Properties props = new Properties();
				props.put("mail.smtp.host", conf.getAtom("Host", 0));
				props.put("mail.smtp.port", conf.getAtom("Port", 0));
				String user = conf.getAtom("AuthUser", 0);
				String pass = conf.getAtom("AuthPass", 0);
				// The property holds "true" or "false", matching the choice of Transport.send
				// overload below.
				props.put("mail.smtp.auth", String.valueOf(user != null && pass != null));
				MimeMessage message = new MimeMessage(Session.getInstance(props));
				message.setFrom(new InternetAddress(conf.getAtom("From", 0)));
				// The String form of setRecipients parses the To value as an address list.
				message.setRecipients(Message.RecipientType.TO, conf.getAtom("To", 0));
				message.setSubject(conf.getAtom("Subject", 0));
				MimeMultipart parts = new MimeMultipart();
				MimeBodyPart text = new MimeBodyPart();
				text.setText(body);
				parts.addBodyPart(text);
				// The order is the log first, then the error log.
				for (Path attachment : new Path[] { log, errorLog }) {
					// A log that could not be written is left out
					if (attachment != null && Files.exists(attachment)) {
						MimeBodyPart file = new MimeBodyPart();
						file.attachFile(attachment.toFile());
						parts.addBodyPart(file);
					}
				}
				message.setContent(parts);
				if (user != null && pass != null) {
					Transport.send(message, user, pass);
				} else {
					Transport.send(message);
				}
			} catch (MessagingException | IOException e) {
				// Nothing is rethrown, so the caller cannot tell whether a message went out.
				System.err.println("TransmitMail:  " + e);
			}
		}
	}
}

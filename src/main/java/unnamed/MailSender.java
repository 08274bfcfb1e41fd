/*
 * Sends one plain-text mail with optional attachments over SMTP, using the given properties both
 * for the session and for the server host. The message is built in full first, then one transport
 * connects with the given credentials and sends it to every TO and CC address.
 */
package unnamed;

import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public final class MailSender {
	public static void sendMail(final Properties props, final String from,
			final String to, final String cc, final String subjectText,
			final String bodyText, final String username,
			final String password, final List<EmailAttachment> attachments)
			throws MessagingException {
		// Session.getDefaultInstance hands back one shared session per JVM, so properties passed
		// on later calls do not replace the first ones.
		try {
			// get the default Session
			Session session = Session.getDefaultInstance(props);
			// create a message
			Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));

			// to must not be null; a comma-separated list gives one TO recipient per piece.
			String[] dests = to.split(",");
			for (int i = 0; i < dests.length; i++) {
				msg.addRecipient(Message.RecipientType.TO, new InternetAddress(
						dests[i]));
			}

			if (cc != null) {
				dests = cc.split(",");
				for (int i = 0; i < dests.length; i++) {
					msg.addRecipient(Message.RecipientType.CC,
							new InternetAddress(dests[i]));
				}
			}

			msg.setSubject(subjectText);
			Multipart multi = new MimeMultipart();
			MimeBodyPart textBodyPart = new MimeBodyPart();
			// The text part comes first; attachments follow in list order.
			textBodyPart.setContent(bodyText, "text/plain");
			multi.addBodyPart(textBodyPart);
 
			if (attachments != null) {
				for (int i = 0; i < attachments.size(); i++) {
					EmailAttachment attachment = attachments.get(i);
					MimeBodyPart bp = new MimeBodyPart();
					bp.setFileName(attachment.fileName);
					bp.setContent(attachment.content, attachment.contentType);
					multi.addBodyPart(bp);
				}
			}

			msg.setContent(multi);
			// Updates the headers from the content before sending.
			msg.saveChanges();
			Transport transport = session.getTransport("smtp");
			transport
					.connect(props.getProperty("mail.smtp.host"), username, password);
			transport.sendMessage(msg, msg.getAllRecipients());
			transport.close();
		} catch (MessagingException e) {
			throw e;
		}
	}
}

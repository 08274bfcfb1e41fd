package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

class MailSenderTest {

    @Test
    void sendsAMessageWithAnAttachmentToEveryRecipient() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            Properties props = new Properties();
            props.setProperty("mail.smtp.host", "127.0.0.1");
            props.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
            EmailAttachment log = new EmailAttachment();
            log.fileName = "error.log";
            log.content = "java.lang.IllegalStateException: boom";
            log.contentType = "text/plain";

            MailSender.sendMail(props, "user@desk.example", "support@vendor.example,dev@vendor.example",
                    "cc@vendor.example", "Bug report", "See the attached log.", null, null, List.of(log));

            assertTrue(smtp.waitForIncomingEmail(5000, 3));
            MimeMessage[] received = smtp.getReceivedMessages();
            assertEquals(3, received.length);
            MimeMessage m = received[0];
            assertEquals("Bug report", m.getSubject());
            assertEquals("user@desk.example", m.getFrom()[0].toString());
            assertEquals(2, m.getRecipients(jakarta.mail.Message.RecipientType.TO).length);
            Multipart parts = (Multipart) m.getContent();
            assertEquals(2, parts.getCount());
            assertEquals("See the attached log.", GreenMailUtil.getBody(parts.getBodyPart(0)).trim());
            assertEquals("error.log", parts.getBodyPart(1).getFileName());
            assertEquals("java.lang.IllegalStateException: boom", String.valueOf(parts.getBodyPart(1).getContent()).trim());
        } finally {
            smtp.stop();
        }
    }
}

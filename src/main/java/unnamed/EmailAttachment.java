package unnamed;

/**
 * A file attached to a mail that MailSender sends.
 */
public class EmailAttachment {

    /** The file name the receiver sees. */
    public String fileName;

    /** The content: a String of text, sent with the MIME type below (e.g. "text/plain"). */
    public Object content;

    /** The MIME type of the content. */
    public String contentType;
}

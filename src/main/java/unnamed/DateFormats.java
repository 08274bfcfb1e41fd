package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

/**
 * The date formats of the program's logs and files.
 */
public final class DateFormats {

    public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final String FILE_DATE_PATTERN = "yyyy-MM-dd";

    private DateFormats() {
    }

    /** A log time stamp, such as 2024-05-01 13:45:00. */
    public static String format(Date date) {
        return new SimpleDateFormat(TIMESTAMP_PATTERN).format(date);
    }

    /** The date as used in file names, such as 2024-05-01. */
    public static String formatFileDate(Date date) {
        return new SimpleDateFormat(FILE_DATE_PATTERN).format(date);
    }

    /** The date format of inventory dumps, in UTC: 2012-03-16T22:22:47.123Z. */
    public static final String DUMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    /** Writes a date of an inventory dump; {@link #parseDate(String)} reads it back. */
    public static String formatDate(Date date) {
        return utc(DUMP_PATTERN).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return utc(DUMP_PATTERN).parse(text.trim());
    }

    /** A compact UTC date, such as 20120316T222247Z. */
    public static Date parseUtcDate(String text) throws ParseException {
        return utc("yyyyMMdd'T'HHmmss'Z'").parse(text.trim());
    }

    /** An ISO 8601 date with a zone, such as 2012-03-16T22:22:47.221Z or 2012-03-16T23:22:47+01:00. */
    public static Date parseIsoDate(String text) throws ParseException {
        try {
            return Date.from(OffsetDateTime.parse(text.trim()).toInstant());
        } catch (DateTimeParseException e) {
            throw new ParseException("Not an ISO 8601 date: " + text, e.getErrorIndex());
        }
    }

    /** Decodes Base64 text (line breaks are allowed). */
    public static byte[] decodeToBytes(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}

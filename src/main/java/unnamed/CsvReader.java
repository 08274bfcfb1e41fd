package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma separated records; a quoted field may hold commas, doubled quotes and line breaks.
 */
public class CsvReader {
    private final Reader reader;
    private int pushedBack = -2;

    public CsvReader(Reader reader) {
        this.reader = reader;
    }

    private int read() throws IOException {
        if (pushedBack != -2) {
            int c = pushedBack;
            pushedBack = -2;
            return c;
        }
        return reader.read();
    }

    /** The fields of the next record, or null at the end of the input. */
    public String[] readRecord() throws IOException {
        int c = read();
        if (c < 0) {
            return null;
        }
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (; c >= 0; c = read()) {
            if (quoted) {
                if (c == '"') {
                    int next = read();
                    if (next == '"') {
                        field.append('"');
                    } else {
                        quoted = false;
                        pushedBack = next;
                    }
                } else {
                    field.append((char) c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                break;
            } else if (c == '\r') {
                int next = read();
                if (next != '\n') {
                    pushedBack = next;
                }
                break;
            } else {
                field.append((char) c);
            }
        }
        if (quoted) {
            throw new IOException("Unterminated quoted field at the end of the input");
        }
        fields.add(field.toString());
        return fields.toArray(new String[fields.size()]);
    }

    public void close() throws IOException {
        reader.close();
    }
}

package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A config document: a list of entries, stored one a line as "name TAB type TAB sub type"
 * (backslash, tab and line breaks escaped as \\ \t \n \r).
 */
public class ConfigDocument {
    private final List<ConfigEntry> entries = new ArrayList<ConfigEntry>();

    public List<ConfigEntry> getEntries() {
        return entries;
    }

    public void addEntry(ConfigEntry entry) {
        entries.add(entry);
    }

    /**
     * Writes the document to the stream and closes it.
     */
    public void write(OutputStream out) throws IOException {
        try (Writer w = new OutputStreamWriter(out)) {
            for (ConfigEntry e : entries) {
                w.write(escape(e.getName()) + '\t' + escape(e.getType()) + '\t' + escape(e.getSubType()) + '\n');
            }
        }
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }
}

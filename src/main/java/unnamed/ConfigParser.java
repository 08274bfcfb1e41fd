package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads config documents written by ConfigDocument.write.
 */
public final class ConfigParser {
    private static ConfigValidator validator = null;

    private ConfigParser() {
    }

    public static ConfigDocument createDocument() {
        return new ConfigDocument();
    }

    public static void setValidator(ConfigValidator v) {
        validator = v;
    }

    /**
     * Parses the document and closes the reader. With validate, a malformed line fails with an IOException;
     * without, missing fields are read as empty.
     */
    public static ConfigDocument parse(Reader reader, boolean validate) throws IOException {
        ConfigValidator v = validate ? (validator != null ? validator : new ConfigValidator()) : null;
        ConfigDocument doc = createDocument();
        try (BufferedReader in = new BufferedReader(reader)) {
            String line;
            int n = 0;
            while ((line = in.readLine()) != null) {
                n++;
                if (line.isEmpty()) {
                    continue;
                }
                String[] f = split(line);
                if (v != null) {
                    v.validate(f, n);
                }
                doc.addEntry(new ConfigEntry(f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : ""));
            }
        }
        return doc;
    }

    private static String[] split(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\t') {
                fields.add(sb.toString());
                sb.setLength(0);
            } else if (c == '\\' && i + 1 < line.length()) {
                char e = line.charAt(++i);
                sb.append(e == 't' ? '\t' : e == 'n' ? '\n' : e == 'r' ? '\r' : e);
            } else {
                sb.append(c);
            }
        }
        fields.add(sb.toString());
        return fields.toArray(new String[fields.size()]);
    }
}

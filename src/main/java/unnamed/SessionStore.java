package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WinSCP session file (WinSCP.ini): its [sections] with their key=value lines. WinSCP
 * percent-encodes section names and values (My%20Site, C:%5CUsers); they are decoded here.
 */
public class SessionStore {

    /** The sections of the file, in file order. */
    public final Sections entries = new Sections();

    public SessionStore(File file, String encoding) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding))) {
            SessionEntry section = null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.replace("\uFEFF", "").trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = new SessionEntry(decode(line.substring(1, line.length() - 1)));
                    entries.items.add(section);
                } else if (section != null && line.indexOf('=') > 0 && !line.startsWith(";")) {
                    int eq = line.indexOf('=');
                    section.values.put(line.substring(0, eq).trim(), decode(line.substring(eq + 1).trim()));
                }
            }
        }
    }

    /** %XX sequences (UTF-8 bytes) to characters; other text is kept. */
    static String decode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hex = c == '%' && i + 2 < s.length() ? hex(s, i + 1) : -1;
            if (hex >= 0) {
                bytes.write(hex);
                i += 2;
                continue;
            }
            if (bytes.size() > 0) {
                b.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                bytes.reset();
            }
            b.append(c);
        }
        if (bytes.size() > 0) {
            b.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return b.toString();
    }

    private static int hex(String s, int i) {
        int hi = Character.digit(s.charAt(i), 16), lo = Character.digit(s.charAt(i + 1), 16);
        return hi < 0 || lo < 0 ? -1 : hi * 16 + lo;
    }

    /** The list of sections. */
    public static class Sections {
        public final List<Object> items = new ArrayList<Object>();
    }

    /** One [section]: its name and values. */
    public static class SessionEntry {

        public final String name;

        final Map<String, String> values = new HashMap<String, String>();

        SessionEntry(String name) {
            this.name = name;
        }

        public String getString(String key, String def) {
            String value = values.get(key);
            return value == null ? def : value;
        }

        public int getInt(String key, int def) {
            return ArgUtil.parseInt(values.get(key), def);
        }
    }
}

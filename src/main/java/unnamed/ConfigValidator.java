package unnamed;

import java.io.IOException;

/**
 * Checks the lines of a config document: three fields, name and type not empty.
 */
public class ConfigValidator {
    public ConfigValidator() {
    }

    void validate(String[] fields, int line) throws IOException {
        if (fields.length != 3) {
            throw new IOException("line " + line + ": expected name, type and sub type, found " + fields.length + " fields");
        }
        if (fields[0].isEmpty() || fields[1].isEmpty()) {
            throw new IOException("line " + line + ": " + (fields[0].isEmpty() ? "name" : "type") + " is empty");
        }
    }
}

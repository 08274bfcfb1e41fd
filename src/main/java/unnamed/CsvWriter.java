package unnamed;

/**
 * Writes one line of separated values; a field holding the separator, a quote or a line break is quoted.
 */
public class CsvWriter {
    private final char separator;

    public CsvWriter() {
        this(',');
    }

    public CsvWriter(char separator) {
        this.separator = separator;
    }

    public String toCsv(String[] fields) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                line.append(separator);
            }
            String field = fields[i] == null ? "" : fields[i];
            if (field.indexOf(separator) >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0) {
                line.append('"').append(field.replace("\"", "\"\"")).append('"');
            } else {
                line.append(field);
            }
        }
        return line.toString();
    }
}

package unnamed;

/**
 * A byte range of a file, "first-last" (both inclusive), stored as the option "ri".
 */
public final class FileRange {
    public final long start;
    public final long end;

    public FileRange(long start, long end) {
        if (start < 0 || end < start) throw new IllegalArgumentException("Invalid range: " + start + "-" + end);
        this.start = start;
        this.end = end;
    }

    public FileRange(String spec) {
        int dash = (spec == null) ? -1 : spec.indexOf('-');
        if (dash <= 0) throw new IllegalArgumentException("Invalid range: " + spec);
        this.start = Long.parseLong(spec.substring(0, dash).trim());
        this.end = Long.parseLong(spec.substring(dash + 1).trim());
        if (start < 0 || end < start) throw new IllegalArgumentException("Invalid range: " + spec);
    }

    public long length() {
        return end - start + 1;
    }

    public String toSpec() {
        return start + "-" + end;
    }
}

package unnamed;

/**
 * Permissions of a remote file in the Unix manner (owner/group/others, read/write/execute),
 * as edited by PermissionDialog and sent by a CHMOD job. Storage clients subclass it for
 * their own access rules.
 */
public class FileAttributes implements Cloneable {

    public static final int READ = 4, WRITE = 2, EXECUTE = 1;

    /** Permission bits, e.g. 0644. */
    public int mode;

    public FileAttributes() {
        this(0644);
    }

    public FileAttributes(int mode) {
        this.mode = mode & 0777;
    }

    /** Parses octal text ("755") or a listing ("rwxr-xr-x", with or without the type letter). */
    public static FileAttributes parse(String text) {
        text = text.trim();
        if (text.matches("[0-7]{3,4}")) {
            return new FileAttributes(Integer.parseInt(text, 8));
        }
        if (text.length() == 10) {
            text = text.substring(1);
        }
        if (text.length() != 9) {
            throw new IllegalArgumentException("Not a permission: " + text);
        }
        int m = 0;
        for (int i = 0; i < 9; i++) {
            if (text.charAt(i) != '-') {
                m |= 1 << (8 - i);
            }
        }
        return new FileAttributes(m);
    }

    public boolean isSet(int who, int bit) {
        return (mode & (bit << (3 * (2 - who)))) != 0;
    }

    public void set(int who, int bit, boolean on) {
        int b = bit << (3 * (2 - who));
        mode = on ? (mode | b) : (mode & ~b);
    }

    /** The octal form, e.g. "644". */
    public String getOctal() {
        return String.format("%03o", mode);
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((FileAttributes) o).mode == mode;
    }

    public int hashCode() {
        return mode;
    }

    /** The listing form, e.g. "rw-r--r--". */
    public String toString() {
        StringBuilder b = new StringBuilder(9);
        String letters = "rwxrwxrwx";
        for (int i = 0; i < 9; i++) {
            b.append((mode & (1 << (8 - i))) != 0 ? letters.charAt(i) : '-');
        }
        return b.toString();
    }
}

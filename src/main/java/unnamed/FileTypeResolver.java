package unnamed;

/** File name helpers. */
public final class FileTypeResolver {
    private FileTypeResolver() {
    }

    /** The file name without its extension ("1371234567890.cfq" -> "1371234567890"). */
    public static String normalize(String fileName) {
        if (fileName == null) return null;
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}

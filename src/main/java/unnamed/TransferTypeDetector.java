package unnamed;

/**
 * Tells whether a file type is in one of the extension lists of the filter settings.
 */
public final class TransferTypeDetector {
    /** The priority extensions: such files go before the others of a batch added to the queue. */
    public static final TransferTypeDetector PRIORITY = new TransferTypeDetector();

    private TransferTypeDetector() {
    }

    /** @param fileType the file's extension, without the dot */
    public boolean matches(String fileType) {
        if (fileType == null || fileType.length() == 0) return false;
        for (Object ext : FilterSettings.getInstance().getPriorityFilter()) {
            String e = String.valueOf(ext).trim();
            if (e.startsWith("*.")) e = e.substring(2);
            else if (e.startsWith(".")) e = e.substring(1);
            if (e.equalsIgnoreCase(fileType)) return true;
        }
        return false;
    }
}

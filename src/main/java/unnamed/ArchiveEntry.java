package unnamed;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One archive of a Glacier vault as the local inventory knows it.
 */
public class ArchiveEntry {
    /** Key of the archive inside its vault (read from its description). */
    public String path;
    public String archiveId;
    public long size;
    public Date lastModified;
    public Date creationDate;
    /** SHA-256 tree hash of the archive (hex). */
    public String checksum;
    public int revision;
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();

    public void setPath(String path) {
        this.path = path;
    }

    public void putMetadata(String name, String value) {
        metadata.put(name, value);
    }

    @SuppressWarnings("rawtypes")
    public Map metadata() {
        return metadata;
    }
}

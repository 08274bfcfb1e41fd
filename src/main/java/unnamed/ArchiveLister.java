package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The local Glacier inventories: one GlacierInventory per user, endpoint and vault, kept as a dump in the config
 * folder (glacier/USER@ENDPOINT/VAULT.csv) and listed like a folder tree.
 */
public class ArchiveLister {
    private static final ArchiveLister instance = new ArchiveLister();
    private final Map<String, GlacierInventory> inventories = new HashMap<String, GlacierInventory>();

    public static ArchiveLister getInstance() {
        return instance;
    }

    private static String safe(String name) {
        return String.valueOf(name).replaceAll("[^A-Za-z0-9._@-]", "_");
    }

    private static File dumpFile(SiteInfo si, String endpoint, String vault) {
        File dir = new File(new File(AppPaths.getConfigDir(), "glacier"), safe(si.getUser() + "@" + endpoint));
        return new File(dir, safe(vault) + ".csv");
    }

    /** The inventory of the vault, read from its dump the first time. */
    public synchronized GlacierInventory getInventory(SiteInfo si, String endpoint, String vault) {
        String key = si.getUser() + "@" + endpoint + "/" + vault;
        GlacierInventory inventory = inventories.get(key);
        if (inventory == null) {
            inventory = new GlacierInventory();
            File dump = dumpFile(si, endpoint, vault);
            if (dump.isFile()) {
                inventory.loadDump(si, dump);
            }
            inventories.put(key, inventory);
        }
        return inventory;
    }

    /** Replaces the vault's inventory by the output of an inventory retrieval job (Glacier CSV) and saves it. */
    public synchronized boolean loadSnapshot(SiteInfo si, String endpoint, String vault, File csvFile) {
        GlacierInventory inventory = new GlacierInventory();
        if (!inventory.loadCsvSnapshot(si, csvFile)) {
            return false;
        }
        inventories.put(si.getUser() + "@" + endpoint + "/" + vault, inventory);
        save(si, endpoint, vault, inventory);
        return true;
    }

    private static void save(SiteInfo si, String endpoint, String vault, GlacierInventory inventory) {
        File dump = dumpFile(si, endpoint, vault);
        dump.getParentFile().mkdirs();
        inventory.save(dump);
    }

    /** The archives directly under the prefix (their key holds no separator after it). */
    public synchronized List<ArchiveEntry> listEntries(SiteInfo si, String endpoint, String vault, String prefix, char sep) {
        String p = prefix == null ? "" : prefix;
        List<ArchiveEntry> result = new ArrayList<ArchiveEntry>();
        for (Map.Entry<String, ArchiveEntry> e : getInventory(si, endpoint, vault).archives.tailMap(p).entrySet()) {
            if (!e.getKey().startsWith(p)) {
                break;
            }
            if (e.getKey().indexOf(sep, p.length()) < 0) {
                result.add(e.getValue());
            }
        }
        return result;
    }

    /** The sub-folder prefixes directly under the prefix, each ending with the separator. */
    public synchronized List<String> listPrefixes(SiteInfo si, String endpoint, String vault, String prefix, char sep) {
        String p = prefix == null ? "" : prefix;
        TreeSet<String> result = new TreeSet<String>();
        for (String key : getInventory(si, endpoint, vault).archives.tailMap(p).keySet()) {
            if (!key.startsWith(p)) {
                break;
            }
            int index = key.indexOf(sep, p.length());
            if (index >= 0) {
                result.add(key.substring(0, index + 1));
            }
        }
        return new ArrayList<String>(result);
    }

    public synchronized ArchiveEntry findEntry(SiteInfo si, String endpoint, String vault, String key) {
        return getInventory(si, endpoint, vault).archives.get(AbstractStorageProvider.normalizeKey(key));
    }

    /** Adds an archive to the vault's inventory and saves the inventory. */
    public synchronized void putEntry(SiteInfo si, String endpoint, String vault, String key, ArchiveEntry entry) {
        GlacierInventory inventory = getInventory(si, endpoint, vault);
        inventory.addEntry(key, entry);
        save(si, endpoint, vault, inventory);
    }
    // ---- the clock and the transfer log (QueueTableModel) ----

    /** The current time of the queue (schedules, recovery file names, log file names). */
    public Date currentDate() {
        return new Date();
    }

    /** An upload to an archive (Glacier) site, read from a transfer log line. */
    public static class Entry {
        public String siteName;
        String path;
        long size;
        Map<String, String> metadata = new HashMap<String, String>();
    }

    /**
     * Reads a line of the transfer log (TransferJob.toLogLine).
     * @param metadataParser splits the metadata column into its "key=value" fields
     * @return the entry of an upload to an archive site, otherwise null
     */
    public Entry parseLogLine(String csvLine, CsvParser metadataParser) {
        try {
            String[] v = new CsvParser().parseLine(csvLine);
            if (v == null || v.length < TransferJob.LOG_COL_MAX) {
                return null;
            }
            String direction = v[TransferJob.LOG_COL_DIRECTION];
            if (!direction.startsWith(TransferJob.LOG_DIRECTION_UPLOAD) || !direction.contains("glacier")) {
                return null;
            }
            Entry entry = new Entry();
            entry.siteName = v[TransferJob.LOG_COL_TGT_SITE];
            entry.path = v[TransferJob.LOG_COL_TGT_PATH];
            entry.size = ArgUtil.parseLong(v[TransferJob.LOG_COL_LENGTH], 0);
            if (v[TransferJob.LOG_COL_METADATA].length() > 0) {
                for (String field : metadataParser.parseLine(v[TransferJob.LOG_COL_METADATA])) {
                    int eq = field.indexOf('=');
                    if (eq > 0) {
                        entry.metadata.put(field.substring(0, eq).trim().toLowerCase(), field.substring(eq + 1).trim());
                    }
                }
            }
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /** The endpoint of the named site, or "" when there is no such site. */
    public String endpointOf(String siteName) {
        SiteInfo si = AppContext.getInstance().findSite(siteName);
        return (si == null || si.getEndpoint() == null) ? "" : si.getEndpoint();
    }

    /** Adds the archive of an upload entry ("/vault/key") to the local inventory of its vault. */
    public static void addToInventory(Entry entry, String endpoint) {
        SiteInfo si = AppContext.getInstance().findSite(entry.siteName);
        String path = entry.path.startsWith("/") ? entry.path.substring(1) : entry.path;
        int slash = path.indexOf('/');
        String archiveId = entry.metadata.get("archiveid");
        if (si == null || slash <= 0 || archiveId == null) {
            return;
        }
        ArchiveEntry archive = new ArchiveEntry();
        archive.setPath(path.substring(slash + 1));
        archive.archiveId = archiveId;
        archive.size = entry.size;
        archive.lastModified = getInstance().currentDate();
        getInstance().putEntry(si, endpoint, path.substring(0, slash), archive.path, archive);
    }
}

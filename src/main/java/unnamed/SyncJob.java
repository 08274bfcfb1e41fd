package unnamed;

import java.util.HashMap;

/**
 * A synchronization between two folders. The options are kept with the item and edited in SyncJobDialog.
 */
public class SyncJob extends TransferJob {
    /** Boolean options, in the order of BOOLEAN_OPTIONS. */
    static final String[] BOOLEAN_OPTIONS = {OPTION_INCLUDE_SUB_DIR, OPTION_FOLLOW_SYM_LINKS, OPTION_IS_CASE_SENSITIVE,
            OPTION_ASYMMETRIC_MIRROR, OPTION_MIRROR_DIR, OPTION_DELETE_UNNECESSARY, OPTION_COMPARE_CONTENT,
            OPTION_IGNORE_DATE, OPTION_OVERWRITE_WHEN_MIRROR, OPTION_IS_FILTER_LAST_MODIFIED, OPTION_SYNC_LOCAL_FXP};
    static final String[] BOOLEAN_LABELS = {"Include subfolders", "Follow symbolic links", "Case sensitive",
            "Asymmetric mirror", "Mirror folders", "Delete unnecessary files", "Compare content",
            "Ignore date", "Overwrite when mirroring", "Filter by last modified", "Copy between sites through local"};

    public boolean[] flags = new boolean[BOOLEAN_OPTIONS.length];
    public String includeMask = "";
    public String excludeMask = "";
    public int lastModifiedCount = 0;
    /** Unit of lastModifiedCount, as Schedule.intervalType. */
    public int lastModifiedType = 1;

    public SyncJob() {
        type = EXTENSION_SYNC;
        flags[0] = true;
    }

    @Override
    protected void applyOptions(HashMap<?, ?> optionMap) {
        super.applyOptions(optionMap);
        for (int i = 0; i < BOOLEAN_OPTIONS.length; i++) {
            flags[i] = ArgUtil.parseBoolean((String) optionMap.get(BOOLEAN_OPTIONS[i]), flags[i]);
        }
        includeMask = ArgUtil.toText((String) optionMap.get(OPTION_INCLUDE_MASK), "");
        excludeMask = ArgUtil.toText((String) optionMap.get(OPTION_EXCLUDE_MASK), "");
        lastModifiedCount = ArgUtil.parseInt((String) optionMap.get(OPTION_LAST_MODIFIED_INTERVAL_COUNT), 0);
        lastModifiedType = ArgUtil.parseInt((String) optionMap.get(OPTION_LAST_MODIFIED_INTERVAL_TYPE), 1);
    }

    @Override
    public String getOptionsString() {
        String options = super.getOptionsString();
        for (int i = 0; i < BOOLEAN_OPTIONS.length; i++) {
            options += (options.length() > 0 ? "," : "") + BOOLEAN_OPTIONS[i] + "=" + (flags[i] ? "T" : "F");
        }
        options += "," + OPTION_INCLUDE_MASK + "=" + JobAttributes.quote(includeMask)
                + "," + OPTION_EXCLUDE_MASK + "=" + JobAttributes.quote(excludeMask)
                + "," + OPTION_LAST_MODIFIED_INTERVAL_COUNT + "=" + lastModifiedCount
                + "," + OPTION_LAST_MODIFIED_INTERVAL_TYPE + "=" + lastModifiedType;
        return options;
    }
}

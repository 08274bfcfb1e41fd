package unnamed;

import java.util.Date;
import java.util.HashMap;

/**
 * A download from an archive (Glacier) site: a retrieval job is started, polled until it is done, then downloaded.
 */
public class GlacierJob extends TransferJob {
    /** Retrieval tiers, indexed by retrievalTier (chosen in RestoreDialog). */
    public static final String[] TIERS = {"Standard", "Expedited", "Bulk"};

    public short glacierStatus = GLACIER_STATUS_NOT_STARTED;
    public boolean inventoryRetrieval = false;
    public String jobId = null;
    public Date jobCreationDate = null;
    public Date lastCheckDate = null;
    public short retrievalTier = 0;

    public GlacierJob() {
        type = EXTENSION_GLACIER_DOWNLOAD;
    }

    public String getTier() {
        return (retrievalTier >= 0 && retrievalTier < TIERS.length) ? TIERS[retrievalTier] : TIERS[0];
    }

    /** Forgets the retrieval job, so that a new one is started. */
    public void resetRetrieval() {
        glacierStatus = GLACIER_STATUS_NOT_STARTED;
        jobId = null;
        jobCreationDate = null;
        lastCheckDate = null;
    }

    @Override
    protected void applyOptions(HashMap<?, ?> optionMap) {
        super.applyOptions(optionMap);
        jobId = ArgUtil.toText((String) optionMap.get(OPTION_GLACIER_JOB_ID), null);
        glacierStatus = ArgUtil.toShort((String) optionMap.get(OPTION_GLACIER_JOB_STATUS_CODE), GLACIER_STATUS_NOT_STARTED);
        long created = ArgUtil.parseLong((String) optionMap.get(OPTION_GLACIER_JOB_CREATION_DATE), 0L);
        jobCreationDate = created > 0 ? new Date(created) : null;
        long checked = ArgUtil.parseLong((String) optionMap.get(OPTION_GLACIER_LAST_CHECK_DATE), 0L);
        lastCheckDate = checked > 0 ? new Date(checked) : null;
        inventoryRetrieval = ArgUtil.parseBoolean((String) optionMap.get(OPTION_GLACIER_INVENTORY_RETRIEVAL), false);
        retrievalTier = ArgUtil.toShort((String) optionMap.get(OPTION_GLACIER_RETRIEVAL_TIER), (short) 0);
    }

    @Override
    public String getOptionsString() {
        String options = super.getOptionsString();
        options += (options.length() > 0 ? "," : "") + OPTION_GLACIER_JOB_STATUS_CODE + "=" + glacierStatus;
        if (jobId != null) options += "," + OPTION_GLACIER_JOB_ID + "=" + JobAttributes.quote(jobId);
        if (jobCreationDate != null) options += "," + OPTION_GLACIER_JOB_CREATION_DATE + "=" + jobCreationDate.getTime();
        if (lastCheckDate != null) options += "," + OPTION_GLACIER_LAST_CHECK_DATE + "=" + lastCheckDate.getTime();
        if (inventoryRetrieval) options += "," + OPTION_GLACIER_INVENTORY_RETRIEVAL + "=T";
        if (retrievalTier != 0) options += "," + OPTION_GLACIER_RETRIEVAL_TIER + "=" + retrievalTier;
        return options;
    }
}

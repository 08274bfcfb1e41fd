package unnamed;

import java.util.HashMap;

/** A copy between two sites through a local temporary file ("Site-local-site"). */
public class LocalFxpJob extends TransferJob {
    public short retrievalTier = 0;

    public LocalFxpJob() {
        type = EXTENSION_LOCAL_FXP;
    }

    @Override
    protected void applyOptions(HashMap<?, ?> optionMap) {
        super.applyOptions(optionMap);
        retrievalTier = ArgUtil.toShort((String) optionMap.get(OPTION_GLACIER_RETRIEVAL_TIER), (short) 0);
    }

    @Override
    public String getOptionsString() {
        String options = super.getOptionsString();
        if (retrievalTier == 0) return options;
        return options + (options.length() > 0 ? "," : "") + OPTION_GLACIER_RETRIEVAL_TIER + "=" + retrievalTier;
    }
}

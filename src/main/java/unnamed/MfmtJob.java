package unnamed;

import java.util.HashMap;

/** Sets the modification time of the source file (MFMT). */
public class MfmtJob extends TransferJob {
    public long timestamp = 0;

    public MfmtJob() {
        type = EXTENSION_MFMT;
    }

    @Override
    protected void applyOptions(HashMap<?, ?> optionMap) {
        super.applyOptions(optionMap);
        timestamp = ArgUtil.parseLong((String) optionMap.get(OPTION_MFMT), 0L);
    }

    @Override
    public String getOptionsString() {
        String options = super.getOptionsString();
        return options + (options.length() > 0 ? "," : "") + OPTION_MFMT + "=" + timestamp;
    }
}

package unnamed;

import java.util.HashMap;

/** One part of a multipart upload; its group's representative is the MultipartPlan. */
public class MultiPartChildJob extends TransferJob {
    public int partIndex = -1;
    /** Checksum (ETag or tree hash) of the uploaded part, null until uploaded. */
    public String checksum = null;

    public MultiPartChildJob() {
        type = EXTENSION_MULTI_UPLOAD_CHILD;
    }

    @Override
    protected void applyOptions(HashMap<?, ?> optionMap) {
        super.applyOptions(optionMap);
        partIndex = ArgUtil.parseInt((String) optionMap.get(OPTION_MULTI_UPLOAD_PART_INDEX), -1);
        checksum = ArgUtil.toText((String) optionMap.get(OPTION_MULTI_UPLOAD_CHECKSUM), null);
    }

    @Override
    public String getOptionsString() {
        String options = super.getOptionsString();
        options += (options.length() > 0 ? "," : "") + OPTION_MULTI_UPLOAD_PART_INDEX + "=" + partIndex;
        if (checksum != null) options += "," + OPTION_MULTI_UPLOAD_CHECKSUM + "=" + JobAttributes.quote(checksum);
        return options;
    }
}

package unnamed;

import java.util.HashMap;

/** A download split into ranged parts that are merged at the end. */
public class MultiDownloadParentJob extends TransferJob {
    public long partSize = 0;
    public long fileLength = 0;

    public MultiDownloadParentJob() {
        type = EXTENSION_MULTI_DOWNLOAD_PARENT;
    }

    @Override
    protected void applyOptions(HashMap<?, ?> optionMap) {
        super.applyOptions(optionMap);
        partSize = ArgUtil.parseLong((String) optionMap.get(OPTION_MULTI_DOWNLOAD_PART_SIZE), 0L);
        fileLength = ArgUtil.parseLong((String) optionMap.get(OPTION_MULTI_DOWNLOAD_FILE_LENGTH), 0L);
    }

    @Override
    public String getOptionsString() {
        String options = super.getOptionsString();
        return options + (options.length() > 0 ? "," : "") + OPTION_MULTI_DOWNLOAD_PART_SIZE + "=" + partSize
                + "," + OPTION_MULTI_DOWNLOAD_FILE_LENGTH + "=" + fileLength;
    }
}

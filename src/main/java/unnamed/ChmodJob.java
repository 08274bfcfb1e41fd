package unnamed;

import java.util.HashMap;

/** Changes the permissions of the source (CHMOD). */
public class ChmodJob extends TransferJob {
    /** 5 = apply the permission to each object itself, the only supported value. */
    public int inheritanceType = 5;
    public FileAttributes permission = null;
    public boolean recursive = false;

    public ChmodJob() {
        type = EXTENSION_TYPE_CHMOD;
    }

    @Override
    protected void applyOptions(HashMap<?, ?> optionMap) {
        super.applyOptions(optionMap);
        inheritanceType = ArgUtil.parseInt((String) optionMap.get(OPTION_PERMISSION_INHERITANCE), 5);
        recursive = ArgUtil.parseBoolean((String) optionMap.get(OPTION_RECURSIVE), false);
        String mode = ArgUtil.toText((String) optionMap.get(OPTION_CHMOD_PERMISSION), null);
        if (mode != null) {
            try {
                permission = FileAttributes.parse(mode);
            } catch (IllegalArgumentException e) {
                status = STATUS_FAIL;
                errorMessage = e.getMessage();
            }
        }
    }

    @Override
    public String getOptionsString() {
        String options = super.getOptionsString();
        options += (options.length() > 0 ? "," : "") + OPTION_PERMISSION_INHERITANCE + "=" + inheritanceType;
        if (recursive) options += "," + OPTION_RECURSIVE + "=T";
        if (permission != null) options += "," + OPTION_CHMOD_PERMISSION + "=" + permission.getOctal();
        return options;
    }
}

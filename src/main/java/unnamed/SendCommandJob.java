package unnamed;

import java.util.HashMap;

/** Sends a raw command to the site of the source. */
public class SendCommandJob extends TransferJob {
    public String command = "";

    public SendCommandJob() {
        type = EXTENSION_SEND_COMMAND;
    }

    @Override
    protected void applyOptions(HashMap<?, ?> optionMap) {
        super.applyOptions(optionMap);
        if (optionMap.containsKey(OPTION_COMMAND)) command = (String) optionMap.get(OPTION_COMMAND);
    }

    @Override
    public String getOptionsString() {
        String options = super.getOptionsString();
        return options + (options.length() > 0 ? "," : "") + OPTION_COMMAND + "=" + JobAttributes.quote(command);
    }
}

package dalrinex.common;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Command-line parts shared by the starts: the configuration folder option.
 */
public final class Commander {

    private Commander() {
    }

    /** -configDir dir: the folder of the settings, logs and queues (a path with spaces may come unquoted). */
    public static Option configDirOption() {
        OptionBuilder.withArgName("configDir");
        OptionBuilder.withLongOpt("configDir");
        OptionBuilder.withDescription("Configuration directory");
        OptionBuilder.hasArgs();
        return OptionBuilder.create("configDir");
    }

    /** The values of the option joined with a space, as the words of an unquoted path; null when not given. */
    public static String joinOptionValues(CommandLine cmd, String name) {
        String[] values = cmd.getOptionValues(name);
        return values == null ? null : String.join(" ", values);
    }
}

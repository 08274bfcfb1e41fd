package unnamed;

/**
 * One entry of a ConfigDocument: name, type and sub type.
 */
public class ConfigEntry {
    private final String name;
    private final String type;
    private final String subType;

    public ConfigEntry(String name, String type, String subType) {
        this.name = name;
        this.type = type;
        this.subType = subType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }
}

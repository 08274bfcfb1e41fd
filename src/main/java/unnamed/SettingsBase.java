package unnamed;

/** Marker of settings interfaces. */
public interface SettingsBase {
}

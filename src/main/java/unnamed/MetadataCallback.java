package unnamed;

/** Carries the connection a MetadataVisitor works through, and the object that asked for the change. */
public class MetadataCallback {
    public CopyTarget client;

    public MetadataCallback(Object owner) {
    }
}

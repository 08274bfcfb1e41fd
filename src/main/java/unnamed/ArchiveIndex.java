package unnamed;

import java.io.IOException;
import java.util.TreeMap;

/**
 * Archives by key, sorted by key.
 */
public class ArchiveIndex<K, V> extends TreeMap<K, V> {
    private static final long serialVersionUID = 1L;

    /** Gives every value to the visitor, in key order. */
    public void visit(ArchiveVisitor visitor) throws IOException {
        for (V value : values()) {
            visitor.accept(value);
        }
    }
}

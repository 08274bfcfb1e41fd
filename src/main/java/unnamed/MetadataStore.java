package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The paths whose metadata a MetadataVisitor changed. */
public class MetadataStore {
    final List<String> updated = new ArrayList<String>();

    public synchronized void add(String path) {
        updated.add(path);
    }
}

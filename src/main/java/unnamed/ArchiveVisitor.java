package unnamed;

import java.io.IOException;

/**
 * Visits the entries of an ArchiveIndex.
 */
public interface ArchiveVisitor {
    void accept(Object entry) throws IOException;
}

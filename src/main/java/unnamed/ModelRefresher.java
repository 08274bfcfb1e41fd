package unnamed;

/**
 * Told by ListTableModel when the list under it changes.
 */
public interface ModelRefresher {
    void invalidate();

    void refresh();
}

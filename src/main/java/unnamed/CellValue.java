package unnamed;

/**
 * Column class of ListTableModel: each cell holds the whole list element, a renderer registered for this class
 * picks what to show.
 */
public final class CellValue {
    private CellValue() {
    }
}

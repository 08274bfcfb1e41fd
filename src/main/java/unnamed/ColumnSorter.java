package unnamed;

/**
 * Sort state of a table: the sorted column and the direction, which a second click on the same column reverses.
 */
public class ColumnSorter {
    private final int[] unsortable;
    int column = -1;
    boolean ascending = true;

    /** @param unsortable model columns that are not sorted on a click */
    public ColumnSorter(int[] unsortable) {
        this.unsortable = unsortable == null ? new int[0] : unsortable;
    }

    /** Registers a click on a model column; false if the column is not sortable. */
    public boolean toggle(int col) {
        for (int c : unsortable) {
            if (c == col) return false;
        }
        ascending = (col == column) ? !ascending : true;
        column = col;
        return true;
    }
}

package unnamed;

/** Row heights and cell spans of a table whose rows can stretch over several columns. */
public interface RowSpanProvider {

    /** Relative height of the row (1 = normal). */
    int getRowHeight(int row);

    /** The column whose cell covers column col in the row (0 = the first cell spans the row). */
    int getSpan(int row, int col);
}

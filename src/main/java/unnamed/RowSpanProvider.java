package unnamed;

/** Row heights and cell spans of a table whose rows can stretch over several columns. */
public interface RowSpanProvider {
}

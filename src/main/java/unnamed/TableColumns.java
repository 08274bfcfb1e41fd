package unnamed;

/**
 * Column titles of ListTableModel.
 */
final class TableColumns {
    static final String[] columnNames = { Messages.get("Name") };

    private TableColumns() {
    }
}

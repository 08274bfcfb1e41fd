package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.Test;

class ListTableModelTest {
    @Test
    void rowsFollowTheListAndEachChangeRefreshes() {
        DefaultListModel<String> list = new DefaultListModel<String>();
        int[] calls = new int[2];
        ListTableModel model = new ListTableModel(list, new ModelRefresher() {
            public void invalidate() {
                calls[0]++;
            }

            public void refresh() {
                calls[1]++;
            }
        });
        list.addElement("a.txt");
        list.addElement("b.txt");
        list.set(0, "c.txt");
        list.remove(1);
        assertEquals(1, model.getRowCount());
        assertEquals("c.txt", model.getValueAt(0, 0));
        assertEquals(CellValue.class, model.getColumnClass(0));
        assertArrayEquals(new int[] { 4, 4 }, calls);
    }
}

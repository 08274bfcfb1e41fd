package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;

/** Finds components in a window for the GUI tests. */
final class SwingFind {

    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, c -> true, found);
        return found;
    }

    static <T extends Component> T first(Container root, Class<T> type) {
        return all(root, type).get(0);
    }

    static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
        List<T> found = new ArrayList<T>();
        collect(root, type, b -> text.equals(b.getText()), found);
        if (found.isEmpty()) {
            throw new AssertionError("No button " + text);
        }
        return found.get(0);
    }

    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> p, List<T> out) {
        if (type.isInstance(c) && p.test(type.cast(c))) {
            out.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, p, out);
            }
        }
    }
}

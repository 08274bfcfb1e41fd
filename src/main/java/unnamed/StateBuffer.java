package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The most recent finished items of the queue, newest last (see HistoryWriter). */
public class StateBuffer {
    public static final int MAX_ENTRIES = 500;
    final List<String> entries = new ArrayList<String>();

    public synchronized void add(String entry) {
        entries.add(entry);
        if (entries.size() > MAX_ENTRIES) entries.remove(0);
    }
}

/*
 * Orders queue files newest first by reading each name, minus its extension, as milliseconds
 * through ArgUtil.parseLong with 0 as second argument; null entries sort ahead of any file.
 */
package unnamed;

import java.util.Comparator;
import java.util.Date;

final class DateNameComparator implements Comparator {
    final public int compare(Object a1, Object a2) {
        if (a1 == null) {
            return (a2 == null) ? 0 : -1;
        }
        if (a2 == null) {
            return 1;
        }
        QueueFile af1 = (QueueFile) a1;
        QueueFile af2 = (QueueFile) a2;
        String fn1 = af1.getName();
        String fn2 = af2.getName();
        fn1 = FileTypeResolver.stripExtension(fn1);
        fn2 = FileTypeResolver.stripExtension(fn2);
        long millisec1 = ArgUtil.parseLong(fn1, 0);
        long millisec2 = ArgUtil.parseLong(fn2, 0);
        Date d1 = new Date(millisec1);
        Date d2 = new Date(millisec2);
        // An earlier date returns 1, so it sorts after the later one.
        if (d1.before(d2)) {
            return 1;
        }
        return (d1.equals(d2)) ? 0 : -1;
    }
}

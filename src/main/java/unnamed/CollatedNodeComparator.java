package unnamed;

import java.text.Collator;
import java.util.Comparator;

/**
 * A Comparator that sorts nodes by their sort key in collation
 * order, with nulls last.
 */
final class CollatedNodeComparator implements Comparator
{
    /**
     * Sort keys are ordered by the default locale's collation rules, not by raw char codes.
     */
    private Collator collator = Collator.getInstance();

    public final int compare(Object o1,Object o2) {
    	// nulls sort after everything else
    	if ( o1 == null ) {
    		if ( o2 == null ) {
    			return 0;
    		} else {
    			return 1;
    		} 
    	} else {
    		if ( o2 == null ) {
    			return -1;
    		}
    	}
        // Non-null arguments must be SortableBookmarkNode instances, or the cast throws
        // ClassCastException.
        BookmarkNode n1 = (SortableBookmarkNode)o1;
		BookmarkNode n2 = (SortableBookmarkNode)o2;
		// compare based on sortKey
    	return collator.compare(n1.sortKey(),n2.sortKey());
    }
}

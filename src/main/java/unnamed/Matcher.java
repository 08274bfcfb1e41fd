/*
 * Decides whether a bookmark node passes a filter, given the filter context.
 */
package unnamed;

public interface Matcher {
    public boolean accept(BookmarkNode bookmarkNode, FilterContext context);
}

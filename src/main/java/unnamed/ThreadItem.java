package unnamed;

/** Thread data */
public final class ThreadItem {
    /** Thread index */
    public int threadIndex = 0;
    /** Row of the item in the queue table */
    public int row = 0;
    /** Tooltip to show to the user */
    public String tooltip = null;
    /** Line number used to draw the item */
    public int line = -1;
}

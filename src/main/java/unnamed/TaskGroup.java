package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This is a group of tasks. The task group will finished when all its items are finished.
 * 
 */
public final class TaskGroup extends TransferJob {
    /**
     * Total count of items in the group.
     */
    int total;
    /**
     * Count of items which are remaining in the group.
     */
    int remaining;
    /**
     * Largest known total count of items in the dependency groups.
     */
    private int completed;
    /**
     * Sequential flag of the group, stored as the "tsd" option.
     */
    boolean sequential = false;
    /**
     * List of ids of the other groups which this item relies on.
     * The task can be started when all of the items in {@link #dependencyIds}
     * is completed (no remaining item).
     */
    List<Integer> dependencyIds = new ArrayList<Integer>();

    /**
     * Job that stands for this group in the table.
     */
    TransferJob representative;

    @Override
    public final double getProgressRatio(QueueTableModel model) {
        int count = 0;
        int finished = 0;
        for (int i = 0; i < dependencyIds.size(); i++) {
            Integer id = dependencyIds.get(i);
            TaskGroup group = model.taskModel.findById(id);
            if (group != null) {
                count += group.total;
                finished += group.total - group.remaining;
            }
        }
        // remember the largest count: the items of dependency groups that
        // are gone since count as finished
        if (count < completed) {
            finished += completed - count;
            count = completed;
        } else {
            completed = count;
        }
        count += this.total;
        finished += this.total - this.remaining;
        return (double) finished / count;
    }

    @Override
    public final void applyOptions(HashMap li) {
        super.applyOptions(li);
        total = ArgUtil.parseInt((String) li.get("ttn"), 0);
        completed = ArgUtil.parseInt((String) li.get("tcn"), 0);
        sequential = ArgUtil.parseBoolean((String) li.get("tsd"), false);
        if (li.containsKey("tod")) {
            String val = (String) li.get("tod");
            StringTokenizer tok = new StringTokenizer(val, ";");
            while (tok.hasMoreTokens()) {
                String litem = tok.nextToken();
                int ivalue = ArgUtil.parseInt(litem, -1);
                if (ivalue < 0) {
                    continue;
                }
                Integer iitem = new Integer(ivalue);
                if (!dependencyIds.contains(iitem)) {
                    dependencyIds.add(iitem);
                } else {
                    System.out.println("Already contained the value");
                }
            }
        }
    }

    @Override
    public final String getOptionsString() {
        String options = "";
        options += super.getOptionsString();
        if (options.length() > 0) {
            options += ",";
        }
        options += "to=T";

        if (total > 0) {
            options += ",";
            options += "ttn=" + total;
        }
        if (completed > 0) {
            options += ",";
            options += "tcn=" + completed;
        }
        if (sequential) {
            options += ",";
            options += "tsd=T";
        }
        if (dependencyIds.size() > 0) {
            if (options.length() > 0) {
                options += ",";
            }
            options += "tod=";
            for (int i = 0; i < dependencyIds.size(); i++) {
                options += dependencyIds.get(i);
                if (i < dependencyIds.size() - 1) {
                    options += ";";
                }
            }
        }
        return options;
    }
}

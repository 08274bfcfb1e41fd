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
    private int dependencyTotal;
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
        // Combines this group's own items with the items of its dependency groups into one ratio.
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
        if (count < dependencyTotal) {
            finished += dependencyTotal - count;
            count = dependencyTotal;
        } else {
            dependencyTotal = count;
        }
        count += this.total;
        finished += this.total - this.remaining;
        return (double) finished / count;
    }

    @Override
    public final void applyOptions(HashMap optionMap) {
        super.applyOptions(optionMap);
        // A missing option reads as 0. This matches getOptionsString, which writes the totals only
        // when they are above 0.
        total = ArgUtil.parseInt((String) optionMap.get(OPTION_TASK_TOTAL_ITEM_NUMBER), 0);
        dependencyTotal = ArgUtil.parseInt((String) optionMap.get(OPTION_TASK_TOTAL_CHILD_ITEM_NUMBER), 0);
        sequential = ArgUtil.parseBoolean((String) optionMap.get(OPTION_TASK_STRONG_DEPENDENCY), false);
        if (optionMap.containsKey(OPTION_TASK_OPERATION_DEPENDENCY)) {
            String val = (String) optionMap.get(OPTION_TASK_OPERATION_DEPENDENCY);
            StringTokenizer tok = new StringTokenizer(val, ";");
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                // Tokens that give a negative id, including the -1 default, are skipped. Repeated
                // ids are kept only once.
                int id = ArgUtil.parseInt(token, -1);
                if (id < 0) {
                    continue;
                }
                Integer dependencyId = new Integer(id);
                if (!dependencyIds.contains(dependencyId)) {
                    dependencyIds.add(dependencyId);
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
        // The task marker is always written, whatever other options are present.
        options += OPTION_TASK_OPERATION + "=T";

        if (total > 0) {
            options += ",";
            options += OPTION_TASK_TOTAL_ITEM_NUMBER + "=" + total;
        }
        if (dependencyTotal > 0) {
            options += ",";
            options += OPTION_TASK_TOTAL_CHILD_ITEM_NUMBER + "=" + dependencyTotal;
        }
        if (sequential) {
            options += ",";
            options += OPTION_TASK_STRONG_DEPENDENCY + "=T";
        }
        if (dependencyIds.size() > 0) {
            if (options.length() > 0) {
                options += ",";
            }
            options += OPTION_TASK_OPERATION_DEPENDENCY + "=";
            // Ids are joined with ";" so that applyOptions can split them back with the same
            // separator.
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

package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * This is the model of table that contains the task definations.
 * 
 */
public final class TaskTableModel extends DefaultTableModel {

    /**
     * nextId stays above every id added or created, so freshly handed-out ids never clash with
     * loaded ones.
     */
    Hashtable<Integer, TaskGroup> groupsById = new Hashtable<Integer, TaskGroup>();
    // next id to hand out
    private int nextId = 0;
    Hashtable remappedIds = new Hashtable();

    /**
     * Add and remap the group id if possible
     */
    public final synchronized void addTask(TaskGroup group) {
        if (group.taskId == null) {
            System.out.println("Error task item");
            return;
        }
        // Example: with ids 0 to 4 loaded, nextId is 5. A group added with id 3 is renumbered to
        // 5, and 3 → 5 is recorded in remappedIds.
        if (groupsById.containsKey(group.taskId)) {
            // the id is already in use, so remap the id of the group
            Integer id = new Integer(nextId++);
            remappedIds.put(group.taskId, id);
            group.taskId = id;
        } else {
            if (group.taskId >= nextId) {
                // new ids start after the largest id seen
                nextId = group.taskId + 1;
            }
        }
        groupsById.put(group.taskId, group);
    }

    /**
     * Find the task for id
     */
    public final TaskGroup findById(Integer id) {
        if (id == null) {
            return null;
        }
        return groupsById.get(id);
    }

    /**
     * Group a single task
     */
    public final synchronized TaskGroup createSingleGroup(TransferJob task, Integer dependencyId) {
        ArrayList list = new ArrayList();
        list.add(task);
        return createGroup(list, dependencyId);
    }

    /**
     * Group the list of tasks into a single group
     */
    public final synchronized TaskGroup createGroup(List items, Integer dependencyId) {
        if (items == null) {
            return null;
        }
        TaskGroup group = new TaskGroup();
        group.remaining = items.size();
        group.total = items.size();
        group.taskId = new Integer(nextId++);
        // mark the group's id on each job
        for (int i = 0; i < items.size(); i++) {
            TransferJob job = (TransferJob) items.get(i);
            job.taskId = group.taskId;
        }
        // assign dependency for the group
        if (dependencyId != null) {
            group.dependencyIds.add(dependencyId);
        }
        groupsById.put(group.taskId, group);
        return group;
    }

    /**
     * Remove a task from the table
     */
    public final synchronized void removeTask(TransferJob task) {
        // skip the task which doesn't belong to any group
        if (task == null || task.taskId == null) {
            return;
        }
        TaskGroup group = groupsById.get(task.taskId);
        if (group == null) {
            throw new RuntimeException("Error! Task not found!");
        }
        // A group is dropped once its remaining count reaches 0. A later removal for a job still
        // carrying that id throws.
        group.remaining--;
        if (group.remaining <= 0) {
            groupsById.remove(task.taskId);
        }
    }

    /**
     * Register a dependency
     */
    public final synchronized void addDependency(Integer id, Integer dependency) {
        if (dependency == null) {
            return;
        }
        TaskGroup group = groupsById.get(id);
        if (group == null) {
            throw new RuntimeException("Error! Task not found!");
        }
        // Adding the same dependency more than once keeps a single entry.
        if (!group.dependencyIds.contains(dependency)) {
            group.dependencyIds.add(dependency);
        }
    }

    /**
     * Check the dependency groups of the group with the given "id".
     * Finished or missing dependencies are removed from the group.
     * @return true if a dependency group still has remaining items
     */
    public final synchronized boolean isBlocked(Integer id) {
        TaskGroup group = groupsById.get(id);
        if (group == null) {
            throw new RuntimeException("Error! Task not found!");
        }
        int index = 0;
        // The index never advances. Each pass either returns or removes the entry at index, which
        // shifts the rest down.
        while (index < group.dependencyIds.size()) {
            Integer item = group.dependencyIds.get(index);
            TaskGroup task = groupsById.get(item);
            if (task != null) {
                if (task.remaining > 0) {
                    return true;
                } else {
                    // the dependency is finished: drop it from the table and from the list
                    groupsById.remove(task.taskId);
                    group.dependencyIds.remove(index);
                }
            } else {
                group.dependencyIds.remove(index);
            }
        }
        return false;
    }

    /**
     * Show the list of depended groups of the groups
     */
    @Override
    public final synchronized String toString() {
        // Each group gives one line such as "3(1, 2): 4": the id, the dependency ids, then the
        // remaining count.
        StringBuffer sb = new StringBuffer();
        String lineSeparator = System.getProperty("line.separator");
        Iterator iterator = groupsById.values().iterator();
        while (iterator.hasNext()) {
            TaskGroup group = (TaskGroup) iterator.next();
            sb.append(group.taskId);
            sb.append("(");
            for (int j = 0; j < group.dependencyIds.size(); j++) {
                sb.append(group.dependencyIds.get(j));
                if (j < group.dependencyIds.size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            sb.append(": ");
            sb.append(group.remaining);
            if (iterator.hasNext()) {
                sb.append(lineSeparator);
            }
        }
        return sb.toString();
    }
}

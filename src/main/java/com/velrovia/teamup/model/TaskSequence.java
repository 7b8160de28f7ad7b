/*
 * TaskSequence is a persisted group of tasks belonging to one team member, keyed by its own uuid.
 * The tasks collection is a lazy ORMLite foreign collection, so reading or iterating it goes to
 * the database. getTasks(status) filters that collection by status and returns null instead of an
 * empty list when nothing matches, and hasTasks(status) relies on that null.
 */
package com.velrovia.teamup.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@DatabaseTable
public class TaskSequence {
    @DatabaseField(id = true, columnName = Column.UUID)
    private String uuid;

    @DatabaseField(columnName = Column.TEAM_MEMBER, foreign = true)
    private User teamMember;

    /**
     * eager=false means ORMLite loads the tasks only when the collection is read, not when the
     * sequence row is loaded.
     */
    @ForeignCollectionField(eager = false, columnName = Column.TASKS)
    private ForeignCollection<Task> tasks;

    // Empty constructor for ORMLite
    @SuppressWarnings({"UnusedDeclaration"})
    public TaskSequence() {
    }

    public TaskSequence(String uuid, User teamMember, ForeignCollection<Task> tasks) {
        this.uuid = uuid;
        this.teamMember = teamMember;
        this.tasks = tasks;
    }

    public String getUuid() {
        return uuid;
    }

    public User getTeamMember() {
        return teamMember;
    }

    public void setTeamMember(User teamMember) {
        this.teamMember = teamMember;
    }

    public ForeignCollection<Task> getTasks() {
        return tasks;
    }

    /**
     * Returns null when the collection or the status is null, or when no task matches. The list is
     * created only at the first match. For example, two ACTIVE tasks and one FINISHED task asked
     * for CANCELLED give null.
     */
    public List<Task> getTasks(Task.Status status) {
        List<Task> objects = null;

        if ((tasks != null) && (status != null)) {
            Iterator<Task> iterator = tasks.iterator();

            while (iterator.hasNext()) {
                Task task = iterator.next();

                // Enum constants are singletons, so == is enough to compare statuses.
                if (task.getStatus() == status) {
                    if (objects == null) {
                        objects = new ArrayList<>();
                    }

                    objects.add(task);
                }
            }
        }

        return objects;
    }

    public boolean hasTasks() {
        // A null collection and an empty one both count as having no tasks.
        return ((tasks != null) && (tasks.size() != 0));
    }

    public boolean hasTasks(Task.Status status) {
        // True only when at least one task has the given status, because getTasks returns null
        // rather than an empty list.
        return getTasks(status) != null;
    }

    public static final class Column {
        public static final String UUID = "uuid";
        public static final String TEAM_MEMBER = "team_member";
        public static final String TASKS = "tasks";
    }

}

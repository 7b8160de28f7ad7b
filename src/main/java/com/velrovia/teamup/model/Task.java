/*
 * Task is a persisted and JSON-serializable record of one task, holding planned and realized times
 * and locations, a status, an author, a client, an assigned member and team, and an optional
 * TaskSequence. The nested Sort constants each pair a comparator with a HeaderFactory, so a list
 * can order tasks and then ask whether two neighbouring tasks belong under different section
 * headers. Filter carries three boolean toggles and uses its own JSON form as its name. merge
 * pulls another task's values into this one, and contentEquals compares every persisted field
 * except the uuid.
 */
package com.velrovia.teamup.model;

import android.content.Context;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.client.TaskDTO;
import com.velrovia.teamup.ui.fragment.ModelListFragment;
import com.velrovia.teamup.util.Header;
import com.velrovia.teamup.util.HeaderFactory;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.TimeHeader;
import com.velrovia.teamup.util.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

/**
 * The instance of a single task object for the backend.
 */
@DatabaseTable
public class Task extends AbsSynchronizable implements Serializable {
    /**
     * Orders tasks by the assigned member's uuid in descending order, because task2 is compared to
     * task1. An unassigned task counts as "", the smallest string, so it sorts after assigned
     * ones. For example, uuids "b" and "a" put the "b" task first.
     */
    public static final Comparator<Task> MY_TASK_COMPARATOR = new Comparator<Task>() {
        @Override
        public int compare(Task task1, Task task2) {
            String task1Uuid = (task1.getAssignedTeamMember() != null ? task1.getAssignedTeamMember().getUuid() : "");
            String task2Uuid = (task2.getAssignedTeamMember() != null ? task2.getAssignedTeamMember().getUuid() : "");

            return task2Uuid.compareTo(task1Uuid);
        }
    };

    /**
     * Status of the task
     */
    public enum Status {
        ACTIVE(1),
        PLANNING(2),
        FINISHED(3),
        CANCELLED(4);

        /**
         * A 1-based code kept apart from the ordinal. For example, ACTIVE has ordinal 0 but askId
         * 1, and tryValueOf maps the code back to a constant.
         */
        private int askId;

        Status(int id) {
            askId = id;
        }

        public int getAskId() {
            return askId;
        }

        /**
         * Returns null for any code outside 1 to 4 rather than throwing, so callers must check the
         * result. For example, 0 gives null.
         */
        public static Status tryValueOf(int askId) {
            switch (askId) {
                case 1:
                    return ACTIVE;
                case 2:
                    return PLANNING;
                case 3:
                    return FINISHED;
                case 4:
                    return CANCELLED;
                default:
                    return null;
            }
        }
    }

    /**
     * Column names for persistence
     */
    public static class Column extends ISynchronizable.Column {
        public static final String STATUS = "status";
        public static final String DESCRIPTION = "description";
        public static final String PLANNED_START_TIME = "start_time";
        public static final String PLANNED_END_TIME = "end_time";
        public static final String AUTHOR = "author_uuid";
        public static final String ASSIGNED_TEAM = "assigned_team_uuid";
        public static final String ASSIGNED_TEAM_MEMBER = "assigned_team_member_uuid";
        public static final String REALIZED_START_TRAVEL_LOCATION = "realized_start_travel_location";
        public static final String REALIZED_START_TRAVEL_TIME = "realized_start_travel_time";
        public static final String REALIZED_START_VISIT_TIME = "realized_start_visit_time";
        public static final String REALIZED_END_VISIT_TIME = "realized_end_visit_time";
        public static final String REALIZED_VISIT_LOCATION = "realized_visit_location";
        public static final String CLIENT = "related_client_uuid";
        public static final String TASK_SEQUENCE = "task_sequence";
    }

    /**
     * Each constant bundles a title string resource, an ordering and a header factory. The header
     * factory is meant to be applied to tasks that are already ordered by the same constant's
     * comparator, so that headers fall at group boundaries.
     */
    public enum Sort implements SortOption<Task> {
        CLIENT(
                R.string.sort_client_name,
                new ClientLastNameComparator(),
                new ClientLastNameHeaderFactory()),
        START_TIME(
                R.string.sort_creation_time,
                new StartTimeComparator(),
                new StartTimeHeaderFactory()),
        /**
         * Uses MyOrTeamComparator rather than MY_TASK_COMPARATOR, so null tasks and null uuids are
         * turned into "" before comparing.
         */
        MY_OR_FLOATING_TASKS(
                R.string.my_tasks,
                new MyOrTeamComparator(),
                new MyOrFloatingHeaderFactory());

        public final int i18nTitleResId;
        public final Comparator<Task> comparator;
        public final HeaderFactory<Task> headerFactory;

        Sort(int i18nTitleResId, Comparator<Task> comparator, HeaderFactory<Task> headerFactory) {
            this.i18nTitleResId = i18nTitleResId;
            this.comparator = comparator;
            this.headerFactory = headerFactory;
        }

        /**
         * Maps an unknown name to null instead of letting the IllegalArgumentException escape.
         * Only that exception is caught.
         */
        public static Sort tryValueOf(String name) {
            Sort sort = null;
            try {
                sort = Sort.valueOf(name);
            } catch (IllegalArgumentException ex) {
                // unknown name, no sort option
            }

            return sort;
        }

        @Override
        public int getI18nTitleResId() {
            return i18nTitleResId;
        }

        @Override
        public Comparator<Task> getComparator() {
            return comparator;
        }

        @Override
        public HeaderFactory<Task> getHeaderFactory() {
            return headerFactory;
        }

    }

    /**
     * Holds three independent, publicly mutable toggles: tasks assigned to the current user, tasks
     * assigned to others, and unassigned tasks.
     */
    public static class Filter implements ModelListFragment.FilterOption {
        public boolean showMyTasks;
        public boolean showOthersTasks;
        public boolean showFloating;

        public Filter() {
        }

        public Filter(boolean showMyTasks, boolean showOthersTasks, boolean showFloating) {
            this.showMyTasks = showMyTasks;
            this.showOthersTasks = showOthersTasks;
            this.showFloating = showFloating;
        }

        /**
         * True only when all three toggles are set. allDisabled is the exact opposite case, with
         * none set.
         */
        public boolean allEnabled() {
            return showMyTasks && showOthersTasks && showFloating;
        }

        public boolean allDisabled() {
            return !showMyTasks && !showOthersTasks && !showFloating;
        }

        @Override
        public int getI18nTitleResId() {
            // A filter has no title resource, so this returns 0.
            return 0;
        }

        @Override
        public String name() {
            // The name is the Gson JSON of the three flags, for example
            // {"showMyTasks":true,"showOthersTasks":false,"showFloating":true}. Equal filters
            // therefore yield equal names.
            return new Gson().toJson(this);
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "showMyTasks=" + showMyTasks +
                    ", showOthersTasks=" + showOthersTasks +
                    ", showFloating=" + showFloating +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends only on the three flags and matches hashCode below.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Filter filter = (Filter) o;

            if (showFloating != filter.showFloating) return false;
            if (showMyTasks != filter.showMyTasks) return false;
            if (showOthersTasks != filter.showOthersTasks) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the flags into a base-31 number. For example, true, false, true gives 1, then
            // 31*1+0=31, then 31*31+1=962.
            int result = (showMyTasks ? 1 : 0);
            result = 31 * result + (showOthersTasks ? 1 : 0);
            result = 31 * result + (showFloating ? 1 : 0);
            return result;
        }
    }

    protected static class ClientLastNameComparator implements Comparator<Task> {
        /**
         * One shared stateless instance; comparison is by client, not by task, and reads the
         * client field directly.
         */
        static Person.LastNameComparator<Client> lastNameComparator = new Person.LastNameComparator<>();

        @Override
        public int compare(Task task, Task task2) {
            return lastNameComparator.compare(task.client, task2.client);
        }
    }

    protected static class ClientLastNameHeaderFactory implements HeaderFactory<Task> {
        static Person.LastNameHeaderFactory<Client> clientLastNameHeaderFactory = new Person.LastNameHeaderFactory<>();

        @Override
        public boolean needsHeader(Task task1, Task task2) {
            // task2 may be null, for example at the end of a list, and then null is passed as the
            // second client. task1 must not be null.
            return clientLastNameHeaderFactory.needsHeader(task1.getClient(), task2 != null ? task2.getClient() : null);
        }

        @Override
        public Header produce(Context context, Task task) {
            return clientLastNameHeaderFactory.produce(context, task.getClient());
        }
    }

    protected static class StartTimeComparator implements Comparator<Task> {
        @Override
        public int compare(Task task, Task task2) {
            // Uses an explicit three-way comparison, because subtracting the longs and casting to
            // int could overflow and flip the sign. For example, 100 against 200 gives -1, and
            // equal times give 0.
            return (task.getPlannedStartVisitTime() < task2.getPlannedStartVisitTime() ? -1 : (task.getPlannedStartVisitTime() == task2.getPlannedStartVisitTime() ? 0 : 1));
        }
    }

    protected static class StartTimeHeaderFactory implements HeaderFactory<Task> {
        @Override
        public boolean needsHeader(Task task1, Task task2) {
            // A null task maps to TimeHeader.UNKNOWN, so a header is needed whenever the two
            // planned start times fall into different TimeHeader buckets.
            TimeHeader firstHeader = task1 != null ? TimeHeader.getHeader(task1.getPlannedStartVisitTime()) : TimeHeader.UNKNOWN;
            TimeHeader secondHeader = task2 != null ? TimeHeader.getHeader(task2.getPlannedStartVisitTime()) : TimeHeader.UNKNOWN;

            return !firstHeader.equals(secondHeader);
        }

        @Override
        public Header produce(Context context, Task task) {
            // The header text is the localized label of the bucket that the task's planned start
            // falls into.
            String dateString = TimeHeader.getHeader(task.getPlannedStartVisitTime()).getString(context);
            return new Header(dateString);
        }
    }


    protected static class MyOrTeamComparator implements Comparator<Task> {
        @Override
        public int compare(Task task, Task task2) {
            // Null tasks, missing assignees and null uuids all become "", and the order is
            // reversed as in MY_TASK_COMPARATOR. This puts unassigned tasks last.
            User task1User = (task != null ? task.getAssignedTeamMember() : null);
            User task2User = (task2 != null ? task2.getAssignedTeamMember() : null);

            String task1UserUuid = (task1User != null ? Utils.valueOrDefault(task1User.getUuid(), "") : "");
            String task2UserUuid = (task2User != null ? Utils.valueOrDefault(task2User.getUuid(), "") : "");

            return task2UserUuid.compareTo(task1UserUuid);
        }
    }

    protected static class MyOrFloatingHeaderFactory implements HeaderFactory<Task> {
        @Override
        public boolean needsHeader(Task task1, Task task2) {
            // Reads the assignee field directly and asks for a header whenever the assignee
            // differs between adjacent tasks, with null counted as a value of its own.
            User task1User = task1 != null ? task1.assignedTeamMember : null;
            User task2User = task2 != null ? task2.assignedTeamMember : null;

            return !AbsSynchronizable.equals(task1User, task2User);
        }

        @Override
        public Header produce(Context context, Task task) {
            // Labels the group "my tasks" only when the assignee's uuid equals the logged-in user
            // id. Unassigned tasks, and all tasks when no user id is known, get the other-team
            // label.
            String currentUserId = TeamUpApplication.get(context).getLoggedInUserId();
            String foundUserId = task.assignedTeamMember != null ? task.assignedTeamMember.getUuid() : null;

            if (currentUserId != null && currentUserId.equals(foundUserId)) {
                return new Header(context.getString(R.string.my_tasks));
            } else {
                return new Header(context.getString(R.string.other_team_tasks));
            }
        }
    }


    /**
     * The description of the Task
     */
    @DatabaseField(columnName = Column.DESCRIPTION)
    private String description;

    /**
     * The status of the task
     */
    @DatabaseField(columnName = Column.STATUS, dataType = DataType.ENUM_INTEGER)
    private Task.Status status;

    /**
     * Unlike author, client and assignee, this foreign field has no foreignAutoRefresh, so after a
     * query ORMLite fills in only the sequence's id.
     */
    @DatabaseField(columnName = Column.TASK_SEQUENCE, foreign = true)
    @SerializedName("taskSequence")
    private TaskSequence taskSequence;

    /**
     * Start time of the task
     */
    @DatabaseField(columnName = Column.PLANNED_START_TIME)
    @SerializedName("plannedStartTime")
    private long plannedStartTime;
    /**
     * The end time of the task
     */
    @DatabaseField(columnName = Column.PLANNED_END_TIME)
    @SerializedName("plannedEndTime")
    private long plannedEndTime;
    /**
     * Who made the task
     */
    @DatabaseField(columnName = Column.AUTHOR, foreign = true, foreignAutoRefresh = true)
    private User author;
    /**
     * The client the task relates to.
     */
    @DatabaseField(columnName = Column.CLIENT, foreign = true, foreignAutoRefresh = true)
    private Client client;

    /**
     * Who is assigned the task.
     */
    @DatabaseField(columnName = Column.ASSIGNED_TEAM_MEMBER, foreign = true, foreignAutoRefresh = true)
    private User assignedTeamMember;

    /**
     * Which team is assigned to the task
     */
    @DatabaseField(columnName = Column.ASSIGNED_TEAM, foreign = true)
    private Team assignedTeam;

    /**
     * Realized start travel location
     */
    @DatabaseField(columnName = Column.REALIZED_START_TRAVEL_LOCATION, dataType = DataType.SERIALIZABLE)
    @SerializedName("realizedStartTravelLocation")
    private Position realizedStartTravelLocation;

    /**
     * Realized start travel time
     */
    @DatabaseField(columnName = Column.REALIZED_START_TRAVEL_TIME)
    @SerializedName("realizedStartTravelTime")
    private long realizedStartTravelTime;

    /**
     * Realized start visit time
     */
    @DatabaseField(columnName = Column.REALIZED_START_VISIT_TIME)
    @SerializedName("realizedStartVisitTime")
    private long realizedStartVisitTime;

    /**
     * Realized end visit time
     */
    @DatabaseField(columnName = Column.REALIZED_END_VISIT_TIME)
    @SerializedName("realizedEndVisitTime")
    private long realizedEndVisitTime;

    /**
     * Realized visit location
     */
    @DatabaseField(columnName = Column.REALIZED_VISIT_LOCATION, dataType = DataType.SERIALIZABLE)
    @SerializedName("realizedVisit")
    private Position realizedVisitLocation;

    /**
     * ORMLite creates rows through this constructor: the uuid is null and every other field is
     * null or zero until the stored values are set.
     */
    @SuppressWarnings({"UnusedDeclaration"}) // For ORM
    public Task() {
        this(null /*uuid*/, null /*author*/, null /*client*/, null /*description*/, 0 /*realizedEndVisitTime*/,
                null /*realizedStartTravelLocation*/, 0 /*realizedStartTravelTime*/, 0 /*realizedStartVisitTime*/,
                null /*realizedVisitLocation*/, 0 /*plannedStartTime*/, null /*status*/, 0 /*plannedEndTime*/, null /*assignedTeamMember*/, null /*assignedTeam*/);
    }

    /**
     * Sets only the uuid. Every other field keeps its Java default of null or 0.
     */
    public Task(String uuid) {
        super(uuid);
    }

    public Task(Client client, User author, Status status, long startTime, long endTime) {
        // Creates a new task with a fresh random UUID. The description, realized times and
        // locations, assignee and team all start empty.
        this(UUID.randomUUID().toString(), author, client, null, 0, null, 0, 0, null, startTime, status, endTime, null, null);
    }

    /**
     * The taskSequence is not among the parameters, so it stays null until setTaskSequence is
     * called.
     */
    public Task(String uuid, User author, Client client, String description, long realizedEndVisitTime, Position realizedStartTravelLocation, long realizedStartTravelTime, long realizedStartVisitTime, Position realizedVisitLocation, long plannedStartTime, Status status, long plannedEndTime, User assignedTeamMember, Team assignedTeam) {
        super(uuid);
        this.assignedTeam = assignedTeam;
        this.assignedTeamMember = assignedTeamMember;
        this.author = author;
        this.client = client;
        this.description = description;
        this.realizedEndVisitTime = realizedEndVisitTime;
        this.realizedStartTravelLocation = realizedStartTravelLocation;
        this.realizedStartTravelTime = realizedStartTravelTime;
        this.realizedStartVisitTime = realizedStartVisitTime;
        this.realizedVisitLocation = realizedVisitLocation;
        this.plannedStartTime = plannedStartTime;
        this.status = status;
        this.plannedEndTime = plannedEndTime;
        this.uuid = uuid;
    }

    /**
     * Is someone assigned to this task
     *
     * @return boolean
     */
    public boolean hasAssignedTeamMember() {
        return this.assignedTeamMember != null;
    }

    /**
     * Get the assigned team member of the task
     *
     * @return User The team member
     */
    public User getAssignedTeamMember() {
        return this.assignedTeamMember;
    }

    /**
     * Assign a team member to the task
     *
     * @param assignedTeamMember User the team member
     */
    public void assignTeamMember(User assignedTeamMember) {
        this.assignedTeamMember = assignedTeamMember;
    }

    public Team getAssignedTeam() {
        return assignedTeam;
    }

    public void assignTeam(Team assignedTeam) {
        this.assignedTeam = assignedTeam;
    }

    /**
     * Clearing sets the field to null, the same as calling assignTeam(null).
     */
    public void removeAssignedTeam() {
        this.assignedTeam = null;
    }

    public void removeAssignedTeamMember() {
        this.assignedTeamMember = null;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getRealizedEndVisitTime() {
        return realizedEndVisitTime;
    }

    public void setRealizedEndVisitTime(long realizedEndVisitTime) {
        this.realizedEndVisitTime = realizedEndVisitTime;
    }

    public Position getRealizedStartTravelLocation() {
        return realizedStartTravelLocation;
    }

    public void setRealizedStartTravelLocation(Position realizedStartTravelLocation) {
        this.realizedStartTravelLocation = realizedStartTravelLocation;
    }

    public long getRealizedStartTravelTime() {
        return realizedStartTravelTime;
    }

    public void setRealizedStartTravelTime(long realizedStartTravelTime) {
        this.realizedStartTravelTime = realizedStartTravelTime;
    }

    public long getRealizedStartVisitTime() {
        return realizedStartVisitTime;
    }

    public void setRealizedStartVisitTime(long realizedStartVisitTime) {
        this.realizedStartVisitTime = realizedStartVisitTime;
    }

    public Position getRealizedVisitLocation() {
        return realizedVisitLocation;
    }

    public void setRealizedVisitLocation(Position realizedVisitLocation) {
        this.realizedVisitLocation = realizedVisitLocation;
    }

    /**
     * Returns plannedStartTime and is paired with setPlannedStartTime, as getPlannedEndVisitTime
     * is paired with setPlannedEndTime. The sort comparators and header factories read this
     * getter.
     */
    public long getPlannedStartVisitTime() {
        return plannedStartTime;
    }

    public void setPlannedStartTime(long plannedStartTime) {
        this.plannedStartTime = plannedStartTime;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getPlannedEndVisitTime() {
        return plannedEndTime;
    }

    public void setPlannedEndTime(long plannedEndTime) {
        this.plannedEndTime = plannedEndTime;
    }

    public TaskSequence getTaskSequence() {
        return taskSequence;
    }

    public void setTaskSequence(TaskSequence taskSequence) {
        this.taskSequence = taskSequence;
    }

    @Override
    public boolean contentEquals(Object comparable) {
        // Compares every persisted field except the uuid, using the inherited equals helper for
        // each field. The result is false for null or for any object that is not a Task.
        boolean equals = false;

        if (comparable != null && comparable instanceof Task) {
            Task other = (Task) comparable;

            equals = equals(this.plannedEndTime, other.plannedEndTime)
                    && equals(this.plannedStartTime, other.plannedStartTime)
                    && equals(this.realizedEndVisitTime, other.realizedEndVisitTime)
                    && equals(this.realizedStartTravelTime, other.realizedStartTravelTime)
                    && equals(this.realizedStartVisitTime, other.realizedStartVisitTime)
                    && equals(this.assignedTeamMember, other.assignedTeamMember)
                    && equals(this.assignedTeam, other.assignedTeam)
                    && equals(this.author, other.author)
                    && equals(this.client, other.client)
                    && equals(this.description, other.description)
                    && equals(this.realizedStartTravelLocation, other.realizedStartTravelLocation)
                    && equals(this.realizedVisitLocation, other.realizedVisitLocation)
                    && equals(this.status, other.status)
                    && equals(this.taskSequence, other.taskSequence);
        }

        return equals;
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Task");
        sb.append("{status=").append(status);
        sb.append(", description='").append(description).append('\'');
        sb.append(", plannedStartTime=").append(plannedStartTime);
        sb.append(", plannedEndTime=").append(plannedEndTime);
        sb.append(", author=").append(author);
        sb.append(", client=").append(client);
        sb.append(", assignedTeamMember=").append(assignedTeamMember);
        sb.append(", assignedTeam='").append(assignedTeam).append('\'');
        sb.append(", realizedStartTravelLocation=").append(realizedStartTravelLocation);
        sb.append(", realizedStartTravelTime=").append(realizedStartTravelTime);
        sb.append(", realizedStartVisitTime=").append(realizedStartVisitTime);
        sb.append(", realizedEndVisitTime=").append(realizedEndVisitTime);
        sb.append(", realizedVisitLocation=").append(realizedVisitLocation);
        sb.append(", taskSequence=").append(taskSequence);
        sb.append('}');
        // Ends with the superclass string, so the inherited fields also appear in log output.
        sb.append(" ").append(super.toString());
        return sb.toString();
    }

    /**
     * Copies other into this task, and other must not be null. Most reference fields are copied
     * only when other's value is non-null, so a null there keeps the current value. The assignee
     * and every long time are always copied, and taskSequence is never copied. For example, a
     * description of "A" survives when other's is null, but a plannedStartTime of 500 becomes 0
     * when other's is 0.
     */
    public void merge(final Task other) {
        if (other.getUuid() != null) {
            this.setUuid(other.getUuid());
        }

        if (other.getStatus() != null) {
            this.setStatus(other.getStatus());
        }

        // Copied even when null, so merging a task that has no assignee clears this task's
        // assignee.
        this.assignTeamMember(other.getAssignedTeamMember());

        if (other.getAssignedTeam() != null) {
            this.assignTeam(other.getAssignedTeam());
        }

        if (other.getAuthor() != null) {
            this.setAuthor(other.getAuthor());
        }

        if (other.getClient() != null) {
            this.setClient(other.getClient());
        }

        if (other.getDescription() != null) {
            this.setDescription(other.getDescription());
        }

        // Always copied, so a realized end time of 0 in other replaces the stored one. The same
        // holds for the two realized start times below.
        setRealizedEndVisitTime(other.getRealizedEndVisitTime());

        if (other.getRealizedStartTravelLocation() != null) {
            this.setRealizedStartTravelLocation(other.getRealizedStartTravelLocation());
        }

        this.setRealizedStartTravelTime(other.getRealizedStartTravelTime());
        this.setRealizedStartVisitTime(other.getRealizedStartVisitTime());

        if (other.getRealizedVisitLocation() != null) {
            this.setRealizedVisitLocation(other.getRealizedVisitLocation());
        }

        // The planned start and end times are always overwritten, with no check for zero.
        this.setPlannedStartTime(other.getPlannedStartVisitTime());

        this.setPlannedEndTime(other.getPlannedEndVisitTime());
    }

    public TaskDTO toTaskResponse() {
        // Builds the transfer object from this task's current state.
        return new TaskDTO(this);
    }

}

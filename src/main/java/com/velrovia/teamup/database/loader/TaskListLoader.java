/*
 * Loads tasks in planning status from the local database. A Task.Filter picks the current user's
 * tasks, other users' tasks and unassigned ones, and search text can match description, assignee,
 * author or related client names. Query first records the count of all task rows for
 * getTotalTaskCount, then resets the builder and builds the where clause step by step. It returns
 * null instead of a list when there is no Task.Filter or the filter reports all options disabled.
 * Task update and push-scheduled events are handed to the inherited change check.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;
import android.text.TextUtils;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.task.TaskPushScheduledEvent;
import com.velrovia.teamup.event.task.TasksUpdatedEvent;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.TaskUpdate;
import com.velrovia.teamup.ui.fragment.ModelListFragment;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.List;

public class TaskListLoader extends SynchronizableModelListLoader<Task, TaskUpdate> {

    private boolean ascending;

    /**
     * This class's own copy of the search text given to the superclass; query reads it.
     */
    protected final String searchQuery;

    /**
     * Count of all task rows, without filter or search, from the latest query call; zero until
     * query first runs.
     */
    private long totalTaskCount;

    public TaskListLoader(Context context) {
        this(context, null, null, null, true);
    }

    public TaskListLoader(Context context, SortOption<Task> sortOption, ModelListFragment.FilterOption filterOption,
                          String searchQuery, boolean ascending) {
        super(context, sortOption, filterOption, searchQuery);
        this.searchQuery = searchQuery;
        this.ascending = ascending;
    }

    @Override
    protected List<Task> query(QueryBuilder<Task, String> queryBuilder) throws SQLException {
        // The count is taken before any where clause, so it covers every task. Reset then clears
        // the builder so the filtered query starts empty.
        totalTaskCount = queryBuilder.countOf();
        queryBuilder.reset();

        // The count above is stored even when these early returns give null.
        if (filterOption == null || !(filterOption instanceof Task.Filter)) {
            return null;
        }

        if (((Task.Filter) filterOption).allDisabled()) {
            return null;
        }

        // Every result must be in planning status; the branches below add conditions to this
        // clause.
        Where<Task, String> where = queryBuilder.where();
        where.eq("status", Task.Status.PLANNING);

        boolean showMyTasks = ((Task.Filter) filterOption).showMyTasks;
        boolean showOthersTasks = ((Task.Filter) filterOption).showOthersTasks;
        boolean showFloating = ((Task.Filter) filterOption).showFloating;
        // A User holding only the logged-in id is the comparison value for
        // assigned_team_member_uuid.
        User currentUser = new User(TeamUpApplication.get(getContext()).getLoggedInUserId());

        // Runs only when at least one option is off; with all three on, no assignment clause is
        // added. Mine and others gives assignee not null. Mine and floating gives me or null.
        // Others and floating gives not me or null, where isNull is needed because a NULL assignee
        // never passes SQL's not-equal. Mine alone gives me, others alone gives not me and not
        // null, floating alone gives null. With none set, only the status clause stays.
        if (!showMyTasks || !showOthersTasks || !showFloating) {
            if (showMyTasks && showOthersTasks) {
                where.and().isNotNull("assigned_team_member_uuid");
            } else if (showMyTasks && showFloating) {
                where.and(
                        where,
                        where.or(
                                where.eq("assigned_team_member_uuid", currentUser),
                                where.isNull("assigned_team_member_uuid")
                        )
                );
            } else if (showOthersTasks && showFloating) {
                where.and(
                        where,
                        where.or(
                                where.ne("assigned_team_member_uuid", currentUser),
                                where.isNull("assigned_team_member_uuid")
                        )
                );
            } else if (showMyTasks) {
                where.and().eq("assigned_team_member_uuid", currentUser);
            } else if (showOthersTasks) {
                where.and(
                        where,
                        where.ne("assigned_team_member_uuid", currentUser),
                        where.isNotNull("assigned_team_member_uuid")
                );
            } else if (showFloating) {
                where.and().isNull("assigned_team_member_uuid");
            }

        }

        // Passing where as the first operand of and() stands for the clauses already built. The
        // status and assignment conditions are thereby ANDed with the search OR group.
        if (!TextUtils.isEmpty(searchQuery)) {
            // Uuids of users whose first or last name contains the text; matched against both
            // assignee and author.
            QueryBuilder userQuery = getDbHelper().getDao(User.class, Long.class).queryBuilder();
            userQuery.selectColumns("uuid").where().like("first_name", new SelectArg('%' + searchQuery + '%')).or().like("last_name", new SelectArg('%' + searchQuery + '%'));

            // Uuids of clients matched the same way, compared with related_client_uuid.
            QueryBuilder clientQuery = DBHelper.getClientDao(getDbHelper()).queryBuilder();
            clientQuery.selectColumns("uuid").where().like("first_name", new SelectArg('%' + searchQuery + '%')).or().like("last_name", new SelectArg('%' + searchQuery + '%'));

            where.and(
                    where,
                    where.or(
                            where.like("description", new SelectArg('%' + searchQuery + '%')),
                            where.in("assigned_team_member_uuid", userQuery),
                            where.in("author_uuid", userQuery),
                            where.in("related_client_uuid", clientQuery)
                    )
            );
        }

        queryBuilder.setWhere(where);
        L.d("query sql: {0}", queryBuilder.prepareStatementString());

        return queryBuilder.query();
    }

    @Override
    protected Dao<Task, String> getDao(DBHelper helper) {
        return DBHelper.getTaskDao(helper);
    }

    @Override
    protected Dao<TaskUpdate, Long> getUpdateDao(DBHelper helper) {
        return DBHelper.getTaskUpdateDao(helper);
    }

    /**
     * Returns the count stored by the latest query, including calls that returned null.
     */
    public long getTotalTaskCount() {
        return totalTaskCount;
    }

    @Subscribe
    public void onUpdatedEvent(TasksUpdatedEvent event) {
        checkForContentChanged(event);
    }

    @Subscribe
    public void onEvent(TaskPushScheduledEvent event) {
        checkForContentChanged(event);
    }
}

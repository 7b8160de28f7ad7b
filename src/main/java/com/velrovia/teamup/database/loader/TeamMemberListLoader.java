/*
 * Loads the users that belong to one team, found through the TeamUser link rows, optionally
 * narrowed by a first or last name search. A subquery of the team's user ids drives an IN clause
 * on the user uuid, and the search OR group is ANDed onto it. A null team id gives null and an
 * error log instead of a query. Every finished sync triggers a reload.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.SyncDoneEvent;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.velrovia.teamup.teammembership.TeamUser;
import com.velrovia.teamup.ui.fragment.ModelListFragment;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.List;

/**
 * A loader to fetch a list with all team members for a certain team. Team is passed as a String parameter
 */
public class TeamMemberListLoader extends SynchronizableModelListLoader<User, UserUpdate> {

    /**
     * Compared with the team_id column of TeamUser rows; may be null, which query treats as
     * nothing to load.
     */
    private final String teamId;

    public TeamMemberListLoader(Context context, String teamId) {
        this(context, null, null, null, teamId);
    }

    public TeamMemberListLoader(Context context, SortOption<User> sortOption, ModelListFragment.FilterOption filterOption, String searchQuery, String teamId) {
        super(context, sortOption, filterOption, searchQuery);
        this.teamId = teamId;
    }

    @Override
    protected Dao<User, String> getDao(DBHelper helper) {
        return DBHelper.getUserDao(helper);
    }

    @Override
    protected Dao<UserUpdate, Long> getUpdateDao(DBHelper helper) {
        return DBHelper.getUserUpdateDao(helper);
    }

    @Override
    protected List<User> query(QueryBuilder<User, String> queryBuilder) throws SQLException {
        if (teamId == null) {
            L.e("Team is null, cannot load team member list");
            return null;
        }

        QueryBuilder<TeamUser, Long> teamUserQueryBuilder = DBHelper.getTeamUserDao(getDbHelper()).queryBuilder();
        // Only user_id is selected, so the subquery can serve as the IN list for user uuids.
        teamUserQueryBuilder.selectColumns("user_id");
        teamUserQueryBuilder.where().eq("team_id", teamId);

        Where<User, String> where = queryBuilder.where();
        where.in("uuid", teamUserQueryBuilder);

        // Where passed as the first operand stands for the IN clause already built. A user must
        // therefore be on the team and also match the name search.
        if (Utils.isNotEmpty(searchQuery)) {
            where.and(
                    where,
                    where.or(
                            where.like("first_name", new SelectArg('%' + searchQuery + '%')),
                            where.like("last_name", new SelectArg('%' + searchQuery + '%'))
                    )
            ).query();
        }

        List<User> result = queryBuilder.query();
        // Logs the number of users found before returning them.
        L.d("result: {0}", Utils.count(result));
        return result;
    }

    @Subscribe
    public void onSyncDoneEvent(SyncDoneEvent se) {
        onContentChanged();
    }
}

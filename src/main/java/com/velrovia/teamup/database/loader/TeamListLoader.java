/*
 * Loads every team from the local database ordered by name, and reloads the whole list after each
 * finished sync. Its update DAO comes from the helper's generic getDao for TeamUpdate.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.SyncDoneEvent;
import com.velrovia.teamup.model.Team;
import com.velrovia.teamup.model.updates.TeamUpdate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.List;

public class TeamListLoader extends SynchronizableModelListLoader<Team, TeamUpdate> {

    public TeamListLoader(Context context) {
        // Always sorts by team name, with no filter and no search text.
        super(context, Team.Sort.NAME, null, null);
    }

    @Override
    protected Dao<TeamUpdate, Long> getUpdateDao(DBHelper helper) {
        return helper.getDao(TeamUpdate.class, Long.class);
    }

    @Override
    protected List<Team> query(QueryBuilder<Team, String> queryBuilder) throws SQLException {
        // No where clause: all teams are returned, ascending by name.
        return queryBuilder.orderBy("name", true).query();
    }

    @Override
    protected Dao<Team, String> getDao(DBHelper helper) {
        return DBHelper.getTeamDao(helper);
    }

    /**
     * Reloads the team list when a synchronisation is done.
     */
    @Subscribe
    public void onSyncDoneEvent(SyncDoneEvent se) {
        onContentChanged();
    }

}

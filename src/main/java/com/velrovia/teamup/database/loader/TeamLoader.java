/*
 * Loads a single team by id through the inherited loader's query, logs the id with the result, and
 * reloads after every finished sync.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.SyncDoneEvent;
import com.velrovia.teamup.model.Team;
import com.velrovia.teamup.model.updates.TeamUpdate;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;

/**
 * Loader to get a single team based on its ID
 */
public class TeamLoader extends SynchronizableModelLoader<Team, TeamUpdate> {

    public TeamLoader(Context context, String id) {
        super(context, id);
    }

    @Override
    protected Dao<TeamUpdate, Long> getUpdateDao(DBHelper helper) {
        // Fetched through the helper's generic getDao for TeamUpdate, keyed by Long.
        return helper.getDao(TeamUpdate.class, Long.class);
    }

    @Override
    protected Team query(Dao<Team, String> dao) throws SQLException {
        Team result = super.query(dao);

        // Placeholder {1} is the id and {0} the result, so the message names the id first although
        // result is the first argument.
        L.v("Queried for team id: {1}, result: {0}", result, id);

        return result;
    }

    @Override
    protected Dao<Team, String> getDao(DBHelper helper) {
        return DBHelper.getTeamDao(helper);
    }

    /**
     * Reloads the team when a synchronisation is done.
     */
    @Subscribe
    public void onSyncDoneEvent(SyncDoneEvent se) {
        onContentChanged();
    }

}

/*
 * Loads the slots stored for one user and team pair, and reloads them when a sync finishes or a
 * slot is created locally. The loader registers itself on the Otto bus in onStartLoading and
 * unregisters in onStopLoading. Events only cause reloads between those two calls.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.SlotCreatedEvent;
import com.velrovia.teamup.event.SyncDoneEvent;
import com.velrovia.teamup.model.Slot;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.List;

public class SlotLoader extends ModelListLoader<Slot, Void> {

    private final String userId;

    private final String teamId;

    public SlotLoader(Context context, String userId, String teamId) {
        super(context);
        // Null ids become empty strings, so the eq clauses in query always get a non-null
        // argument.
        this.userId = (userId != null ? userId : "");
        this.teamId = (teamId != null ? teamId : "");
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Unregistering is guarded because Otto throws when the object is not registered, for
        // example when stop runs without a prior start; the error is only logged.
        try {
            BusProvider.getBus().unregister(this);
        } catch (Exception e) {
            L.e(e, "Could not unregister from event Bus");
        }
    }

    @Override
    protected Dao<Slot, Void> getDao(DBHelper helper) {
        return DBHelper.getSlotDao(helper);
    }

    @Override
    protected List<Slot> query(QueryBuilder<Slot, Void> queryBuilder) throws SQLException {
        // A slot must match both the stored user id and the stored team id.
        return queryBuilder.where().eq("userId", userId)
                .and().eq("teamId", teamId)
                .query();
    }

    @Subscribe
    public void onSyncDoneEvent(SyncDoneEvent se) {
        // The event is not inspected; any finished sync reloads the slots.
        onContentChanged();
    }

    @Subscribe
    public void onSlotCreatedInLocalDbEvent(SlotCreatedEvent event) {
        onContentChanged();
    }

}

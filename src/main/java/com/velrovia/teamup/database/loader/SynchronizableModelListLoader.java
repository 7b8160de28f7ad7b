package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.PushScheduledEvent;
import com.velrovia.teamup.event.SynchronizableModelUpdatedEvent;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.updates.AbsModelUpdate;
import com.velrovia.teamup.ui.fragment.ModelListFragment;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads a list of synchronizable models. Each loaded model gets its sync state from the updates
 * still queued for it. The loader is registered on the event bus from its first start until it
 * is reset, so the event handlers of subclasses are called; a change reported while it is stopped
 * makes its next start reload.
 */
public abstract class SynchronizableModelListLoader<Model extends ISynchronizable, Update extends IModelUpdate>
        extends ModelListLoader<Model, String> {

    /**
     * The uuids of the last loaded models.
     */
    protected volatile Collection<String> ids = new HashSet<>();

    private boolean registeredOnBus = false;

    public SynchronizableModelListLoader(Context context) {
        super(context);
    }

    public SynchronizableModelListLoader(Context context, SortOption<Model> sortOption, ModelListFragment.FilterOption filterOption, String searchQuery) {
        super(context, sortOption, filterOption, searchQuery);
    }

    protected abstract Dao<Update, Long> getUpdateDao(DBHelper dbHelper);

    @Override
    public List<Model> loadInBackground() {
        List<Model> result = super.loadInBackground();

        Set<String> loadedIds = new HashSet<>();
        if (result != null) {
            for (Model model : result) {
                loadedIds.add(model.getUuid());
            }

            try {
                applySyncStates(result, getUpdateDao(getDbHelper()).queryBuilder());
            } catch (SQLException e) {
                L.e(e, "Could not read the queued updates");
            }
        }
        ids = loadedIds;

        return result;
    }

    /**
     * Sets HAS_BLOCKING_CHANGES on each model with a queued update that has a blocking error, and
     * HAS_UN_SYNCED_CHANGES on each other model with queued updates. Models without queued updates
     * keep their stored state.
     */
    static <M extends ISynchronizable, U extends IModelUpdate> void applySyncStates(Collection<M> models, QueryBuilder<U, Long> updateQueryBuilder) throws SQLException {
        List<U> updates = updateQueryBuilder
                .selectColumns(
                        AbsModelUpdate.Column.UUID,
                        AbsModelUpdate.Column.BLOCKING_ERROR_HTTP_STATUS_CODE,
                        AbsModelUpdate.Column.BLOCKING_ERROR_REASON)
                .query();

        // uuid -> whether any of its updates is blocked
        Map<String, Boolean> blockedPerUuid = new HashMap<>();
        for (U update : updates) {
            Boolean blocked = blockedPerUuid.get(update.getUuid());
            blockedPerUuid.put(update.getUuid(), Boolean.TRUE.equals(blocked) || update.hasBlockingError());
        }

        for (M model : models) {
            Boolean blocked = blockedPerUuid.get(model.getUuid());
            if (blocked != null) {
                model.setState(blocked ? ISynchronizable.State.HAS_BLOCKING_CHANGES : ISynchronizable.State.HAS_UN_SYNCED_CHANGES);
            }
        }
    }

    /**
     * Reloads when the event names any new, updated or removed model. An updated model may enter
     * the list as well as change in it, so it counts even when it is not loaded now.
     */
    protected void checkForContentChanged(SynchronizableModelUpdatedEvent event) {
        if (event.hasNewItems() || event.hasUpdatedItems() || event.hasRemovedItems()) {
            L.v("Content changed: {0}", event);
            onContentChanged();
        }
    }

    /**
     * Reloads when a change was stored. A created model is not loaded yet, so any model counts.
     */
    protected void checkForContentChanged(PushScheduledEvent event) {
        if (event.success) {
            L.v("Content changed: {0}", event);
            onContentChanged();
        }
    }

    @Override
    protected void onStartLoading() {
        if (!registeredOnBus) {
            BusProvider.getBus().register(this);
            registeredOnBus = true;
        }

        super.onStartLoading();
    }

    @Override
    protected void onReset() {
        super.onReset();

        if (registeredOnBus) {
            BusProvider.getBus().unregister(this);
            registeredOnBus = false;
        }
        ids = new HashSet<>();
    }
}

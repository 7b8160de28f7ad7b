package com.velrovia.teamup.database.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.PushScheduledEvent;
import com.velrovia.teamup.event.SynchronizableModelUpdatedEvent;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.updates.AbsModelUpdate;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

/**
 * Loads one synchronizable model by its uuid. The model gets its sync state from the updates still
 * queued for it. The loader is registered on the event bus from its first start until it is reset,
 * so the event handlers of subclasses are called; a change reported while it is stopped makes its
 * next start reload.
 */
public abstract class SynchronizableModelLoader<Model extends ISynchronizable, Update extends IModelUpdate>
        extends AsyncTaskLoader<Model> {

    /**
     * The uuid of the model to load. Subclasses may change it between loads.
     */
    protected String id;

    /**
     * The last loaded model, delivered again on start. It is kept when a load fails.
     */
    private Model model;

    private boolean registeredOnBus = false;

    public SynchronizableModelLoader(Context context, String id) {
        super(context);
        this.id = id;
    }

    protected abstract Dao<Model, String> getDao(DBHelper dbHelper);

    protected abstract Dao<Update, Long> getUpdateDao(DBHelper dbHelper);

    /**
     * Runs the query. By default the model with this id is returned, or null.
     */
    protected Model query(Dao<Model, String> dao) throws SQLException {
        return dao.queryForId(id);
    }

    @Override
    public Model loadInBackground() {
        try {
            Model result = query(getDao(getDbHelper()));

            if (result != null && result.getUuid() != null) {
                QueryBuilder<Update, Long> updateQueryBuilder = getUpdateDao(getDbHelper()).queryBuilder();
                updateQueryBuilder.where().eq(AbsModelUpdate.Column.UUID, result.getUuid());
                SynchronizableModelListLoader.applySyncStates(Collections.singletonList(result), updateQueryBuilder);
            }

            model = result;
        } catch (SQLException e) {
            // The previous model is returned
            L.e(e, "Something went wrong while loading model {0}", id);
        }

        return model;
    }

    protected DBHelper getDbHelper() {
        return TeamUpApplication.get(getContext()).getDbHelper();
    }

    /**
     * Reloads when the event names this model as updated or removed, or names any new model: that
     * may be this one, and some posters put a removed model in that set.
     */
    protected void checkForContentChanged(SynchronizableModelUpdatedEvent event) {
        if (event.hasNewItems() || contains(event.getUpdated()) || contains(event.getRemoved())) {
            L.v("Content changed: {0}", event);
            onContentChanged();
        }
    }

    /**
     * Reloads when a change to this model was stored.
     */
    protected void checkForContentChanged(PushScheduledEvent event) {
        if (event.success && id != null && id.equals(event.localModelId)) {
            L.v("Content changed: {0}", event);
            onContentChanged();
        }
    }

    private boolean contains(Set<String> uuids) {
        return uuids != null && id != null && uuids.contains(id);
    }

    @Override
    protected void onStartLoading() {
        if (!registeredOnBus) {
            BusProvider.getBus().register(this);
            registeredOnBus = true;
        }

        if (model != null) {
            deliverResult(model);
        }

        if (takeContentChanged() || model == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Not onStopLoading: subclasses change the id there.
        cancelLoad();

        if (registeredOnBus) {
            BusProvider.getBus().unregister(this);
            registeredOnBus = false;
        }

        model = null;
    }
}

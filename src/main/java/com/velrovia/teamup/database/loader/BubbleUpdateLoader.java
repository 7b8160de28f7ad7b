/*
 * Base for loaders that produce one Integer computed by a subclass query on a subclass-supplied
 * dao. The result is cached in bubble, so a restart delivers the cached count at once instead of
 * querying again. Subclasses receive bus events only between start and stop, because the loader
 * registers on start and unregisters on stop.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public abstract class BubbleUpdateLoader<Model, Id> extends AsyncTaskLoader<Integer> {

    /**
     * Delivered on start without a query. Only a null value forces a load, and this starts null,
     * so the first start runs the query.
     */
    protected Integer bubble = null;

    public BubbleUpdateLoader(Context context) {
        super(context);
    }

    @Override
    public Integer loadInBackground() {
        L.v("before: bubble={0}", (bubble == null ? "null" : bubble));

        try {
            // If the query throws, bubble keeps its previous value, which may still be null, and
            // that value is returned.
            bubble = query(getDao(getDbHelper()));
        } catch (SQLException e) {
            L.e(e, "Something went wrong while executing the query");
        }

        L.v("after: bubble={0}", (bubble == null ? "null" : bubble));

        return bubble;
    }

    @Override
    protected void onStartLoading() {
        L.v("");

        BusProvider.getBus().register(this);

        // A cached value of 0 counts as loaded and is delivered without a new query; only null
        // forces one.
        if (bubble != null) {
            deliverResult(bubble);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        try {
            // An exception from unregistering is logged instead of propagated, so stopping the
            // loader cannot fail on it.
            BusProvider.getBus().unregister(this);
        } catch (Exception e) {
            L.e(e, "Could not unregister from event bus");
        }
    }

    protected DBHelper getDbHelper() {
        return TeamUpApplication.get(getContext()).getDbHelper();
    }

    protected abstract Dao<Model, Id> getDao(DBHelper dbHelper);

    protected abstract Integer query(Dao<Model, Id> dao) throws SQLException;

}

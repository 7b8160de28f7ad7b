package com.velrovia.teamup.database.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.ui.fragment.ModelListFragment;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Loads a list of models from their table. Subclasses narrow the query and post-process the rows;
 * sorting is left to the list that shows them. This class does not listen on the event bus.
 */
public abstract class ModelListLoader<Model, Id> extends AsyncTaskLoader<List<Model>> {

    /**
     * The last loaded list, delivered again on start. It is kept when a load fails.
     */
    protected List<Model> items;

    protected String searchQuery;

    protected ModelListFragment.FilterOption filterOption;

    protected SortOption<Model> sortOption;

    public ModelListLoader(Context context) {
        this(context, null, null, null);
    }

    public ModelListLoader(Context context, SortOption<Model> sortOption, ModelListFragment.FilterOption filterOption, String searchQuery) {
        super(context);
        this.sortOption = sortOption;
        this.filterOption = filterOption;
        this.searchQuery = searchQuery;
    }

    protected abstract Dao<Model, Id> getDao(DBHelper dbHelper);

    /**
     * Runs the query. By default every row is returned.
     */
    protected List<Model> query(QueryBuilder<Model, Id> qb) throws SQLException {
        return qb.query();
    }

    /**
     * Changes the queried rows before they are delivered. By default they are returned as they
     * are.
     */
    protected List<Model> processResult(List<Model> fromDatabase) {
        return fromDatabase;
    }

    @Override
    public List<Model> loadInBackground() {
        try {
            items = processResult(query(getDao(getDbHelper()).queryBuilder()));
        } catch (SQLException e) {
            // The previous items are returned
            L.e(e, "Something went wrong while executing the query");
        }

        return items;
    }

    protected DBHelper getDbHelper() {
        return TeamUpApplication.get(getContext()).getDbHelper();
    }

    @Override
    protected void onStartLoading() {
        if (items != null) {
            deliverResult(items);
        }

        if (takeContentChanged() || items == null) {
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

        // Not onStopLoading: subclasses unregister from the bus there, which must happen only once.
        cancelLoad();

        items = null;
    }
}

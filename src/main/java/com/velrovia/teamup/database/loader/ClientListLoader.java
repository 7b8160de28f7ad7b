package com.velrovia.teamup.database.loader;

import android.content.Context;
import android.text.TextUtils;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.client.ClientPushScheduledEvent;
import com.velrovia.teamup.event.client.ClientsUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.updates.ClientUpdate;
import com.velrovia.teamup.ui.fragment.ModelListFragment;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.List;

public class ClientListLoader extends SynchronizableModelListLoader<Client, ClientUpdate> {

    public ClientListLoader(Context context) {
        super(context);
    }

    public ClientListLoader(Context context, SortOption<Client> sortOption, ModelListFragment.FilterOption filterOption, String searchQuery) {
        super(context, sortOption, filterOption, searchQuery);
    }

    @Override
    protected List<Client> processResult(List<Client> fromDatabase) {
        // Rows pass through unchanged; search filtering happens in query.
        return fromDatabase;
    }

    /**
     * Builds a query based on the given query builder
     *
     * @param qb The query builder used to do the query
     * @return a list of all models retrieved from the dao
     */
    @Override
    protected List<Client> query(QueryBuilder<Client, String> qb) throws SQLException {
        //If no search query is set, just retrieve ALL clients
        if(TextUtils.isEmpty(searchQuery)) {
            return super.query(qb);
        }
        //If a search query is set, search some relevant fields
        else {
            // The term is bound through SelectArg, so quotes in it cannot alter the SQL. % on both
            // sides matches it anywhere in the first or last name. % or _ typed by the user still
            // act as wildcards.
            qb.where().like("first_name", new SelectArg("%" + searchQuery + "%"))
                      .or()
                      .like("last_name", new SelectArg("%" + searchQuery + "%"))
                      .query();

            // The logged statement shows the search term as a ? placeholder, not its value.
            L.d("query={0}", qb.prepareStatementString());
            return qb.query();
        }
    }

    @Override
    protected Dao<Client, String> getDao(DBHelper dbHelper) {
        return DBHelper.getClientDao(dbHelper);
    }

    @Override
    protected Dao<ClientUpdate, Long> getUpdateDao(DBHelper dbHelper) {
        return DBHelper.getClientUpdateDao(dbHelper);
    }

    @Subscribe
    public void onUpdatedEvent(ClientsUpdatedEvent event) {
        // Both client events go through the same base-class check before any reload.
        checkForContentChanged(event);
    }

    @Subscribe
    public void onEvent(ClientPushScheduledEvent event) {
        checkForContentChanged(event);
    }
}

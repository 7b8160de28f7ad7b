/*
 * Loads a single Client, identified by its local model id, through the SynchronizableModelLoader
 * base. It supplies the client dao and the ClientUpdate dao that the base needs. Client update
 * events and push-scheduled events are passed to checkForContentChanged, which decides whether
 * this loader reloads.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.client.ClientPushScheduledEvent;
import com.velrovia.teamup.event.client.ClientsUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.updates.ClientUpdate;
import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;

public class ClientLoader extends SynchronizableModelLoader<Client, ClientUpdate> {

    public ClientLoader(Context context, String localModelId) {
        super(context, localModelId);
    }

    @Override
    protected Dao<Client, String> getDao(DBHelper dbHelper) {
        return DBHelper.getClientDao(dbHelper);
    }

    @Override
    protected Dao<ClientUpdate, Long> getUpdateDao(DBHelper dbHelper) {
        return DBHelper.getClientUpdateDao(dbHelper);
    }

    /**
     * Handles the event that fires after clients are updated or removed.
     */
    @Subscribe
    public void onUpdatedEvent(ClientsUpdatedEvent event) {
        checkForContentChanged(event);
    }

    /**
     * Handles the event that fires when a client push is scheduled.
     */
    @Subscribe
    public void onEvent(ClientPushScheduledEvent event) {
        checkForContentChanged(event);
    }
}

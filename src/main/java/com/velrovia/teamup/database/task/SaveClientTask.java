/*
 * Fits ModelCUDTask to clients by giving it the client DAO and the client-update DAO, a way to
 * build a ClientUpdate, and the event type to post.
 */
package com.velrovia.teamup.database.task;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.event.client.ClientPushScheduledEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.updates.ClientUpdate;
import com.j256.ormlite.dao.Dao;

/**
 * Stores a client and queues a ClientUpdate for it, then posts a ClientPushScheduledEvent.
 */
public class SaveClientTask extends ModelCUDTask<Client, ClientUpdate> {

    public SaveClientTask(Context context, Operation operation, Client client) {
        super(context, operation, client);
    }

    @Override
    protected Dao<Client, String> getModelDao() {
        return DBHelper.getClientDao(getDbHelper());
    }

    @Override
    protected Dao<ClientUpdate, Long> getModelUpdateDao() {
        return DBHelper.getClientUpdateDao(getDbHelper());
    }

    @Override
    protected ClientUpdate generateModelUpdate(Operation operation, Client client) {
        // The operation argument is not used. Every ClientUpdate is built from the client alone.
        return new ClientUpdate(client);
    }

    @Override
    protected ClientPushScheduledEvent getPushScheduledEvent(ClientUpdate update, boolean success) {
        // The success flag goes into the event unchanged.
        return new ClientPushScheduledEvent(update, success);
    }

    @Override
    protected boolean isPushedBySync() {
        // A constant true, whatever the operation or client.
        return true;
    }
}

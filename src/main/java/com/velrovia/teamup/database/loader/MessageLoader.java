/*
 * Loads a single Message by its local model id through the SynchronizableModelLoader base. It
 * supplies the base with the message dao and the MessageUpdate dao.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.j256.ormlite.dao.Dao;

public class MessageLoader extends SynchronizableModelLoader<Message, MessageUpdate> {

    public MessageLoader(Context context, String localModelId) {
        super(context, localModelId);
    }

    @Override
    protected Dao<Message, String> getDao(DBHelper dbHelper) {
        return DBHelper.getMessageDao(dbHelper);
    }

    @Override
    protected Dao<MessageUpdate, Long> getUpdateDao(DBHelper dbHelper) {
        // This dao is the one the base uses for the message's update records.
        return DBHelper.getMessageUpdateDao(dbHelper);
    }
 
}

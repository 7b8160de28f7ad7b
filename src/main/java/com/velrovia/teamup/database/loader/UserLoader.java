/*
 * Loads the User with the given uuid through SynchronizableModelLoader, and these two overrides
 * tell it which DAOs hold users and queued user updates. Each SyncDoneEvent received from the Otto
 * bus calls onContentChanged, the Android Loader hook that marks loaded data as stale.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.SyncDoneEvent;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;

public class UserLoader extends SynchronizableModelLoader<User, UserUpdate> {

    public UserLoader(Context context, String uuid) {
        super(context, uuid);
    }

    @Override
    protected Dao<User, String> getDao(DBHelper dbHelper) {
        return DBHelper.getUserDao(dbHelper);
    }

    @Override
    protected Dao<UserUpdate, Long> getUpdateDao(DBHelper dbHelper) {
        return DBHelper.getUserUpdateDao(dbHelper);
    }

    /**
     * The event's contents are never read, so any finished sync counts as a change to users. Otto
     * delivers it only while this loader is registered on the bus.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void onSyncDoneEvent(SyncDoneEvent syncDoneEvent) {
        onContentChanged();
    }
}

package com.velrovia.teamup.database.task;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.event.user.UserPushScheduledEvent;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.j256.ormlite.dao.Dao;

/**
 * Stores the logged-in user and queues a UserUpdate for it. The update carries no team id, which
 * marks it as the user's own change to upload.
 */
public class SaveUserTask extends ModelCUDTask<User, UserUpdate> {

    public SaveUserTask(Context context, Operation operation, User user) {
        super(context, operation, user);
    }

    @Override
    protected Dao<User, String> getModelDao() {
        return DBHelper.getUserDao(getDbHelper());
    }

    @Override
    protected Dao<UserUpdate, Long> getModelUpdateDao() {
        return DBHelper.getUserUpdateDao(getDbHelper());
    }

    @Override
    protected UserUpdate generateModelUpdate(Operation operation, User user) {
        return new UserUpdate(user);
    }

    @Override
    protected UserPushScheduledEvent getPushScheduledEvent(UserUpdate update, boolean success) {
        return new UserPushScheduledEvent(update, success);
    }
}

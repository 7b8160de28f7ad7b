package com.velrovia.teamup.database.task;

import android.content.Context;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Setting;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.MultiThreadedAsyncTask;

import java.sql.SQLException;

/**
 * Base of the tasks that work on the database. The helper is looked up through the application, so
 * it can be used from a subclass constructor already.
 */
public abstract class DBTask<P, I, R> extends MultiThreadedAsyncTask<P, I, R> {

    protected Context context;

    public DBTask(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    protected TeamUpApplication getApplication() {
        return TeamUpApplication.get(context);
    }

    protected DBHelper getDbHelper() {
        return getApplication().getDbHelper();
    }

    /**
     * The logged-in user as stored, or null when nobody is logged in or the lookup fails.
     */
    protected User getLoggedInUser() {
        return getLoggedInUser(getDbHelper());
    }

    /**
     * Reads the user uuid from the "user_uuid" setting and loads that user.
     */
    public static User getLoggedInUser(DBHelper dbHelper) {
        try {
            Setting setting = DBHelper.getSettingDao(dbHelper).queryForId(Setting.USER_UUID);
            String userUuid = (setting != null ? setting.getValue() : null);

            // An empty value counts as logged out, as in TeamUpApplication.
            if (userUuid == null || userUuid.isEmpty()) {
                L.d("No logged in user");
                return null;
            }

            return DBHelper.getUserDao(dbHelper).queryForId(userUuid);
        } catch (SQLException e) {
            L.e(e, "Could not load the logged in user");
            return null;
        }
    }
}

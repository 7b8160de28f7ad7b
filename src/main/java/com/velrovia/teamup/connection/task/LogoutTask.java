/*
 * Logs the current user out. When asked to, it first refuses with code 1007 if any pending
 * message, report, report media, task or user update rows remain. Otherwise it finishes and pushes
 * the active task, marks the user logged out and pushes that, then removes the stored credentials
 * and session, clears the application's in-memory session fields and recreates the setting
 * storage. onPostExecute posts a LogoutEvent whose flag is true only for 1007, so listeners can
 * tell a refused logout from a completed or failed one.
 */
package com.velrovia.teamup.connection.task;

import android.content.Context;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.LogoutEvent;
import com.velrovia.teamup.model.Setting;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.velrovia.teamup.model.updates.ReportMediaUpdate;
import com.velrovia.teamup.model.updates.ReportUpdate;
import com.velrovia.teamup.model.updates.TaskUpdate;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class LogoutTask extends RESTTask<Void,Void,Integer> {

    /**
     * When true, logout is refused while unsynchronised update rows exist.
     */
    final boolean checkUnSyncedWork;
    /**
     * When true, every setting row is removed, not only the session keys.
     */
    final boolean deleteSettings;

    public LogoutTask(Context context, boolean checkUnSyncedWork, boolean deleteSettings) {
        super(context);
        this.checkUnSyncedWork = checkUnSyncedWork;
        this.deleteSettings = deleteSettings;
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        if (checkUnSyncedWork) {
            boolean found = false;

            try {
                Dao<MessageUpdate, Long> messageUpdateDao = DBHelper.getMessageUpdateDao(getDbHelper());
                Dao<ReportUpdate, Long> reportUpdateDao = DBHelper.getReportUpdateDao(getDbHelper());
                Dao<ReportMediaUpdate, Long> reportMediaUpdateDao = DBHelper.getReportMediaUpdateDao(getDbHelper());
                Dao<TaskUpdate, Long> taskUpdateDao = DBHelper.getTaskUpdateDao(getDbHelper());
                Dao<UserUpdate, Long> userUpdateDao = DBHelper.getUserUpdateDao(getDbHelper());

                // Every table is checked rather than stopping at the first hit, so the log lists
                // all pending updates.
                if (messageUpdateDao.countOf() != 0) {
                    L.v("Un synchronized message updates: {0}", messageUpdateDao.countOf());
                    L.v("{0}", Utils.collectionToString(messageUpdateDao.queryForAll()));
                    found = true;
                }

                if (reportUpdateDao.countOf() != 0) {
                    L.v("Un synchronized report updates: {0}", reportUpdateDao.countOf());
                    L.v("{0}", Utils.collectionToString(reportUpdateDao.queryForAll()));
                    found = true;
                }

                if (reportMediaUpdateDao.countOf() != 0) {
                    L.v("Un synchronized report media updates: {0}", reportMediaUpdateDao.countOf());
                    L.v("{0}", Utils.collectionToString(reportMediaUpdateDao.queryForAll()));
                    found = true;
                }

                if (taskUpdateDao.countOf() != 0) {
                    L.v("Un synchronized task updates: {0}", taskUpdateDao.countOf());
                    L.v("{0}", Utils.collectionToString(taskUpdateDao.queryForAll()));
                    found = true;
                }

                if (userUpdateDao.countOf() != 0) {
                    L.v("Un synchronized user updates: {0}", userUpdateDao.countOf());
                    L.v("{0}", Utils.collectionToString(userUpdateDao.queryForAll()));
                    found = true;
                }

            } catch (SQLException e) {
                // A failed check counts as pending work, so logout is refused when it cannot be
                // verified.
                found = true;
                L.e(e, "Could not determine if there's any work left in the database");
            }

            if (found) {
                return 1007;
            }
        }

        final TeamUpApplication application = TeamUpApplication.get(context);

        final String currentTaskId = application.getCurrentTaskLocalId();
        if (currentTaskId != null) {
            try {
                Dao<Task, String> taskDao = DBHelper.getTaskDao(getDbHelper());
                Task task = taskDao.queryForId(currentTaskId);
                // The active task is stopped with the current time as its end and saved locally
                // before the push; a failed push is only logged and logout continues.
                if (task != null) {
                    task.setRealizedEndVisitTime(System.currentTimeMillis());
                    task.setStatus(Task.Status.FINISHED);

                    taskDao.update(task);

                    TaskUpdate taskUpdate = new TaskUpdate(task);
                    taskUpdate.setOperation(Operation.UPDATE);

                    try {
                        taskUpdate.sync(context, getApplication().getDbHelper(), createService());
                    } catch (Exception e) {
                        L.e("Could not save active task state to the back-end!");
                    }
                }
            } catch (Exception e) {
                L.e(e, "Could not look up and stop active task");
            }
        }

        try {
            // Any failure here, including a missing logged-in user, is only logged so the local
            // logout still completes.
            User user = getLoggedInUser();
            user.logout();
            UserUpdate userUpdate = new UserUpdate(user.getUuid(), user);
            userUpdate.setOperation(Operation.UPDATE);
            userUpdate.sync(context, getApplication().getDbHelper(), createService());
        } catch (Exception e) {
            L.e("Could not save user state to the back-end!");
            e.printStackTrace();
        }

        Dao<Setting, String> settingDao = DBHelper.getSettingDao(getDbHelper());

        // Removing user_uuid and password_hash means the push registration check in this package
        // reports ERROR_NOT_LOGGED_IN afterwards.
        try {
            settingDao.deleteById("user_uuid");
            settingDao.deleteById("password_hash");
            settingDao.deleteById("currentApiEndpoint");
            settingDao.deleteById("session_id");
        } catch (SQLException e) {
            L.e(e, "Could not delete the session id from the database");
        }

        // The in-memory session, endpoint, connection error and user id are cleared to match the
        // deleted settings.
        getApplication().setSession(null);
        getApplication().setEndpoint(null);
        getApplication().setBackendConnectionError(null);
        getApplication().setUserId(null);

        if (deleteSettings) {
            try {
                // A delete builder without a where clause removes every row of the setting table.
                settingDao.deleteBuilder().delete();
            } catch (SQLException e) {
                L.e(e, "Could not delete the session id from the database");
            }
        }

        try {
            // A failure here returns 1000 and skips the object cache cleanup below.
            getDbHelper().dropAndCreateTables(context, Setting.class);
        } catch (Exception e) {
            L.e(e, "Something went wrong while checking the current saved user");
            return 1000;
        }

        application.getDbHelper().cleanUpObjectCache();

        return 200;
    }

    @Override
    protected void onPostExecute(Integer response) {
        super.onPostExecute(response);

        // A null response also posts false, so only 1007 signals that unsynchronised work blocked
        // the logout.
        if (response != null && response.intValue() == 1007) {
            BusProvider.getBus().post(new LogoutEvent(true));
        } else {
            BusProvider.getBus().post(new LogoutEvent(false));
        }
    }
}

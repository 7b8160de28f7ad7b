/*
 * Checks that a user is logged in and keeps the user's stored push key equal to the current
 * Firebase instance token, reporting the outcome as one of the string constants below. The
 * background step only forwards the application and the logged-in user to the static
 * performRegistration and logs its result. That method checks the stored credentials, reloads the
 * user, then blocks until the Firebase token request completes, and saves the user only when the
 * token changed. The completion listener is added without an executor, so it runs on the main
 * thread, and performRegistration must therefore be called off the main thread or the wait never
 * ends.
 */
package com.velrovia.teamup.connection.task;

import android.content.Context;
import android.text.TextUtils;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.database.task.SaveUserTask;
import com.velrovia.teamup.model.AbsSynchronizable;
import com.velrovia.teamup.model.Setting;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.util.CurrentThreadExecutor;
import com.velrovia.teamup.util.L;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class GCMRegistrationCheckerTask extends RESTTask<Void,Void,String> {

    public static final String REGISTERED = "registered";
    public static final String ERROR_USER_NOT_AVAILABLE = "error_user_not_available";
    public static final String ERROR_GCM_REGISTER_ERROR = "error_gcm_register_error";
    public static final String ERROR_MISSING_GCM_SENDER_ID = "error_missing_gcm_sender_id";
    public static final String ERROR_DATABASE_ERROR = "error_database_error";
    public static final String ERROR_NOT_LOGGED_IN = "error_not_logged_in";
    /**
     * Returned only when the wait for the Firebase token is interrupted.
     */
    public static final String ERROR_PLAY_SERVICES_NOT_AVAILABLE = "error_play_services_not_available";

    public GCMRegistrationCheckerTask(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(Void... voids) {
        String result = performRegistration(getApplication(), getLoggedInUser());
        L.v("Result: {0}", result);
        return result;
    }

    /**
     * Static so it can run outside this task; user may be null, which yields
     * ERROR_USER_NOT_AVAILABLE after the credential check.
     */
    public static String performRegistration(TeamUpApplication application, User user) {


        L.v("Called");

        DBHelper dbHelper = application.getDbHelper();
        Dao<Setting, String> settingDao = DBHelper.getSettingDao(dbHelper);
        try {
            Setting setting = settingDao.queryForId("user_uuid");
            Setting passwordSetting = settingDao.queryForId("password_hash");

            // Both the user_uuid and password_hash settings must exist with non-empty values; a
            // missing row, an empty value or a query failure all count as not logged in.
            if (setting == null ||
                passwordSetting == null ||
                TextUtils.isEmpty(setting.getValue()) ||
                TextUtils.isEmpty(passwordSetting.getValue())
               ) {
                return ERROR_NOT_LOGGED_IN;
            }

        } catch (SQLException e) {
            L.e("Could not retrieve the user and password from settings. Aborting register at GCM.");
            return ERROR_NOT_LOGGED_IN;
        }

        Dao<User, String> userDao = DBHelper.getUserDao(dbHelper);


        if (user == null) {
            L.e("Cannot determine if registered at GCM. User is null");
            return ERROR_USER_NOT_AVAILABLE;
        }

        try {
            // Reloads the user's columns from the database so the key compared below is the stored
            // one, not a stale in-memory copy.
            userDao.refresh(user);
        } catch (SQLException e) {
            L.e("Could not refresh User object");
            return ERROR_DATABASE_ERROR;
        }

        String currentGcmKey = user.getGcmKey();

        L.v("Current GCM key: {0}", currentGcmKey);

        // Await fetching
        final CountDownLatch latch = new CountDownLatch(1);

        // The listener writes these from another thread, so atomics carry the result back to the
        // thread waiting on the latch.
        final AtomicBoolean error = new AtomicBoolean(false);
        final AtomicReference<String> newTokenRef = new AtomicReference<String>();

        FirebaseApp.initializeApp(application);

        FirebaseInstanceId.getInstance()
                .getInstanceId()
                .addOnCompleteListener(task -> {
                    try {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                newTokenRef.set(task.getResult().getToken());
                            } else {
                                L.i("Got a Firebase token that is null");
                                error.set(true);
                            }
                        } else {
                            L.w("FirebaseInstanceId.getInstanceId() failed: %s", task.getException());

                            if (task.getException() != null) {
                                task.getException().printStackTrace();
                            }

                            error.set(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Counting down in finally guarantees the waiting thread is released on
                        // every path through the listener.
                        latch.countDown();
                    }
                });

        try {
            L.i("Await fetching FirebaseInstanceId");
            // No timeout: this thread waits until the listener runs.
            latch.await();
        } catch (InterruptedException e) {
            L.w("Await fetching FirebaseInstanceId interrupted!");
            e.printStackTrace();
            return ERROR_PLAY_SERVICES_NOT_AVAILABLE;
        }

        if (!error.get() && newTokenRef.get() != null) {
            final String newToken = newTokenRef.get();

            L.v("Got new FCM key: {0}", !AbsSynchronizable.equals(currentGcmKey, newToken));

            // The user is saved only when the token differs from the stored key; REGISTERED is
            // returned in both cases.
            if (!AbsSynchronizable.equals(currentGcmKey, newToken)) {
                user.setGcmKey(newToken);
                new SaveUserTask(application, Operation.UPDATE, user).executeOnExecutor(new CurrentThreadExecutor());
            }

            return REGISTERED;
        } else {
            L.w("An error occurred or the new token is null, can not register user with Firebase");
            return ERROR_GCM_REGISTER_ERROR;
        }
    }
}

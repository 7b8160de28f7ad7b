package com.velrovia.teamup.connection.task;

import android.content.Context;

import com.velrovia.teamup.connection.SessionHelper;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.database.task.DBTask;

import retrofit.RetrofitError;

/**
 * Base of the tasks that call the back end. The service is built on the stored session and api
 * endpoint, so it may be null when no session could be made.
 */
public abstract class RESTTask<Params, Progress, Result> extends DBTask<Params, Progress, Result> {

    /** Set once this task refreshed the session, so a request refused again is not retried. */
    private boolean sessionRefreshed;

    public RESTTask(Context context) {
        super(context);
    }

    protected TeamTelephoneClient createService() {
        return SessionHelper.createService(getApplication(), getDbHelper());
    }

    /**
     * Refreshes the session once per task; a later call returns false, so a caller that retries on
     * success stops after one retry.
     */
    protected boolean refreshSession() {
        if (sessionRefreshed) return false;
        sessionRefreshed = true;
        return SessionHelper.refreshSession(getApplication());
    }

    /**
     * The HTTP status of the error's response, or 0 when there was no response at all.
     */
    public static int getStatus(RetrofitError error) {
        if (error == null || error.getResponse() == null) {
            return 0;
        }
        return error.getResponse().getStatus();
    }
}

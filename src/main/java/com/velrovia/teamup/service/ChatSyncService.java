package com.velrovia.teamup.service;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.SessionHelper;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.ChatSyncDoneEvent;
import com.velrovia.teamup.messages.TeamMessageSyncTasks;
import com.velrovia.teamup.util.L;

import java.sql.SQLException;

/**
 * <p>This service checks for new Team Messages.</p>
 * <p>This service can safely be called multiple times, it will use {@link androidx.core.app.JobIntentService}
 * to enqueue work. {@link androidx.core.app.JobIntentService#onHandleWork(Intent)} will be always called on the same thread as all other work.</p>
 * <p>More specifically: no race conditions should occur.</p>
 */
public class ChatSyncService extends JobIntentService {

    public final static String EXTRA_RESULT_RECEIVER = "result-receiver";
    public final static String TEAM_ID = "teamId";

    public final static int RESULT_OK = 1;
    public final static int RESULT_ERROR = 2;

    /**
     * JobIntentService needs one job id per service class, so every enqueue for this class must
     * use this same value.
     */
    public final static int JOB_ID = 1001;

    /**
     * <p>Will download new chat messages of current logged in employee for a given team.</p>
     * @param context used for enqueueing the work
     * @param teamId team to sync
     */
    public static void enqueueWork(final Context context, final String teamId) {
        L.v("enqueueWork");
        // Without a receiver, only the ChatSyncDoneEvent tells that the sync finished.
        enqueueWork(context, teamId, null);
    }

    /**
     * <p>Will download new chat messages of current logged in employee for a given team.</p>
     * @param context used for enqueueing the work
     * @param teamId team to sync
     * @param resultReceiver receiver to notify whether the sync succeeded or an error occurred
     */
    public static void enqueueWork(final Context context, final String teamId, ResultReceiver resultReceiver) {
        L.v("enqueueWork");
        final Intent intent = new Intent();
        intent.putExtra(TEAM_ID, teamId);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        // The intent needs no component because enqueueWork targets ChatSyncService.class. A null
        // receiver is stored as a null extra.
        enqueueWork(context, ChatSyncService.class, JOB_ID, intent);
    }

    public ChatSyncService() {
        super();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // retrieve data from intent
        @Nullable ResultReceiver resultReceiver = null;
        @Nullable String teamId = null;

        if (intent != null) {
            resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
            teamId = intent.getStringExtra(TEAM_ID);
        }

        // track if operation was successful (for sending back to ResultReceiver)
        boolean success = false;

        // start the actual sync for this team
        if (teamId != null) {
            // A null teamId skips the sync and reports RESULT_ERROR, since success stays false.
            try {
                syncTeamMessages(TeamUpApplication.get(this), teamId);

                // only when no exception has occurred:
                success = true;
            } catch (Exception e) {
                // Any failure, including SyncFailedException and SQLException, ends here, and the
                // receiver gets RESULT_ERROR without the cause.
                e.printStackTrace();
            }
        }

        // send back result through ResultReceiver
        if (resultReceiver != null) {
            resultReceiver.send(success ? RESULT_OK : RESULT_ERROR, null);
        }

        // Posted after every job, whether it succeeded or not, from the worker thread.
        BusProvider.getBus().post(new ChatSyncDoneEvent());
    }

    /**
     *
     * @param application used to get database from
     * @param teamId to use as parameters when retrieving new messages
     * @throws SyncFailedException when createService didn't return a client
     * @throws SQLException when something goes wrong in the local database
     */
    private void syncTeamMessages(final TeamUpApplication application, final String teamId) throws SyncFailedException, SQLException {
        final DBHelper dbHelper = application.getDbHelper();

        // get our teamTelephoneClient and make sure it's connected and logged in
        TeamTelephoneClient teamTelephoneClient = SessionHelper.createService(application, dbHelper);

        // The SESSION_INVALID cause lets a holder of the exception tell a lost session from other
        // failures.
        if (teamTelephoneClient == null) {
            // couldn't get a logged in TeamTelephoneClient, fail
            throw new SyncFailedException(SyncFailureCause.SESSION_INVALID, "Could not get a logged in TeamTelephone client!");
        }

        TeamMessageSyncTasks.syncForTeam(teamId, application, teamTelephoneClient, dbHelper);
    }
}

/*
 * Runs one app-wide sync per intent on IntentService's worker thread, which handles intents one at
 * a time. Callers build the intent with builder(action), optionally attach a ResultReceiver, and
 * start the service. onHandleIntent maps the action to an AppSync call, reports RESULT_OK or
 * RESULT_ERROR to the receiver, then posts a SyncDoneEvent.
 */
package com.velrovia.teamup.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.SyncDoneEvent;
import com.velrovia.teamup.util.L;

public class SyncService extends IntentService {

    public static final String EXTRA_RESULT_RECEIVER = "result-receiver";
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 2;

    public static Builder builder(@NonNull Action action) {
        return new Builder(action);
    }

    public static class Builder {

        ResultReceiver resultReceiver = null;
        Action action;

        public Builder(@NonNull Action action) {
            this.action = action;
        }

        public Builder setResultReceiver(ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
            return this;
        }

        /**
         * The enum name becomes the intent action, which onHandleIntent reads back with
         * Action.valueOf. A receiver left null is read back as null, and then no result is sent.
         */
        public Intent build(Context context) {
            return new Intent(context, SyncService.class)
                    .setAction(action.name())
                    .putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        }
    }

    public SyncService() {
        super(SyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        if (intent == null) {
            L.e("intent is null");
            return;
        }

        // unpack intent
        Action action = Action.valueOf(intent.getAction());
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

        L.d("Starting sync service. Action: {0}, has result receiver: {1}", action, resultReceiver != null);

        // start sync
        boolean isSuccess = false;

        try {
            TeamUpApplication app = TeamUpApplication.get(this);

            // Each case creates a fresh AppSync and calls the one method for that action.
            switch (action) {
                case SYNC_ALL:
                    new AppSync().syncAll(app);
                    break;
                case SYNC_SLOTS:
                    new AppSync().syncSlotsForLoggedInUser(app);
                    break;
                case SYNC_MESSAGES:
                    new AppSync().syncMessages(app);
                    break;
                default:
                    throw new RuntimeException("Unknown action: " + action);
            }

            // Reached only if the chosen AppSync call returned without throwing. Any exception,
            // including one from TeamUpApplication.get, is logged and reported as RESULT_ERROR.
            isSuccess = true;

        } catch (Exception e) {
            L.e(e, "Sync failed!");
        }

        if (resultReceiver != null) {
            resultReceiver.send(isSuccess ? RESULT_OK : RESULT_ERROR, null);
        }

        // Posted after the receiver has been told the result, whether the sync succeeded or
        // failed.
        BusProvider.getBus().post(new SyncDoneEvent());
    }

    //==============================================================================================
    // Enums
    //==============================================================================================

    public enum Action {
        SYNC_ALL,
        SYNC_SLOTS,
        SYNC_MESSAGES
    }
}

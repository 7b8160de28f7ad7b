/*
 * Asks the server to connect a call to a plain phone number, working off the main thread behind a
 * progress dialog. The constructor stores the number and creates the dialog, and onPreExecute
 * shows it. doInBackground calls the phone endpoint and turns the result into a boolean, and
 * onPostExecute closes the dialog and posts a success or warning crouton event through the bus.
 */
package com.velrovia.teamup.connection.task;

import android.app.ProgressDialog;
import android.content.Context;

import com.velrovia.teamup.R;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.util.L;

import retrofit.RetrofitError;

public class CallPhoneTask extends RESTTask<Void, Void, Boolean> {

    private ProgressDialog progressDialog = null;

    private final String phoneNumber;

    public CallPhoneTask(Context context, String phoneNumber) {
        super(context);
        this.phoneNumber = phoneNumber;
        this.progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog.setMessage(context.getString(R.string.connecting));
        this.progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Success means status 200 exactly; any other returned status yields false without a
            // log line.
            return super.createService().callPhoneNumber(phoneNumber).getStatus() == 200;
        } catch (RetrofitError retrofitError) {
            final int statusCode = RESTTask.getStatus(retrofitError);
            // On 401 or 403 the session is refreshed once, and if that works the whole request
            // runs again; a second refusal is not retried.
            if (statusCode == 403 || statusCode == 401) {
                final boolean successful = super.refreshSession();
                L.d("session refresh was successful: {0}", successful);
                if (successful) return doInBackground(voids);
            }
            // Reached when the status is not 401 or 403 or the refresh failed; the task then
            // returns false.
            L.e(retrofitError, "HTTP error: {0}", statusCode);
        } catch (Exception exception) {
            // Any non-Retrofit exception is logged and likewise ends in false.
            L.e(exception, "something unexpected happened");
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        L.d("onPostExecute, success={0}", success);
        // The dialog is checked first, so one that is already gone is not dismissed again.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        if (success) {
            BusProvider.getBus()
                    .post(new CroutonEvent(R.string.connecting_to_user));
        } else {
            BusProvider.getBus()
                    .post(new CroutonEvent(TeamUpStyle.WARN, R.string.could_not_connect_to_user));
        }
    }
}

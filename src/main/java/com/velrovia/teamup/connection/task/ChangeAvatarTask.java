/*
 * Uploads a local image file as the new avatar of a team member or a client and, on success,
 * announces the change on the event bus. doInBackground reads the file at the stored path and
 * sends it through the service. It returns either the HTTP status or a local four-digit error
 * code. onPostExecute treats only 200 as success and then posts a users-updated or clients-updated
 * event naming this id, picked by the employee flag set in the constructor.
 */
package com.velrovia.teamup.connection.task;

import android.content.Context;

import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.client.ClientsUpdatedEvent;
import com.velrovia.teamup.event.user.UsersUpdatedEvent;
import com.velrovia.teamup.util.L;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ChangeAvatarTask extends RESTTask<Void, Void, Integer> {

    private String userOrClientId;

    private String fileLocation;

    /**
     * True sends the file to the user avatar endpoint and posts a users event; false uses the
     * client endpoint and posts a clients event.
     */
    private boolean isEmployee;

    public ChangeAvatarTask(Context context, String userOrClientId, boolean isEmployee, String fileLocation) {
        super(context);
        this.userOrClientId = userOrClientId;
        this.fileLocation = fileLocation;
        this.isEmployee = isEmployee;
        L.d("Changing avatar for {0}", userOrClientId);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        TeamTelephoneClient client = super.createService();
        // Without a service, no upload is attempted; 1006 marks this case, and as a four-digit
        // value it cannot clash with an HTTP status.
        if (client == null)
            return 1006;

        try {
            L.v("Accessing temp file at location {0}", fileLocation);
            File file = new File(fileLocation);

            // Check if it exists and it is a file
            if (!file.exists() && !file.isFile()) {
                L.w("could not write Bitmap to local File!");
                // A path that does not exist stops here with 1003, before any request is made.
                return 1003;
            }

            L.v("File .exists() and .isFile() are true. Location: {0}", fileLocation);
            // The upload always declares its content as JPEG, whatever format the file holds.
            TypedFile typedFile = new TypedFile("image/jpeg", file);

            L.v("Starting upload");
            Response response;

            // Check we need to update a user or client
            if (isEmployee)
                response = client.uploadUserAvatar(userOrClientId, true, typedFile);
            else response = client.uploadClientAvatar(userOrClientId, typedFile);

            L.v("Upload done!");
            // The raw status is returned, so any reply other than 200 is only logged in
            // onPostExecute and nothing is posted.
            return response.getStatus();
        }
        // Retrofit did something
        catch (RetrofitError retrofitError) {
            final int statusCode = RESTTask.getStatus(retrofitError);
            // On 401 or 403 the session is refreshed once and, if that works, the whole upload is
            // repeated; a second refusal is not retried.
            if (statusCode == 403 || statusCode == 401) {
                boolean successful = super.refreshSession();
                L.d("session refresh was successful: {0}", successful);
                if (successful)
                    return doInBackground(params);
            }

            L.e(retrofitError, "could not update avatar");
            // The error's own status code is passed on, so onPostExecute logs the real HTTP code.
            return statusCode;
        }
        // Something else happened
        catch (Exception exception) {
            L.e(exception, "something went wrong trying to upload a new avatar");
            // 1002 covers any exception that is not a RetrofitError.
            return 1002;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        L.d("onPostExecute, status={0}", status);

        if (status != 200) {
            L.w("could not update avatar, status={0}", status);
            return;
        }

        // The posted event uses code 2000, null for its other sets, and an updated set holding
        // only this id.
        if (isEmployee)
            BusProvider.getBus().post(new UsersUpdatedEvent(
                    2000, null, new HashSet<>(Collections.singletonList(userOrClientId)), null));
        else BusProvider.getBus().post(new ClientsUpdatedEvent(
                2000, null, new HashSet<>(Collections.singletonList(userOrClientId)), null));
    }
}

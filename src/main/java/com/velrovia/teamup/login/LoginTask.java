/*
 * Logs a user in by asking a bootstrap service for the list of API endpoints, trying the
 * credentials on every endpoint in parallel, and reducing the answers to one LoginResult.
 * performLogin first resets the settings table and preferences, then logs in. On success it stores
 * the credentials and session, fetches the ACL, runs a blocking full sync, registers for GCM and
 * polls alarm numbers, and it returns an integer status code. onPostExecute turns that code into a
 * localized message and posts a LoginEvent on the bus. The Setting table and the application's
 * session, endpoint and backend error are state shared between these steps.
 */
package com.velrovia.teamup.login;

import android.content.Context;
import android.content.res.Resources;

import com.velrovia.teamup.BuildConfig;
import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.client.ClientFactory;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.task.GCMRegistrationCheckerTask;
import com.velrovia.teamup.connection.task.RESTTask;
import com.velrovia.teamup.connection.task.poll.PollAlarmNumbersTask;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.LoginEvent;
import com.velrovia.teamup.model.ApiEndpoint;
import com.velrovia.teamup.model.Setting;
import com.velrovia.teamup.service.AppSync;
import com.velrovia.teamup.service.SyncFailedException;
import com.velrovia.teamup.service.SyncFailureCause;
import com.velrovia.teamup.util.ACL;
import com.velrovia.teamup.util.CurrentThreadExecutor;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.MultiThreadedAsyncTask;
import com.velrovia.teamup.util.PreferenceManager;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;

/**
 * The Integer result mixes HTTP-like codes (200, 404, 500) with app-specific ones (1000, 1002,
 * 1006, 1008, and 0 for sync or unknown failures); onPostExecute is the only place here that
 * interprets them.
 */
public class LoginTask extends RESTTask<Void, Void, Integer> {
    private final String userUuid;
    private final String passwordHash;

    /**
     * userUuid is lower-cased once here, so the value sent to every endpoint, written to the
     * user_uuid setting and set as the application user id is the same; a null uuid stays null.
     */
    public LoginTask(Context context, String userUuid, String passwordHash) {
        super(context);

        if(userUuid != null) {
            this.userUuid = userUuid.toLowerCase();
        }
        else {
            this.userUuid = null;
        }
        this.passwordHash = passwordHash;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return performLogin(getApplication(), getDbHelper(), userUuid, passwordHash);
    }

    /**
     * The order matters: the Setting table is dropped before loginAndStoreResult runs, because
     * that call writes currentApiEndpoint and session_id into the table on success, and a drop
     * afterwards would erase them. Every exception is caught and mapped to a code, so this method
     * returns a code instead of throwing.
     */
    private static int performLogin(TeamUpApplication application, DBHelper dbHelper, String userUuid, String passwordHash) {
        try {
            //start by dropping and re-creating our settings table
            dbHelper.dropAndCreateTables(application, Setting.class);

            // Clears the preferences except six values, which are read first and written back.
            applyDefaultSettingsWhereNeeded(application);

            // Besides returning the result, this updates the application's session and endpoint on
            // success, or its backend connection error on failure.
            LoginResult loginResult = loginAndStoreResult(application, userUuid, passwordHash);

            L.v("result {0}", loginResult);

            //TODO: give more useful errors (depending on what status code we received)...
            if(loginResult.hasError()) {
                if(loginResult.isBootstrapEndpointDown()) {
                    return 1008;
                }
                else if(loginResult.cantAuthenticateOnAnyEndpoint() || loginResult.areCurrentEndpointCredentialsInvalid()) {
                    return 404;
                }
                return 1002;
            }

            TeamTelephoneClient client = application.getTeamTelephoneClient();
            // A missing client yields 1006, which onPostExecute shows with the generic
            // unsuccessful-login message.
            if (client == null) {
                L.wtf("WHY IS THERE NO TEAMTELEPHONECLIENT?!");
                return 1006;
            }

            // Not null here: a response only counts as successful when its session id is non-null.
            String session = loginResult.successfulLoginResponse.getSessionId();
            L.d("retrieved session: {0}", session);

            Dao<Setting, String> settingDao = DBHelper.getSettingDao(dbHelper);

            // session_id was already written by storeLoginResultSuccess; writing it again keeps
            // this row set consistent with the user and password rows.
            settingDao.createOrUpdate(new Setting("user_uuid", userUuid));
            settingDao.createOrUpdate(new Setting("password_hash", passwordHash));
            settingDao.createOrUpdate(new Setting("session_id", session));

            // The in-memory user id and session are set before the ACL fetch and sync below, which
            // are both handed the application.
            application.setUserId(userUuid);
            application.setSession(session);

            //retrieve the ACL
            retrieveAndStoreAcl(application, client, settingDao);

            //synchronize all objects that belong to the current user (blocking)
            new AppSync().syncAll(application);

            //register for GCM if needed
            GCMRegistrationCheckerTask.performRegistration(application, getLoggedInUser(dbHelper));

            //retrieve the alarm numbers on the current thread
            new PollAlarmNumbersTask(application).executeOnExecutor(new CurrentThreadExecutor());

            L.d("successfully logged in user: {0}", userUuid);
            return 200; //OK!
        }
        catch (RetrofitError e) {
            L.e(e, "could not retrieve ACL or user with uuid={0}:", userUuid);
            return 500; //INTERNAL_SERVER_ERROR
        }
        catch (SQLException e) {
            L.e(e, "something went wrong while storing {0} into the local db:", userUuid);
            return 1000;
        }
        catch (SyncFailedException e) {
            L.e(e, "Initial user sync failed");
            return 0; //TODO: error code meaning "Sync failed"
        }
        catch (Exception e) {
            L.e(e, "something went wrong");
            return 0; //TODO: error code for unknown error...
        }
    }

    @Override
    protected void onPostExecute(Integer httpStatus) {
        // The switch below unboxes the Integer, so a null would fail there anyway; this makes the
        // failure explicit.
        if(httpStatus == null) throw new NullPointerException("Parameter httpStatus must be not null");

        L.d("onPostExecute, httpStatus={0}", httpStatus);

        Resources resources = getContext().getResources();

        boolean success = false;

        String msg;
        // Only 200 sets success. 404 shows the login_403 text, 1002 and 1008 share the
        // backend-offline text, and 500, 1000, 1006 and 0 fall to the default.
        switch (httpStatus) {
            case 200: //OK
                msg = resources.getString(R.string.login_200);
                success = true;
                break;
            case 404: //NOT FOUND
                msg = resources.getString(R.string.login_403);
                break;
            case 1002:
            case 1008:
                msg = resources.getString(R.string.login_backend_offline);
                break;
            default: //any other error
                msg = resources.getString(R.string.unsuccessful_login);
                break;
        }
        // The event carries the raw code as well as the message, so listeners can tell apart
        // failures that share a message.
        LoginEvent loginEvent = new LoginEvent(success, msg, httpStatus);
        BusProvider.getBus().post(loginEvent);
    }

    /**
     * Static method to log in and get the {@link LoginResult} directly (won't be returned by a {@link LoginTask}).
     * It will also store this LoginResult as a side-effect.
     * Use with care.
     * Use {@link #performLogin(TeamUpApplication, DBHelper, String, String)} to do an actual login.
     * @param context the Android Context.
     * @param userUuid unique identifier of the user to log in with.
     * @param passwordHash hash of the password.
     * @return the result.
     */
    public static LoginResult loginAndStoreResult(Context context, String userUuid, String passwordHash) {
        // Null when the bootstrap request failed or returned no endpoints; possibly partial if
        // some endpoints did not answer within 15 seconds.
        Set<LoginResponse> responses = tryLoginOnAllApiEndpoints(context, userUuid, passwordHash);
        L.d("responses: {0}", responses);
        // The application's endpoint is read before the store step overwrites it, so it is the
        // endpoint from the previous login and serves as lastAuthenticatedEndpoint.
        LoginResult result = calculateLoginResult(responses, TeamUpApplication.get(context).getEndpoint());
        TeamUpApplication application = TeamUpApplication.get(context);
        if(result.successfulLoginResponse != null) {
            storeLoginResultSuccess(application, result);
        }
        else {
            storeLoginResultError(application, result);
        }
        return result;
    }

    /**
     * Database errors are only printed. The in-memory session, endpoint and cleared error are
     * still set, so memory and the Setting table can differ after a failed write. The endpoint is
     * stored as Gson JSON.
     */
    private static void storeLoginResultSuccess(TeamUpApplication application, LoginResult loginResult) {
        try {
            Dao<Setting, String> settingDao = DBHelper.getSettingDao(application.getDbHelper());
            settingDao.createOrUpdate(new Setting("currentApiEndpoint", new Gson().toJson(loginResult.successfulLoginResponse.getEndpoint())));
            settingDao.createOrUpdate(new Setting("session_id", loginResult.successfulLoginResponse.getSessionId()));
        }
        catch (Exception e) {
            e.printStackTrace(); //TODO: handle this exception a bit more!
        }

        application.setSession(loginResult.successfulLoginResponse.getSessionId());
        application.setEndpoint(loginResult.successfulLoginResponse.getEndpoint());
        // Clears an error left by an earlier failed attempt.
        application.setBackendConnectionError(null);
    }

    private static void storeLoginResultError(TeamUpApplication application, LoginResult loginResult) {
        application.setBackendConnectionError(loginResult.error);
    }

    /**
     * This method tries to login with the given credentials on all available API endpoints.
     * @param context the Android context.
     * @param userUuid the user's unique identifier.
     * @param passwordHash the user's password hash.
     * @return a Set of {@link LoginResponse}s (possibly incomplete if not all endpoints answered in time),
     * or null if no endpoints could be retrieved.
     */
    private static Set<LoginResponse> tryLoginOnAllApiEndpoints(Context context, final String userUuid, final String passwordHash) {
        // Returns null when the bootstrap call throws or returns null or empty;
        // calculateLoginResult turns null into ERROR_BOOTSTRAP_ENDPOINT_DOWN. The request sends
        // the platform "android" and the build's version code.
        List<ApiEndpoint> endpoints;
        try {
            endpoints = ClientFactory.backendBootstrapClient(context).getEndpoints("android", BuildConfig.VERSION_CODE);
        }
        catch (Exception e) {
            //TODO: handle exception a bit better
            L.e(e, "Could not retrieve back-ends!");

            //leads to the "bootstrap endpoint offline" result
            endpoints = null;
        }

        if(endpoints == null || endpoints.isEmpty()) {
            return null;
        }

        final int endpointCount = endpoints.size();
        // One count per endpoint; each task's onPostExecute counts it down after adding its
        // response.
        final CountDownLatch countDownLatch = new CountDownLatch(endpointCount);

        // Answers after the wait still arrive on the main thread while the caller reads the set.
        final Set<LoginResponse> responses = new CopyOnWriteArraySet<LoginResponse>();

        for(final ApiEndpoint endpoint : endpoints) {
            // One task per endpoint, so endpoints are tried concurrently. doInBackground returns a
            // failure response instead of throwing, so every task that finishes adds exactly one
            // response.
            new MultiThreadedAsyncTask<Void, Void, LoginResponse>() {
                @Override
                protected LoginResponse doInBackground(Void... params) {
                    try {
                        L.d("Logging in on {0}", endpoint);
                        TeamTelephoneClient client = ClientFactory.teamTelephoneClientWithoutSession(endpoint);
                        Map<String, String> initialResponse = client.login(userUuid, passwordHash);
                        L.d("Done logging in on {0}, response: {1}", endpoint, initialResponse);
                        // If the header is missing, sessionId is null and getResult classifies
                        // this "success" as ERROR.
                        String sessionId = initialResponse.get("X-SESSION_ID");
                        return LoginResponse.success(endpoint, sessionId);
                    }
                    catch (RetrofitError e) {
                        L.e(e, "Could not login at endpoint {0}", endpoint);
                        // The RetrofitError is kept so getResult can detect a 404; other
                        // exceptions keep no error and always classify as ERROR.
                        return LoginResponse.failure(endpoint, e);
                    }
                    catch (Exception e) {
                        //TODO: handle this a bit better
                        L.e(e, "Could not login at endpoint {0}", endpoint);
                        return LoginResponse.failure(endpoint, null);
                    }
                }

                @Override
                protected void onPostExecute(LoginResponse response) {
                    super.onPostExecute(response);
                    responses.add(response);
                    countDownLatch.countDown();
                }
            }.executeThreaded();
        }
        try {
            // The boolean result of await is ignored, so after 15 seconds the set is returned with
            // whatever has arrived. Example: with 3 endpoints and 2 answers in time, a set of 2 is
            // returned, and the third may be added later to the same set.
            countDownLatch.await(15, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            // On interruption the method returns the responses collected so far.
            L.w(e, "CountDownLatch got interrupted, no response from any endpoint after 15 sec");
        }
        return responses;
    }

    /**
     * Decision order: any successful response wins. Otherwise the previous endpoint's response
     * decides: USER_NOT_FOUND means invalid credentials, ERROR means that endpoint is down. If it
     * has no response (timed out, or no previous endpoint), the result is
     * CANNOT_AUTHENTICATE_ON_ANY_ENDPOINT. An empty but non-null set, where no endpoint answered,
     * also ends there. Example: previous endpoint answered 404, so CREDENTIALS_INVALID, and
     * performLogin returns 404.
     */
    private static LoginResult calculateLoginResult(Set<LoginResponse> responses, ApiEndpoint lastAuthenticatedEndpoint) {
        if(responses != null) {
            //if our list contains a successful response... (user logged in with success at least once)
            LoginResponse response = findSuccessfulLoginResponse(responses);
            if(response != null) {
                //Great! It worked!
                return new LoginResult(response, null);
            }
            else {
                //It didn't work...
                LoginResponse lastEndpointResponse = findLastAuthenticatedEndpointResponse(responses, lastAuthenticatedEndpoint);
                if(lastEndpointResponse != null) {
                    if(LoginResponse.Result.USER_NOT_FOUND.equals(lastEndpointResponse.getResult())) {
                        return new LoginResult(null, LoginResult.ERROR_CURRENT_ENDPOINT_CREDENTIALS_INVALID);
                    }
                    else if(LoginResponse.Result.ERROR.equals(lastEndpointResponse.getResult())) {
                        return new LoginResult(null, LoginResult.ERROR_CURRENT_ENDPOINT_DOWN);
                    }
                }
                //TODO: user is still not logged in at any endpoint!!
                //TODO: user could not log in using saved credentials...
            }
            //It seems user could not log in!
            return new LoginResult(null, LoginResult.ERROR_CANNOT_AUTHENTICATE_ON_ANY_ENDPOINT);

        }
        //list of responses cannot be loaded, so all failed!
        else {
            return new LoginResult(null, LoginResult.ERROR_BOOTSTRAP_ENDPOINT_DOWN);
        }
    }

    /**
     * Null for a null or empty set, or when no response has a session id.
     */
    private static LoginResponse findSuccessfulLoginResponse(Set<LoginResponse> responses) {
        if(responses != null && !responses.isEmpty()) {
            // Set order is unspecified, so if several endpoints succeed, which one is used is
            // not fixed.
            for(LoginResponse response : responses) {
                if(response.isSuccess()) {
                    return response;
                }
            }
        }
        return null;
    }

    /**
     * Matches by ApiEndpoint equality. With no previous endpoint (null) it returns null, so the
     * result cannot be one of the current-endpoint errors.
     */
    private static LoginResponse findLastAuthenticatedEndpointResponse(Set<LoginResponse> responses, ApiEndpoint currentEndpoint) {
        if(responses != null && !responses.isEmpty() && currentEndpoint != null) {
            for(LoginResponse response : responses) {
                if(currentEndpoint.equals(response.getEndpoint())) {
                    return response;
                }
            }
        }
        return null;
    }

    /**
     * As built in calculateLoginResult, exactly one of successfulLoginResponse and error is
     * non-null; the boolean helpers compare error against the four constants below.
     */
    public static class LoginResult {
        public static final String ERROR_BOOTSTRAP_ENDPOINT_DOWN = "bootstrap_endpoint_offline";
        public static final String ERROR_CANNOT_AUTHENTICATE_ON_ANY_ENDPOINT = "cannot_authenticate_on_any_endpoint";
        public static final String ERROR_CURRENT_ENDPOINT_CREDENTIALS_INVALID = "current_endpoint_credentials_invalid";
        public static final String ERROR_CURRENT_ENDPOINT_DOWN = "current_endpoint_down";

        public final LoginResponse successfulLoginResponse;
        public final String error;

        LoginResult(LoginResponse successfulLoginResponse, String error) {
            this.successfulLoginResponse = successfulLoginResponse;
            this.error = error;
        }

        public boolean loggedInSuccessfully() {
            return successfulLoginResponse != null;
        }

        public boolean hasError() {
            return error != null;
        }

        public boolean isBootstrapEndpointDown() {
            return ERROR_BOOTSTRAP_ENDPOINT_DOWN.equals(error);
        }

        public boolean areCurrentEndpointCredentialsInvalid() {
            return ERROR_CURRENT_ENDPOINT_CREDENTIALS_INVALID.equals(error);
        }

        public boolean isCurrentEndpointDown() {
            return ERROR_CURRENT_ENDPOINT_DOWN.equals(error);
        }

        public boolean cantAuthenticateOnAnyEndpoint() {
            return ERROR_CANNOT_AUTHENTICATE_ON_ANY_ENDPOINT.equals(error);
        }

        @Override
        public String toString() {
            return "LoginResult{" +
                    "successfulLoginResponse=" + successfulLoginResponse +
                    ", error='" + error + '\'' +
                    '}';
        }
    }

    /**
     * Classification comes from the fields in getResult rather than being stored. Equality uses
     * only the endpoint.
     */
    public static class LoginResponse {
        private ApiEndpoint endpoint;

        private String sessionId;

        private RetrofitError retrofitError;

        public LoginResponse(ApiEndpoint endpoint, String sessionId, RetrofitError retrofitError) {
            this.endpoint = endpoint;
            this.sessionId = sessionId;
            this.retrofitError = retrofitError;
        }

        public static LoginResponse success(ApiEndpoint endpoint, String sessionId) {
            return new LoginResponse(endpoint, sessionId, null);
        }

        public static LoginResponse failure(ApiEndpoint endpoint, RetrofitError error) {
            return new LoginResponse(endpoint, null, error);
        }

        public boolean isSuccess() {
            return getResult() == Result.LOGGED_IN;
        }

        public ApiEndpoint getEndpoint() {
            return endpoint;
        }

        public String getSessionId() {
            return sessionId;
        }

        public RetrofitError getRetrofitError() {
            return retrofitError;
        }

        /**
         * 0 when there was no RetrofitError or it carried no HTTP response, as with network
         * failures.
         */
        public int getErrorHttpStatus() {
            if(retrofitError != null && retrofitError.getResponse() != null) {
                return retrofitError.getResponse().getStatus();
            }
            return 0;
        }

        /**
         * A session id wins even if an error is also set. Only an HTTP 404 counts as
         * USER_NOT_FOUND; every other failure is ERROR. Example: a 401 from the previous endpoint
         * gives ERROR, then CURRENT_ENDPOINT_DOWN, and performLogin returns 1002, which is shown
         * as backend offline.
         */
        public Result getResult() {
            if(sessionId != null) {
                return Result.LOGGED_IN;
            }
            else if(retrofitError != null && retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 404){
                    return Result.USER_NOT_FOUND;
            }
            return Result.ERROR;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Equality and hash use only the endpoint, so the response set holds at most one entry
            // per endpoint; a second response for the same endpoint is dropped by the set.
            if (!(o instanceof LoginResponse)) return false;

            LoginResponse that = (LoginResponse) o;

            if (!endpoint.equals(that.endpoint)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return endpoint.hashCode();
        }

        @Override
        public String toString() {
            return "LoginResponse{" +
                    "endpoint=" + endpoint +
                    ", sessionId='" + sessionId + '\'' +
                    ", retrofitError=" + retrofitError +
                    '}';
        }

        enum Result {
            LOGGED_IN,
            USER_NOT_FOUND,
            ERROR
        }
    }

    /**
     * Reads six preferences, clears all settings, then writes those six back; everything else
     * returns to its defaults.
     */
    private static void applyDefaultSettingsWhereNeeded(Context context) {
        PreferenceManager preferenceManager = PreferenceManager.get(context);

        boolean isRemember = preferenceManager.isRememberPasswordEnabled();
        String lastUsedUsername = preferenceManager.getLastUsedUsername();
        String notificationSound = preferenceManager.getNotificationRingtone();
        boolean notificationsEnabled = preferenceManager.isNotificationsEnabled();
        boolean notificationVibrate = preferenceManager.isNotificationVibrationEnabled();
        String backendListEndpointUrl = preferenceManager.getBackendListEndpointUrl();

        // All six values must be read before this clear; reading any afterwards would restore a
        // default instead of the user's value.
        PreferenceManager.clearAllSettings(context);

        preferenceManager.setRememberPasswordEnabled(isRemember);
        preferenceManager.setLastUsedUsername(lastUsedUsername);
        preferenceManager.setNotificationsEnabled(notificationsEnabled);
        preferenceManager.setNotificationRingtone(notificationSound);
        preferenceManager.setNotificationVibrationEnabled(notificationVibrate);
        preferenceManager.setBackendListEndpointUrl(backendListEndpointUrl);
    }

    /**
     * Only HTTP 401 and 403 on the ACL request stop the login, as SESSION_INVALID. SQL errors and
     * other HTTP errors are swallowed, so login continues without a new ACL being set on the
     * application.
     */
    private static void retrieveAndStoreAcl(TeamUpApplication application, TeamTelephoneClient client, Dao<Setting, String> settingDao) throws SQLException, SyncFailedException {
        try {
            ACL.storeInDatabase(settingDao, client.getAcl());
            // The ACL is rebuilt from the rows just stored, selected with the LIKE pattern acl_%
            // on the key column, so the in-memory ACL matches what is in the database.
            application.setACL(new ACL(settingDao.queryBuilder().where().like("key", "acl_%").query()));
        } catch (SQLException e) {
            e.printStackTrace(); //TODO: handle this exception a bit better
        } catch (RetrofitError e) {
            int httpStatus = RESTTask.getStatus(e);
                    L.d("httpStatus = {0}", httpStatus);

            if (httpStatus == 401 || httpStatus == 403) {
                throw new SyncFailedException(SyncFailureCause.SESSION_INVALID);
            }
        }
    }
}

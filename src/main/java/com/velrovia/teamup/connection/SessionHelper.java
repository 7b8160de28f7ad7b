package com.velrovia.teamup.connection;

import android.text.TextUtils;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.client.ClientFactory;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.task.GCMRegistrationCheckerTask;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.login.LoginTask;
import com.velrovia.teamup.model.ApiEndpoint;
import com.velrovia.teamup.model.Setting;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.util.L;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.sql.SQLException;

/**
 * Supplies a {@link TeamTelephoneClient} for the current {@link ApiEndpoint} and session id.
 * When no endpoint is known, the session is refreshed with the stored credentials using
 * the {@link LoginTask}.
 */
public class SessionHelper {

	/**
	 * Captured once when the class loads. It is used only to report how many seconds the refresh
	 * counter covers.
	 */
	private static final long LOADED = System.currentTimeMillis();
	/**
	 * Counts successful refreshes since the class was loaded. It only feeds the verbose log line
	 * below.
	 */
	private static int SESSION_REFRESH_COUNTER;

	/**
	 * Attempt to create the {@link TeamTelephoneClient} using a hopefully existing session id
	 */
	public static TeamTelephoneClient createService(TeamUpApplication application, DBHelper dbHelper) {

		// get the current api endpoint from the application or the db
		ApiEndpoint currentApiEndpoint = getLoggedInApiEndpoint(application, dbHelper);
		boolean sessionRefreshed = true;

		// The session id is not checked here. Only a missing endpoint leads to a new login.
		if (currentApiEndpoint == null) {
			L.d("Could not get logged in api endpoint, trying using refreshSession()");
			sessionRefreshed = refreshSession(application);

			L.d("Refreshed session: {0}", sessionRefreshed);
			// When the refresh fails the caller gets a null client and must handle it.
			if (!sessionRefreshed) {
				return null;
			}
			// the refresh stored the endpoint it logged in on
			currentApiEndpoint = getLoggedInApiEndpoint(application, dbHelper);
		}

		// use the client factory to create the service
		return ClientFactory.teamTelephoneClient(application, currentApiEndpoint);
	}

	/**
	 * Refresh the session using the credentials we already have
	 *
	 * @return <code>false</code> on failure, see {@link com.velrovia.teamup.login.LoginTask.LoginResult#loggedInSuccessfully()}
	 */
	public static boolean refreshSession(TeamUpApplication teamUpApplication) {
		// Needs the stored user_uuid and password_hash settings. A missing user, a missing row or
		// any exception during login ends in the catch below and returns false.
		DBHelper dbHelper = teamUpApplication.getDbHelper();
		User loggedInUser = getLoggedInUser(dbHelper);

		String passwordHashFromDb;
		String actualSessionId;

		try {
			// When no password_hash row exists, queryForFirst yields null and the getValue call
			// throws into the catch. Only a row with a null value reaches the explicit check.
			passwordHashFromDb = DBHelper.getSettingDao(dbHelper).queryBuilder().where().eq("key", "password_hash").queryForFirst().getValue();

			if (passwordHashFromDb == null) {
				L.e("Password hash is null, cannot refresh login");
				return false;
			}

			// The stored hash is sent together with the user's uuid.
			LoginTask.LoginResult result = LoginTask.loginAndStoreResult(teamUpApplication,
				loggedInUser.getUuid(), passwordHashFromDb);
			if (!result.loggedInSuccessfully()) {
				L.w("refreshSession, response={0}", result);
				return false;
			} else {
				// A successful login also starts a GCM registration check.
				L.i("Refreshed session!");
				// check our GCM token
				new GCMRegistrationCheckerTask(teamUpApplication).execute();
			}

			// This is read only after the success check, so successfulLoginResponse is used only
			// for a successful login.
			actualSessionId = result.successfulLoginResponse.getSessionId();

		} catch (Exception e) {
			L.e(e, "something went wrong trying to refresh the session");
			return false;
		}

		// The id is written to the session_id setting first, then to the application.
		// ClientFactory.teamTelephoneClient reads the session from that setting, so the database
		// write is what new clients pick up.
		try {
			// update the session id
			Setting sessionSetting = new Setting("session_id", actualSessionId);
			DBHelper.getSettingDao(dbHelper).createOrUpdate(sessionSetting);

			// update the application
			teamUpApplication.setSession(actualSessionId);

		} catch (SQLException e) {
			// If saving fails, false is returned even though the login itself succeeded.
			L.e(e, "something went wrong while saving data");
			return false;
		}


		L.d("successfully refreshed session");
		// Counted only after both the database and the application hold the new id.
		SESSION_REFRESH_COUNTER++;
		L.v("{0} refreshed sessions in {1} seconds", SESSION_REFRESH_COUNTER,
			((System.currentTimeMillis() - LOADED) / 1000));

		return true;
	}

	/**
	 * Returns the application's endpoint, otherwise the JSON stored in the currentApiEndpoint
	 * setting. A parsed endpoint is cached back into the application. Returns null when neither
	 * source yields one.
	 */
	public static ApiEndpoint getLoggedInApiEndpoint(TeamUpApplication application, DBHelper dbHelper) {

		// try to read from the application
		ApiEndpoint endpoint = application.getEndpoint();

		if (endpoint != null) {
			return endpoint;
		}

		L.d("No endpoint setup in Application object");

		Setting endpointSetting = null;
		try {
			// A SQL error is only printed and is treated like a missing setting.
			endpointSetting = DBHelper.getSettingDao(dbHelper).queryForId("currentApiEndpoint");
		} catch (SQLException e) {
			e.printStackTrace();
		}


		if (endpointSetting == null || TextUtils.isEmpty(endpointSetting.getValue())) {
			L.d("No endpoint found in settings");
			return null;
		}

		Gson gson = new Gson();
		try {
			endpoint = gson.fromJson(endpointSetting.getValue(), ApiEndpoint.class);
		} catch (JsonSyntaxException e) {
			L.w(e, "Could not deserialize endpoint from db. Setting: {0}", endpointSetting);
			return null;
		}

		L.d("Endpoint from settings: {0}", endpoint);

		// fromJson can yield null, for example for the text "null". That value is returned without
		// being cached.
		if (endpoint != null) {
			application.setEndpoint(endpoint);
		}

		return endpoint;
	}

	/**
	 * Looks up the user_uuid setting, then the user row with that uuid. Returns null if either is
	 * missing or the query fails.
	 */
	private static User getLoggedInUser(DBHelper dbHelper) {
		try {
			Setting loggedInUserSetting = DBHelper.getSettingDao(dbHelper).queryForId("user_uuid");
			if (loggedInUserSetting == null) {
				return null;
			} else {
				String loggedInUserUuid = loggedInUserSetting.getValue();
				return DBHelper.getUserDao(dbHelper).queryBuilder().where().eq("uuid", loggedInUserUuid).queryForFirst();
			}

		} catch (SQLException e) {
			L.e(e, "Could not get logged in user");
			return null;
		}
	}
}

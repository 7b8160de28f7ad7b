/*
 * Builds Retrofit REST clients over a Gson converter that writes null fields explicitly, with full
 * request and response logging. The bootstrap client targets the URL from preferences without a
 * session header; the TeamTelephone clients target an ApiEndpoint's URL. The session variant reads
 * the stored session id once from the settings table and attaches it as a header to each request,
 * so a client built before a session refresh keeps sending the old id.
 */
package com.velrovia.teamup.connection.client;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.ApiEndpoint;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.google.gson.GsonBuilder;

import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

public class ClientFactory {

	/**
	 * @return A {@link BackendBootstrapClient} that does not require authentication
	 */
	public static BackendBootstrapClient backendBootstrapClient(Context context) {
		// The bootstrap host from the settings, with no session header.
		return new RestAdapter.Builder()
			.setEndpoint(PreferenceManager.get(context).getBackendListEndpointUrl())
			.setConverter(new GsonConverter(new GsonBuilder().serializeNulls().create()))
			.setLog(new AndroidLog(BackendBootstrapClient.class.getSimpleName()))
			.setLogLevel(RestAdapter.LogLevel.FULL)
			.build().create(BackendBootstrapClient.class);
	}

	/**
	 * @return A {@link TeamTelephoneClient} that does it's request without being authenticated.
	 */
	public static TeamTelephoneClient teamTelephoneClientWithoutSession(ApiEndpoint apiEndpoint) {
		L.d("creating a TeamTelephoneClient (without session!) with endpoint: {0}", apiEndpoint);
		// The URL is read once here and the anonymous Endpoint returns this captured value, so
		// later changes to the ApiEndpoint object do not redirect the client.
		final String url = apiEndpoint.getUrl();
		return new RestAdapter.Builder()
				.setEndpoint(new Endpoint() {

					@Override
					public String getUrl() {
						return url;
					}

					@Override
					public String getName() {
						return "ask-backend-no-session";
					}
				})
				.setConverter(new GsonConverter(new GsonBuilder().serializeNulls().create()))
				.setLog(new AndroidLog("retrofit"))
				.setLogLevel(RestAdapter.LogLevel.FULL)
				.build().create(TeamTelephoneClient.class);
	}

	/**
	 * Returns null when the endpoint or its URL is missing or the session id cannot be read, so
	 * callers must handle a null client.
	 */
	public static TeamTelephoneClient teamTelephoneClient(final Context context,
		final ApiEndpoint apiEndpoint) {

		L.d("creating a TeamTelephoneClient with endpoint: {0}", apiEndpoint);

		if (apiEndpoint == null || TextUtils.isEmpty(apiEndpoint.getUrl())) {
			return null;
		}

		final String url = apiEndpoint.getUrl();

		final String session;

		// get the session id
		try {
			// Any exception while reading the session_id setting ends in a null client rather than
			// a client sent without the header.
			session = DBHelper.getSettingDao(
				TeamUpApplication.get(context).getDbHelper()).queryForId("session_id").getValue();
			L.d("retrieved session: {0}", session);
		} catch (Exception e) {
			L.wtf(e, "this should not happen, no session id found!");
			return null;
		}

		return new RestAdapter.Builder()
			.setRequestInterceptor(new RequestInterceptor() {
				@Override
				public void intercept(RequestFacade request) {
					// A null or empty stored id adds no header, so such requests go out without
					// X-SESSION_ID.
					if (session != null && !session.isEmpty()) {
						request.addHeader("X-SESSION_ID", session);
					}
				}
			})
			.setEndpoint(new Endpoint() {
				@Override
				public String getName() {
					return "ask-backend";
				}

				@Override
				public String getUrl() {
					return url;
				}
			})
			.setConverter(new GsonConverter(new GsonBuilder().serializeNulls().create()))
			.setLog(new AndroidLog("retrofit") {
				@Override
				public void logChunk(String chunk) {
					// Each log chunk is written at verbose level under this log's tag.
					Log.v(getTag(), chunk);
				}
			})
			.setLogLevel(RestAdapter.LogLevel.FULL)
			.build().create(TeamTelephoneClient.class);
	}
}

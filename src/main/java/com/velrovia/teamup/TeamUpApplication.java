/*
 * Acts as the process-wide Application object that sets up shared services at startup and hands
 * them to the rest of the app. onCreate builds them in order: preferences, the selected-team and
 * sync-state LiveData, an image loader that adds the session header to image requests, the
 * database helper, the logged-in user id and ACL read from the settings table, date formatters, a
 * Retrofit REST client, and notification channels. It then starts a full sync if a user is stored.
 * The session, endpoint and backend-error fields are shared between those network clients and
 * callers that change them through setters. Other code reaches this instance through the static
 * get helpers.
 */
package com.velrovia.teamup;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.velrovia.teamup.connection.SessionHelper;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.BackendConnectionErrorStatusChangedEvent;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.model.ApiEndpoint;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Setting;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.widget.TeamUpAvatarView;
import com.velrovia.teamup.util.ACL;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.velrovia.teamup.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class TeamUpApplication extends Application {

    /**
     * Header name used by both the image downloader and the REST request interceptor to carry the
     * session id.
     */
    public static final String SESSION_HEADER_KEY = "X-SESSION_ID";
    /**
     * The same id must be used when posting notifications to this channel on API 26 and up.
     */
    public static final String NOTIFICATION_CHANNEL_ID_TEAM_MESSAGES = "teammessages";

    /**
     * Both timeouts are in milliseconds, so the REST client gets 60 seconds to connect and 60
     * seconds between reads.
     */
    private static final long DEFAULT_READ_TIMEOUT = 60000;
    private static final long DEFAULT_CONNECTION_TIMEOUT = 60000;
    /**
     * Static and filled lazily: 0 means not yet read from resources, and the first avatar call of
     * each size fills it so later calls skip the resource lookup.
     */
    private static int avatarMediumSizeInPixels;
    private static int avatarSmallSizeInPixels;

    /**
     * Set in onCreate from OpenHelperManager; getDbHelper creates one directly only if it is still
     * null.
     */
    protected DBHelper dbHelper;

    /**
     * Built in onCreate from pattern strings in resources, so the patterns follow the current
     * locale's resources.
     */
    public SimpleDateFormat formatterHourMinute;

    public SimpleDateFormat formatterDayMonthYear;

    public SimpleDateFormat formatterDayMonthHourMinute;

    private TeamTelephoneClient teamTelephoneClient;

    private BitmapDrawable noPhoto = null;
    private String userId = null;
    /**
     * Volatile because the image downloader and the REST interceptor read it from network threads
     * while setSession writes it elsewhere.
     */
    private volatile String session = null;
    private Location lastKnownLocation = null;
    /**
     * Cached copy of the stored preference; null means not yet loaded, see getCurrentTaskLocalId.
     */
    private String currentTaskLocalId = null;

    private Picasso picasso;
    private ACL acl;
    private ApiEndpoint endpoint;
    private PreferenceManager preferenceManager;

    /**
     * Seeded from preferences in onCreate; setSelectedTeam changes it and also persists the new
     * value.
     */
    private MutableLiveData<String> selectedTeamLiveData;
    /**
     * True while a sync is running; onCreate starts it at false.
     */
    private MutableLiveData<Boolean> syncStateLiveData;

    //When there is an error connecting to the backend put the error here.
    //if null, don't show error
    private String backendConnectionError = null;

    /**
     * Synchronized with setEndpoint, so the REST client's endpoint lookup and avatar URL building
     * see the latest value from any thread.
     */
    public synchronized ApiEndpoint getEndpoint() {
        return endpoint;
    }

    public synchronized void setEndpoint(ApiEndpoint endpoint) {
        L.i("Changing endpoint! old: {0}, new: {1}", this.endpoint, endpoint);
        this.endpoint = endpoint;
    }

    public synchronized boolean hasBackendConnectionError() {
        return this.backendConnectionError != null;
    }

    public synchronized String getBackendConnectionError() {
        return this.backendConnectionError;
    }

    public synchronized void setBackendConnectionError(String backendConnectionError) {
        L.i("old: {0}, new {1}", this.backendConnectionError, backendConnectionError);
        // TextUtils.equals treats two nulls as equal, so the event posts only on a real change:
        // setting "timeout" twice posts once, and clearing it to null posts once more.
        boolean shouldNotifyListeners = !TextUtils.equals(this.backendConnectionError, backendConnectionError);

        this.backendConnectionError = backendConnectionError;

        if (shouldNotifyListeners) {
            BusProvider.getBus().post(new BackendConnectionErrorStatusChangedEvent(backendConnectionError));
        }
    }

    // Below API 23, vector drawables from resources need the AppCompat compatibility switch.
    static {
        if (Build.VERSION.SDK_INT < 23) {
            L.d("On Android 5.x or lower, calling setCompatVectorFromResourcesEnabled");
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    @Override
    public void onCreate() {
        // Class.forName also runs the class's static initializer, so that setup happens here,
        // before super.onCreate and before any other code touches the class.
        try {
            // Load the AsyncTask class early
            Class.forName("com.velrovia.teamup.util.AsyncTask");
        } catch(ClassNotFoundException e) {
            L.wtf(e, "No way this should happen");
        }
        super.onCreate();

        // Crash reporting starts before the rest of startup, so failures further down are
        // reported; disabled(false) keeps it on in every build type.
        Fabric.with(this,
                new Crashlytics.Builder()
                        .core(
                                new CrashlyticsCore.Builder()
                                        .disabled(false)
                                        .build()
                        )
                        .build()
        );

        preferenceManager = PreferenceManager.get(this);

        // A fresh install also reports appUpdated, so the stored version code is checked as well
        if (Utils.appUpdated(this) && preferenceManager.getCurrentAppVersionCode() == -1) {
            L.d("Fresh install, applying default preferences");
            PreferenceManager.applyDefaultPreferences(this, false);
        }

        selectedTeamLiveData = new MutableLiveData<>();
        // Must run after preferenceManager is assigned, because it reads the stored team from it.
        loadSelectedTeamListenerFromPreferences();

        syncStateLiveData = new MutableLiveData<>();
        syncStateLiveData.setValue(false);

        // Registered for bus events here and unregistered in onTerminate.
        BusProvider.getBus().register(this);

        // A single Picasso instance is built here and handed out through getPicasso, so every
        // avatar load shares its downloader and session header.
        picasso = new Picasso.Builder(this)
                .listener(new Picasso.Listener() {

                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                        L.d(e, "uri: {0}", uri);
                    }
                })
                .downloader(new OkHttpDownloader(this) {

                    @Override
                    protected HttpURLConnection openConnection(Uri uri) throws IOException {
                        HttpURLConnection connection = super.openConnection(uri);
                        // If no session is known yet, SessionHelper is asked to refresh it first;
                        // the header is then set from the field as it stands after that call.
                        if (Utils.isEmpty(session)) {
                            L.w("Session is null or empty, trying to refresh session");
                            SessionHelper.refreshSession(TeamUpApplication.this);
                        }
                        connection.setRequestProperty(SESSION_HEADER_KEY, session);
                        return connection;
                    }
                })
                .build();

        // OpenHelperManager hands out a shared helper that is released again in onTerminate.
        dbHelper = OpenHelperManager.getHelper(this, DBHelper.class);

        //check if there is a logged in user
        Dao<Setting, String> settingDao = DBHelper.getSettingDao(dbHelper);
        try {

            // A missing "user_uuid" row and an empty value both end up as a null userId, meaning
            // no one is logged in.
            Setting userUuidSetting = settingDao.queryForId("user_uuid");
            userId = (userUuidSetting != null ? userUuidSetting.getValue() : null);

            // Normalizing the empty string to null lets the later null checks (crash identifier,
            // initial sync, getLoggedInUserId) treat it as logged out.
            if ("".equals(userId)) {
                userId = null;
            }

            L.d("loaded app, loggedInUser={0}", userId);
        } catch (Exception e) {
            // Any failure here is only logged and leaves userId null, so startup continues as
            // logged out.
            L.w(e, "could not get the user from the local DB. Probably not logged in yet");
        }

        try {

            if (userId != null) {
                Crashlytics.setUserIdentifier(userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        try {

            QueryBuilder<Setting, String> queryBuilder = settingDao.queryBuilder();
            // The LIKE pattern selects every setting whose key begins with "acl_", and that list
            // is what ACL is built from.
            queryBuilder.where().like("key", "acl_%");
            acl = new ACL(queryBuilder.query());
        } catch (SQLException e) {
            L.e(e, "Could not load the ACL!");
            // If the query fails, the app still gets an ACL built from null rather than having no
            // ACL.
            acl = new ACL(null);
        }

        // Decoded once and reused as the placeholder for every avatar load.
        noPhoto = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_no_avatar));

        formatterHourMinute = new SimpleDateFormat(getString(R.string.date_HH_mm));
        formatterDayMonthYear = new SimpleDateFormat(getString(R.string.date_dd_MM_yyyy));
        formatterDayMonthHourMinute = new SimpleDateFormat(getString(R.string.date_dd_MMM_HH_mm));

        // The REST client is built once and shared through getTeamTelephoneClient.
        teamTelephoneClient = new RestAdapter.Builder()
                .setRequestInterceptor(new RequestInterceptor() {

                    @Override
                    public void intercept(RequestFacade request) {

                        // Unlike the image downloader, API calls without a session go out with no
                        // session header at all, and no refresh is attempted here. The field is read
                        // once, as a logout may clear it meanwhile.
                        final String currentSession = session;
                        if (currentSession != null && !currentSession.isEmpty()) {
                            request.addHeader(SESSION_HEADER_KEY, currentSession);
                        }
                    }
                })
                .setClient(new OkClient(getOkHttpClient(DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT)))
                .setEndpoint(new Endpoint() {

                    @Override
                    public String getUrl() {
                        // Looking up the current endpoint here rather than fixing a URL lets
                        // setEndpoint change the backend without rebuilding the client; a null
                        // endpoint yields a null URL.
                        return getEndpoint() != null ? getEndpoint().getUrl() : null;
                    }

                    @Override
                    public String getName() {
                        return "ask-backend";
                    }
                })
                .setConverter(new GsonConverter(new GsonBuilder().serializeNulls().create()))
                .setLog(new AndroidLog("retrofit"))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build()
                .create(TeamTelephoneClient.class);

        registerNotificationChannels();

        //start the sync for the initial data.
        if (userId != null) {
            // Only a stored user triggers the initial full sync; a logged-out start skips it.
            Intent intent = SyncService.builder(SyncService.Action.SYNC_ALL)
                    .build(this);
            this.startService(intent);
        }
    }

    private void loadSelectedTeamListenerFromPreferences() {
        // setValue instead of postValue, so the value is available right away.
        selectedTeamLiveData.setValue(preferenceManager.getTeam());
    }

    public LiveData<String> getSelectedTeamLiveData() {
        return selectedTeamLiveData;
    }

    public void setSelectedTeam(String teamId) {
        L.v("teamId: {0}", teamId);

        // Guards against being called before onCreate has created the LiveData.
        if(selectedTeamLiveData == null) {
            throw new RuntimeException("Can not set team when livedata object is null");
        }

        L.i("Changing selected team from {0} to {1}", selectedTeamLiveData.getValue(), teamId);
        // postValue delivers later on the main thread, so getValue right after this may still
        // return the old team; the preference, by contrast, is written immediately.
        selectedTeamLiveData.postValue(teamId);
        preferenceManager.setTeam(teamId);
    }

    public LiveData<Boolean> getSyncStateLiveData() {
        return syncStateLiveData;
    }

    public void setSyncState(boolean busy) {
        // postValue lets sync code on any thread report its state.
        syncStateLiveData.postValue(busy);
    }

    private void registerNotificationChannels() {
        // Notification channels exist only from API 26 (O); older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notification_channel_team_messages_name);
            String channelDescription = getString(R.string.notification_channel_team_messages_description);

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_TEAM_MESSAGES, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            } else {
                Crashlytics.logException(new RuntimeException("Could not register notification channel, system gave null for NotificationManager!"));
            }
        }
    }

    public TeamTelephoneClient getTeamTelephoneClient() {
        return teamTelephoneClient;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        L.v("Called");

        // Frees cached database objects when the system reports low memory.
        dbHelper.cleanUpObjectCache();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Undoes the bus registration and helper acquisition made in onCreate.
        BusProvider.getBus().unregister(this);

        L.i("Releasing db helper");
        OpenHelperManager.releaseHelper();
    }

    public Picasso getPicasso() {
        return picasso;
    }

    public DBHelper getDbHelper() {
        // Fallback for calls that arrive before onCreate has assigned the helper.
        if (dbHelper == null) {
            dbHelper = new DBHelper(this);
        }
        return dbHelper;
    }

    public ACL getAcl() {
        // better to return a new, possibly empty ACL than to return null
        if (acl == null) {
            L.e("Encountered null ACL object! Returning default basic ACL object");
            acl = new ACL();
        }

        return acl;
    }

    public void setACL(ACL acl) {
        L.i("{0}", acl);
        this.acl = acl;
    }

    public String getLoggedInUserId() {

        return userId;
    }

    public void setUserId(String userId) {
        L.i("Setting user id! Current: {0}, new : {1}", this.userId, userId);
        // The new id is also set as the crash-report identifier, and null becomes
        // "<not-logged-in>", so reports after logout are not tied to the previous user.
        this.userId = userId;

        try {

            if (userId != null) {
                Crashlytics.setUserIdentifier(userId);
            } else {
                Crashlytics.setUserIdentifier("<not-logged-in>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public String getSession() {

        return session;
    }

    public void setSession(String session) {
        // Only whether the session is empty is logged, never its value.
        L.v("session changed, empty={0}", Utils.isEmpty(session));
        this.session = session;
    }

    /**
     * Launches a network call to download an avatar.
     *
     * @param externalId    the id of the user or client to download an avatar for.
     * @param isUser        set to true if the user is of type user (else, this is a Client).
     * @param teamupAvatarView holding the avatar to set the bitmap in
     */
    public void getMediumAvatar(final String externalId,
                                final boolean isUser,
                                final TeamUpAvatarView teamupAvatarView) {
        // getDimension returns pixels as a float, and the cast truncates it: for example 48dp at
        // density 2.0 gives 96.0, stored as 96.
        if (avatarMediumSizeInPixels == 0) {
            avatarMediumSizeInPixels = (int) getResources().getDimension(R.dimen.ic_avatar_size_medium);
        }
        getAvatar(externalId, isUser, teamupAvatarView, avatarMediumSizeInPixels);
    }

    public void getSmallAvatar(final String externalId,
                               final boolean isUser,
                               final TeamUpAvatarView teamupAvatarView) {
        if (avatarSmallSizeInPixels == 0) {
            avatarSmallSizeInPixels = (int) getResources().getDimension(R.dimen.ic_avatar_size_small);
        }
        getAvatar(externalId, isUser, teamupAvatarView, avatarSmallSizeInPixels);
    }

    private void getAvatar(final String externalId,
                           final boolean isUser,
                           final TeamUpAvatarView teamupAvatarView, final int sizeInPixels) {

        // The URL is built from the endpoint current at call time. isUser picks the User or Client
        // URL form, and passing sizeInPixels as both width and height asks for a square image.
        final String avatarUrl = isUser
                ? User.getPhotoUrl(getEndpoint(), externalId, sizeInPixels, sizeInPixels)
                : Client.getPhotoUrl(getEndpoint(), externalId, sizeInPixels, sizeInPixels);

        // noPhoto shows while the image loads, and noFade skips the fade-in when it arrives.
        picasso.load(avatarUrl)
                .noFade()
                .placeholder(noPhoto)
                .into(teamupAvatarView.getAvatar());
    }

    public Location getLastKnownLocation() {

        return lastKnownLocation;
    }

    public void setLastKnownLocation(Location lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    public String getCurrentTaskLocalId() {

        // Loaded from preferences on first use; while the stored value is null, each call reads
        // preferences again.
        if (currentTaskLocalId == null) {
            currentTaskLocalId = preferenceManager.getCurrentTaskLocalId();
        }
        return currentTaskLocalId;
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public void setCurrentTaskLocalId(String currentTaskLocalId) {
        // Updates the cache and the stored preference together, so a later restart sees the same
        // task id.
        this.currentTaskLocalId = currentTaskLocalId;

        L.d("Setting current task uuid to {0}", String.valueOf(currentTaskLocalId));
        preferenceManager.setCurrentTaskLocalId(currentTaskLocalId);
    }

    public static TeamUpApplication get(Context context) {

        // A null context gives null; otherwise the cast relies on this class being the app's
        // Application.
        return context != null ? (TeamUpApplication) context.getApplicationContext() : null;
    }

    public static TeamUpApplication get(Fragment fragment) {

        // Returns null when the fragment is null or not attached to an activity.
        return fragment != null && fragment.getActivity() != null ? (TeamUpApplication) fragment.getActivity().getApplicationContext() : null;
    }

    /**
     * Creates an OkHttpClient with the given timeouts.
     */
    private static OkHttpClient getOkHttpClient(final long connectionTimoutMills, final long readTimeoutMills) {

        // Each call creates a new client, and onCreate calls this once for the REST client.
        final OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(connectionTimoutMills, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(readTimeoutMills, TimeUnit.MILLISECONDS);

        return okHttpClient;
    }

    public Uri buildVideoChatUri(String roomId) {
        return Uri.parse(BuildConfig.VIDEO_CHAT_URL).buildUpon().appendPath(roomId).build();
    }
}

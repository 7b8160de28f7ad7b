package com.velrovia.teamup.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.velrovia.teamup.BuildConfig;
import com.velrovia.teamup.R;

import java.util.Map;
import java.util.TreeMap;

/**
 * The app's settings, kept in the default SharedPreferences so that the entries of
 * R.xml.preferences (shown by SettingsActivity) and the values read here are the same.
 */
public class PreferenceManager {

    // Key shared with res/xml/preferences.xml
    public static final String KEY_NOTIFICATION_SOUND = "pref_notification_sound";

    // Keys only used in code; the location keys are the ones SettingsActivity names
    public static final String KEY_NOTIFICATIONS_ENABLED = "pref_notifications_enabled";
    public static final String KEY_NOTIFICATION_VIBRATE = "pref_notification_vibrate";
    public static final String KEY_LOCATION_TIME_INTERVAL = "pref_key_location_time_interval";
    public static final String KEY_LOCATION_DISTANCE_INTERVAL = "pref_key_location_distance_interval";
    private static final String KEY_APP_VERSION_CODE = "app_version_code";
    private static final String KEY_TEAM = "selected_team";
    private static final String KEY_CURRENT_TASK_LOCAL_ID = "current_task_local_id";
    private static final String KEY_SORT_PREFIX = "sort_";
    private static final String KEY_FILTER_PREFIX = "filter_";
    private static final String KEY_REMEMBER_PASSWORD = "remember_password";
    private static final String KEY_REMEMBERED_PASSWORD = "remembered_password";
    private static final String KEY_LAST_USED_USERNAME = "last_used_username";
    private static final String KEY_SHOW_PLAY_SERVICES_DIALOG = "show_play_services_dialog";
    private static final String KEY_AVAILABILITY_STATE_SHARED = "availability_state_shared";
    private static final String KEY_LOCATION_STATE_SHARED = "location_state_shared";
    private static final String KEY_BACKEND_LIST_ENDPOINT_URL = "backend_list_endpoint_url";

    /**
     * Location update intervals: minutes and metres.
     */
    public static final int DEFAULT_LOCATION_TIME_INTERVAL = 5;
    public static final int DEFAULT_LOCATION_DISTANCE_INTERVAL = 50;

    private final SharedPreferences preferences;

    private PreferenceManager(Context context) {
        this.preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferenceManager get(Context context) {
        return new PreferenceManager(context);
    }

    public static PreferenceManager get(Fragment fragment) {
        return get(fragment.requireContext());
    }

    /**
     * Writes the defaults of R.xml.preferences. Without readAgain this only happens once per
     * installation.
     */
    public static void applyDefaultPreferences(Context context, boolean readAgain) {
        android.preference.PreferenceManager.setDefaultValues(context, R.xml.preferences, readAgain);
    }

    public static void clearAllSettings(Context context) {
        L.d("Clearing all preferences");
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
    }

    /**
     * Logs every stored preference.
     */
    public static void dump(Context context) {
        Map<String, ?> all = new TreeMap<>(android.preference.PreferenceManager.getDefaultSharedPreferences(context).getAll());
        L.d("{0} preferences", all.size());
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            L.d("{0} = {1}", entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * The version code stored by the last run that updated it, -1 if none.
     */
    public int getCurrentAppVersionCode() {
        return preferences.getInt(KEY_APP_VERSION_CODE, -1);
    }

    public void setCurrentAppVersionCode(int versionCode) {
        preferences.edit().putInt(KEY_APP_VERSION_CODE, versionCode).apply();
    }

    /**
     * Where the list of backends is fetched before a login.
     */
    public String getBackendListEndpointUrl() {
        return preferences.getString(KEY_BACKEND_LIST_ENDPOINT_URL, BuildConfig.BACKEND_LIST_ENDPOINT_URL);
    }

    public void setBackendListEndpointUrl(String url) {
        preferences.edit().putString(KEY_BACKEND_LIST_ENDPOINT_URL, url).apply();
    }

    public String getTeam() {
        return preferences.getString(KEY_TEAM, null);
    }

    public void setTeam(String teamId) {
        preferences.edit().putString(KEY_TEAM, teamId).apply();
    }

    public String getCurrentTaskLocalId() {
        return preferences.getString(KEY_CURRENT_TASK_LOCAL_ID, null);
    }

    public void setCurrentTaskLocalId(String taskLocalId) {
        preferences.edit().putString(KEY_CURRENT_TASK_LOCAL_ID, taskLocalId).apply();
    }

    /**
     * The sort option stored for a list, keyed by the list's tag.
     */
    public String getSortPreference(String tag, String defaultValue) {
        return preferences.getString(KEY_SORT_PREFIX + tag, defaultValue);
    }

    public void setSortPreference(String tag, String value) {
        preferences.edit().putString(KEY_SORT_PREFIX + tag, value).apply();
    }

    /**
     * The filter option stored for a list, keyed by the list's tag.
     */
    public String getFilterPreference(String tag, String defaultValue) {
        return preferences.getString(KEY_FILTER_PREFIX + tag, defaultValue);
    }

    public void setFilterPreference(String tag, String value) {
        preferences.edit().putString(KEY_FILTER_PREFIX + tag, value).apply();
    }

    public boolean isRememberPasswordEnabled() {
        return preferences.getBoolean(KEY_REMEMBER_PASSWORD, false);
    }

    public void setRememberPasswordEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_REMEMBER_PASSWORD, enabled).apply();
    }

    public String getRememberedPassword() {
        return preferences.getString(KEY_REMEMBERED_PASSWORD, null);
    }

    public void setRememberedPassword(String password) {
        preferences.edit().putString(KEY_REMEMBERED_PASSWORD, password).apply();
    }

    public String getLastUsedUsername() {
        return preferences.getString(KEY_LAST_USED_USERNAME, null);
    }

    public void setLastUsedUsername(String username) {
        preferences.edit().putString(KEY_LAST_USED_USERNAME, username).apply();
    }

    /**
     * The ringtone URI chosen in the settings; "" means silent. Never null.
     */
    public String getNotificationRingtone() {
        return preferences.getString(KEY_NOTIFICATION_SOUND, "");
    }

    public void setNotificationRingtone(String ringtone) {
        preferences.edit().putString(KEY_NOTIFICATION_SOUND, ringtone).apply();
    }

    public boolean isNotificationsEnabled() {
        return preferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public boolean isNotificationVibrationEnabled() {
        return preferences.getBoolean(KEY_NOTIFICATION_VIBRATE, true);
    }

    public void setNotificationVibrationEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_NOTIFICATION_VIBRATE, enabled).apply();
    }

    /**
     * Whether the dialog about missing Google Play Services may be shown.
     */
    public boolean getShowPlayServicesDialog() {
        return preferences.getBoolean(KEY_SHOW_PLAY_SERVICES_DIALOG, true);
    }

    /**
     * Minutes between location updates. The settings screen stores it as a string.
     */
    public int getLocationTimeInterval() {
        return getIntFromString(KEY_LOCATION_TIME_INTERVAL, DEFAULT_LOCATION_TIME_INTERVAL);
    }

    /**
     * Smallest distance in metres between location updates. The settings screen stores it as a
     * string.
     */
    public int getLocationDistanceInterval() {
        return getIntFromString(KEY_LOCATION_DISTANCE_INTERVAL, DEFAULT_LOCATION_DISTANCE_INTERVAL);
    }

    public boolean wasAvailabilityStateShared() {
        return preferences.getBoolean(KEY_AVAILABILITY_STATE_SHARED, false);
    }

    public boolean wasLocationStateShared() {
        return preferences.getBoolean(KEY_LOCATION_STATE_SHARED, false);
    }

    private int getIntFromString(String key, int defaultValue) {
        String value = preferences.getString(key, null);
        return value != null ? Integer.parseInt(value) : defaultValue;
    }
}

package com.velrovia.teamup.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velrovia.teamup.BuildConfig;
import com.velrovia.teamup.R;
import com.velrovia.teamup.connection.client.ModelDTO;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers. The emptiness and counting helpers treat null as empty.
 */
public final class Utils {

    /**
     * The last build whose preferences need fixing when updating.
     */
    private static final int BUILD_303 = 303;

    private Utils() {
    }

    public static <T> T valueOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    /**
     * True when a is not empty and equals b.
     */
    public static boolean isNotEmptyAndEquals(String a, String b) {
        return isNotEmpty(a) && a.equals(b);
    }

    public static int count(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    /**
     * For logging: "[a, b]", or "null".
     */
    public static String collectionToString(Collection<?> c) {
        if (c == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Object o : c) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(o);
            first = false;
        }
        return sb.append(']').toString();
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<T> c, Class<T> type) {
        return c.toArray((T[]) Array.newInstance(type, c.size()));
    }

    /**
     * Same local day as now.
     */
    public static boolean isToday(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return isToday(calendar);
    }

    /**
     * The union of both sets, as a new set.
     */
    public static <T> Set<T> mergeSets(Set<T> a, Set<T> b) {
        Set<T> merged = new HashSet<>(a);
        merged.addAll(b);
        return merged;
    }

    /**
     * The DTOs keyed by uuid, in list order.
     */
    public static <D extends ModelDTO<?>> Map<String, D> dtoIdMap(List<D> dtos) {
        Map<String, D> map = new LinkedHashMap<>();
        for (D dto : dtos) {
            map.put(dto.getUuid(), dto);
        }
        return map;
    }

    /**
     * True when the version code stored in the preferences is not this build's, which includes a
     * fresh install (nothing stored).
     */
    public static boolean appUpdated(Context context) {
        return PreferenceManager.get(context).getCurrentAppVersionCode() != BuildConfig.VERSION_CODE;
    }

    public static void updateVersionCodeInPreferences(Context context) {
        PreferenceManager.get(context).setCurrentAppVersionCode(BuildConfig.VERSION_CODE);
    }

    /**
     * When updating from build 303 or older, writes the defaults of the preferences those builds
     * did not have yet. Values already set are kept. Call before updateVersionCodeInPreferences.
     */
    public static void fixPreferencesIfUpdatingFromBuild303(Context context) {
        int previousVersionCode = PreferenceManager.get(context).getCurrentAppVersionCode();
        if (previousVersionCode != -1 && previousVersionCode <= BUILD_303) {
            L.i("Updating from build {0}, applying default preferences", previousVersionCode);
            PreferenceManager.applyDefaultPreferences(context, true);
        }
    }

    public static boolean playServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * True when some activity handles the action.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        return !context.getPackageManager()
                .queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY)
                .isEmpty();
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * A debug or non-production build.
     */
    public static boolean isInDevelopment(Context context) {
        return BuildConfig.DEBUG || !BuildConfig.IS_PRODUCTION;
    }

    public static void copyTextToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
    }
}

/*
 * Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android), which no registry
 * serves. It reports nowhere: logged exceptions go to the device log only.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static volatile String userIdentifier;

    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Not reported (user " + userIdentifier + ")", throwable);
    }

    public static class Builder {

        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}

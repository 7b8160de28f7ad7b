/*
 * Stand-in for Fabric's start-up entry point (io.fabric.sdk.android), which no registry serves.
 * Fabric starts crash-reporting kits; this stand-in only keeps the kits it is given and reports
 * nowhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric(kits);
    }
}

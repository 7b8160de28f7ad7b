/*
 * Maps the availability text carried by a sense state to a fixed set of values, each with a label
 * string and a color resource.
 */
package com.velrovia.teamup.model;

import android.content.Context;

import com.velrovia.teamup.R;

public enum Availability {

    WORKING("working", R.string.working, R.color.availability_working),
    AVAILABLE("available", R.string.available, R.color.availability_available),
    OFFLINE("offline", R.string.offline, R.color.availability_offline),
    UNKNOWN("", R.string.unknown, R.color.availability_offline);


    public final String value;
    public final int stringResourceId;
    private final int colorResourceId;


    private Availability(final String value, final int stringResourceId, final int colorResourceId) {
        this.value = value;
        this.stringResourceId = stringResourceId;
        this.colorResourceId = colorResourceId;
    }


    /**
     * When isSocial is false, every value shows UNKNOWN's color, which is the offline color.
     */
    public int getColorResourceId(final boolean isSocial) {
        return isSocial ? colorResourceId : UNKNOWN.colorResourceId;
    }

    public String getValue() {
        return value;
    }

    public String toI18nString(final Context context) {
        return context.getString(stringResourceId);
    }


    /**
     * Matches on the value text rather than the enum name, and is case-sensitive: "working" gives
     * WORKING, while "WORKING" and null give UNKNOWN. An empty string matches UNKNOWN itself.
     */
    public static Availability tryValueOf(final String enumName) {
        if (enumName == null) {
            return UNKNOWN;
        }
        for (final Availability v : values()) {
            if (enumName.equals(v.value)) {
                return v;
            }
        }
        return UNKNOWN;
    }

    public static Availability tryFromState(final SenseState state) {
        // Parses only a state whose name equals the availability sense name, ignoring case; every
        // other state, and null, yields UNKNOWN.
        if (state != null && SenseState.Type.AVAILABILITY.senseName.equalsIgnoreCase(state.getName())) {
            return tryValueOf(state.getValue());
        } else {
            return UNKNOWN;
        }
    }

}

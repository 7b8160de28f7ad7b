/*
 * Reachability states of a person, each tied to a string resource for its display label;
 * POSSIBLY_REACHABLE and UNKNOWN share one label. tryValueOf and tryFromState never return null:
 * an absent or unmatched value, or a sense state under another name, gives UNKNOWN.
 */
package com.velrovia.teamup.model;

import android.content.Context;

import com.velrovia.teamup.R;

public enum Reachability {

    ON_THE_PHONE(R.string.reachability_on_the_phone),
    REACHABLE(R.string.reachability_reachable),
    UNREACHABLE(R.string.reachability_not_reachable),
    SECOND_LINE(R.string.reachability_second_line),
    POSSIBLY_REACHABLE(R.string.unknown),
    UNKNOWN(R.string.unknown);

    public final int stringResourceId;

    private Reachability(int stringResourceId) {
        this.stringResourceId = stringResourceId;
    }

    /**
     * tryValueOf matches the upper-case constant name exactly, so this form, e.g. "on_the_phone",
     * maps back to UNKNOWN there.
     */
    public String getValue() {
        return name().toLowerCase();
    }

    public String toI18nString(Context context) {
        return context.getString(stringResourceId);
    }

    public static Reachability tryValueOf(String value) {
        if (value == null) return Reachability.UNKNOWN;

        for (Reachability reachability : Reachability.values()) {
            if (value.equals(reachability.name())) return reachability;
        }

        return Reachability.UNKNOWN;
    }

    public static Reachability tryFromState(SenseState state) {
        return state != null && SenseState.Type.REACHABILITY.senseName.equalsIgnoreCase(state.getName())
               ? tryValueOf(state.getValue())
               : Reachability.UNKNOWN;
    }
}

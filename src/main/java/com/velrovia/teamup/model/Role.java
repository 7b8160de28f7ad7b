/*
 * User roles, each with a string resource label and an id string. tryValueOf looks up that id, not
 * the constant name, so "2" gives TEAM_MEMBER, while null or any unmatched id, including "", gives
 * UNKNOWN.
 */
package com.velrovia.teamup.model;

import android.content.Context;

import com.velrovia.teamup.R;

public enum Role {

    COORDINATOR(R.string.coordinator, "1"),
    TEAM_MEMBER(R.string.team_member, "2"),
    CLIENT(R.string.client, "3"),
    UNKNOWN(R.string.unknown_role, "");

    private final int stringResourceId;
    private final String askId;

    private Role(int stringResourceId, String askId) {
        this.stringResourceId = stringResourceId;
        this.askId = askId;
    }

    public String getAskId() {
        return askId;
    }

    public static Role tryValueOf(String askid) {
        if (askid == null) return Role.UNKNOWN;

        for (Role role : Role.values()) {
            if (askid.equals(role.askId)) return role;
        }

        return Role.UNKNOWN;
    }

    public String toI18nString(Context context) {
        return context.getString(stringResourceId);
    }
}

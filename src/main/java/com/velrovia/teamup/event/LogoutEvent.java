package com.velrovia.teamup.event;

/**
 * A logout has finished. blockedByUnsyncedWork is true when it did not happen because changes are
 * still waiting to be synced.
 */
public class LogoutEvent {

    public final boolean blockedByUnsyncedWork;

    public LogoutEvent(boolean blockedByUnsyncedWork) {
        this.blockedByUnsyncedWork = blockedByUnsyncedWork;
    }
}

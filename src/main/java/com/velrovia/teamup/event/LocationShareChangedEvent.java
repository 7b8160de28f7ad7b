package com.velrovia.teamup.event;

/**
 * Sharing of the user's location was switched on or off.
 */
public class LocationShareChangedEvent {

    public final boolean locationShared;

    public LocationShareChangedEvent(boolean locationShared) {
        this.locationShared = locationShared;
    }
}

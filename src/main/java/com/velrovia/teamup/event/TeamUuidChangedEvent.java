package com.velrovia.teamup.event;

/**
 * A team got a new uuid.
 */
public class TeamUuidChangedEvent {

    public final String oldUuid;

    public final String newUuid;

    public TeamUuidChangedEvent(String oldUuid, String newUuid) {
        this.oldUuid = oldUuid;
        this.newUuid = newUuid;
    }
}

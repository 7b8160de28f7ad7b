/*
 * Team-specific SynchronizableModelUpdatedEvent that forwards the received HTTP code and the
 * added, edited and deleted string sets unchanged to the superclass constructor.
 */
package com.velrovia.teamup.event.team;

import com.velrovia.teamup.event.SynchronizableModelUpdatedEvent;

import java.util.HashSet;

public class TeamUpdatedEvent extends SynchronizableModelUpdatedEvent {
    public TeamUpdatedEvent(Integer receivedHttpCode, HashSet<String> teamsAdded, HashSet<String> teamsEdited, HashSet<String> teamsDeleted) {
        super(receivedHttpCode, teamsAdded, teamsEdited, teamsDeleted);
    }
}

/*
 * User-specific SynchronizableModelUpdatedEvent that forwards the received HTTP code and the
 * added, edited and deleted string sets unchanged to the superclass constructor.
 */
package com.velrovia.teamup.event.user;

import com.velrovia.teamup.event.SynchronizableModelUpdatedEvent;

import java.util.HashSet;

public class UsersUpdatedEvent extends SynchronizableModelUpdatedEvent {
    public UsersUpdatedEvent(Integer receivedHttpCode, HashSet<String> usersAdded, HashSet<String> usersEdited, HashSet<String> usersDeleted) {
        super(receivedHttpCode, usersAdded, usersEdited, usersDeleted);
    }
}

/*
 * Announces a change to stored clients. It carries the number of objects in storage and the
 * created, updated and removed local id sets, all handed unchanged to
 * SynchronizableModelUpdatedEvent.
 */
package com.velrovia.teamup.event.client;

import com.velrovia.teamup.event.SynchronizableModelUpdatedEvent;

import java.util.HashSet;

public class ClientsUpdatedEvent extends SynchronizableModelUpdatedEvent {

    public ClientsUpdatedEvent(Integer numberOfObjectsInStorage, HashSet<String> createdLocalIds, HashSet<String> updatedLocalIds, HashSet<String> removedLocalIds) {
        super(numberOfObjectsInStorage, createdLocalIds, updatedLocalIds, removedLocalIds);
    }
}

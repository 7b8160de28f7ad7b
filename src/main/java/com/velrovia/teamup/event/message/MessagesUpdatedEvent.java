/*
 * Announces a change to stored messages. It carries the storage object count and the created,
 * updated and removed local id sets, all passed unchanged to SynchronizableModelUpdatedEvent.
 */
package com.velrovia.teamup.event.message;

import com.velrovia.teamup.event.SynchronizableModelUpdatedEvent;

import java.util.HashSet;

public class MessagesUpdatedEvent extends SynchronizableModelUpdatedEvent {

    public MessagesUpdatedEvent(Integer numberOfObjectsInStorage, HashSet<String> createdLocalIds, HashSet<String> updatedLocalIds, HashSet<String> removedLocalIds) {
        super(numberOfObjectsInStorage, createdLocalIds, updatedLocalIds, removedLocalIds);
    }
}

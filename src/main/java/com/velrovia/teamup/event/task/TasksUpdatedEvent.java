/*
 * Announces a change to stored tasks. It carries the storage count and the created, updated and
 * removed local id sets for SynchronizableModelUpdatedEvent.
 */
package com.velrovia.teamup.event.task;

import com.velrovia.teamup.event.SynchronizableModelUpdatedEvent;

import java.util.HashSet;

public class TasksUpdatedEvent extends SynchronizableModelUpdatedEvent {

    public TasksUpdatedEvent(Integer numberOfObjectsInStorage, HashSet<String> createdLocalIds, HashSet<String> updatedLocalIds, HashSet<String> removedLocalIds) {
        super(numberOfObjectsInStorage, createdLocalIds, updatedLocalIds, removedLocalIds);
    }
}

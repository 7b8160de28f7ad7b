/*
 * Announces a change to stored reports. It carries the storage count and the created, updated and
 * removed local id sets for SynchronizableModelUpdatedEvent.
 */
package com.velrovia.teamup.event.report;

import com.velrovia.teamup.event.SynchronizableModelUpdatedEvent;

import java.util.HashSet;

public class ReportsUpdatedEvent extends SynchronizableModelUpdatedEvent {

    public ReportsUpdatedEvent(Integer numberOfObjectsInStorage, HashSet<String> createdLocalIds, HashSet<String> updatedLocalIds, HashSet<String> removedLocalIds) {
        super(numberOfObjectsInStorage, createdLocalIds, updatedLocalIds, removedLocalIds);
    }
}

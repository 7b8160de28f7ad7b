package com.velrovia.teamup.event;

import java.util.HashSet;

/**
 * Base of the events carrying the local ids of created, updated and removed models. Each set may
 * be null, which counts as empty.
 */
public abstract class SynchronizableModelUpdatedEvent {

    private final Integer number;

    private final HashSet<String> created;

    private final HashSet<String> updated;

    private final HashSet<String> removed;

    /**
     * number is a storage count or an HTTP code, depending on the poster, and may be null.
     */
    public SynchronizableModelUpdatedEvent(Integer number, HashSet<String> created, HashSet<String> updated, HashSet<String> removed) {
        this.number = number;
        this.created = created;
        this.updated = updated;
        this.removed = removed;
    }

    public boolean hasNewItems() {
        return created != null && !created.isEmpty();
    }

    public boolean hasUpdatedItems() {
        return updated != null && !updated.isEmpty();
    }

    public boolean hasRemovedItems() {
        return removed != null && !removed.isEmpty();
    }

    /**
     * May be null; check hasUpdatedItems first.
     */
    public HashSet<String> getUpdated() {
        return updated;
    }

    /**
     * May be null; check hasRemovedItems first.
     */
    public HashSet<String> getRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "SynchronizableModelUpdatedEvent{" + "number=" + number + ", created=" + created + ", updated=" + updated
                + ", removed=" + removed + "}";
    }
}

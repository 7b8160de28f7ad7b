package com.velrovia.teamup.event;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;

/**
 * Base of the events telling that a model update was stored and its push is scheduled.
 */
public abstract class PushScheduledEvent {

    public final long updateId;

    public final String localModelId;

    public final boolean success;

    public PushScheduledEvent(long updateId, String localModelId, boolean success) {
        this.updateId = updateId;
        this.localModelId = localModelId;
        this.success = success;
    }

    /**
     * Takes the id of the update and the uuid of its model.
     */
    public PushScheduledEvent(IModelUpdate modelUpdate, boolean success) {
        this(modelUpdate.getId(), modelUpdate.getUuid(), success);
    }
}

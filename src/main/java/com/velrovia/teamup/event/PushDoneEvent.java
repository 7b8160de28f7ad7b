package com.velrovia.teamup.event;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;

/**
 * Base of the events telling that one model update has been pushed.
 */
public abstract class PushDoneEvent {

    public final long updateId;

    public final String localModelId;

    /**
     * Takes the id of the update and the uuid of its model.
     */
    public PushDoneEvent(IModelUpdate modelUpdate) {
        this(modelUpdate.getId(), modelUpdate.getUuid());
    }

    public PushDoneEvent(long updateId, String localModelId) {
        this.updateId = updateId;
        this.localModelId = localModelId;
    }
}

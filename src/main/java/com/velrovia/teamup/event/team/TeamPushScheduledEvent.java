/*
 * Team-specific PushScheduledEvent that adds nothing of its own: both constructors forward either
 * the update id and uuid or an IModelUpdate, along with the success flag, to the superclass.
 */
package com.velrovia.teamup.event.team;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushScheduledEvent;

public class TeamPushScheduledEvent extends PushScheduledEvent {
    public TeamPushScheduledEvent(long updateId, String modelUpdateUuid, boolean success) {
        super(updateId, modelUpdateUuid, success);
    }

    public TeamPushScheduledEvent(IModelUpdate iModelUpdate, boolean success) {
        super(iModelUpdate, success);
    }
}

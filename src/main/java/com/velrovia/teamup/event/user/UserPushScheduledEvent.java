/*
 * User-specific PushScheduledEvent that adds nothing of its own: both constructors forward either
 * the update id and uuid or an IModelUpdate, along with the success flag, to the superclass.
 */
package com.velrovia.teamup.event.user;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushScheduledEvent;

public class UserPushScheduledEvent extends PushScheduledEvent {
    public UserPushScheduledEvent(long updateId, String modelUpdateUuid, boolean success) {
        super(updateId, modelUpdateUuid, success);
    }

    public UserPushScheduledEvent(IModelUpdate iModelUpdate, boolean success) {
        super(iModelUpdate, success);
    }
}

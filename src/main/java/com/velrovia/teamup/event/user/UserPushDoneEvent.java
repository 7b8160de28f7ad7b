/*
 * User-specific PushDoneEvent whose two constructors pass their arguments unchanged to the
 * matching superclass constructors; being a separate class lets handlers pick out user pushes by
 * type.
 */
package com.velrovia.teamup.event.user;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushDoneEvent;

public class UserPushDoneEvent extends PushDoneEvent {
    public UserPushDoneEvent(IModelUpdate iModelUpdate) {
        super(iModelUpdate);
    }

    public UserPushDoneEvent(long updateId, String localModelId) {
        super(updateId, localModelId);
    }
}

/*
 * Team-specific PushDoneEvent whose two constructors pass their arguments unchanged to the
 * matching superclass constructors; being a separate class lets handlers pick out team pushes by
 * type.
 */
package com.velrovia.teamup.event.team;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushDoneEvent;

public class TeamPushDoneEvent extends PushDoneEvent {

    public TeamPushDoneEvent(IModelUpdate iModelUpdate) {
        super(iModelUpdate);
    }

    public TeamPushDoneEvent(long updateId, String localModelId) {
        super(updateId, localModelId);
    }
}

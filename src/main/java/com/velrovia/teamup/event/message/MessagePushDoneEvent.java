/*
 * Marks a finished message push for PushDoneEvent, naming the message either by a model update or
 * by its numeric id and local id.
 */
package com.velrovia.teamup.event.message;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushDoneEvent;

public class MessagePushDoneEvent extends PushDoneEvent {

    public MessagePushDoneEvent(IModelUpdate modelUpdate) {
        super(modelUpdate);
    }

    public MessagePushDoneEvent(long messageId, String messageLocalId) {
        super(messageId, messageLocalId);
    }
}

package com.velrovia.teamup.event.message;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushScheduledEvent;

/**
 * This event means that pushing the message is scheduled.
 */
public class MessagePushScheduledEvent extends PushScheduledEvent {

    /**
     * Both forms pass the success flag unchanged to PushScheduledEvent. One takes the
     * message's id and local id, the other a model update.
     */
    public MessagePushScheduledEvent(long messageId, String messageLocalId, boolean success) {
        super(messageId, messageLocalId, success);
    }

    public MessagePushScheduledEvent(IModelUpdate modelUpdate, boolean success) {
        super(modelUpdate, success);
    }
}

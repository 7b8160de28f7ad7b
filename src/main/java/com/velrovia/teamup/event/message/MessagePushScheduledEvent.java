package com.velrovia.teamup.event.message;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushScheduledEvent;

/**
 * This event means that pushing the message is scheduled.
 */
public class MessagePushScheduledEvent extends PushScheduledEvent {

    /**
     * Both forms pass onlyPushModelUpdates unchanged to PushScheduledEvent. One takes the
     * message's id and local id, the other a model update.
     */
    public MessagePushScheduledEvent(long messageId, String messageLocalId, boolean onlyPushModelUpdates) {
        super(messageId, messageLocalId, onlyPushModelUpdates);
    }

    public MessagePushScheduledEvent(IModelUpdate modelUpdate, boolean onlyPushModelUpdates) {
        super(modelUpdate, onlyPushModelUpdates);
    }
}

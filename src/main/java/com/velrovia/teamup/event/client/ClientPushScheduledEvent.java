package com.velrovia.teamup.event.client;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushScheduledEvent;

/**
 * This event means that pushing the client is scheduled.
 */
public class ClientPushScheduledEvent extends PushScheduledEvent {

    /**
     * Both forms pass the success flag unchanged to PushScheduledEvent. They differ only in
     * how the client is identified.
     */
    public ClientPushScheduledEvent(long clientId, String clientLocalId, boolean success) {
        super(clientId, clientLocalId, success);
    }

    public ClientPushScheduledEvent(IModelUpdate modelUpdate, boolean success) {
        super(modelUpdate, success);
    }
}

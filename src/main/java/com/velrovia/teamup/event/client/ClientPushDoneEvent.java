package com.velrovia.teamup.event.client;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushDoneEvent;

/**
 * This event means that the push of a client has been done.
 */
public class ClientPushDoneEvent extends PushDoneEvent {

    /**
     * Built either from the pushed model update or from the client's id and local id.
     */
    public ClientPushDoneEvent(IModelUpdate modelUpdate) {
        super(modelUpdate);
    }

    public ClientPushDoneEvent(long clientId, String clientLocalId) {
        super(clientId, clientLocalId);
    }
}

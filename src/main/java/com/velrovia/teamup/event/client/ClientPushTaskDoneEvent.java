/*
 * Reports the end of a client push task through PushTaskDoneEvent. It always carries the client's
 * local id and a success flag. The longer forms add an HTTP status code, and then the model update
 * and Retrofit response, all passed on unchanged.
 */
package com.velrovia.teamup.event.client;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushTaskDoneEvent;

import retrofit.client.Response;

/**
 * This event means that pushing the client is done.
 */
public class ClientPushTaskDoneEvent extends PushTaskDoneEvent {

    public ClientPushTaskDoneEvent(String clientLocalId, boolean success) {
        super(clientLocalId, success);
    }

    public ClientPushTaskDoneEvent(String clientLocalId, boolean success, int statusCode) {
        super(clientLocalId, success, statusCode);
    }

    public ClientPushTaskDoneEvent(String clientLocalId, boolean success, int statusCode, IModelUpdate modelUpdate, Response response) {
        super(clientLocalId, success, statusCode, modelUpdate, response);
    }
}

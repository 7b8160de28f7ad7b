package com.velrovia.teamup.event;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;

import retrofit.client.Response;

/**
 * Base of the results of a push task. The shorter constructors leave the status code 0 and the
 * model update and response null.
 */
public abstract class PushTaskDoneEvent {

    public final String localModelId;

    public final boolean success;

    public final int statusCode;

    public final IModelUpdate modelUpdate;

    public final Response response;

    public PushTaskDoneEvent(String localModelId, boolean success) {
        this(localModelId, success, 0);
    }

    public PushTaskDoneEvent(String localModelId, boolean success, int statusCode) {
        this(localModelId, success, statusCode, null, null);
    }

    public PushTaskDoneEvent(String localModelId, boolean success, int statusCode, IModelUpdate modelUpdate, Response response) {
        this.localModelId = localModelId;
        this.success = success;
        this.statusCode = statusCode;
        this.modelUpdate = modelUpdate;
        this.response = response;
    }
}

/*
 * Team-specific PushTaskDoneEvent whose three constructors forward progressively more detail to
 * the superclass: the update uuid and success flag, then also the HTTP status code, then also the
 * IModelUpdate and the Retrofit Response. No state or logic is added here.
 */
package com.velrovia.teamup.event.team;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushTaskDoneEvent;

import retrofit.client.Response;

public class TeamPushTaskDoneEvent extends PushTaskDoneEvent {
    public TeamPushTaskDoneEvent(String modelUpdateUuid, boolean success) {
        super(modelUpdateUuid, success);
    }

    public TeamPushTaskDoneEvent(String modelUpdateUuid, boolean success, int statusCode) {
        super(modelUpdateUuid, success, statusCode);
    }

    public TeamPushTaskDoneEvent(String modelUpdateUuid, boolean success, int statusCode, IModelUpdate iModelUpdate, Response response) {
        super(modelUpdateUuid, success, statusCode, iModelUpdate, response);
    }
}

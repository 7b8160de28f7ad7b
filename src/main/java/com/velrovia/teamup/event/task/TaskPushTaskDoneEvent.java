package com.velrovia.teamup.event.task;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushTaskDoneEvent;

import retrofit.client.Response;

/**
 * This event means that pushing the task is done.
 */
public class TaskPushTaskDoneEvent extends PushTaskDoneEvent {

    /**
     * Every overload passes its arguments straight to PushTaskDoneEvent. The status code, model
     * update and retrofit Response are left out of the shorter overloads.
     */
    public TaskPushTaskDoneEvent(String taskLocalId, boolean onlyPushedModelUpdate) {
        super(taskLocalId, onlyPushedModelUpdate);
    }

    public TaskPushTaskDoneEvent(String taskLocalId, boolean onlyPushedModelUpdate, int statusCode) {
        super(taskLocalId, onlyPushedModelUpdate, statusCode);
    }

    public TaskPushTaskDoneEvent(String taskLocalId, boolean onlyPushedModelUpdate, int statusCode, IModelUpdate modelUpdate, Response response) {
        super(taskLocalId, onlyPushedModelUpdate, statusCode, modelUpdate, response);
    }
}

/*
 * Reports the end of a task push task through PushTaskDoneEvent, carrying the task's local id and
 * a success flag. Optionally it also carries a status code, model update and Retrofit response.
 */
package com.velrovia.teamup.event.task;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushTaskDoneEvent;

import retrofit.client.Response;

/**
 * This event means that pushing the task is done.
 */
public class TaskPushTaskDoneEvent extends PushTaskDoneEvent {

    public TaskPushTaskDoneEvent(String taskLocalId, boolean success) {
        super(taskLocalId, success);
    }

    public TaskPushTaskDoneEvent(String taskLocalId, boolean success, int statusCode) {
        super(taskLocalId, success, statusCode);
    }

    public TaskPushTaskDoneEvent(String taskLocalId, boolean success, int statusCode, IModelUpdate modelUpdate, Response response) {
        super(taskLocalId, success, statusCode, modelUpdate, response);
    }
}

/*
 * Marks a finished task push for PushDoneEvent, naming the task by a model update or by its id and
 * local id.
 */
package com.velrovia.teamup.event.task;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushDoneEvent;

public class TaskPushDoneEvent extends PushDoneEvent {

    public TaskPushDoneEvent(IModelUpdate modelUpdate) {
        super(modelUpdate);
    }

    public TaskPushDoneEvent(long taskId, String taskLocalId) {
        super(taskId, taskLocalId);
    }
}

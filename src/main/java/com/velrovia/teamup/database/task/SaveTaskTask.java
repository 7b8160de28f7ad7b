package com.velrovia.teamup.database.task;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.event.task.TaskPushScheduledEvent;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.updates.TaskUpdate;
import com.j256.ormlite.dao.Dao;

/**
 * Stores a task and queues a TaskUpdate for it, then posts a TaskPushScheduledEvent.
 */
public class SaveTaskTask extends ModelCUDTask<Task, TaskUpdate> {

    /**
     * Only for subclasses that declare no constructor. Without a context and an operation such a
     * task cannot run.
     */
    protected SaveTaskTask() {
        this(null, null, null);
    }

    public SaveTaskTask(Context context, Operation operation, Task task) {
        super(context, operation, task);
    }

    @Override
    protected Dao<Task, String> getModelDao() {
        return DBHelper.getTaskDao(getDbHelper());
    }

    @Override
    protected Dao<TaskUpdate, Long> getModelUpdateDao() {
        return DBHelper.getTaskUpdateDao(getDbHelper());
    }

    @Override
    protected TaskUpdate generateModelUpdate(Operation operation, Task task) {
        return new TaskUpdate(task);
    }

    @Override
    protected TaskPushScheduledEvent getPushScheduledEvent(TaskUpdate update, boolean success) {
        return new TaskPushScheduledEvent(update, success);
    }

    @Override
    protected boolean isPushedBySync() {
        return true;
    }
}

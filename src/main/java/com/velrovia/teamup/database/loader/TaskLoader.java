/*
 * Loads one task by id through the inherited single-model loader, supplying the task DAO and its
 * update DAO. Task update and push-scheduled events go to the inherited change check so the shown
 * task can reload.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.task.TaskPushScheduledEvent;
import com.velrovia.teamup.event.task.TasksUpdatedEvent;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.updates.TaskUpdate;
import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;

/**
 * Loader to get a single task based on its ID
 */
public class TaskLoader extends SynchronizableModelLoader<Task, TaskUpdate> {

    public TaskLoader(Context context, String id) {
        super(context, id);
    }

    @Override
    protected Dao<Task, String> getDao(DBHelper helper) {
        return DBHelper.getTaskDao(helper);
    }

    @Override
    protected Dao<TaskUpdate, Long> getUpdateDao(DBHelper helper) {
        return DBHelper.getTaskUpdateDao(helper);
    }

    @Subscribe
    public void onUpdatedEvent(TasksUpdatedEvent event) {
        // Every task update event is passed on without filtering here.
        checkForContentChanged(event);
    }

    @Subscribe
    public void onEvent(TaskPushScheduledEvent event) {
        checkForContentChanged(event);
    }
}

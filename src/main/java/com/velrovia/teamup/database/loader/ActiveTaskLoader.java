package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.event.StartTaskEvent;
import com.velrovia.teamup.event.StopTaskEvent;
import com.velrovia.teamup.event.TaskStartedEvent;
import com.velrovia.teamup.event.TaskStoppedEvent;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;

/**
 * Follows the task that is currently running: id comes from the application on creation and start,
 * and bus events replace or clear it.
 */
public class ActiveTaskLoader extends TaskLoader {

    public ActiveTaskLoader(Context context) {
        super(context, TeamUpApplication.get(context).getCurrentTaskLocalId());
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        //Update active id
        id = TeamUpApplication.get(getContext()).getCurrentTaskLocalId();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        id = null;
    }

    /**
     * A task is started: take over its id and reload if the loader is started
     */
    @Subscribe
    public void onStartTask(StartTaskEvent event) {

        L.v("{0}", event);

        id = event.taskLocalId;

        if(isStarted()) {
            onContentChanged();
        }
    }

    @Subscribe
    public void onTaskStartedEvent(TaskStartedEvent event) {
        L.v("{0}", event);

        // Unlike the other handlers, this one reloads even when the loader is not started, but
        // only if the event's id differs from the current one.
        if(!Utils.isNotEmptyAndEquals(event.taskLocalId, id)) {
            id = event.taskLocalId;
            onContentChanged();
        }
    }

    /**
     * If a task is stopped, always change it
     */
    @Subscribe
    public void onStopTask(StopTaskEvent event) {
        L.v("{0}", event);

        // Cleared whichever task was stopped, so query returns null until another task starts.
        id = null;

        if(isStarted()) {
            onContentChanged();
        }
    }

    /**
     * If a task has been stopped, clear the id
     */
    @Subscribe
    public void onTaskStoppedEvent(TaskStoppedEvent event) {
        L.v("{0}", event);

        id = null;

        if(isStarted()) {
            onContentChanged();
        }
    }

    /**
     * Query the database for the task on its id, if the id is null, return null
     */
    @Override
    protected Task query(Dao<Task, String> dao) throws SQLException {
        if(id == null)
            return null;
        else {
            Task t = dao.queryForId(id);
            L.v("this.id={0}, Active task: {1}", id, t);
            return t;
        }
    }
}

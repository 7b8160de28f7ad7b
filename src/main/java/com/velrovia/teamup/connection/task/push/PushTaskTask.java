/*
 * Pushes the queued TaskUpdate rows of one Task uuid through ModelPushTask and makes every result
 * a Task event. It also wraps updateModelState so the Task state is logged before and after the
 * base class may set it to UP_TO_DATE. performPush calls that only after every queued update has
 * synced and been deleted.
 */
package com.velrovia.teamup.connection.task.push;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.task.TaskPushDoneEvent;
import com.velrovia.teamup.event.task.TaskPushTaskDoneEvent;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.updates.TaskUpdate;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;

import retrofit.client.Response;

/**
 * @file PushTaskTask.java
 * @brief Task to push Task models (create/update) to the back end
 */
public class PushTaskTask extends ModelPushTask<Task, TaskUpdate> {

    /**
     * The application comes from the Context in the base constructor.
     */
    public PushTaskTask( Context context, String uuid ) {
        super( context, uuid );
    }

    @Override
    protected Dao<Task, String> getModelDao() {
        return DBHelper.getTaskDao( getDbHelper() );
    }

    @Override
    protected Dao<TaskUpdate, Long> getModelUpdateDao() {
        return DBHelper.getTaskUpdateDao( getDbHelper() );
    }

    @Override
    protected ModelPushEventFactory getModelPushEventFactory() {
        // One static final factory is shared by all PushTaskTask instances.
        return eventFactory;
    }

    /**
     * Creates TaskPushTaskDoneEvent and TaskPushDoneEvent objects
     */
    protected static final ModelPushEventFactory eventFactory = new ModelPushEventFactory() {
        TaskPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess ) {
            return new TaskPushTaskDoneEvent( uuid, isSuccess );
        }

        TaskPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode ) {
            return new TaskPushTaskDoneEvent( uuid, isSuccess, errorCode );
        }

        TaskPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode,
                IModelUpdate modelUpdate, Response response ) {
            return new TaskPushTaskDoneEvent( uuid, isSuccess, errorCode, modelUpdate, response );
        }

        TaskPushDoneEvent pushDoneEvent( long taskId, String taskName ) {
            return new TaskPushDoneEvent( taskId, taskName );
        }

        TaskPushDoneEvent pushDoneEvent( IModelUpdate modelUpdate ) {
            return new TaskPushDoneEvent( modelUpdate );
        }
    };


    @Override
    protected void updateModelState() {
        // Set only by the first read, and kept as null if that read fails.
        String previous;
        String output = null;
        try {
            // If no Task has this uuid, queryForId gives null and getState throws, which the catch
            // below handles.
            ISynchronizable.State current = getModelDao().queryForId( uuid ).getState();
            // A stored null state is logged as the text "null". A failed read leaves previous as a
            // real null.
            previous = (current != null ? current.name() : "null");
        } catch ( Exception e ) {
            L.e( e, "Could not fetch previous model State" );
            previous = null;
        }
        // The base method sets UP_TO_DATE only when the count of update rows is zero. With one row
        // left, both reads show the same state.
        super.updateModelState();
        try {
            // The state is read again so the log shows what the base method stored, for example a
            // change to UP_TO_DATE.
            ISynchronizable.State current = getModelDao().queryForId( uuid ).getState();
            output = (current != null ? current.name() : "null");
        } catch ( Exception e ) {
            L.e( e, "Could not fetch new model State" );
        }
        // Logged even when either read failed, so one side may be null.
        L.v( "updated from {0} to {1}", previous, output );
    }

}

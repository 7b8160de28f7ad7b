/*
 * Pushes the queued ClientUpdate rows of one Client uuid to the back end, with ModelPushTask doing
 * the work. performPush reads the rows through getModelUpdateDao, syncs them in order and deletes
 * each one that succeeds. Once no rows are left, getModelDao lets it mark the Client UP_TO_DATE.
 * Each event it returns comes from the factory below.
 */
package com.velrovia.teamup.connection.task.push;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.client.ClientPushDoneEvent;
import com.velrovia.teamup.event.client.ClientPushTaskDoneEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.updates.ClientUpdate;
import com.j256.ormlite.dao.Dao;

import retrofit.client.Response;

/**
 * @file PushClientTask.java
 * @brief Task to push Client models (create/update) to the back end
 */

public class PushClientTask extends ModelPushTask<Client, ClientUpdate> {

    /**
     * The base constructor turns the Context into the TeamUpApplication and starts with an empty
     * update queue.
     */
    public PushClientTask( Context context, String uuid ) {
        super( context, uuid );
    }

    @Override
    protected Dao<Client, String> getModelDao() {
        // updateModelState uses this DAO to load the Client by its uuid and save it as UP_TO_DATE.
        return DBHelper.getClientDao( getDbHelper() );
    }

    @Override
    protected Dao<ClientUpdate, Long> getModelUpdateDao() {
        return DBHelper.getClientUpdateDao( getDbHelper() );
    }

    @Override
    protected ModelPushEventFactory getModelPushEventFactory() {
        // Every PushClientTask shares the same static factory, which holds no state.
        return eventFactory;
    }

    /**
     * Creates ClientPushTaskDoneEvent and ClientPushDoneEvent objects
     */
    protected static ModelPushEventFactory eventFactory = new ModelPushEventFactory() {
        // performPush calls this with true when it finds no updates or finishes the queue, and
        // with false when sync throws anything other than a RetrofitError.
        ClientPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess ) {
            return new ClientPushTaskDoneEvent( uuid, isSuccess );
        }

        ClientPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode ) {
            return new ClientPushTaskDoneEvent( uuid, isSuccess, errorCode );
        }

        // This is the one overload given the failed update and the HTTP Response, used after a
        // RetrofitError, so listeners can read the status and the error body.
        ClientPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode,
                IModelUpdate modelUpdate, Response response ) {
            return new ClientPushTaskDoneEvent( uuid, isSuccess, errorCode, modelUpdate, response );
        }

        ClientPushDoneEvent pushDoneEvent( long taskId, String taskName ) {
            return new ClientPushDoneEvent( taskId, taskName );
        }

        ClientPushDoneEvent pushDoneEvent( IModelUpdate modelUpdate ) {
            return new ClientPushDoneEvent( modelUpdate );
        }
    };
}

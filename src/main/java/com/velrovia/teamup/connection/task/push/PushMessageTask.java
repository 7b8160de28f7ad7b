/*
 * Pushes the queued MessageUpdate rows of one Message uuid through ModelPushTask.performPush,
 * which syncs them in order and deletes each one that succeeds. The two DAOs here choose which
 * tables are read. The static factory makes every result a Message event. When the last update row
 * is gone, the Message is set UP_TO_DATE.
 */
package com.velrovia.teamup.connection.task.push;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.message.MessagePushDoneEvent;
import com.velrovia.teamup.event.message.MessagePushTaskDoneEvent;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.j256.ormlite.dao.Dao;

import retrofit.client.Response;

/**
 * @file PushMessageTask.java
 * @brief Task to push Message models (create/update) to the back end
 */

public class PushMessageTask extends ModelPushTask<Message, MessageUpdate> {

    /**
     * This task takes the TeamUpApplication directly, so unlike the tasks built from a Context, no
     * lookup is needed.
     */
    public PushMessageTask( TeamUpApplication app, String uuid ) {
        super( app, uuid );
    }

    @Override
    protected Dao<Message, String> getModelDao() {
        return DBHelper.getMessageDao( getDbHelper() );
    }

    @Override
    protected Dao<MessageUpdate, Long> getModelUpdateDao() {
        // performPush queries this DAO for rows whose uuid matches, syncs them, and deletes each
        // one the back end accepts.
        return DBHelper.getMessageUpdateDao( getDbHelper() );
    }


    @Override
    protected ModelPushEventFactory getModelPushEventFactory() {
        // One static instance serves every task of this type. The overrides narrow each return
        // type to a Message event class.
        return eventFactory;
    }


    /**
     * Creates MessagePushTaskDoneEvent and MessagePushDoneEvent objects
     */
    protected static ModelPushEventFactory eventFactory = new ModelPushEventFactory() {
        MessagePushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess ) {
            return new MessagePushTaskDoneEvent( uuid, isSuccess );
        }

        // performPush uses this form for its own error codes, such as a failed database read or no
        // REST client.
        MessagePushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode ) {
            return new MessagePushTaskDoneEvent( uuid, isSuccess, errorCode );
        }

        MessagePushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode,
                IModelUpdate modelUpdate, Response response ) {
            return new MessagePushTaskDoneEvent( uuid, isSuccess, errorCode, modelUpdate, response );
        }

        MessagePushDoneEvent pushDoneEvent( long taskId, String taskName ) {
            return new MessagePushDoneEvent( taskId, taskName );
        }

        MessagePushDoneEvent pushDoneEvent( IModelUpdate modelUpdate ) {
            return new MessagePushDoneEvent( modelUpdate );
        }
    };

}

/*
 * Binds the generic ModelPushTask to users. It hands over the User and UserUpdate DAOs from the
 * database helper and a factory for the user-specific done events.
 */
package com.velrovia.teamup.connection.task.push;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.user.UserPushDoneEvent;
import com.velrovia.teamup.event.user.UserPushTaskDoneEvent;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.j256.ormlite.dao.Dao;

import retrofit.client.Response;

/**
 * Task to push the logged in user's own changes to the back end
 */
public class PushUserTask extends ModelPushTask<User, UserUpdate> {

    public PushUserTask( TeamUpApplication app, String uuid ) {
        super( app, uuid );
    }

    @Override
    protected Dao<User, String> getModelDao() {
        return DBHelper.getUserDao( getDbHelper() );
    }

    @Override
    protected Dao<UserUpdate, Long> getModelUpdateDao() {
        // User rows are keyed by their String uuid, while queued updates are keyed by a Long id.
        return DBHelper.getUserUpdateDao( getDbHelper() );
    }

    @Override
    protected ModelPushEventFactory getModelPushEventFactory() {
        // Every PushUserTask returns the same static factory instance.
        return eventFactory;
    }

    /**
     * Creates UserPushTaskDoneEvent and UserPushDoneEvent objects
     */
    protected static ModelPushEventFactory eventFactory = new ModelPushEventFactory() {
        // Each pushTaskDoneEvent overload passes its arguments unchanged to the
        // UserPushTaskDoneEvent constructor of the same shape; errorCode, then modelUpdate and
        // response, are added step by step.
        UserPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess ) {
            return new UserPushTaskDoneEvent( uuid, isSuccess );
        }

        UserPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode ) {
            return new UserPushTaskDoneEvent( uuid, isSuccess, errorCode );
        }

        UserPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode,
                IModelUpdate modelUpdate, Response response ) {
            return new UserPushTaskDoneEvent( uuid, isSuccess, errorCode, modelUpdate, response );
        }

        // A done event is made either from a task id and name or from a single model update.
        UserPushDoneEvent pushDoneEvent( long taskId, String taskName ) {
            return new UserPushDoneEvent( taskId, taskName );
        }

        UserPushDoneEvent pushDoneEvent( IModelUpdate modelUpdate ) {
            return new UserPushDoneEvent( modelUpdate );
        }
    };
}

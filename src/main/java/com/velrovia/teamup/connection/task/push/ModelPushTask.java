package com.velrovia.teamup.connection.task.push;

import android.content.Context;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.SessionHelper;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.task.RESTTask;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushDoneEvent;
import com.velrovia.teamup.event.PushTaskDoneEvent;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MimeUtil;

/**
 * @file ModelPushTask.java
 * @brief Generic task to push model via REST call
 */

/**
 * Generic task to synchronize a model with the backend
 * A user of this class MUST define concrete classes of the generic types
 *
 * This is done with concrete implementations of the following methods:
 * - getModelUpdateDao()
 * - getModelDao()
 * - getModelPushEventFactory()
 *
 * This is done because of Java's type erasure
 */
public abstract class ModelPushTask<ModelClass extends ISynchronizable, ModelUpdate extends IModelUpdate> {

    protected TeamUpApplication app;
    protected String uuid;
    /**
     * Updates loaded for this uuid by performPush, consumed from the head. currentModelUpdate is
     * the entry being synced and still refers to the last polled update after the loop ends.
     */
    protected LinkedList< ModelUpdate > modelUpdateQueue;
    protected ModelUpdate currentModelUpdate;
    /** Set once the session was refreshed for a refused update, so a second refusal is not retried. */
    private boolean sessionRefreshed;

    public ModelPushTask( TeamUpApplication app, String uuid ) {
        this.app = app;
        this.uuid = uuid;
        modelUpdateQueue = new LinkedList<ModelUpdate>();
    }

    /**
     * Same as the other constructor, but the application is looked up from the Context.
     */
    public ModelPushTask( Context context, String uuid ) {
        this.app = TeamUpApplication.get( context );
        this.uuid = uuid;
        modelUpdateQueue = new LinkedList<ModelUpdate>();
    }


    /*
     * Used for creating appropriate event classes. Should be implemented in
     * subclasses of ModelPushTask.
     *
     * It is static public so that the other classes can use it as well.
     */
    public static abstract class ModelPushEventFactory {
        /**
         * These methods are package-private, so factory subclasses must be in this package. Each
         * push task overrides them with narrower return types, so callers get model-specific
         * events.
         */
        abstract PushDoneEvent pushDoneEvent( long taskId, String taskName );
        abstract PushDoneEvent pushDoneEvent( IModelUpdate modelUpdate );
        abstract PushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess );
        abstract PushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode );
        abstract PushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode, IModelUpdate modelUpdate, Response response );
    }

    /*
     * Synchronizes all model updates with the back end (or there was no update to sync).
     *
     * @return null in case the next update has a blocking error
     */
    public PushTaskDoneEvent performPush() {

        // get a list of all updates for this model, in the right order
        Dao<ModelUpdate, Long> updateDao = getModelUpdateDao();
        try {
            List<ModelUpdate> updates = updateDao.queryBuilder().orderBy( "uuid", true ).
                    where().eq( "uuid", this.uuid ).query();
            // An empty result does not take this branch. The loop below then runs zero times, and
            // the method reports success after updateModelState.
            if ( updates == null ) {
                L.i( "No updates found for model with local model id {0}", this.uuid );
                return getModelPushEventFactory().pushTaskDoneEvent( this.uuid, true );
            }
            modelUpdateQueue.addAll( updates );

            {
                // -=[Log the queued update elements]=-
                // (uses the toString() method of the update classes
                int index = 0;
                L.v( "Following ModelUpdates were retrieved from the database: (count={0})", modelUpdateQueue.size() );
                for ( ModelUpdate modelUpdate : modelUpdateQueue ) {
                    L.v( "{0}: {1}", ++index, modelUpdate );
                }
            }
        } catch ( SQLException e ) {
            L.e( e, "Something went wrong with retrieving ModelUpdates, uuid={0}", this.uuid );
            // TODO add appropriate error code
            return getModelPushEventFactory().pushTaskDoneEvent( this.uuid, false, 1000 );
        }

        // create a REST client
        TeamTelephoneClient client = SessionHelper.createService( app, app.getDbHelper() );
        // 1006 is reported when no REST client could be created. Nothing is synced and no update
        // is changed.
        if ( client == null ) {
            L.d( "client was null" );
            return getModelPushEventFactory().pushTaskDoneEvent( this.uuid, false, 1006 );
        }

        L.v( "Model={0}, amount of updates in queue: {1} Retrieved DAO and created TeamTelephoneClient",
                getClass().getSimpleName(), modelUpdateQueue.size() );

        // Send the updates in the proper order
        while ( ( currentModelUpdate = modelUpdateQueue.poll() ) != null ) {

            L.v( "Synchronizing model update id {0}", currentModelUpdate );

            // A blocking error stored by an earlier push stops the whole chain. The method returns
            // null, not an event. This update and all later ones stay in the database unsent, so a
            // later update is never applied before an earlier one.
            if ( currentModelUpdate.hasBlockingError() ) {
                L.w( "Warning! Prevented to sync {0} update(s) where the next update has a blocking error!" );
                L.w( "Update that has blocking error: {0}", currentModelUpdate );
                L.w( "Further synchronizing of updates for this model cancelled!" );

                return null;
            }

            try {
                L.v( "Model={0}, starting sync", getClass().getSimpleName() );
                currentModelUpdate.sync( app, getDbHelper(), client );
                L.v( "Model={0}, sync succeeded", getClass().getSimpleName() );

            } catch ( RetrofitError e ) {
                Response response = e.getResponse();
                int errorCode = RESTTask.getStatus( e );
                L.e( e, "Received an error while synchronizing: status code: {0}, reason: {1}",
                        errorCode, e.getResponse() != null ? e.getResponse().getReason() : null );

                // Statuses below 400 or from 500 up are treated as transient. The update is marked
                // failed (its retry count is logged below) and stays stored for a later push.
                if ( errorCode < 400 || errorCode >= 500 ) {
                    // Errors < 400 or starting from 500: server down or other server error
                    currentModelUpdate.failed();
                } else {
                    switch ( errorCode ) {
                        // On the first 403 the session is refreshed and the push starts over from
                        // the stored rows, with the queue emptied first. The current update was
                        // never deleted, so it is sent again first.
                        case 403:
                            // Forbidden: try to refresh the session once. Return on success.
                            if ( !sessionRefreshed && SessionHelper.refreshSession( this.app ) ) {
                                sessionRefreshed = true;
                                L.i( "Successfully refreshed session!" );
                                modelUpdateQueue.clear();
                                return performPush();
                            }
                            else L.w( "Could not refresh session" );
                            // falls through: the update is marked as blocking

                        default:
                            // Assume that the request is blocking
                            {
                                // Any other 4xx is treated as permanent. The response body is read
                                // in full and stored with the status, so the next push stops at
                                // this update. If reading fails, the update is still marked
                                // blocking, with whatever text was read.
                                StringBuilder out = new StringBuilder();
                                // UTF-8 is used only when the body has no mime type.
                                String charset = ( "UTF-8" );
                                if ( response.getBody() != null && response.getBody().mimeType() != null ) {
                                    charset = MimeUtil.parseCharset( response.getBody().mimeType() );
                                }

                                try {
                                    // Reads the body in chunks of 4096 chars until end of stream.
                                    final char[] buffer = new char[ 0x1000 ];
                                    InputStreamReader in = new InputStreamReader( response.getBody().in(), charset );
                                    int read;
                                    do {
                                        read = in.read( buffer, 0, buffer.length );
                                        if ( read == -1 ) break;
                                        out.append( buffer, 0, read );
                                    } while ( true );
                                } catch ( UnsupportedEncodingException e1 ) {
                                    L.e( e1, "Could not decode body from error response" );
                                } catch ( IOException e1 ) {
                                    L.e( e1, "Could not decode body from error response" );
                                } catch ( Exception e1 ) {
                                    L.e( e1, "Could not decode body from error response" );
                                }

                                currentModelUpdate.setHasBlockingError( errorCode, out.toString() );
                            }
                    }
                }

                L.v( "Model={0}, update failed! Update={1}", getClass().getSimpleName(), currentModelUpdate );
                try {
                    // Persists the failed or blocking state, so the check above sees it on the
                    // next push. If this write fails, the update is still reported as failed.
                    updateDao.update( currentModelUpdate );
                    L.v( "Model={0}, amount of retries updated to {1}",
                            getClass().getSimpleName(), currentModelUpdate.getNumberOfRetries() );
                } catch ( SQLException e1 ) {
                    L.e( e1, "Tried to update the amount of retries, but that failed." );
                }

                // could not reach server, unknown status code or blocking status code:
                // send PushTaskDoneEvent with error information
                return getModelPushEventFactory().pushTaskDoneEvent(
                        this.uuid, false, RESTTask.getStatus( e ), currentModelUpdate, response );

            } catch ( Exception e ) {
                L.e( e, "Something went wrong while synchronizing a update" );

                // TODO add appropriate error code
                return getModelPushEventFactory().pushTaskDoneEvent( this.uuid, false );
            }

            // Synchronization succeeded, remove the corresponding update from the database
            try {
                // The update is deleted only after a successful sync. If the delete fails, the
                // sent update remains stored and a later push sends it again.
                updateDao.delete( currentModelUpdate );
            } catch ( SQLException e ) {
                L.e( e, "Could not delete update from database! " +
                        "But synchronization to back-end was successful" );

                // TODO add appropriate error code
                return getModelPushEventFactory().pushTaskDoneEvent(
                        currentModelUpdate.getUuid(), false, 1000 );
            }

            L.v( "Model={0}, removed update record", getClass().getSimpleName() );
        }


        // log left over updates from ModelPushTask
        try {
            updateDao.queryBuilder().orderBy( "uuid", true ).
                    where().eq( "uuid", this.uuid ).query();

            int index = 0;
            L.v( "ModelUpdates left after ModelPushTask: (count={0})", modelUpdateQueue.size() );
            for ( ModelUpdate modelUpdate : modelUpdateQueue ) {
                L.v( "{0}: ", ++index, modelUpdate );
            }
        } catch ( SQLException e ) {
            L.e( e, "Could not retrieve list of left over model updates" );
        }


        // No more to sync
        updateModelState();

        return getModelPushEventFactory().pushTaskDoneEvent( this.uuid, true );
    }


    /**
     * Sets the ISynchronizable model state to UP_TO_DATE if there are no more pending updates
     */
    protected void updateModelState() {
        try {
            L.v( "Updates left over: {0}", getModelUpdateDao().queryBuilder().where().eq( "uuid", uuid ).countOf() );
            if ( getModelUpdateDao().queryBuilder().where().eq( "uuid", this.uuid ).countOf() == 0 ) {
                // only update model if there's no more updates pending
                ModelClass model = getModelDao().queryForId( this.uuid );

                if ( model != null ) {
                    model.setState( ISynchronizable.State.UP_TO_DATE );
                    getModelDao().update( model );
                }

                getModelDao().refresh( model );
            }
        } catch ( SQLException e ) {
            L.e( e, "Could not count left over updates. ISynchronizable.state not changed" );
        }
    }


    protected DBHelper getDbHelper() {
        return app.getDbHelper();
    }

    /**
     * Models are keyed by their String uuid. Updates are keyed by a Long id and linked to the
     * model by their "uuid" column.
     */
    protected abstract Dao<ModelClass, String> getModelDao();

    protected abstract Dao<ModelUpdate, Long> getModelUpdateDao();

    /**
     * @return the ModelPushEventFactory that creates the appropriate ModelPushEvent objects.
     * Used for creating the right type of event, returned in .performPush().
     *
     * Should be implemented in the subclass of ModelPushTask.
     */
    protected abstract ModelPushEventFactory getModelPushEventFactory();

}

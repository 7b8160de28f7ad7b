/*
 * Pushes the queued ReportMediaUpdate rows for one ReportMedia uuid through ModelPushTask.
 * performPush loads the rows with getModelUpdateDao, stops at the first blocking error or failed
 * sync, and removes each row that syncs. When none remain, it uses getModelDao to set the media
 * UP_TO_DATE. The final static factory makes every result a ReportMedia event.
 */
package com.velrovia.teamup.connection.task.push;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.report.ReportMediaPushDoneEvent;
import com.velrovia.teamup.event.report.ReportMediaPushTaskDoneEvent;
import com.velrovia.teamup.model.ReportMedia;
import com.velrovia.teamup.model.updates.ReportMediaUpdate;
import com.j256.ormlite.dao.Dao;

import retrofit.client.Response;

/**
 * @file PushReportMediaTask.java
 * @brief Task to push the media for the Report model to the back end.
 */

public class PushReportMediaTask extends ModelPushTask<ReportMedia, ReportMediaUpdate> {

    /**
     * The base constructor looks up the application from the Context, and it must resolve before
     * any DAO can be fetched.
     */
    public PushReportMediaTask( Context context, String uuid ) {
        super( context, uuid );
    }

    @Override
    protected Dao<ReportMedia, String> getModelDao() {
        // Keyed by String, so the same uuid that selects the update rows also finds the
        // ReportMedia in queryForId.
        return DBHelper.getReportMediaDao( getDbHelper() );
    }

    @Override
    protected Dao<ReportMediaUpdate, Long> getModelUpdateDao() {
        // Update rows have Long ids, but performPush selects them by the uuid column, so all rows
        // for one media item are handled together.
        return DBHelper.getReportMediaUpdateDao( getDbHelper() );
    }

    @Override
    protected ModelPushEventFactory getModelPushEventFactory() {
        // Because the factory is static final, every PushReportMediaTask returns the same
        // instance.
        return eventFactory;
    }

    /**
     * Creates ReportMediaPushTaskDoneEvent and ReportMediaPushDoneEvent objects
     */
    protected static final ModelPushEventFactory eventFactory = new ModelPushEventFactory() {
        ReportMediaPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess ) {
            return new ReportMediaPushTaskDoneEvent( uuid, isSuccess );
        }

        ReportMediaPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode ) {
            return new ReportMediaPushTaskDoneEvent( uuid, isSuccess, errorCode );
        }

        ReportMediaPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode,
                IModelUpdate modelUpdate, Response response ) {
            // When a 4xx other than a refreshed 403 occurs, the update passed here has already
            // been marked as blocking and saved.
            return new ReportMediaPushTaskDoneEvent( uuid, isSuccess, errorCode, modelUpdate, response );
        }

        ReportMediaPushDoneEvent pushDoneEvent( long taskId, String taskName ) {
            return new ReportMediaPushDoneEvent( taskId, taskName );
        }

        ReportMediaPushDoneEvent pushDoneEvent( IModelUpdate modelUpdate ) {
            return new ReportMediaPushDoneEvent( modelUpdate );
        }
    };
}

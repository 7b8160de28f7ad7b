/*
 * Pushes the queued ReportUpdate rows of one Report uuid to the back end through
 * ModelPushTask.performPush. The DAOs here choose the Report tables. The static factory makes
 * every returned event a Report event. Rows are synced in order and deleted on success. When none
 * are left, the Report is set UP_TO_DATE.
 */
package com.velrovia.teamup.connection.task.push;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.report.ReportPushDoneEvent;
import com.velrovia.teamup.event.report.ReportPushTaskDoneEvent;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.updates.ReportUpdate;
import com.j256.ormlite.dao.Dao;

import retrofit.client.Response;

/**
 * @file PushReportTask.java
 * @brief Task to push Report models (create/update) to the back end
 */

public class PushReportTask extends ModelPushTask<Report, ReportUpdate> {

    /**
     * The base constructor resolves the application from the Context and creates the empty update
     * queue.
     */
    public PushReportTask( Context context, String uuid ) {
        super( context, uuid );
    }

    @Override
    protected Dao<Report, String> getModelDao() {
        // Only read after the queue is empty and the count of update rows is zero.
        return DBHelper.getReportDao( getDbHelper() );
    }

    @Override
    protected Dao<ReportUpdate, Long> getModelUpdateDao() {
        // After a failed RetrofitError, performPush also writes the update back through this DAO
        // so its retry or blocking data is kept.
        return DBHelper.getReportUpdateDao( getDbHelper() );
    }


    /**
     * The factory is static, so all PushReportTask instances share one stateless object.
     */
    @Override
    protected ModelPushEventFactory getModelPushEventFactory() {
        return eventFactory;
    }

    /**
     * Creates ReportPushTaskDoneEvent and ReportPushDoneEvent objects
     */
    protected static ModelPushEventFactory eventFactory = new ModelPushEventFactory() {
        ReportPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess ) {
            return new ReportPushTaskDoneEvent( uuid, isSuccess );
        }

        ReportPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode ) {
            // For example, performPush passes 1006 when no REST client could be made.
            return new ReportPushTaskDoneEvent( uuid, isSuccess, errorCode );
        }

        ReportPushTaskDoneEvent pushTaskDoneEvent( String uuid, boolean isSuccess, int errorCode,
                IModelUpdate modelUpdate, Response response ) {
            return new ReportPushTaskDoneEvent( uuid, isSuccess, errorCode, modelUpdate, response );
        }

        ReportPushDoneEvent pushDoneEvent( long taskId, String taskName ) {
            return new ReportPushDoneEvent( taskId, taskName );
        }

        ReportPushDoneEvent pushDoneEvent( IModelUpdate modelUpdate ) {
            return new ReportPushDoneEvent( modelUpdate );
        }
    };
}

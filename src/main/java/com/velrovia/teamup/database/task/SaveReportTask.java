/*
 * Fits ModelCUDTask to reports. It names the report DAO and the report-update DAO, builds a
 * ReportUpdate from a report, and wraps that update with the outcome in the event posted
 * afterwards.
 */
package com.velrovia.teamup.database.task;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.event.report.ReportPushScheduledEvent;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.updates.ReportUpdate;
import com.j256.ormlite.dao.Dao;

/**
 * Stores a report and queues a ReportUpdate for it, then posts a ReportPushScheduledEvent.
 */
public class SaveReportTask extends ModelCUDTask<Report, ReportUpdate> {

    public SaveReportTask(Context context, Operation operation, Report report) {
        super(context, operation, report);
    }

    @Override
    protected Dao<Report, String> getModelDao() {
        return DBHelper.getReportDao(getDbHelper());
    }

    @Override
    protected Dao<ReportUpdate, Long> getModelUpdateDao() {
        return DBHelper.getReportUpdateDao(getDbHelper());
    }

    @Override
    protected ReportUpdate generateModelUpdate(Operation operation, Report report) {
        // Only the report is used. The operation parameter does not change the update that is
        // built.
        return new ReportUpdate(report);
    }

    @Override
    protected ReportPushScheduledEvent getPushScheduledEvent(ReportUpdate update, boolean success) {
        // The event carries both the update and whether the save succeeded.
        return new ReportPushScheduledEvent(update, success);
    }

    @Override
    protected boolean isPushedBySync() {
        // A fixed true for every report and operation.
        return true;
    }
}

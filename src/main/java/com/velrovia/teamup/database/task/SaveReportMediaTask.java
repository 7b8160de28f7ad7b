/*
 * Fits ModelCUDTask to report media by giving it the two DAOs it works on: one for the media items
 * and one for their queued updates. It also builds a ReportMediaUpdate from the item and wraps
 * that update in the push event with the outcome.
 */
package com.velrovia.teamup.database.task;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.event.report.ReportMediaPushScheduledEvent;
import com.velrovia.teamup.model.ReportMedia;
import com.velrovia.teamup.model.updates.ReportMediaUpdate;
import com.j256.ormlite.dao.Dao;

/**
 * Stores a report media item and queues a ReportMediaUpdate for it, then posts a
 * ReportMediaPushScheduledEvent.
 */
public class SaveReportMediaTask extends ModelCUDTask<ReportMedia, ReportMediaUpdate> {

    public SaveReportMediaTask(Context context, Operation operation, ReportMedia reportMedia) {
        super(context, operation, reportMedia);
    }

    @Override
    protected Dao<ReportMedia, String> getModelDao() {
        return DBHelper.getReportMediaDao(getDbHelper());
    }

    @Override
    protected Dao<ReportMediaUpdate, Long> getModelUpdateDao() {
        return DBHelper.getReportMediaUpdateDao(getDbHelper());
    }

    @Override
    protected ReportMediaUpdate generateModelUpdate(Operation operation, ReportMedia reportMedia) {
        // The operation is ignored. The update is built from the media item alone, whatever the
        // requested change.
        return new ReportMediaUpdate(reportMedia);
    }

    @Override
    protected ReportMediaPushScheduledEvent getPushScheduledEvent(ReportMediaUpdate update, boolean success) {
        // Passes the update and the success flag straight into the event.
        return new ReportMediaPushScheduledEvent(update, success);
    }

    @Override
    protected boolean isPushedBySync() {
        // Always true, regardless of the operation or the item.
        return true;
    }
}

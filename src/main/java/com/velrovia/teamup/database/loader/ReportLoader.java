/*
 * Loads one report by id from the local database and attaches the media rows stored for it. The
 * inherited loader passes in the report DAO from getDao. Query looks up the report, then feeds
 * each ReportMedia whose report column matches it into the report's media uri collection. Report
 * update and push-scheduled events are logged and handed to the inherited checkForContentChanged.
 */
package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.report.ReportPushScheduledEvent;
import com.velrovia.teamup.event.report.ReportsUpdatedEvent;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.ReportMedia;
import com.velrovia.teamup.model.updates.ReportUpdate;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.List;

/**
 * Loader to get a single report based on its ID
 */
public class ReportLoader extends SynchronizableModelLoader<Report, ReportUpdate> {

    public ReportLoader(Context context, String id) {
        super(context, id);
    }

    @Override
    protected Report query(Dao<Report, String> dao) throws SQLException {
        final Report report = dao.queryForId(id);

        // attach the media stored for this report
        List<ReportMedia> list = DBHelper.getReportMediaDao(getDbHelper()).queryForEq("report", report);
        // Only a non-empty media list is walked; otherwise the report is returned as it was
        // queried.
        if (Utils.isNotEmpty(list)) {
            for (ReportMedia media : list) {
                // Every stored media row goes through update, so the report's media uris take in
                // each of them.
                report.getMediaUris().update(media);
            }
        }
        return report;
    }

    @Override
    protected Dao<Report, String> getDao(DBHelper helper) {
        return DBHelper.getReportDao(helper);
    }

    @Override
    protected Dao<ReportUpdate, Long> getUpdateDao(DBHelper helper) {
        return DBHelper.getReportUpdateDao(helper);
    }

    @Subscribe
    public void onUpdatedEvent(ReportsUpdatedEvent event) {
        L.v("{0}", event);
        checkForContentChanged(event);
    }

    @Subscribe
    public void onEvent(ReportPushScheduledEvent event) {
        L.v("{0}", event);
        checkForContentChanged(event);
    }
}

/*
 * Merges the media of one report, fixed at construction, into the local media table through the
 * ModelPollTask hooks. The service call, the local query, each new model and the update event are
 * all tied to that report, so the comparison never touches media of other reports.
 */
package com.velrovia.teamup.connection.task.poll;

import android.content.Context;

import com.velrovia.teamup.connection.client.ReportMediaDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.synchronization.AbsModelManager;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.report.ReportMediaUpdatedEvent;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.ReportMedia;
import com.velrovia.teamup.model.updates.ReportMediaUpdate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Polls the media of one stored report and merges them into the local table.
 */
public class PollReportMediaTask extends ModelPollTask<ReportMedia, ReportMediaUpdate, ReportMediaDTO> {

	private final Report report;

	public PollReportMediaTask(Context context, AbsModelManager modelManager, Report report) {
		super(context, modelManager);
		this.report = report;
	}

	@Override
	protected List<ReportMediaDTO> doPoll(TeamTelephoneClient service, String reportId) {
		// The id argument is used as the report id, while the client uuid comes from the bound
		// report, so that report must have a client set or this throws NullPointerException.
		return service.getReportMedia(report.getClient().getUuid(), reportId);
	}

	/**
	 * Only the media of this report.
	 */
	@Override
	protected HashMap<String, ReportMedia> getLocalData(Dao<ReportMedia, String> modelDao) throws SQLException {
		HashMap<String, ReportMedia> media = new HashMap<>();
		// Keyed by media uuid; only rows whose report column equals the bound report's uuid are
		// loaded.
		for (ReportMedia reportMedia : modelDao.queryForEq(ReportMedia.Column.REPORT, report.getUuid())) {
			media.put(reportMedia.getUuid(), reportMedia);
		}
		return media;
	}

	@Override
	protected ReportMedia dtoToModel(ReportMediaDTO reportMediaDTO) {
		ReportMedia reportMedia = super.dtoToModel(reportMediaDTO);
		if (reportMedia != null) {
			// Each converted model is linked to the bound report so it is stored under that
			// report.
			reportMedia.setParent(report);
		}
		return reportMedia;
	}

	@Override
	protected ReportMediaUpdatedEvent getUpdatedEvent(Integer numberOfItems, HashSet<String> newDataIds, HashSet<String> updateDataIds, HashSet<String> deleteDataIds) {
		ReportMediaUpdatedEvent event = new ReportMediaUpdatedEvent(numberOfItems, newDataIds, updateDataIds, deleteDataIds);
		// The event carries the report uuid so a receiver can tell which report's media changed.
		event.setParentReportLocalId(report.getUuid());
		return event;
	}

	@Override
	protected Dao<ReportMedia, String> getModelDao() {
		return DBHelper.getReportMediaDao(getDbHelper());
	}

	@Override
	protected Dao<ReportMediaUpdate, Long> getModelUpdateDao() {
		return DBHelper.getReportMediaUpdateDao(getDbHelper());
	}
}

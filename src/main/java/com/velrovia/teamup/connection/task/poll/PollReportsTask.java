/*
 * Supplies the report-specific hooks of ModelPollTask: fetching every report of one client,
 * converting each DTO to a report linked to its client and author, building the update event, and
 * returning the DAOs for the report table and its pending-update table.
 */
package com.velrovia.teamup.connection.task.poll;

import android.content.Context;

import com.velrovia.teamup.connection.client.ReportDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.synchronization.AbsModelManager;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.report.ReportsUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.ReportUpdate;
import com.j256.ormlite.dao.Dao;

import java.util.HashSet;
import java.util.List;

/**
 * Polls the reports of the given clients and merges them into the local table.
 */
public class PollReportsTask extends ModelPollTask<Report, ReportUpdate, ReportDTO> {
	public PollReportsTask(Context context, AbsModelManager modelManager) {
		super(context, modelManager);
	}

	@Override
	protected List<ReportDTO> doPoll(TeamTelephoneClient service, String clientId) {
		// The string passed in is used as a client uuid, and all of that client's reports are
		// requested.
		return service.getAllReports(clientId);
	}

	@Override
	protected Report dtoToModel(ReportDTO reportDTO) {
		Report report = super.dtoToModel(reportDTO);
		if (report != null) {
			// The DTO carries only uuids, so the client and author are attached as placeholder
			// objects that hold just those uuids; neither uuid is checked for null here.
			Client client = new Client();
			client.setUuid(reportDTO.getClientUuid());
			report.setClient(client);
			report.setAuthor(new User(reportDTO.getAuthorUuid()));
		}
		return report;
	}

	@Override
	protected ReportsUpdatedEvent getUpdatedEvent(Integer numberOfItems, HashSet<String> newDataIds, HashSet<String> updateDataIds, HashSet<String> deleteDataIds) {
		return new ReportsUpdatedEvent(numberOfItems, newDataIds, updateDataIds, deleteDataIds);
	}

	@Override
	protected Dao<Report, String> getModelDao() {
		return DBHelper.getReportDao(getDbHelper());
	}

	@Override
	protected Dao<ReportUpdate, Long> getModelUpdateDao() {
		return DBHelper.getReportUpdateDao(getDbHelper());
	}
}

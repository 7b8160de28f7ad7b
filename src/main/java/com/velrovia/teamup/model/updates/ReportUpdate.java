/*
 * Syncs queued Report changes to the server. CREATE posts the report under its client and then
 * gives the local row the uuid the server assigned. UPDATE sends the report as a ReportDTO and
 * returns the server response. Other operations throw.
 */
package com.velrovia.teamup.model.updates;

import android.content.Context;

import com.velrovia.teamup.connection.client.ReportDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

import retrofit.RetrofitError;
import retrofit.client.Response;

@DatabaseTable
public class ReportUpdate extends AbsModelUpdate<Report> {

    public ReportUpdate() {
    }

    public ReportUpdate(Report report) {
        super(report);
    }

    public ReportUpdate(String uuid, Report report) {
        super(uuid, report);
    }

    public ReportUpdate(String uuid, String field, Serializable value) {
        super(uuid, field, value);
    }

    @Override
    public Response sync(Context context, DBHelper dbHelper, TeamTelephoneClient teamTelephoneClient)
            throws RetrofitError, Exception {
        // The client uuid is read before the switch, so every operation needs the queued model and
        // its client.
        String clientId = getModel().getClient().getUuid();
        TeamTelephoneClient.CreateResult result;
        ReportDTO serverReport;
        Dao<Report, String> reportDao;
        Report reportInDb;

        Response response;
        switch (getOperation()) {
            case CREATE:
                result = teamTelephoneClient.createReport(clientId, getModel().toReportResponse());

                // Without a uuid in the result the update fails by exception and the local row is
                // left unchanged.
                if (!result.hasUuid()) {
                    L.e("Could not get the uuid: {0}", result.error);
                    throw new Exception(result.error);
                }

                L.v("Got the uuid {0}", result.result);

                reportDao = DBHelper.getReportDao(dbHelper);
                reportInDb = reportDao.queryForId(getUuid());
                reportInDb.setUuid(result.result);
                reportDao.update(reportInDb);

                // CREATE has no server Response to hand back, so null is returned.
                response = null;
                break;

            case UPDATE:
                // Create a ReportDTO for the model
                serverReport = new ReportDTO(getModel());
                L.v("dto: {0}", serverReport);
                response = teamTelephoneClient.updateReport(clientId, serverReport.getUuid(), serverReport);
                break;
            case UPDATE_FIELD:
                throw new RuntimeException("Not implemented");
            case DELETE:
                throw new RuntimeException("Not implemented");
            default:
                // Not possible
                final String message = "Operation not recognized: " + getOperation();
                // Unknown operations fail with IllegalArgumentException here, while MessageUpdate
                // and ReportMediaUpdate throw a plain Exception.
                throw new IllegalArgumentException(message);
        }

        return response;
    }

    /**
     * Looks the report up by this update's uuid, giving null when it is absent.
     */
    @Override
    public Report getModelFromDb(DBHelper dbHelper) throws SQLException {
        Dao<Report, String> reportDao = DBHelper.getReportDao(dbHelper);

        return reportDao.queryForId(getUuid());
    }

}

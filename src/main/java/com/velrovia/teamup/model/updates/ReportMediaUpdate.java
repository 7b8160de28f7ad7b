/*
 * Uploads a report's media file to the server and records the result locally. sync skips media
 * that is missing or already uploaded. Otherwise, for CREATE, it checks the local file, reloads
 * the parent report to reach its client, and posts the file. It then renames the row to the
 * server's uuid and saves it with the upload data. Other operations throw.
 */
package com.velrovia.teamup.model.updates;

import android.content.Context;

import com.velrovia.teamup.connection.client.ReportMediaDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.ReportMedia;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

@DatabaseTable
public class ReportMediaUpdate extends AbsModelUpdate<ReportMedia> {

    public ReportMediaUpdate() {
    }

    public ReportMediaUpdate(ReportMedia reportMedia) {
        super(reportMedia);
    }

    public ReportMediaUpdate(String uuid, ReportMedia reportMedia) {
        super(uuid, reportMedia);
    }

    @Override
    public Response sync(Context context, DBHelper dbHelper, TeamTelephoneClient teamTelephoneClient) throws Exception {
        Dao<ReportMedia, String> reportMediaDao = DBHelper.getReportMediaDao(dbHelper);
        ReportMedia reportMedia = getModel();

        // A null model means there is nothing to upload, and the update counts as done with a null
        // response.
        if (null == reportMedia || reportMedia.isUploaded()) {
            L.d("Already uploaded");
            return null;
        }

        switch (getOperation()) {
            case CREATE:

                // local file ready to be sent to the server
                File file = new File(getModel().getLocalPath());
                // A missing path or a directory fails the update with FileNotFoundException before
                // any request is made.
                if (!file.exists() || !file.isFile()) {
                    throw new FileNotFoundException("File does not exist or is not a file");
                }

                // Load parent from the DB (which includes client)
                Report parent = reportMedia.getParent();
                DBHelper.getReportDao(dbHelper).refresh(parent);

                // The request needs the client uuid, so a report without a client also fails, as
                // FileNotFoundException.
                if (parent.getClient() == null) {
                    throw new FileNotFoundException("There was no Client in the Report!");
                }

                // The file is always sent with the image/jpeg media type, whatever its actual
                // format.
                TypedFile typedFile = new TypedFile("image/jpeg", file);

                L.v("Using local path: {0}", file);

                // Posts under the client uuid and report uuid; a failed request throws out of sync
                // before the local row changes.
                ReportMediaDTO result = teamTelephoneClient.postReportMedia(parent.getClient().getUuid(), parent.getUuid(), typedFile);

                L.v("Report media upload succeeded. {0}", result);

                // Records the server result and persists it, so the uploaded check above skips
                // later retries.
                // update finds the row by its uuid, so the row takes the server's uuid first.
                reportMediaDao.updateId(reportMedia, result.getUuid());
                reportMedia.uploadSucceeded(result);
                reportMediaDao.update(reportMedia);
                break;

            case UPDATE_FIELD:
            case UPDATE:
                throw new RuntimeException("Not implemented");
            case DELETE:
                throw new RuntimeException("Not implemented");
            default:
                // Not possible
                throw new Exception("Operation not recognized: " + getOperation());
        }

        return null;
    }

    /**
     * Looks the media row up by this update's uuid.
     */
    @Override
    public ReportMedia getModelFromDb(DBHelper dbHelper) throws SQLException {
        Dao<ReportMedia, String> reportMediaDao = DBHelper.getReportMediaDao(dbHelper);

        return reportMediaDao.queryForId(getUuid());
    }

}

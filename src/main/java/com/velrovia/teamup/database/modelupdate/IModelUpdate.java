/*
 * The contract for one queued change to a synchronizable model. sync sends it through the
 * TeamTelephoneClient and returns the Retrofit Response. The id, timestamp, retry count and
 * blocking-error accessors let a caller track attempts and failures. The uuid and Operation name
 * the model and the kind of change.
 */
package com.velrovia.teamup.database.modelupdate;

import android.content.Context;

import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.ISynchronizable;

import java.sql.SQLException;

import retrofit.client.Response;

public interface IModelUpdate<Model extends ISynchronizable> {

    // Sync + helpers
    public Response sync(Context context, DBHelper dbHelper, TeamTelephoneClient client) throws Exception;
    @Override public abstract String toString();
    public long getId();
    public int getNumberOfRetries();
    public void failed();
    public boolean hasBlockingError();
    public int getBlockingErrorStatusCode();
    public String getBlockingErrorReason();
    public Model getModelFromDb(DBHelper dbHelper) throws SQLException;
    public long getTimestamp();

    // Identification
    public String getUuid();
    public void setUuid(String uuid);

    // Operation
    public Operation getOperation();
    public void setOperation(Operation operation);
    /**
     * Stores the blocking error as a status code and reason, which getBlockingErrorStatusCode and
     * getBlockingErrorReason read back.
     */
    public void setHasBlockingError(int status, String blockingErrorReason);
}

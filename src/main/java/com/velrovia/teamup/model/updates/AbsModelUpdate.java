/*
 * Base for queued local changes that ORMLite persists and that subclasses later sync to the
 * server. An update either carries a whole model (entire-model form) or a uuid plus one field name
 * and serialized value (single-field form), and both forms record their creation timestamp. It
 * also counts failed attempts through failed() and stores a blocking error. That error can be
 * turned into a localized label for display.
 */
package com.velrovia.teamup.model.updates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.velrovia.teamup.R;
import com.velrovia.teamup.database.modelupdate.EntireModelUpdate;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.database.modelupdate.SingleFieldModelUpdate;
import com.velrovia.teamup.model.ISynchronizable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public abstract class AbsModelUpdate<Model extends ISynchronizable> implements IModelUpdate<Model>, EntireModelUpdate<Model>, SingleFieldModelUpdate<Model> {

    /**
     * Column names for the subclasses' tables; MessageUpdate extends this holder.
     */
    public static class Column {
        public static final String ID = "id";
        public static final String OPERATION = "operation";
        public static final String FIELD = "field";
        public static final String VALUE = "value";
        public static final String MODEL = "model";
        public static final String TIMESTAMP = "timestamp";
        public static final String UUID = "uuid";
        public static final String NUMBER_OF_RETRIES = "number_of_retries";
        public static final String BLOCKING_ERROR_HTTP_STATUS_CODE = "blocking_error_http_status_code";
        public static final String BLOCKING_ERROR_REASON = "blocking_error_reason";
        public static final String TEAM_ID = "team_id";
    }

    /**
     * Row id that ORMLite generates on insert, separate from the model uuid.
     */
    @DatabaseField(columnName = Column.ID, generatedId = true)
    private long id;
    @DatabaseField(columnName = Column.OPERATION)
    private Operation operation;
    @DatabaseField(columnName = Column.FIELD)
    private String field;
    /**
     * Value and model are stored with Java serialization rather than as columns, so their classes
     * must stay serializable for queued rows to load.
     */
    @DatabaseField(columnName = Column.VALUE, dataType = DataType.SERIALIZABLE)
    private Serializable value;
    @DatabaseField(columnName = Column.MODEL, dataType = DataType.SERIALIZABLE)
    private Model model;
    @DatabaseField(columnName = Column.TIMESTAMP)
    private long timestamp;
    @DatabaseField(columnName = Column.UUID)
    private String uuid;
    @DatabaseField(columnName = Column.NUMBER_OF_RETRIES)
    private int numberOfRetries;
    @DatabaseField(columnName = Column.BLOCKING_ERROR_HTTP_STATUS_CODE)
    private int blockingErrorHttpStatusCode;
    @DatabaseField(columnName = Column.BLOCKING_ERROR_REASON)
    private String blockingErrorReason;
    @DatabaseField(columnName = Column.TEAM_ID)
    private String teamId;

    protected AbsModelUpdate() {
        // Used by ORMLite
    }

    /**
     * Entire-model form keyed by the model's own uuid; field and value stay null.
     */
    protected AbsModelUpdate(Model model) {
        this(model.getUuid(), model);
    }

    /**
     * The timestamp is taken at construction, not at insert or sync.
     */
    protected AbsModelUpdate(String uuid, Model model) {
        this.timestamp = System.currentTimeMillis();
        this.uuid = uuid;
        this.model = model;
    }

    /**
     * Single-field form: the model stays null, so subclasses load the current row themselves, for
     * example through getModelFromDb.
     */
    protected AbsModelUpdate(String uuid, String field, Serializable value) {
        this.timestamp = System.currentTimeMillis();
        this.uuid = uuid;
        this.field = field;
        this.value = value;
    }

    /**
     * Counts a failed attempt; the count is persisted with the row and read back through
     * getNumberOfRetries.
     */
    @Override
    public void failed() {
        numberOfRetries += 1;
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public Serializable getValue() {
        return value;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int getNumberOfRetries() {
        return numberOfRetries;
    }

    @Override
    public void setHasBlockingError(int blockingErrorHttpStatusCode, String blockingErrorReason) {
        this.blockingErrorHttpStatusCode = blockingErrorHttpStatusCode;
        this.blockingErrorReason = blockingErrorReason;
    }

    @Override
    public boolean hasBlockingError() {
        // Either part alone marks the error, so a status code of 0 with a non-null reason, even an
        // empty one, still counts as blocking.
        return blockingErrorHttpStatusCode != 0 || blockingErrorReason != null;
    }

    @Override
    public int getBlockingErrorStatusCode() {
        return blockingErrorHttpStatusCode;
    }

    @Override
    public String getBlockingErrorReason() {
        return blockingErrorReason;
    }

    public String getTeamId() {
        return teamId;
    }

    /**
     * Protected so that only subclasses set the team, as MessageUpdate does from its message or
     * argument.
     */
    protected void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    @Override
    public Operation getOperation() {
        return operation;
    }

    @Override
    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * Picks one of four strings by which parts are present; unlike hasBlockingError, it treats an
     * empty reason as absent. For example, status 409 with a null reason selects the status-known,
     * reason-unknown string with 409 as its argument.
     */
    @SuppressLint("StringFormatMatches")
    public String getI18nBlockingErrorForLabel(Context context) {
        boolean hasBlockingErrorReason = !TextUtils.isEmpty(blockingErrorReason);
        boolean hasBlockingErrorStatusCode = blockingErrorHttpStatusCode != 0;

        if (hasBlockingErrorReason && hasBlockingErrorStatusCode) {
            return context.getString(
                    R.string.blocking_error_known_with_status_code_known,
                    getBlockingErrorReason(),
                    getBlockingErrorStatusCode()
            );
        } else if (hasBlockingErrorReason) {
            return context.getString(
                    R.string.blocking_error_known_with_status_code_unknown,
                    getBlockingErrorReason()
            );
        } else if (hasBlockingErrorStatusCode) {
            return context.getString(
                    R.string.blocking_error_unknown_with_status_code_known,
                    getBlockingErrorStatusCode()
            );
        } else {
            return context.getString(R.string.blocking_error_unknown_with_status_code_unknown);
        }
    }

    /**
     * Lists the fields used for logging; the team id and blocking-error fields are left out.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", timestamp=" + timestamp +
                ", uuid=" + uuid +
                ", model=" + model +
                ", field='" + field + '\'' +
                ", value=" + value +
                ", numberOfRetries=" + numberOfRetries +
                '}';
    }

}

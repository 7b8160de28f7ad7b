package com.velrovia.teamup.database.task;

import android.content.Context;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.PushScheduledEvent;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Creates, updates or deletes a model in the local database, or sets one of its columns, and
 * queues the matching model update for the next push. It does not contact the server.
 *
 * The result is 2000 when the change and its update were stored, 2002 when the database failed
 * and 2003 when the model to change a field of is not stored.
 */
public abstract class ModelCUDTask<Model extends ISynchronizable, Update extends IModelUpdate<Model>> extends DBTask<Void, Void, Integer> {

    private final Operation operation;

    private Model model;

    private final String uuid;
    private final String field;
    private final Serializable value;

    /**
     * The update queued by insertModelUpdate, null until then.
     */
    private Update modelUpdate;

    /**
     * For CREATE, UPDATE and DELETE of the whole model.
     */
    public ModelCUDTask(Context context, Operation operation, Model model) {
        super(context);
        this.operation = operation;
        this.model = model;
        this.uuid = (model != null ? model.getUuid() : null);
        this.field = null;
        this.value = null;
    }

    /**
     * For UPDATE_FIELD: field is the column name to set to value in the row with this uuid.
     */
    public ModelCUDTask(Context context, String uuid, String field, Serializable value) {
        super(context);
        this.operation = Operation.UPDATE_FIELD;
        this.uuid = uuid;
        this.field = field;
        this.value = value;
    }

    protected abstract Dao<Model, String> getModelDao();

    protected abstract Dao<Update, Long> getModelUpdateDao();

    protected abstract Update generateModelUpdate(Operation operation, Model model);

    /**
     * The event posted once the task has run, or null to post none.
     *
     * @param update  the queued update, or when nothing was queued one made for the event only
     * @param success whether the change and its update were stored
     */
    protected PushScheduledEvent getPushScheduledEvent(Update update, boolean success) {
        return null;
    }

    /**
     * Whether a stored change starts the full sync, which pushes it to the back end.
     */
    protected boolean isPushedBySync() {
        return false;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer result;
        boolean success = false;

        try {
            Model current;

            switch (operation) {
                case CREATE:
                    current = getModel();
                    // Not on the server yet
                    current.setState(ISynchronizable.State.NEW);
                    onCreate(current);
                    break;

                case UPDATE:
                    current = getModel();
                    markUnSynced(current);
                    onUpdate(current);
                    break;

                case UPDATE_FIELD:
                    if (!getModelDao().idExists(uuid)) {
                        L.w("No model with uuid {0} to set {1} of", uuid, field);
                        postPushScheduledEvent(false);
                        return 2003;
                    }

                    onUpdateField(uuid, field, value);

                    // Loaded after the change. Only the state column is written here, so the
                    // changed field is not written again from the loaded model.
                    current = getModel();
                    if (markUnSynced(current)) {
                        UpdateBuilder<Model, String> builder = getModelDao().updateBuilder();
                        builder.updateColumnValue(ISynchronizable.Column.STATE, current.getState());
                        builder.where().idEq(uuid);
                        builder.update();
                    }
                    break;

                case DELETE:
                    current = getModel();
                    onDelete(current);
                    break;

                default:
                    throw new IllegalArgumentException("Operation not recognized: " + operation);
            }

            insertModelUpdate(operation, current);

            success = true;
            result = 2000;
        } catch (SQLException e) {
            L.e(e, "Could not save {0}", this);
            result = 2002;
        }

        postPushScheduledEvent(success);

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (result == 2000 && isPushedBySync()) {
            getContext().startService(SyncService.builder(SyncService.Action.SYNC_ALL).build(getContext()));
        }
    }

    /**
     * Marks the model as changed locally. A model that is still NEW stays NEW, because it is not
     * on the server yet either way.
     *
     * @return true if the state was changed
     */
    private boolean markUnSynced(Model model) {
        if (ISynchronizable.State.NEW.equals(model.getState())
                || ISynchronizable.State.HAS_UN_SYNCED_CHANGES.equals(model.getState())) {
            return false;
        }
        model.setState(ISynchronizable.State.HAS_UN_SYNCED_CHANGES);
        return true;
    }

    private void postPushScheduledEvent(boolean success) {
        Update update = modelUpdate;
        if (update == null) {
            // Nothing was queued. This update is not stored; it only names the model.
            update = generateModelUpdate(operation, model);
            update.setOperation(operation);
        }

        PushScheduledEvent event = getPushScheduledEvent(update, success);
        if (event != null) {
            L.v("Posting {0}", event);
            BusProvider.getBus().post(event);
        }
    }

    protected void onCreate(Model model) throws SQLException {
        getModelDao().create(model);
    }

    protected void onUpdate(Model model) throws SQLException {
        getModelDao().update(model);
    }

    protected void onDelete(Model model) throws SQLException {
        getModelDao().delete(model);
    }

    /**
     * Sets the column named field to value in the row with this uuid.
     */
    protected void onUpdateField(String uuid, String field, Serializable value) throws SQLException {
        UpdateBuilder<Model, String> builder = getModelDao().updateBuilder();
        builder.updateColumnValue(field, value);
        builder.where().idEq(uuid);
        builder.update();
    }

    protected void insertModelUpdate(Operation operation, Model model) throws SQLException {
        Update update = generateModelUpdate(operation, model);
        update.setOperation(operation);
        getModelUpdateDao().create(update);

        modelUpdate = update;
    }

    /**
     * The model given to the constructor. For UPDATE_FIELD it is loaded by uuid on first use, or
     * null when it is not stored.
     */
    protected Model getModel() {
        if (model == null && Operation.UPDATE_FIELD.equals(operation)) {
            try {
                model = getModelDao().queryForId(uuid);
            } catch (SQLException e) {
                L.e(e, "Could not load model with uuid {0}", uuid);
            }
        }
        return model;
    }

    protected String getUuid() {
        return uuid;
    }

    protected String getField() {
        return field;
    }

    protected Serializable getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ModelCUDTask{" +
                "operation=" + operation +
                ", uuid='" + uuid + '\'' +
                ", field='" + field + '\'' +
                ", value=" + value +
                '}';
    }
}

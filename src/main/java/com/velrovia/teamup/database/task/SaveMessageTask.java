/*
 * Saves messages through ModelCUDTask in two ways: as whole-message operations, or as a change to
 * one field of the message with a given uuid. The team id comes from the message or, in the
 * single-field case, from the caller, and is passed into the single-field MessageUpdate. Changes
 * to handled_by and updating_marked_as_handled also rewrite related columns of the same message
 * row before the base class handles the field itself.
 */
package com.velrovia.teamup.database.task;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.Serializable;
import java.sql.SQLException;

public class SaveMessageTask extends ModelCUDTask<Message, MessageUpdate> {

    // Team id, passed on to the generated MessageUpdate
    private String teamId;

    // When creating a ModelUpdate for this data
    public SaveMessageTask(Context context, Operation operation, Message message) {
        super(context, operation, message);

        // message must be non-null here, because its team id is read at construction.
        this.teamId = message.getTeamId();
    }

    // For single-field updates
    public SaveMessageTask(Context context, String uuid, String teamId, String field, Serializable value) {
        // No Message object is given on this path, so the caller must supply the team id.
        super(context, uuid, field, value);

        this.teamId = teamId;
    }

    @Override
    protected Dao<Message, String> getModelDao() {
        return DBHelper.getMessageDao(getDbHelper());
    }

    @Override
    protected Dao<MessageUpdate, Long> getModelUpdateDao() {
        return DBHelper.getMessageUpdateDao(getDbHelper());
    }

    @Override
    protected MessageUpdate generateModelUpdate(Operation operation, Message message) {
        // An UPDATE_FIELD update uses the uuid, field and value stored by the single-field
        // constructor. Every other operation builds the update from the whole message.
        if(Operation.UPDATE_FIELD.equals(operation)) {
            return new MessageUpdate(getUuid(), getField(), getValue(), teamId);
        }

        return new MessageUpdate(message);
    }

    @Override
    protected void onUpdateField(String uuid, String field, Serializable value) throws SQLException {
        // At most one of the two field checks matches, because field is compared against two
        // different names.
        if ("handled_by".equals(field)) {
            // Reset updating_marked_as_handled
            UpdateBuilder<Message, String> builder = getModelDao().updateBuilder();
            builder.updateColumnValue("updating_marked_as_handled", "");
            builder.where().idEq(uuid);
            builder.update();
        }

        if ("updating_marked_as_handled".equals(field)) {
            UpdateBuilder<Message, String> builder = getModelDao().updateBuilder();

            // Value is expected as 'user:<userId>'
            String rawValue = (String) value;
            if(rawValue == null || rawValue.isEmpty()) {
                throw new RuntimeException("updating_marked_as_handled column should not be null! Expecting 'user:<userId>'");
            }
            // A limit of 2 keeps any further colons in the id. For example, "user:42" gives
            // handledBy "42" and so ANSWERED, "user:a:b" gives "a:b", and "user:" gives an empty
            // string that becomes null and so MISSED.
            final String[] rawValueSplit = rawValue.split(":", 2);
            String handledBy = rawValueSplit[1];
            if(handledBy != null && handledBy.isEmpty()) {
                handledBy = null;
            }

            // If the message has been handled, set the type to answered. If not, set the type to missed.
            builder.updateColumnValue("event_type", handledBy != null ? Message.EventType.ANSWERED : Message.EventType.MISSED);

            // Update with WHERE id(uuid)
            builder.where().idEq(uuid);
            builder.update();
        }

        // The column rewrites above run before the base handling, so they happen even if the base
        // step then fails.
        super.onUpdateField(uuid, field, value);
    }

    @Override
    protected Message getModel() {
        Message message = super.getModel();
        // A verbose log. It assumes the base class returned a non-null message.
        L.v("Message getModel(): uuid = {0}, state = {1}, body = {2}", message.getUuid(), message.getState(), message.getBody());
        return message;
    }

    @Override
    protected void onCreate(Message model) throws SQLException {
        // Logs the same three fields as getModel before the base class inserts the row.
        L.v("Message oncreate(): uuid = {0}, state = {1}, body = {2}", model.getUuid(), model.getState(), model.getBody());
        super.onCreate(model);
    }

    @Override
    protected void onUpdate(Message model) throws SQLException {
        super.onUpdate(model);
    }

    @Override
    protected void onDelete(Message model) throws SQLException {
        super.onDelete(model);
    }

    @Override
    protected void insertModelUpdate(Operation operation, Message model) throws SQLException {
        super.insertModelUpdate(operation, model);
    }

    @Override
    public String toString() {
        // Puts teamId first, then appends the base class's description.
        return "SaveMessageTask{" +
                "teamId='" + teamId + '\'' +
                "} " + super.toString();
    }
}

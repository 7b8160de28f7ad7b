/*
 * Syncs queued team-message changes to the server. CREATE posts the message to the team channel
 * and then renames the local row to the uuid the server returns. UPDATE_FIELD sends a
 * handled-state change for call events, or a handled-by value for notification messages, and then
 * clears the local pending marker. Each path uses this update's team id, and sync returns null
 * whenever it returns normally, failing by exception instead.
 */
package com.velrovia.teamup.model.updates;

import android.content.Context;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;

import retrofit.client.Response;

@DatabaseTable
public class MessageUpdate extends AbsModelUpdate<Message> {

    public static class Column extends AbsModelUpdate.Column {
        public static final String TEAM_ID = "team_id";
    }

    // Constructor for ormlite
    public MessageUpdate() {
    }

    /**
     * Entire-model form that copies the team id from the message, so the later request targets
     * that team.
     */
    public MessageUpdate(Message message) {
        super(message);
        this.setTeamId(message.getTeamId());
    }

    /**
     * Single-field form; the team id must be given because no message object is kept.
     */
    public MessageUpdate(String uuid, String field, Serializable value, String teamId) {
        super(uuid, field, value);
        this.setTeamId(teamId);
    }

    @Override
    public Response sync(Context context, DBHelper dbHelper, TeamTelephoneClient teamTelephoneClient) throws Exception {
        TeamUpApplication app = TeamUpApplication.get(context);
        // Without getLoggedInUserId nothing is sent and null is returned.
        if (app.getLoggedInUserId() == null) {
            L.e("Logged in user is not in a team");
            return null;
        }

        switch (getOperation()) {
            case CREATE:
                // Set the sendTime to current time to match the one on the backend
                getModel().setSendTime(System.currentTimeMillis());
                // Create (post message to server team channel)
                TeamTelephoneClient.CreateResult result = teamTelephoneClient.sendTeamMessage(getTeamId(), getModel().toMessageDTO());

                // Without a server uuid the local row cannot be renamed, so the update fails by
                // exception and the row keeps its local uuid.
                if (!result.hasUuid()) {
                    L.e("Could not get the uuid: {0}", result.error);
                    throw new Exception(result.error);
                }

                L.v("Got the uuid {0}", result.result);

                // The row is looked up by the queued local uuid and given the uuid assigned by the
                // server; updateId matches the row by its old uuid.
                Dao<Message, String> messageDao = DBHelper.getMessageDao(dbHelper);
                Message messageInDb = messageDao.queryForId(getUuid());
                messageDao.updateId(messageInDb, result.result);

                L.v("Applied uuid to message {0}", result.result);

                break;

            case UPDATE_FIELD:
                String field = getField();
                // Loads the current row instead of the queued model, since single-field updates
                // carry no model.
                Message messageToUpdate = getModelFromDb(dbHelper);

                Message.Type type = messageToUpdate.getType();

                // Types other than call events and MEDIDO_NOTIFICATION pass both checks and the
                // update finishes without any request.
                if (Message.Type.CALL_EVENT.equals(type)) {
                    if ("updating_marked_as_handled".equals(field)) {
                        updateCallEvent(teamTelephoneClient, dbHelper, getTeamId(), messageToUpdate);
                    } else {
                        throw new RuntimeException("Not implemented");
                    }
                }

                if (Message.Type.MEDIDO_NOTIFICATION.equals(type)) {
                    if ("handled_by".equals(field)) {
                        updateMedidoNotificationMessage(teamTelephoneClient, dbHelper, getTeamId(), messageToUpdate);
                    } else {
                        throw new RuntimeException("Not implemented");
                    }
                }

                break;

            case UPDATE:
            case DELETE:
                throw new RuntimeException("Not implemented");

            default:
                // Not possible
                throw new Exception("Operation not recognized: " + getOperation());
        }

        return null;
    }

    /**
     * Parses the queued value of the form 'user:<id>' into the callee, sets it on the message and
     * derives the event type from it. It then posts uuid, calleeId and eventType to the server and
     * clears the pending column locally.
     */
    private void updateCallEvent(TeamTelephoneClient teamTelephoneClient, DBHelper dbHelper, String teamId, Message messageToUpdate) throws Exception {
        String serializedValue = (String) getValue();
        if (serializedValue == null || serializedValue.isEmpty()) {
            throw new Exception("updating_marked_as_handled column should not be null! Expecting 'user:<userId>'");
        }

        // Splits at the first colon only, so an id that contains colons stays whole. For 'user:42'
        // the calleeId is 42 and the event becomes ANSWERED; for 'user:' it is empty, becomes
        // null, and the event becomes MISSED.
        String calleeId = serializedValue.split(":", 2)[1];
        if (calleeId != null && calleeId.isEmpty()) {
            calleeId = null;
        }

        messageToUpdate.setCalleeId(calleeId);

        Message.EventType eventType = calleeId != null ? Message.EventType.ANSWERED : Message.EventType.MISSED;

        // Update message on server
        HashMap<String, String> map = new HashMap<>(3);
        map.put("uuid", messageToUpdate.getUuid());
        map.put("calleeId", calleeId);
        map.put("eventType", eventType.name());

        // A String result signals failure; anything else is taken as success.
        Object jsonResult = teamTelephoneClient.updateTeamMessage(teamId, messageToUpdate.getUuid(), map);
        if (jsonResult instanceof String) {
            // Something went wrong
            throw new Exception("Something went wrong updating the message: " + jsonResult);
        }

        // Update message in local db
        Dao<Message, String> messageDao = DBHelper.getMessageDao(dbHelper);
        // Clears the pending marker column and keeps the callee once the server has accepted the
        // change.
        UpdateBuilder<Message, String> messageUpdate = messageDao.updateBuilder();
        messageUpdate.updateColumnValue("updating_marked_as_handled", null);
        messageUpdate.updateColumnValue(Message.Column.CALLEE_ID, calleeId);
        messageUpdate.where().idEq(messageToUpdate.getUuid());
        messageDao.update(messageUpdate.prepare());
    }

    /**
     * Sends the handled-by value already stored on the local row, then clears the pending marker
     * column; unlike the call-event path, it does not read the queued value.
     */
    private void updateMedidoNotificationMessage(TeamTelephoneClient teamTelephoneClient, DBHelper dbHelper,
                                                 String teamId, Message messageToUpdate)
            throws Exception {

        HashMap<String, String> map = new HashMap<>(2);
        map.put("uuid", messageToUpdate.getUuid());
        map.put("handledBy", messageToUpdate.getHandledBy());

        Object jsonResult = teamTelephoneClient.updateTeamMessage(teamId, messageToUpdate.getUuid(), map);
        if (jsonResult instanceof String) {
            // Something went wrong
            throw new Exception("Something went wrong updating the message: " + jsonResult);
        }

        // Update message in local db
        Dao<Message, String> messageDao = DBHelper.getMessageDao(dbHelper);
        UpdateBuilder<Message, String> messageUpdate = messageDao.updateBuilder();
        // Only the marker is cleared here, since the handled-by value is already in the local row.
        messageUpdate.updateColumnValue("updating_marked_as_handled", null);
        messageUpdate.where().idEq(messageToUpdate.getUuid());
        messageDao.update(messageUpdate.prepare());
    }

    /**
     * ORMLite's queryForId returns null when no row has this uuid.
     */
    @Override
    public Message getModelFromDb(DBHelper dbHelper) throws SQLException {
        Dao<Message, String> messageDao = DBHelper.getMessageDao(dbHelper);

        return messageDao.queryForId(getUuid());
    }

}

/*
 * Models a new-report team message whose body is a JSON ReportMessageBody pointing at a client.
 * setClient writes the client's uuid into the body, and extract reads it back and looks the Client
 * up in the local ORMLite table. The resolved client is kept only in memory, not in the body.
 * Parse and database failures are logged and leave the client null.
 */
package com.velrovia.teamup.model.message;

import android.text.TextUtils;

import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

public class NewReportMessage extends Message {

    private Client client;

    public NewReportMessage(Message message) {
        this(message.getUuid(), message.getChatSenderId(), message.getSendTime(), message.getCreationTime(), message.getTitle(), message.getBody(), message.isRead(), message.getTeamId());
    }

    public NewReportMessage(String uuid, String chatSenderId, long sendTime, long creationTime, String title, String body, boolean isRead, String teamId) {

        // Only the uuid, sender, times, title, body and team id are carried over; the type is
        // fixed to REPORT_NEW and every other field is null.
        super(uuid, chatSenderId, sendTime, creationTime, title, body, Type.REPORT_NEW, null,
                null, null, null, null, null, null,
                null, null, null, null, null, null,
                null, null, null, null, null, teamId);
        // The read flag is not a super constructor argument, so it is applied afterwards.
        setRead(isRead);
    }

    public void extract(Dao<Client, String> clientDao) {
        String body = super.getBody();
        if (TextUtils.isEmpty(body)) {
            L.w("Body is empty!");
            this.client = null;
            return;
        }

        try {
            // Convert the JSON text from body to a ReportMessageBody object
            Gson gson = new Gson();
            ReportMessageBody reportMessageBody = gson.fromJson(body, ReportMessageBody.class);

            // Look up the client by its uuid in the local database
            if (!TextUtils.isEmpty(reportMessageBody.getClientUuid())) {
                QueryBuilder<Client, String> clientQueryBuilder = clientDao.queryBuilder();
                Where<Client, String> clientWhere = clientQueryBuilder.where();
                // Matches on the "uuid" column, and queryForFirst gives the first match or null,
                // so an unknown uuid yields a null client.
                clientWhere.eq("uuid", reportMessageBody.clientUuid);

                this.client = clientQueryBuilder.queryForFirst();
            }
            L.v("Extracted client: {0}", this.client);

        } catch (JsonSyntaxException jse) {
            L.e(jse, "Could not deserialize the JSON body. Raw body: {0}", super.getBody());
            this.client = null;
        } catch (SQLException e) {
            L.e(e, "Something went wrong while looking up the client");
            this.client = null;
        }
    }

    public void setClient(Client client) {
        this.client = client;

        if (null != client) {
            ReportMessageBody reportMessageBody = new ReportMessageBody();
            // A client without a uuid is stored as an empty string, which extract treats as absent
            // and skips the lookup.
            reportMessageBody.setClientUuid(Utils.valueOrDefault(client.getUuid(), ""));

            Gson gson = new Gson();
            // Only clientUuid is set, and Gson leaves out null fields by default, so the body
            // holds just that one key.
            String json = gson.toJson(reportMessageBody);

            super.setBody(json);
        } else {
            super.setBody(null);
        }
    }

    public Client getClient() {
        return client;
    }

    @Override
    public String toString() {
        return "NewReportMessage{" +
                "client=" + client +
                "} " + super.toString();
    }

}

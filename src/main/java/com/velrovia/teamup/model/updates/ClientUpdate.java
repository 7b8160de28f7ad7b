/*
 * Syncs queued Client changes to the server. Only the entire-model UPDATE is sent, as an
 * updateClient call with the client's uuid and DTO. CREATE, UPDATE_FIELD and DELETE throw, and
 * other operations return null.
 */
package com.velrovia.teamup.model.updates;

import android.content.Context;

import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Client;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import retrofit.client.Response;

@DatabaseTable
public class ClientUpdate extends AbsModelUpdate<Client> {

    public ClientUpdate() {
    }

    public ClientUpdate(Client client) {
        super(client);
    }

    @Override
    public Response sync(Context context, DBHelper dbHelper, TeamTelephoneClient teamTelephoneClient) throws Exception {
        Response response;
        switch (getOperation()) {
            case CREATE:
                throw new RuntimeException("Not implemented");

            case UPDATE:
                // Only the entire-model form is sent; a single-field update, or one without a
                // model, returns null without contacting the server.
                if (null != getModel() && null == getField()) {
                    response = teamTelephoneClient.updateClient(
                            getModel().getUuid(),
                            getModel().toDTO()
                    );
                    break;
                }
                return null;

            case UPDATE_FIELD:
                throw new RuntimeException("Not implemented");

            case DELETE:
                throw new RuntimeException("Not implemented");

            default:
                return null;
        }
        return response;
    }

    @Override
    public Client getModelFromDb(DBHelper dbHelper) throws SQLException {
        // Looks the client up by this update's uuid; ORMLite's queryForId returns null when no row
        // matches.
        Dao<Client, String> clientDao = DBHelper.getClientDao(dbHelper);
        return clientDao.queryForId(getUuid());
    }

}

package com.velrovia.teamup.model.updates;

import android.content.Context;

import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.client.UserDTO;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.User;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import retrofit.client.Response;

/**
 * Queued change to the logged-in user's own data. Its team id stays null, which is how the user
 * sync finds the changes to upload. Only whole-model UPDATE is sent to the server.
 */
@DatabaseTable
public class UserUpdate extends AbsModelUpdate<User> {

    public UserUpdate() {
        // Used by ORMLite
    }

    public UserUpdate(User user) {
        super(user);
    }

    public UserUpdate(String uuid, User user) {
        super(uuid, user);
    }

    @Override
    public Response sync(Context context, DBHelper dbHelper, TeamTelephoneClient client) throws Exception {
        switch (getOperation()) {
            case CREATE:
                throw new RuntimeException("Not implemented");

            case UPDATE:
                // PUT /team/member with the user as it was when the change was queued.
                return client.changeOwnUser(new UserDTO(getModel()));

            case UPDATE_FIELD:
                throw new RuntimeException("Not implemented");

            case DELETE:
                throw new RuntimeException("Not implemented");

            default:
                throw new Exception("Operation not recognized: " + getOperation());
        }
    }

    @Override
    public User getModelFromDb(DBHelper dbHelper) throws SQLException {
        // Null when the user is no longer stored locally.
        Dao<User, String> userDao = DBHelper.getUserDao(dbHelper);
        return userDao.queryForId(getUuid());
    }

}

package com.velrovia.teamup.user;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.client.UserDTO;
import com.velrovia.teamup.connection.task.RESTTask;
import com.velrovia.teamup.connection.task.push.PushUserTask;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.PushTaskDoneEvent;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.AbsModelUpdate;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.velrovia.teamup.service.SyncFailedException;
import com.velrovia.teamup.service.SyncFailureCause;
import com.velrovia.teamup.sync.SyncOperation;
import com.velrovia.teamup.sync.SyncOperationHelper;
import com.velrovia.teamup.sync.SyncResult;
import com.velrovia.teamup.teammembership.TeamUser;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;

/**
 * Static entry points for pulling team members from the backend, removing them locally, and
 * pushing the logged-in user's own changes.
 */
public class UserSyncTasks {

    /**
     * Updates the users in a team.
     * @param teamId the id of the team we want to fetch the members for
     * @param client the TeamTelephoneClient to access the backend
     * @param dbHelper DBHelper to access the database
     */
    public static SyncResult syncUsersForTeam(final String teamId, final TeamTelephoneClient client, final DBHelper dbHelper) throws SyncFailedException, SQLException {
        Dao<User, String> userDao = DBHelper.getUserDao(dbHelper);
        Dao<TeamUser, Long> teamUserDao = DBHelper.getTeamUserDao(dbHelper);
        Dao<UserUpdate, Long> userUpdateDao = DBHelper.getUserUpdateDao(dbHelper);

        // [uuid...] where uuid is a user in the database that is in the given team
        QueryBuilder<TeamUser, Long> teamUserForTeamQueryBuilder = teamUserDao.queryBuilder();
        teamUserForTeamQueryBuilder.selectColumns("user_id");
        teamUserForTeamQueryBuilder.where()
            .eq("team_id", teamId);

        // [database objects...] where database objects have id's from the previous query
        List<User> usersInDatabase = userDao.queryBuilder()
            .where()
            .in("uuid", teamUserForTeamQueryBuilder)
            .query();


        // locally modified users, basically we don't want to overwrite values of these
        Set<String> mirroredUuids = extractIds(
            userUpdateDao.queryBuilder()
                .selectColumns("uuid", "timestamp")
                .groupBy("uuid")
                .orderBy("timestamp", true)
                .query()
        );

        Result<List<UserDTO>> result = fetchUsersOfTeamFromBackend(client, teamId);

        if (!result.success()) {
            if(result.statusCode == 403) {
                throw new SyncFailedException(SyncFailureCause.SESSION_INVALID);
            } else {
                throw new SyncFailedException(SyncFailureCause.OTHER, "Could not retrieve team members from backend");
            }
        }

        // body may be null
        List<UserDTO> userDTOs = (result.object != null) ? result.object : Collections.<UserDTO>emptyList();

        UserSyncDataProvider dataProvider = new UserSyncDataProvider(usersInDatabase, userDTOs, mirroredUuids);
        UserSyncCallback callback = new UserSyncCallback(teamId, dbHelper);
        SyncOperationHelper<User, UserDTO, UserUpdate> syncOperationHelper = new SyncOperationHelper<>(dataProvider, callback);

        // Any exception from the sync, SQLException included, surfaces as a generic
        // SyncFailedException. The stack trace is printed.
        try {
            return syncOperationHelper.performSync();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SyncFailedException();
        }
    }

    /**
     * Same logic as syncUsersForTeam, but only deletes the users.
     */
    public static SyncResult deleteUsersForTeam(final String teamId, final TeamTelephoneClient client, final DBHelper dbHelper) throws SyncFailedException, SQLException {
        Dao<User, String> userDao = DBHelper.getUserDao(dbHelper);
        Dao<TeamUser, Long> teamUserDao = DBHelper.getTeamUserDao(dbHelper);

        // [uuid...] where uuid is a user in the database that is in the given team
        QueryBuilder<TeamUser, Long> teamUserForTeamQueryBuilder = teamUserDao.queryBuilder();
        teamUserForTeamQueryBuilder.selectColumns("user_id");
        teamUserForTeamQueryBuilder.where()
            .eq("team_id", teamId);

        // [database objects...] where database objects have id's from the previous query
        List<User> usersInDatabase = userDao.queryBuilder()
            .where()
            .in("uuid", teamUserForTeamQueryBuilder)
            .query();

        // With no backend users and no mirrored ids, every local member of the team is compared
        // against nothing. This is how the sync is reused for deletion.
        Set<String> mirroredUuids = Collections.emptySet();
        List<UserDTO> userDTOs = Collections.emptyList();

        UserSyncDataProvider dataProvider = new UserSyncDataProvider(usersInDatabase, userDTOs, mirroredUuids);
        UserSyncCallback callback = new UserSyncCallback(teamId, dbHelper);
        SyncOperationHelper<User, UserDTO, UserUpdate> syncOperationHelper = new SyncOperationHelper<>(dataProvider, callback);

        try {
            return syncOperationHelper.performSync();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SyncFailedException();
        }
    }

    public static SyncResult uploadLoggedInUserChanges(final TeamUpApplication application, final DBHelper dbHelper) throws SQLException {
        Dao<UserUpdate, Long> userUpdateDao = DBHelper.getUserUpdateDao(dbHelper);

        // Updates with a null team_id are the logged-in user's own changes. groupBy yields one row
        // per uuid.
        List<UserUpdate> updatesToBeUploaded = userUpdateDao.queryBuilder()
            .selectColumns("uuid", "timestamp")
            .groupBy("uuid")
            .orderBy("timestamp", true)
            .where()
                .isNull("team_id")
            .query();

        // With nothing pending, an empty result is returned without any network call.
        if(updatesToBeUploaded == null || updatesToBeUploaded.isEmpty()) {
            L.v("Uploading user changes. Updates to be uploaded: 0");
            return new SyncResult();
        }

        L.v("Uploading user changes. Users to be updated: {0}", updatesToBeUploaded.size());

        Map<String, SyncOperation> operationResultPerLocalModelId = new HashMap<>();

        // Pushes run one after another on the calling thread.
        for(UserUpdate userUpdate : updatesToBeUploaded) { // (start running in this thread)

            L.v("Uploading user changes. Start running for user uuid {0}", userUpdate.getUuid());
            // push the user's new data
            PushUserTask pushUserTask = new PushUserTask(application, userUpdate.getUuid());
            PushTaskDoneEvent result = pushUserTask.performPush();
            L.v("Uploading user changes. Result for user uuid {0}: ", userUpdate.getUuid(), result);

            // A null result leaves the user out of the map. The map size therefore counts only the
            // pushes that completed, keyed by the result's localModelId.
            if(result != null) {
                // push operation done
                operationResultPerLocalModelId.put(result.localModelId, SyncOperation.UPDATE);
            }
        }

        L.v("Uploading user changes. Updated: {0}, without errors: {1}", updatesToBeUploaded.size(), operationResultPerLocalModelId.size());
        return new SyncResult(operationResultPerLocalModelId);
    }

    /**
     * Retrofit errors with status 401 or 403 throw SESSION_INVALID. Other Retrofit errors return
     * their status. Any other exception returns 1002, which fails success() like every non-200
     * code.
     */
    private static Result<List<UserDTO>> fetchUsersOfTeamFromBackend(final TeamTelephoneClient client, final String teamId) throws SyncFailedException {
        try {
            List<UserDTO> users = client.getUsers(teamId);
            return new Result<>(users);
        } catch (RetrofitError re) {
            L.e(re, "something unexpected happened");
            int httpStatus = RESTTask.getStatus(re);
            L.d("httpStatus = {0}", httpStatus);
            if (httpStatus == 401 || httpStatus == 403) {
                throw new SyncFailedException(SyncFailureCause.SESSION_INVALID);
            } else {
                return new Result<>(RESTTask.getStatus(re));
            }
        } catch (Exception e) {
            L.e(e, "something unexpected happened");
            return new Result<>(1002);
        }

    }

    /**
     * Extracts a set with id's from a collection of
     * AbstractModelUpdates.
     * @param updates a collection of AbstractModelUpdates
     * @return a Set of String containing the id's found in updates
     */
    private static Set<String> extractIds(final Collection<? extends AbsModelUpdate> updates) {
        // Null or empty input gives an empty set. Updates with a null uuid are skipped.
        if (updates == null || updates.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> ids = new HashSet<>(updates.size());
        String uuid;
        for (AbsModelUpdate update : updates) {
            uuid = update.getUuid();
            if (uuid != null) {
                ids.add(uuid);
            }
        }
        return ids;
    }

    /**
     * A tiny class to consolidate and pass around results from API calls.
     * @param <T> the class of the item to return
     */
    private static class Result<T> {
        /**
         * 200 means success. The object-only constructor assumes 200, and the status-only
         * constructor leaves the object null.
         */
        final int statusCode;
        final T object;

        public Result(final T object) {
            this.statusCode = 200;
            this.object = object;
        }

        public Result(final int statusCode) {
            this.statusCode = statusCode;
            this.object = null;
        }

        public Result(final int statusCode, final T object) {
            this.statusCode = statusCode;
            this.object = object;
        }

        public boolean success() {
            return statusCode == 200;
        }
    }
}

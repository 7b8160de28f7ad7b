/*
 * Applies the result of comparing one team's stored users with the backend's list, one uuid at a
 * time, as SyncOperationHelper calls the add, update, remove, conflict and up-to-date hooks. Every
 * change is scoped to the teamId given at construction. Reachability is kept per team inside each
 * User, and team membership lives in TeamUser rows, so one User row can serve several teams. Adds
 * and updates also make sure a membership row exists. Removals delete only this team's membership
 * and update rows and leave the User row itself in place.
 */
package com.velrovia.teamup.user;

import com.velrovia.teamup.connection.client.UserDTO;
import com.velrovia.teamup.connection.synchronization.Conflict;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Reachability;
import com.velrovia.teamup.model.SenseState;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.velrovia.teamup.sync.ISyncCallback;
import com.velrovia.teamup.teammembership.TeamUser;
import com.velrovia.teamup.teammembership.TeamUserQueryHelper;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

public class UserSyncCallback implements ISyncCallback<User, UserDTO> {

    private final String teamId;

    private final Dao<User, String> userDao;
    private final Dao<UserUpdate, Long> userUpdateDao;
    private final Dao<TeamUser, Long> teamUserDao;

    public UserSyncCallback(final String teamId, final DBHelper dbHelper) {
        this.teamId = teamId;
        this.userDao = DBHelper.getUserDao(dbHelper);
        this.userUpdateDao = DBHelper.getUserUpdateDao(dbHelper);
        this.teamUserDao = DBHelper.getTeamUserDao(dbHelper);
    }

    @Override
    public void onAdd(final String uuid, final UserDTO userDTO) throws SQLException {
        L.v("Adding user {0}", uuid);
        // Rejected before any database access, so a null DTO writes nothing.
        if (userDTO == null) {
            throw new NullPointerException("Parameter userDTO should not be null");
        }

        User user = userDTO.toModel();
        user.initMissingStates();

        // A user already stored as a member of another team keeps the reachability there.
        User stored = userDao.queryForId(uuid);
        if (stored != null) {
            // Copies the stored reachabilities so values set for other teams survive the
            // createOrUpdate below, which replaces the stored row with this model.
            user.setReachabilities(stored.getReachabilities());
        }
        Reachability reachabilityFromBackend = extractReachability(userDTO);
        // Set after the copy, so this team's value always comes from the backend even when the
        // stored user already had one.
        user.setReachabilityForTeam(teamId, reachabilityFromBackend);
        // TODO does this method still serve a purpose, is reachability actually saved?
        createTeamMembershipInDatabaseIfNotExists(uuid);
        // Marked up to date before writing, so the stored row counts as in sync with the backend.
        user.setState(ISynchronizable.State.UP_TO_DATE);
        userDao.createOrUpdate(user);
    }

    @Override
    public void onUpdate(final String uuid, final UserDTO userDTO, final User userInDatabase) throws SQLException {
        // changed starts as whatever the model reports for its own fields; the reachability check
        // below can only turn it true.
        boolean changed = userInDatabase.applyUpdatesFromBackend(userDTO);

        Reachability reachabilityFromBackend = extractReachability(userDTO);
        L.v("user = {0}, reachability from backend: {1}, reachability in db: {2}", uuid, reachabilityFromBackend, userInDatabase.getReachabilityForTeam(teamId));

        // Reachability
        if (!reachabilityFromBackend.equals(userInDatabase.getReachabilityForTeam(teamId))) {
            // Only this team's entry is replaced; other teams' reachability is untouched.
            userInDatabase.setReachabilityForTeam(teamId, reachabilityFromBackend);
            L.v("Reachability for user {0} updated to {1}", uuid, reachabilityFromBackend);
            changed = true;
        }

        // TODO does this method still serve a purpose, is reachability actually saved?
        L.v("Updating user {0}, data changed: {1}", uuid, changed);
        // Runs whether or not anything changed, so a user the backend lists for this team gets a
        // membership row even when the User row is not rewritten.
        createTeamMembershipInDatabaseIfNotExists(uuid);
        // Example: same fields and same reachability leave changed false and no update is issued,
        // while a new reachability alone is enough to write the row.
        if (changed) {
            userInDatabase.setState(ISynchronizable.State.UP_TO_DATE);
            userDao.update(userInDatabase);
        }
    }

    @Override
    public void onRemove(final String uuid, final User userInDatabase) throws SQLException {
        L.v("Removing user {0}", uuid);

        // Removes only the link between this user and this team; the User row stays because other
        // teams may still reference it.
        DeleteBuilder<TeamUser, Long> teamUserDeleteBuilder = teamUserDao.deleteBuilder();
        teamUserDeleteBuilder.where()
            .eq("team_id", teamId)
            .and()
            .eq("user_id", uuid);

        // delete() runs as an argument of the log call, so Java executes it even when verbose
        // logging is off; its row count is what gets logged.
        L.v("Deleted {0} TeamUser for user {1} for team {2}", teamUserDeleteBuilder.delete(), uuid, teamId);

        // Drops this user's pending local update rows for this team only; rows for other teams are
        // kept.
        DeleteBuilder<UserUpdate, Long> userUpdateDeleteBuilder = userUpdateDao.deleteBuilder();
        userUpdateDeleteBuilder.where()
            .eq("uuid", uuid)
            .and()
            .eq("team_id", teamId);

        L.v("Deleted {0} update row for user {1} for team {2}", userUpdateDeleteBuilder.delete(), uuid, teamId);

        // Clears only this team's reachability, then writes the row as up to date.
        userInDatabase.removeReachabilityForTeam(teamId);
        userInDatabase.setState(ISynchronizable.State.UP_TO_DATE);
        userDao.update(userInDatabase);
    }

    @Override
    public void onConflict(final String uuid, final UserDTO fromBackend, final User userInDatabase, final Conflict reason) {
        // Conflicts are only logged, across three lines; nothing is written, so both the stored
        // and the backend versions stay as they were.
        L.d("Conflict syncing user (1/3). uuid = {0}, reason = {1}", uuid, reason);
        L.d("Conflict syncing user (2/3). db item = {0}", userInDatabase);
        L.d("Conflict syncing user (3/3). backend item (dto) = {0}", fromBackend);
    }

    @Override
    public void onUpToDate(final String uuid, final UserDTO fromBackend, final User fromDatabase) throws SQLException {
        // not updated as the user was up to date (not locally modified) and not modified in the backend
        // however we DO want to update reachability for this user, as it is not locally modified but modifiable from the backend
        Reachability reachabilityFromBackend = extractReachability(fromBackend);
        // Writes only when this team's reachability differs, and leaves the state as it is because
        // the user was already in sync.
        if (!reachabilityFromBackend.equals(fromDatabase.getReachabilityForTeam(teamId))) {
            fromDatabase.setReachabilityForTeam(teamId, reachabilityFromBackend);
            userDao.update(fromDatabase);
        }
    }

    /**
     * TODO does this method still serve a purpose, is reachability actually saved?
     */
    private void createTeamMembershipInDatabaseIfNotExists(final String uuid) throws SQLException {
        // Existence is checked by team and user id, so repeated adds or updates for the same pair
        // create at most one row through this path.
        if(!TeamUserQueryHelper.teamUserExists(teamUserDao, teamId, uuid)) {
            L.i("Creating team membership in db: user '{0}', team '{1}'", uuid, teamId);
            teamUserDao.createIfNotExists(new TeamUser(teamId, uuid));
        }
    }

    private Reachability extractReachability(final UserDTO user) {
        // Both a null DTO and a DTO without a REACHABILITY state map to UNKNOWN, so in onUpdate
        // and onUpToDate a missing backend value still overwrites a known stored value with
        // UNKNOWN.
        if (user == null) {
            return Reachability.UNKNOWN;
        }

        SenseState reachabilityState = user.getState(SenseState.Type.REACHABILITY);
        if (reachabilityState != null) {
            return Reachability.tryFromState(reachabilityState);
        } else {
            return Reachability.UNKNOWN;
        }
    }
}

/*
 * Applies sync decisions for teams to the local database through an ORMLite DAO. Additions build a
 * Team from the backend object and insert it. Updates write only when applying the backend values
 * reports a change. Removals delete by id, and conflicts or up-to-date items are only logged.
 */
package com.velrovia.teamup.team;

import androidx.annotation.NonNull;

import com.velrovia.teamup.connection.synchronization.Conflict;
import com.velrovia.teamup.model.Team;
import com.velrovia.teamup.sync.ISyncCallback;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class TeamSyncCallback implements ISyncCallback<Team, TeamWithPhoneConfig> {

    @NonNull
    private final Dao<Team, String> teamDao;

    public TeamSyncCallback(@NonNull Dao<Team, String> teamDao) {
        this.teamDao = teamDao;
    }

    @Override
    public void onAdd(String uuid, TeamWithPhoneConfig teamDTO) throws SQLException {
        if (teamDTO == null) {
            throw new NullPointerException("Parameter teamDTO should not be null");
        }

        Team team = teamDTO.toModel();
        team.applyUpdatesFromBackend(teamDTO);
        // createIfNotExists leaves an existing row with the same id untouched.
        teamDao.createIfNotExists(team);
    }

    @Override
    public void onUpdate(String uuid, TeamWithPhoneConfig teamDTO, Team dbItem) throws SQLException {
        // dbItem must be non-null; SyncOperationHelper calls onUpdate only when both sides hold
        // the id.
        boolean changed = dbItem.applyUpdatesFromBackend(teamDTO);

        if (changed) {
            teamDao.update(dbItem);
        }
    }

    @Override
    public void onRemove(String uuid, Team dbItem) throws SQLException {
        // Deletes by the uuid argument; dbItem is not read.
        teamDao.deleteById(uuid);
    }

    @Override
    public void onConflict(String uuid, TeamWithPhoneConfig teamDTO, Team dbItem, Conflict reason) {
        L.d("called with: uuid = {0}, teamDTO = {1}, dbItem = {2}, reason = {3}", uuid, teamDTO, dbItem, reason);
    }

    @Override
    public void onUpToDate(String uuid, TeamWithPhoneConfig backendItem, Team dbItem) {
        L.d("called with: uuid = {0}, backendItem = {1}, dbItem = {2}", uuid, backendItem, dbItem);
    }

}

/*
 * Syncs teams from the backend into the local database. syncTeams fetches each team with its
 * telephone config and turns a failed fetch into a SyncFailedException. It then loads every local
 * team and passes both lists to SyncOperationHelper with the team provider and callback. A session
 * error (401 or 403) is thrown straight from the fetch, and every other failure comes back as a
 * Result whose code is not 200.
 */
package com.velrovia.teamup.team;

import com.velrovia.teamup.connection.client.TeamDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.task.RESTTask;
import com.velrovia.teamup.model.Team;
import com.velrovia.teamup.model.updates.TeamUpdate;
import com.velrovia.teamup.service.SyncFailedException;
import com.velrovia.teamup.service.SyncFailureCause;
import com.velrovia.teamup.sync.SyncOperationHelper;
import com.velrovia.teamup.sync.SyncResult;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class TeamSyncTasks {

    public static SyncResult syncTeams(TeamTelephoneClient client, Dao<Team, String> teamDao) throws SyncFailedException, SQLException {
        Result<List<TeamWithPhoneConfig>> result = fetchTeamListWithPhoneConfigFromBackend(client);

        if (!result.success()) {
            // Without this check a failed fetch leaves object null, the provider would see no
            // backend teams, and every local team would be chosen for DELETE.
            throw new SyncFailedException(SyncFailureCause.OTHER);
        }

        List<Team> localTeams = teamDao.queryForAll();

        SyncOperationHelper<Team, TeamWithPhoneConfig, TeamUpdate> operationHelper = new SyncOperationHelper<>(
                new TeamSyncDataProvider(localTeams, result.object),
                new TeamSyncCallback(teamDao)
        );

        return operationHelper.performSync();
    }

    private static Result<List<TeamWithPhoneConfig>> fetchTeamListWithPhoneConfigFromBackend(TeamTelephoneClient client) throws SyncFailedException {
        try {

            List<TeamDTO> primitiveTeams = client.getTeams(true);
            List<TeamWithPhoneConfig> teamsWithTelConfig = new ArrayList<>();

            // A null list is no answer: it yields a non-200 result, so the sync fails instead of
            // deleting every local team.
            if (primitiveTeams != null) {
                for (TeamDTO teamDTO : primitiveTeams) {
                    String teamUuid = teamDTO.getUuid();

                    // Teams without a uuid are dropped, since the provider keys items by uuid.
                    if (teamUuid != null) {

                        TeamTelephoneClient.TeamPhoneResponse teamPhoneResponse = null;
                        try {
                            // A failure here is caught per team, so a missing config neither stops
                            // the loop nor drops the team; the team is stored with a null
                            // response.
                            teamPhoneResponse = client.getTeamTelephoneConfig(teamUuid);
                        } catch (Exception e) {
                            L.i("Could not retrieve teamtelephone config for team team {0}", teamDTO);
                        }

                        teamsWithTelConfig.add(new TeamWithPhoneConfig(
                                teamDTO,
                                teamPhoneResponse
                        ));

                    }
                }
            } else {
                return new Result<>(1002);
            }

            return new Result<>(teamsWithTelConfig);

        } catch (RetrofitError retrofitError) {

            L.e(retrofitError, "something unexpected happened");

            // Example: a 500 response returns Result(500), success() is false, and syncTeams
            // throws with cause OTHER.
            int httpStatus = RESTTask.getStatus(retrofitError);
            L.d("httpStatus = {0}", httpStatus);

            // 401 and 403 skip the Result path and throw SESSION_INVALID; the sibling catch below
            // does not catch it, so it reaches the caller of syncTeams.
            if (httpStatus == 401 || httpStatus == 403) {
                throw new SyncFailedException(SyncFailureCause.SESSION_INVALID);
            }

            return new Result<>(RESTTask.getStatus(retrofitError));

        } catch (Exception genericException) {
            L.e(genericException, "something unexpected happened");
        }
        // Reached only after a non-Retrofit exception. The code differs from 200, so success() is
        // false, as for a null list.
        return new Result<>(1002);
    }

    /**
     * Carries either a fetched value with status 200 or a failure code with a null value;
     * success() checks only the code.
     */
    private static class Result<T> {
        final int statusCode;
        final T object;

        public Result(T result) {
            this.statusCode = 200;
            this.object = result;
        }

        public Result(int statusCode) {
            this.statusCode = statusCode;
            this.object = null;
        }

        public Result(int statusCode, T result) {
            this.statusCode = statusCode;
            this.object = result;
        }

        public boolean success() {
            return statusCode == 200;
        }
    }

}

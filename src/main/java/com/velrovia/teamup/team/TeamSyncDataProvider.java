/*
 * Team-specific data provider that passes no ids with local updates, so team sync through
 * SyncOperationHelper never raises a LOCAL_UPDATES_LEFT conflict.
 */
package com.velrovia.teamup.team;

import androidx.annotation.NonNull;

import com.velrovia.teamup.model.Team;
import com.velrovia.teamup.model.updates.TeamUpdate;
import com.velrovia.teamup.sync.SyncDataProvider;

import java.util.Collection;

class TeamSyncDataProvider extends SyncDataProvider<Team, TeamWithPhoneConfig, TeamUpdate> {

    TeamSyncDataProvider(@NonNull Collection<Team> localTeams,
                         @NonNull Collection<TeamWithPhoneConfig> backendTeams) {
        super(localTeams, backendTeams);
    }
}

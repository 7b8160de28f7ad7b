/*
 * Exposes the selected team and the team count as LiveData derived from application-wide sources,
 * each built lazily on first access. A new selected team id reloads that team from the database,
 * and every sync-state change recounts the team table.
 */
package com.velrovia.teamup.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.velrovia.teamup.TeamUpApplication
import com.velrovia.teamup.database.DBHelper
import com.velrovia.teamup.model.Team
import com.velrovia.teamup.util.L

class MainViewModel(val app: Application) : AndroidViewModel(app) {

    companion object {
        /**
         * Shared placeholder returned whenever no team id is selected or the id has no row.
         */
        @JvmField
        val TEAM_EMPTY = Team()
    }

    /*
     * When the selected team id changes, this LiveData will load the
     * new team from the database. It is created on first access.
     */
    val selectedTeam: LiveData<Team> by lazy(LazyThreadSafetyMode.NONE) {
        val application = TeamUpApplication.get(app)
        Transformations.map(application.selectedTeamLiveData, ::loadTeamFromDb)
    }

    val teamCount: LiveData<Long> by lazy(LazyThreadSafetyMode.NONE) {
        val application = TeamUpApplication.get(app)
        Transformations.map(application.syncStateLiveData, ::loadTeamCountFromDb)
    }

    private fun loadTeamFromDb(id: String?): Team {
        L.i("MainViewModel observed selected team id change. Change to team id {0}", id)

        if (id.isNullOrBlank()) return TEAM_EMPTY

        val application = TeamUpApplication.get(app)
        return DBHelper.getTeamDao(application.dbHelper).queryForId(id) ?: TEAM_EMPTY
    }

    private fun loadTeamCountFromDb(isSyncing: Boolean): Long {
        // The sync flag only triggers the recount; its value is logged but does not change the
        // query.
        L.v("isSyncing: {0}", isSyncing)
        val application = TeamUpApplication.get(app)
        return DBHelper.getTeamDao(application.dbHelper).countOf()
    }
}

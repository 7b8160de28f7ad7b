/*
 * Loads one team by id in the background and reports through a SelectedTeam LiveData: Loading is
 * set directly before the work starts, the database lookup runs in doInBackground, and the
 * resulting team is posted as OnTeam afterwards.
 */
package com.velrovia.teamup.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.velrovia.teamup.TeamUpApplication
import com.velrovia.teamup.database.DBHelper
import com.velrovia.teamup.model.Team
import com.velrovia.teamup.util.AsyncTask

private abstract class LoadTeamTask private constructor(
    val app: Application,
    val liveData: MutableLiveData<SelectedTeam>
) : AsyncTask<String, Any, Team?>() {

    override fun onPreExecute() {
        super.onPreExecute()
        liveData.value = SelectedTeam.Loading(true)
    }

    override fun doInBackground(vararg params: String?): Team {
        // No id, a null id or a blank id returns the empty team without touching the database.
        if (params.isEmpty()) return MainViewModel.TEAM_EMPTY
        if ((params[0] ?: "").isBlank()) return MainViewModel.TEAM_EMPTY

        val application = TeamUpApplication.get(app)
        return DBHelper.getTeamDao(application.dbHelper).queryForId(params[0]) ?: MainViewModel.TEAM_EMPTY
    }

    override fun onPostExecute(result: Team?) {
        super.onPostExecute(result)
        if (result != null) {
            liveData.postValue(SelectedTeam.OnTeam(result))
        } else {
            liveData.postValue(SelectedTeam.Error("Database error"))
        }
    }
}

package com.velrovia.teamup.ui.viewmodel

import com.velrovia.teamup.model.Team

/**
 * Represents the currently selected team in the application state.
 */
sealed class SelectedTeam {

    companion object {
        /**
         * Reason for Error when no team is selected.
         */
        const val REASON_NO_TEAM = "no_team_selected"
    }

    data class Loading(val loading: Boolean) : SelectedTeam()

    data class Error(val reason: String) : SelectedTeam()

    data class OnTeam(val team: Team) : SelectedTeam()
}

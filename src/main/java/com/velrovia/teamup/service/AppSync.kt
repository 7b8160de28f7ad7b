package com.velrovia.teamup.service

import androidx.annotation.WorkerThread

import com.velrovia.teamup.TeamUpApplication
import com.velrovia.teamup.connection.SessionHelper
import com.velrovia.teamup.connection.task.poll.PollClientsTask
import com.velrovia.teamup.connection.task.poll.PollReportMediaTask
import com.velrovia.teamup.connection.task.poll.PollReportsTask
import com.velrovia.teamup.connection.task.poll.PollTasksTask
import com.velrovia.teamup.connection.task.push.PushClientTask
import com.velrovia.teamup.connection.task.push.PushReportMediaTask
import com.velrovia.teamup.connection.task.push.PushReportTask
import com.velrovia.teamup.connection.task.push.PushTaskTask
import com.velrovia.teamup.database.DBHelper
import com.velrovia.teamup.database.modelupdate.IModelUpdate
import com.velrovia.teamup.event.BusProvider
import com.velrovia.teamup.event.SyncDoneEvent
import com.velrovia.teamup.messages.TeamMessageSyncTasks
import com.velrovia.teamup.reachabilityslots.ReachabilitySyncTasks
import com.velrovia.teamup.sync.SyncOperation
import com.velrovia.teamup.team.TeamSyncTasks
import com.velrovia.teamup.user.UserSyncTasks
import com.velrovia.teamup.util.L

import com.j256.ormlite.dao.Dao
import java.sql.SQLException

/**
 * Synchronization service can be used to download the users' teams and updates the local database with the available teams,
 * and to download members for each team
 */
@WorkerThread
class AppSync {

    /**
     * Perform sync on all the data that is necessary to see new messages. Basically, that becomes the same
     * function as [syncSlotsForLoggedInUser];
     */
    @Throws(SyncFailedException::class, SQLException::class)
    fun syncMessages(app: TeamUpApplication) {
        // Both public entry points run the same full sync.
        syncAll(app)
    }

    /**
     * Synchronizes the team list, sets the selected team and any messages that would concern the user. This
     * function will always continue even if there is no selected team or user knows about this, as this function
     * is responsible for fetching and selecting a team.
     */
    @Throws(SyncFailedException::class, SQLException::class)
    fun syncSlotsForLoggedInUser(app: TeamUpApplication) {
        syncAll(app)
    }

    @Throws(SyncFailedException::class, SQLException::class)
    fun syncAll(app: TeamUpApplication) {
        performSyncWithSessionRenewalIfNeeded(app)
    }

    @Throws(SyncFailedException::class, SQLException::class)
    private fun performSyncWithSessionRenewalIfNeeded(app: TeamUpApplication) {
        // The sync state stays true for the whole attempt, including a retry. The finally block
        // always clears it.
        app.setSyncState(true)

        try {
            performSync(app)
        } catch (e: SyncFailedException) {
            // Only an invalid session gets one refresh and retry. Other causes are logged and
            // swallowed.
            if (SyncFailureCause.SESSION_INVALID == e.syncFailureCause) {
                if (SessionHelper.refreshSession(app)) {
                    L.i("Session refreshed, retrying performSync()")

                    // A failure of this retry is not caught by this try's handlers. It reaches the
                    // caller after the finally block clears the sync state.
                    performSync(app)
                } else {
                    L.w("Could not refresh session! App will try to login again with next sync cycle")
                }
            } else {
                L.w("Sync failed, could not recover")
            }
        } catch (e: Exception) {
            // Any other exception, including SQLException, is only logged, so the caller sees no
            // failure.
            L.e(e, "Sync not completed")
        } finally {
            app.setSyncState(false)
        }
    }

    @Throws(SyncFailedException::class, SQLException::class)
    private fun performSync(app: TeamUpApplication) {
        val helper = app.dbHelper
        val service = SessionHelper.createService(app, helper)

        // The team sync runs first, and its results decide which teams are cleaned up and which
        // are refreshed.
        val results = TeamSyncTasks.syncTeams(service, DBHelper.getTeamDao(helper))

        // The team changes are already stored when this throws.
        val userId = app.loggedInUserId
                ?: throw SyncFailedException(SyncFailureCause.OTHER, "App.userId not populated?!")

        UserSyncTasks.uploadLoggedInUserChanges(app, helper)

        // Remove slots, users and messages of the teams that were deleted
        for (teamId in results.getIdsHavingOperation(SyncOperation.DELETE)) {
            // Slots, users and messages of deleted teams are removed locally.
            ReachabilitySyncTasks.deleteSlotsFromMember(helper, userId, teamId)
            UserSyncTasks.deleteUsersForTeam(teamId, service, helper)
            TeamMessageSyncTasks.deleteForTeam(teamId, helper)
        }

        // Syncs all the users and slots for users in teams and messages in the team
        val teamIds = results.getIdsHavingOperation(SyncOperation.ADD, SyncOperation.UPDATE, SyncOperation.NONE)
        for (teamId in teamIds) {
            UserSyncTasks.syncUsersForTeam(teamId, service, helper)

            val pushedSlots = ReachabilitySyncTasks.syncReachabilitySlots(service, helper, userId, teamId, userId)
            // Users are fetched a second time only when slots were pushed.
            if (pushedSlots > 0) {
                // Slots were synced, so sync the users for the team again
                UserSyncTasks.syncUsersForTeam(teamId, service, helper)
            }

            TeamMessageSyncTasks.syncForTeam(teamId, app, service, helper)
        }

        // Push the local changes of clients, tasks, reports and their pictures, in that order,
        // then fetch them for the user's teams.
        pushUpdates(DBHelper.getClientUpdateDao(helper)) { PushClientTask(app, it).performPush() }
        pushUpdates(DBHelper.getTaskUpdateDao(helper)) { PushTaskTask(app, it).performPush() }
        pushUpdates(DBHelper.getReportUpdateDao(helper)) { PushReportTask(app, it).performPush() }
        pushUpdates(DBHelper.getReportMediaUpdateDao(helper)) { PushReportMediaTask(app, it).performPush() }
        PollClientsTask(app, null).performPoll(*teamIds.toTypedArray())
        PollTasksTask(app, null).performPoll(*teamIds.toTypedArray())
        PollReportsTask(app, null).performPoll(*DBHelper.getClientDao(helper).queryForAll().map { it.uuid }.toTypedArray())
        for (report in DBHelper.getReportDao(helper).queryForAll()) {
            PollReportMediaTask(app, null, report).performPoll(report.uuid)
        }

        // Team selection rule: keep the selected team if it is still listed, otherwise pick the
        // first synced team, and clear the selection when there are none. A blank selection counts
        // as none. Example: selected "b" with teams [a, c] becomes "a".
        val selectedTeam = app.selectedTeamLiveData?.value
        if (selectedTeam == null || selectedTeam.isBlank()) {
            if (teamIds.isNotEmpty()) {
                L.v("After sync service, no team was selected. Selecting team: {0}", teamIds.first())
                app.setSelectedTeam(teamIds.first())
            } else {
                L.v("After sync service, no team was selected. Setting selected team to null, no new teams were fetched")
                app.setSelectedTeam(null)
            }
        } else {
            if (teamIds.contains(selectedTeam)) {
                L.v("After sync service: Setting current team again: {0}", selectedTeam)
                // The selection is set again even when it is unchanged.
                app.setSelectedTeam(selectedTeam)
            } else {
                if (teamIds.isNotEmpty()) {
                    L.v("After sync service: Setting team: {0}", teamIds.first())
                    app.setSelectedTeam(teamIds.first())
                } else {
                    L.v("After sync service, selected team is not in team list anymore. No other teams to choose from. Setting selected team to null")
                    app.setSelectedTeam(null)
                }
            }
        }

        // This is posted only after a complete sync. A failure earlier posts nothing.
        BusProvider.getBus().post(SyncDoneEvent())
    }

    /**
     * Pushes the updates of each model that has some, oldest first.
     */
    private fun <U> pushUpdates(updateDao: Dao<U, Long>, push: (String) -> Unit) where U : IModelUpdate<*> {
        for (update in updateDao.queryBuilder().groupBy("uuid").orderBy("timestamp", true).query()) {
            push(update.uuid)
        }
    }
}

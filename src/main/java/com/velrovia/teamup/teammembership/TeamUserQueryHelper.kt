/*
 * Checks for a team-user link by counting the rows that match both ids.
 */
package com.velrovia.teamup.teammembership

import com.j256.ormlite.dao.Dao
import java.sql.SQLException

object TeamUserQueryHelper {
    @JvmStatic
    @Throws(SQLException::class)
    fun teamUserExists(dao: Dao<TeamUser, Long>, teamId: String, userId: String): Boolean {
        val qbRelationship = dao.queryBuilder()
        qbRelationship.where().eq(TeamUser.TEAM_ID, teamId).and().eq(TeamUser.USER_ID, userId)

        // True only for exactly one match; zero or several matches give false.
        return qbRelationship.countOf() == 1L
    }
}

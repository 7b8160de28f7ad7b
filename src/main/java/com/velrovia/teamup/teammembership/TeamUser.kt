package com.velrovia.teamup.teammembership

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * [TeamUser] represents the relationship between [User] and [Team]<br></br>
 * [User] can be part of multiple [Team] and a [Team] can have multiple [User]
 *
 */
@DatabaseTable
class TeamUser {
    @DatabaseField(generatedId = true)
    var id: Long? = null

    /**
     * uniqueCombo on both columns allows one row per team and user pair; inserting the same pair
     * again fails.
     */
    @DatabaseField(columnName = TEAM_ID, uniqueCombo = true)
    var teamId: String? = null

    @DatabaseField(columnName = USER_ID, uniqueCombo = true)
    var userId: String? = null

    /**
     * Empty constructor needed by [com.j256.ormlite.dao.Dao]
     */
    constructor()

    constructor(teamId: String, userId: String) : this() {
        this.teamId = teamId
        this.userId = userId
    }

    companion object {
        /**
         * Match the column names, so queries can refer to them.
         */
        const val ID: String = "id"
        const val TEAM_ID: String = "team_id"
        const val USER_ID: String = "user_id"
    }
}

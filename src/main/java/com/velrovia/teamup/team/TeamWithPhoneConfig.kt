/*
 * Pairs a team DTO with its optional phone response so that both convert into one Team model.
 */
package com.velrovia.teamup.team

import com.velrovia.teamup.connection.client.ModelDTO
import com.velrovia.teamup.connection.client.TeamDTO
import com.velrovia.teamup.connection.client.TeamTelephoneClient
import com.velrovia.teamup.model.Team

data class TeamWithPhoneConfig(
    val team: TeamDTO,
    val teamTelephoneConfig: TeamTelephoneClient.TeamPhoneResponse?,
) : ModelDTO<Team> {

    override fun getUuid(): String = team.uuid

    /**
     * A missing phone response gives a Team with a null phone number.
     */
    override fun toModel(): Team = Team(uuid, team.name, teamTelephoneConfig?.phoneNumber)

    override fun isValid(): Boolean = team.uuid.isNotEmpty() && team.name.isNotEmpty()

}

/*
 * Builds a MEDIDO_NOTIFICATION Message for a team alarm, carrying the alarm id, title and text,
 * the client's details and who handled it. The constructor takes the client phone before the name,
 * but Message receives the name first.
 */
package com.velrovia.teamup.model.message

import com.velrovia.teamup.model.Message

class MedidoNotificationTeamMessage(
        uuid: String?,
        sendTime: Long,
        creationTime: Long,
        alarmId: String,
        alarmTitle: String,
        alarmText: String,
        handledBy: String?,
        clientId: String?,
        clientPhoneNumber: String?,
        clientName: String?,
        teamId: String
    ) : Message(
        uuid
        ,   null
        ,   sendTime
        ,   creationTime
        ,   null
        ,   null
        ,   Message.Type.MEDIDO_NOTIFICATION
        ,   null
        ,   null
        ,   null
        ,   null
        ,   null
        ,   null
        ,   null
        ,   null
        ,   null
        ,   null
        ,   null
        ,   clientId
        ,   clientName
        ,   clientPhoneNumber
        ,   handledBy
        ,   alarmId
        ,   alarmTitle
        ,   alarmText
        ,   teamId
) , MarkAsHandledMessage {

    /**
     * Handled only when handledBy has text: null or empty gives false, any non-empty name gives
     * true.
     */
    override val isMarkedAsHandled: Boolean
        get() = !handledBy.isNullOrEmpty()

}

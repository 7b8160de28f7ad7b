/*
 * Builds a Message for a forwarded SMS from its body, sender id, sender phone and team id, with
 * the type MEDIDO_NOTIFICATION. Apart from uuid and the two times, every other Message argument is
 * null.
 */
package com.velrovia.teamup.model.message

import com.velrovia.teamup.model.Message

class ForwardedSmsMessage(
        uuid: String?,
        sendTime: Long,
        creationTime: Long,
        body: String,
        read: Boolean,
        senderId: String,
        senderPhone: String,
        teamId: String
    ) : Message(
           uuid
        ,   null
        ,   sendTime
        ,   creationTime
        ,   null
        ,   body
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
        ,   senderId
        ,   senderPhone
        ,   null
        ,   null
        ,   null
        ,   null
        ,   null
        ,   null
        ,   null
        ,   teamId
)

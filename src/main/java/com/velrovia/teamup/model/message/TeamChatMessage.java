package com.velrovia.teamup.model.message;

import com.velrovia.teamup.model.Message;

/**
 * A chat message written in a team. Only the sender, times, title, body and team are set; all
 * call, SMS, client and alarm fields stay null.
 */
public class TeamChatMessage extends Message {

    public TeamChatMessage(String uuid, String chatSenderId, long sendTime, long creationTime, String title, String body,
                           String teamId) {
        super(uuid, chatSenderId,
                sendTime, creationTime, title, body,
                Type.CHAT, null,
                null, null, null, null,
                null, null, null, null,
                null, null, null, null,
                null, null, null, null,
                null, teamId);
    }
}

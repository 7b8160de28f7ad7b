/*
 * Wraps a generic Message as a call event and answers two questions about its event type: whether
 * the missed call counts as handled (only ANSWERED) and whether it can be marked as handled
 * (MISSED or ANSWERED). Each check exists as an instance method and as a static method that takes
 * any Message and returns false for a null message.
 */
package com.velrovia.teamup.model.message;

import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.util.Utils;

public class CallEventTeamMessage extends Message {

    public CallEventTeamMessage() {
        super();
    }

    /**
     * Copies the call, voicemail and SMS-forwarder fields from the source but forces
     * Type.CALL_EVENT whatever the source type was, and passes null for every argument between the
     * sender phone and the team id.
     */
    public CallEventTeamMessage(Message message) {
        super(message.getUuid(), message.getChatSenderId(), message.getSendTime(), message.getCreationTime(), message.getTitle(), message.getBody(), Type.CALL_EVENT, message.getEventType(),
                message.getCallMedium(), message.getCallerId(), message.getCallerName(), message.getCallerPhoneNumber(), message.getCalleeId(), message.getCalleeName(),
                message.getCalleePhoneNumber(), message.getVoicemailUrl(), message.getSmsForwarderSenderId(), message.getSenderPhone(), null, null, null,
                null, null, null, null, message.getTeamId());
    }

    public boolean isMissedCallHandled() {
        return EventType.ANSWERED.equals(getEventType());
    }

    // <editor-fold desc="Helpful methods">
    public boolean canBeMarkedAsHandled() {
        return EventType.MISSED.equals(getEventType()) || EventType.ANSWERED.equals(getEventType());
    }

    public boolean hasVoiceMail() {
        return Utils.isNotEmpty(getVoicemailUrl());
    }
    // </editor-fold>

    // <editor-fold desc="Static helpful method">
    public static boolean isMissedCallHandled(Message message) {
        if (null == message) {
            return false;
        }

        EventType eventType = message.getEventType();

        return EventType.ANSWERED.equals(eventType);
    }

    public static boolean canBeMarkedAsHandled(Message message) {
        if (null == message) {
            return false;
        }

        EventType eventType = message.getEventType();

        return EventType.MISSED.equals(eventType) || EventType.ANSWERED.equals(eventType);
    }
    // </editor-fold>
}

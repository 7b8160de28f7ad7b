/*
 * Carries a team message between the API and the local Message model. The constructor copies a
 * Message field by field, and toModel builds a new Message from the same values. The type is held
 * as its enum constant's name and read back through Message.Type.tryValueOf, while eventType and
 * callMedium stay enums. ModelPollTask turns only DTOs that pass isValid into models, and it keys
 * them by getUuid.
 */
package com.velrovia.teamup.connection.client;

import android.text.TextUtils;

import com.velrovia.teamup.model.Message;

/**
 * Data Transfer Object for a team message. The field names are the JSON keys of the API.
 */
public class MessageDTO implements ModelDTO<Message> {
    private String uuid;
    private String senderUuid;
    private long sendTime;
    private long creationTime;
    private String title;
    private String body;
    private String type;
    private Message.EventType eventType;
    private Message.CallMedium callMedium;
    private String callerId;
    private String callerName;
    private String callerPhoneNumber;
    private String calleeId;
    private String calleeName;
    private String calleePhoneNumber;
    private String voicemailUrl;
    private String senderId;
    private String senderPhone;
    private String clientId;
    private String clientName;
    private String clientPhone;
    private String alarmId;
    private String alarmTitle;
    private String alarmText;
    private String handledBy;

    /**
     * senderUuid takes the chat sender id and senderId the SMS forwarder sender id; the two are
     * separate values and are kept apart again in toModel.
     */
    public MessageDTO(Message message) {
        this.uuid = message.getUuid();
        this.senderUuid = message.getChatSenderId();
        this.sendTime = message.getSendTime();
        this.creationTime = message.getCreationTime();
        this.title = message.getTitle();
        this.body = message.getBody();
        // A null type stays null, which avoids calling name() on null; any other type is stored as
        // its constant's name.
        this.type = message.getType() != null ? message.getType().name() : null;
        this.eventType = message.getEventType();
        this.callMedium = message.getCallMedium();
        this.callerId = message.getCallerId();
        this.callerName = message.getCallerName();
        this.callerPhoneNumber = message.getCallerPhoneNumber();
        this.calleeId = message.getCalleeId();
        this.calleeName = message.getCalleeName();
        this.calleePhoneNumber = message.getCalleePhoneNumber();
        this.voicemailUrl = message.getVoicemailUrl();
        this.senderId = message.getSmsForwarderSenderId();
        this.senderPhone = message.getSenderPhone();
        this.clientId = message.getClientId();
        this.clientName = message.getClientName();
        this.clientPhone = message.getClientPhone();
        this.alarmId = message.getAlarmId();
        this.alarmTitle = message.getAlarmTitle();
        this.alarmText = message.getAlarmText();
        this.handledBy = message.getHandledBy();
    }

    /**
     * The team id is not part of the DTO; the caller sets it from the team the message came for.
     */
    @Override
    public Message toModel() {
        // Arguments are positional: handledBy is passed here before the three alarm fields, unlike
        // the field order above, so moving it would put its value into another parameter.
        return new Message(uuid, senderUuid, sendTime, creationTime, title, body, Message.Type.tryValueOf(type),
                eventType, callMedium, callerId, callerName, callerPhoneNumber, calleeId, calleeName,
                calleePhoneNumber, voicemailUrl, senderId, senderPhone, clientId, clientName, clientPhone,
                handledBy, alarmId, alarmTitle, alarmText, null);
    }

    @Override
    public boolean isValid() {
        // Needs a non-empty uuid and a send time above 0. A sendTime left at its long default of 0
        // makes the DTO invalid, while creationTime is not checked at all.
        return !TextUtils.isEmpty(uuid) && sendTime > 0;
    }

    /**
     * ModelPollTask stores polled DTOs in a map under this value, so when two identifiers return
     * the same uuid the later DTO replaces the earlier one.
     */
    @Override
    public String getUuid() {
        return uuid;
    }

    public String getSenderUuid() {
        return senderUuid;
    }

    public long getSendTime() {
        return sendTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getType() {
        return type;
    }

    public Message.EventType getEventType() {
        return eventType;
    }

    public Message.CallMedium getCallMedium() {
        return callMedium;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getCallerName() {
        return callerName;
    }

    public String getCallerPhoneNumber() {
        return callerPhoneNumber;
    }

    public String getCalleeId() {
        return calleeId;
    }

    public String getCalleeName() {
        return calleeName;
    }

    public String getCalleePhoneNumber() {
        return calleePhoneNumber;
    }

    public String getVoicemailUrl() {
        return voicemailUrl;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderPhone() {
        return senderPhone;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public String getAlarmTitle() {
        return alarmTitle;
    }

    public String getAlarmText() {
        return alarmText;
    }

    public String getHandledBy() {
        return handledBy;
    }

    @Override
    public String toString() {
        // Only five fields appear, so logs show no names, phone numbers or alarm text from the
        // call, client and alarm fields.
        return "MessageDTO{uuid='" + uuid + "', senderUuid='" + senderUuid + "', type='" + type
                + "', sendTime=" + sendTime + ", body='" + body + "'}";
    }
}

/*
 * Defines the message entity that ORMLite maps to the messages table. One flat row holds every
 * kind of team message (chat, report, client call-in, video chat, call event, forwarded SMS and
 * alarm notification), and the fields that belong to other kinds stay null. Backend data arrives
 * as a MessageDTO and is merged in place by applyChangesFromBackend, which returns whether any
 * field differed; toMessageDTO converts back. A second group of fields is not mapped to columns
 * and holds display data set only through setters. The Sort enum pairs the send-time comparator
 * with a header factory that splits a sorted list into time buckets.
 */
package com.velrovia.teamup.model;

import android.content.Context;

import com.velrovia.teamup.R;
import com.velrovia.teamup.connection.client.MessageDTO;
import com.velrovia.teamup.util.Header;
import com.velrovia.teamup.util.HeaderFactory;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.TimeHeader;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The uuid assigned in the constructor is a field inherited from AbsSynchronizable, not one
 * declared here.
 */
@DatabaseTable(tableName = "messages" )
public class Message extends AbsSynchronizable implements Serializable{

    /**
     * Column names shared by the field annotations below; renaming a value here renames the
     * database column. It extends the synchronizable base's column set, so the names declared
     * there are reachable through this class too.
     */
    public static class Column extends ISynchronizable.Column{
        /**
         * Holds chatSenderId, the chat sender's id; the SMS forwarder's id is stored separately
         * under SENDER_ID.
         */
        public static final String SENDER_UUID = "sender_uuid";

        /**
         * SEND_TIME is indexed and is the key for both the comparator and the time headers;
         * CREATION_TIME is stored but plays no part in ordering.
         */
        public static final String SEND_TIME = "send_time";
        public static final String CREATION_TIME = "creation_time";

        public static final String TITLE = "title";
        public static final String BODY = "body";

        public static final String TYPE = "type";
        public static final String READ = "read";

        public static final String EVENT_TYPE = "event_type";
        public static final String CALL_MEDIUM = "call_medium";

        public static final String CALLER_ID = "caller_id";
        public static final String CALLER_NAME = "caller_name";
        public static final String CALLER_PHONE_NUMBER = "caller_phone_number";

        public static final String CALLEE_ID = "callee_id";
        public static final String CALLEE_NAME = "callee_name";
        public static final String CALLEE_PHONE_NUMBER = "callee_phone_number";

        public static final String VOICE_MAIL_URL = "voice_mail_url";

        /**
         * SENDER_ID maps to smsForwarderSenderId, not to the chat sender, so the two sender
         * columns must not be confused when querying.
         */
        public static final String SENDER_ID = "sender_id";
        public static final String SENDER_PHONE = "sender_phone";

        public static final String CLIENT_ID = "client_id";
        public static final String CLIENT_NAME = "client_name";
        public static final String CLIENT_PHONE = "client_phone";

        /**
         * HANDLED_BY is merged from the backend, while UPDATING_MARKED_AS_HANDLED is set here only
         * through setUpdatingMarkedAsHandled and never read from a MessageDTO.
         */
        public static final String HANDLED_BY = "handled_by";
        public static final String UPDATING_MARKED_AS_HANDLED = "updating_marked_as_handled";

        public static final String ALARM_ID = "alarm_id";
        public static final String ALARM_TITLE = "alarm_title";
        public static final String ALARM_TEXT = "alarm_text";

        /**
         * TEAM_ID is persisted and compared in contentEquals but is not merged by
         * applyChangesFromBackend.
         */
        public static final String TEAM_ID = "team_id";
    }

    /**
     * The column uses ENUM_STRING, so each row stores the constant's name; renaming a constant
     * leaves existing rows holding the old name.
     */
    public enum Type{CHAT, REPORT_NEW, REPORT_SHARE, CLIENT_CALLED_IN, VIDEO_CHAT, CALL_EVENT, SMS, MEDIDO_NOTIFICATION;

        /**
         * Case-insensitive lookup that never throws. For example, "report_new" gives REPORT_NEW,
         * while an unknown string such as "FAX", or null, matches nothing and falls back to CHAT,
         * the same default the field and the constructors use.
         */
        public static Type tryValueOf(String string){
            Type[] types = values();
            for(Type item : types){
                if (item.name().equalsIgnoreCase(string)){
                    return item;
                }
            }
            return CHAT;
        }
    }

    /**
     * Both are stored by name through ENUM_STRING columns, and both constructors default them to
     * null.
     */
    public enum EventType{NEW, ANSWERED, MISSED}

    public enum CallMedium{PHONE, WEBRTC}

    /**
     * Maps an identifier name to an Android string resource for localized notification text; the
     * constant name itself is the lookup key.
     */
    public enum LocalizedNotificationTextIdentifier{
        TU_MSG(R.string.new_message_with_args),
        TU_RN(R.string.new_report_for_client),
        TU_CCI(R.string.client_called_to_team_phone_number),
        TU_VID(R.string.video_chat_started_by),

        TU_CE1(R.string.team_missed_call_from_private_number),
        TU_CE2(R.string.team_missed_call_from_number),
        TU_CE3(R.string.team_missed_call_from_number_with_name),
        TU_CE4(R.string.team_missed_call_with_voicemail_from_private_number),
        TU_CE5(R.string.team_missed_call_with_voicemail_number),
        TU_CE6(R.string.team_missed_call_with_voicemail_number_with_name),
        TU_SMS(R.string.team_received_forwarded_sms_with_content),

        TU_MDD(R.string.medido_push_notification_name_alarm_title);


        /**
         * Android resource id; it must be resolved through a Context to get the actual text.
         */
        public final int stringResId;

        LocalizedNotificationTextIdentifier(int stringResId){
            this.stringResId = stringResId;
        }

        /**
         * Unlike Type.tryValueOf, this match is case-sensitive and has no default. "tu_msg" or any
         * unknown name, including null, yields null, which the caller has to handle.
         */
        public static LocalizedNotificationTextIdentifier tryValueOf(String string){
            for(LocalizedNotificationTextIdentifier item : values()){
                if(item.name().equals(string)){
                    return item;
                }
            }
            return null;
        }
    }

    // DAO
    @DatabaseField(columnName = Column.SENDER_UUID)
    private String chatSenderId = null;

    /**
     * Free-text content; null until set or merged.
     */
    @DatabaseField(columnName = Column.TITLE)
    private String title = null;

    @DatabaseField(columnName = Column.BODY)
    private String body = null;

    @DatabaseField(columnName = Column.TYPE, dataType = DataType.ENUM_STRING)
    private Type type = Type.CHAT;

    /**
     * Neither constructor sets it, so new instances start unread (false). applyChangesFromBackend
     * and contentEquals both leave it out, so a backend merge never resets it.
     */
    @DatabaseField(columnName = Column.READ)
    private boolean read;

    /**
     * The call-event fields (event type, medium, caller and callee) are copied from MessageDTO
     * getters as they are, unlike type, which is parsed from a string.
     */
    @DatabaseField(columnName = Column.EVENT_TYPE, dataType = DataType.ENUM_STRING)
    private EventType eventType;

    @DatabaseField(columnName = Column.CALL_MEDIUM, dataType = DataType.ENUM_STRING)
    private CallMedium callMedium;

    @DatabaseField(columnName = Column.CALLER_ID)
    private String callerId;

    @DatabaseField(columnName = Column.CALLER_NAME)
    private String callerName;

    @DatabaseField(columnName = Column.CALLER_PHONE_NUMBER)
    private String callerPhoneNumber;

    @DatabaseField(columnName = Column.CALLEE_ID)
    private String calleeId;

    @DatabaseField(columnName = Column.CALLEE_NAME)
    private String calleeName;

    @DatabaseField(columnName = Column.CALLEE_PHONE_NUMBER)
    private String calleePhoneNumber;

    @DatabaseField(columnName = Column.VOICE_MAIL_URL)
    private String voicemailUrl;

    /**
     * Persisted under the SENDER_ID column and merged from getSenderId. It is separate from
     * chatSenderId, which comes from getSenderUuid.
     */
    @DatabaseField(columnName = Column.SENDER_ID)
    private String smsForwarderSenderId;

    @DatabaseField(columnName = Column.SENDER_PHONE)
    private String senderPhone;

    @DatabaseField(columnName = Column.CLIENT_ID)
    private String clientId;

    @DatabaseField(columnName = Column.CLIENT_NAME)
    private String clientName;

    @DatabaseField(columnName = Column.CLIENT_PHONE)
    private String clientPhone;

    /**
     * Id of whoever handled the message; the readable name goes in the unmapped handledByFullName.
     */
    @DatabaseField(columnName = Column.HANDLED_BY)
    private String handledBy;

    @DatabaseField(columnName = Column.ALARM_ID)
    private String alarmId;

    @DatabaseField(columnName = Column.ALARM_TITLE)
    private String alarmTitle;

    @DatabaseField(columnName = Column.ALARM_TEXT)
    private String alarmText;

    /**
     * Set only by the full constructor or setTeamId, never by the backend merge.
     */
    @DatabaseField(columnName = Column.TEAM_ID)
    private String teamId;

    /**
     * Indexed column read by both SEND_TIME_COMPARATOR and CreationTimeHeaderFactory; 0 when
     * unset.
     */
    @DatabaseField(columnName = Column.SEND_TIME, index = true)
    private long sendTime;

    @DatabaseField(columnName = Column.CREATION_TIME)
    private long creationTime;

    /**
     * Persisted and compared by contentEquals, but absent from the full constructor and untouched
     * by applyChangesFromBackend. It is written only through setUpdatingMarkedAsHandled and read
     * through getMarkedAsHandledUpdate.
     */
    @DatabaseField(columnName = Column.UPDATING_MARKED_AS_HANDLED)
    private String updatingMarkedAsHandled;

    // Local
    private String chatSenderFullName;
    /**
     * Like the other local fields, this has no DatabaseField annotation, so it is not stored,
     * compared or merged; an instance loaded from the database has it null until set.
     */
    private Reachability senderReachability;

    private String smsForwarderSenderFullName;

    private String handledByFullName;

    // Need no-arg constructor for ORMLite
    public Message() {
        // Delegating keeps the defaults in one place: every string null, both times 0 and type
        // CHAT. read and the local fields keep their Java defaults, false and null.
        this(null/*uuid*/,
            null/*chatSenderId*/,
            0/*sendTime*/,
            0/*creationTime*/,
            null/*title*/,
            null/*body*/,
            Type.CHAT/*type*/,
            null/*eventType*/,
            null/*callMedium*/,
            null/*callerId*/,
            null/*callerName*/,
            null/*callerPhoneNumber*/,
            null/*calleeId*/,
            null/*calleeName*/,
            null/*calleePhoneNumber*/,
            null/*voicemailUrl*/,
            null/*smsForwarderSenderId*/,
            null/*senderPhone*/,
            null/*clientId*/,
            null/*clientName*/,
            null/*clientPhone*/,
            null/*handledBy*/,
            null/*alarmId*/,
            null/*alarmTitle*/,
            null/*alarmText*/,
            null/*teamId*/);
    }

    /**
     * Sets every persisted field except read and updatingMarkedAsHandled, which start as false and
     * null.
     */
    public Message(String uuid, String chatSenderId, long sendTime, long creationTime, String title, String body,
                   Type type, EventType eventType, CallMedium callMedium, String callerId, String callerName,
                   String callerPhoneNumber, String calleeId, String calleeName, String calleePhoneNumber,
                   String voicemailUrl, String smsForwarderSenderId, String senderPhone, String clientId,
                   String clientName, String clientPhone, String handledBy,
                   String alarmId, String alarmTitle, String alarmText, String teamId) {
        // uuid is the only inherited state this constructor assigns.
        this.uuid = uuid;
        this.chatSenderId = chatSenderId;
        this.sendTime = sendTime;
        this.creationTime = creationTime;
        this.title = title;
        this.body = body;
        this.type = type;
        this.eventType = eventType;
        this.callMedium = callMedium;
        this.callerId = callerId;
        this.callerName = callerName;
        this.callerPhoneNumber = callerPhoneNumber;
        this.calleeId = calleeId;
        this.calleeName = calleeName;
        this.calleePhoneNumber = calleePhoneNumber;
        this.voicemailUrl = voicemailUrl;
        this.smsForwarderSenderId = smsForwarderSenderId;
        this.senderPhone = senderPhone;
        this.clientId = clientId;
        this.clientName = clientName;
        this.clientPhone = clientPhone;
        this.handledBy = handledBy;
        this.alarmId = alarmId;
        this.alarmTitle = alarmTitle;
        this.alarmText = alarmText;
        this.teamId = teamId;
    }

    public String getChatSenderId() {
        return chatSenderId;
    }

    public void setChatSenderId(String chatSenderId) {
        this.chatSenderId = chatSenderId;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public CallMedium getCallMedium() {
        return callMedium;
    }

    public void setCallMedium(CallMedium callMedium) {
        this.callMedium = callMedium;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getCallerPhoneNumber() {
        return callerPhoneNumber;
    }

    public void setCallerPhoneNumber(String callerPhoneNumber) {
        this.callerPhoneNumber = callerPhoneNumber;
    }

    public String getCalleeId() {
        return calleeId;
    }

    public void setCalleeId(String calleeId) {
        this.calleeId = calleeId;
    }

    public String getCalleeName() {
        return calleeName;
    }

    public void setCalleeName(String calleeName) {
        this.calleeName = calleeName;
    }

    public String getCalleePhoneNumber() {
        return calleePhoneNumber;
    }

    public void setCalleePhoneNumber(String calleePhoneNumber) {
        this.calleePhoneNumber = calleePhoneNumber;
    }

    public String getVoicemailUrl() {
        return voicemailUrl;
    }

    public void setVoicemailUrl(String voicemailUrl) {
        this.voicemailUrl = voicemailUrl;
    }

    public String getSmsForwarderSenderId() {
        return smsForwarderSenderId;
    }

    public void setSmsForwarderSenderId(String smsForwarderSenderId) {
        this.smsForwarderSenderId = smsForwarderSenderId;
    }

    public String getSenderPhone() {
        return senderPhone;
    }

    public void setSenderPhone(String senderPhone) {
        this.senderPhone = senderPhone;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public String getAlarmTitle() {
        return alarmTitle;
    }

    public void setAlarmTitle(String alarmTitle) {
        this.alarmTitle = alarmTitle;
    }

    public String getAlarmText() {
        return alarmText;
    }

    public void setAlarmText(String alarmText) {
        this.alarmText = alarmText;
    }

    public String getHandledBy() {
        return handledBy;
    }

    public void setHandledBy(String handledBy) {
        this.handledBy = handledBy;
    }

    public String getMarkedAsHandledUpdate() {
        return updatingMarkedAsHandled;
    }

    public void setUpdatingMarkedAsHandled(String updatingMarkedAsHandled) {
        this.updatingMarkedAsHandled = updatingMarkedAsHandled;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getChatSenderFullName() {
        return chatSenderFullName;
    }

    public void setChatSenderFullName(String chatSenderFullName) {
        this.chatSenderFullName = chatSenderFullName;
    }

    public Reachability getSenderReachability() {
        return senderReachability;
    }

    public void setSenderReachability(Reachability senderReachability) {
        this.senderReachability = senderReachability;
    }

    public String getSmsForwarderSenderFullName() {
        return smsForwarderSenderFullName;
    }

    public void setSmsForwarderSenderFullName(String smsForwarderSenderFullName) {
        this.smsForwarderSenderFullName = smsForwarderSenderFullName;
    }

    public String getHandledByFullName() {
        return handledByFullName;
    }

    public void setHandledByFullName(String handledByFullName) {
        this.handledByFullName = handledByFullName;
    }

    /**
     * Applies the relevant changes from the given instance of MessageDTO to this instance of Message.
     * @param o the MessageDTO instance to apply changes from.
     * Any field changes in o will overwrite the fields of this Message instance.
     * @return true iff there were any changes
     */
    public boolean applyChangesFromBackend(MessageDTO o) {
        // Each block compares the current value with the DTO's through the inherited equals helper
        // and overwrites on a difference, so one differing field is enough to make the result
        // true.
        boolean changed = false;
        if (!equals(chatSenderId, o.getSenderUuid())) {
            changed = true;
            chatSenderId = o.getSenderUuid();
        }
        // For example, a local sendTime of 1000 against a DTO value of 1500 sets changed and
        // copies 1500.
        if (!equals(sendTime, o.getSendTime())) {
            changed = true;
            sendTime = o.getSendTime();
        }
        if (!equals(creationTime, o.getCreationTime())) {
            changed = true;
            creationTime = o.getCreationTime();
        }

        if (!equals(title, o.getTitle())) {
            changed = true;
            title = o.getTitle();
        }
        if (!equals(body, o.getBody())) {
            changed = true;
            body = o.getBody();
        }
        // The DTO carries type as a string, so it goes through Type.tryValueOf, once to compare
        // and once to assign. An unknown string maps to CHAT, so a CHAT row given an unrecognised
        // type reports no change.
        if (!equals(type, Type.tryValueOf(o.getType()))) {
            changed = true;
            type = Type.tryValueOf(o.getType());
        }

        if (!equals(eventType, o.getEventType())) {
            changed = true;
            eventType = o.getEventType();
        }
        if (!equals(callMedium, o.getCallMedium())) {
            changed = true;
            callMedium = o.getCallMedium();
        }
        if (!equals(callerId, o.getCallerId())) {
            changed = true;
            callerId = o.getCallerId();
        }
        if (!equals(callerName, o.getCallerName())) {
            changed = true;
            callerName = o.getCallerName();
        }
        if (!equals(callerPhoneNumber, o.getCallerPhoneNumber())) {
            changed = true;
            callerPhoneNumber = o.getCallerPhoneNumber();
        }
        if (!equals(calleeId, o.getCalleeId())) {
            changed = true;
            calleeId = o.getCalleeId();
        }
        if (!equals(calleeName, o.getCalleeName())) {
            changed = true;
            calleeName = o.getCalleeName();
        }
        if (!equals(calleePhoneNumber, o.getCalleePhoneNumber())) {
            changed = true;
            calleePhoneNumber = o.getCalleePhoneNumber();
        }
        if (!equals(voicemailUrl, o.getVoicemailUrl())) {
            changed = true;
            voicemailUrl = o.getVoicemailUrl();
        }

        // The DTO's sender id and phone feed the SMS-forwarder fields. chatSenderId was already
        // taken from getSenderUuid at the top.
        if (!equals(smsForwarderSenderId, o.getSenderId())) {
            changed = true;
            smsForwarderSenderId = o.getSenderId();
        }
        if (!equals(senderPhone, o.getSenderPhone())) {
            changed = true;
            senderPhone = o.getSenderPhone();
        }

        if (!equals(clientId, o.getClientId())) {
            changed = true;
            clientId = o.getClientId();
        }
        if (!equals(clientName, o.getClientName())) {
            changed = true;
            clientName = o.getClientName();
        }
        if (!equals(clientPhone, o.getClientPhone())) {
            changed = true;
            clientPhone = o.getClientPhone();
        }

        if (!equals(alarmId, o.getAlarmId())) {
            changed = true;
            alarmId = o.getAlarmId();
        }
        if (!equals(alarmTitle, o.getAlarmTitle())) {
            changed = true;
            alarmTitle = o.getAlarmTitle();
        }
        if (!equals(alarmText, o.getAlarmText())) {
            changed = true;
            alarmText = o.getAlarmText();
        }
        // handledBy is the last merged field. read, teamId, updatingMarkedAsHandled, uuid and the
        // local display fields are never touched by this method.
        if (!equals(handledBy, o.getHandledBy())) {
            changed = true;
            handledBy = o.getHandledBy();
        }

        return changed;
    }

    /**
     * Compares every persisted field declared here except read; uuid and the local display fields
     * are not compared, so two messages that differ only in resolved names compare equal. A null
     * or non-Message argument gives false.
     */
    @Override
    public boolean contentEquals(Object o) {
        if (o != null && o instanceof Message) {
            Message message = (Message) o;
            return  (equals(chatSenderId, message.chatSenderId)) &&
                    (equals(sendTime, message.sendTime)) &&
                    (equals(creationTime, message.creationTime)) &&
                    (equals(title, message.title)) &&
                    (equals(body, message.body)) &&
                    (equals(type, message.type)) &&
                    (equals(eventType, message.eventType)) &&
                    (equals(callMedium, message.callMedium)) &&
                    (equals(callerId, message.callerId)) &&
                    (equals(callerName, message.callerName)) &&
                    (equals(callerPhoneNumber, message.callerPhoneNumber)) &&
                    (equals(calleeId, message.calleeId)) &&
                    (equals(calleeName, message.calleeName)) &&
                    (equals(calleePhoneNumber, message.calleePhoneNumber)) &&
                    (equals(voicemailUrl, message.voicemailUrl)) &&
                    (equals(smsForwarderSenderId, message.smsForwarderSenderId)) &&
                    (equals(senderPhone, message.senderPhone)) &&
                    (equals(clientId, message.clientId)) &&
                    (equals(clientName, message.clientName)) &&
                    (equals(clientPhone, message.clientPhone)) &&
                    (equals(alarmId, message.alarmId)) &&
                    (equals(alarmTitle, message.alarmTitle)) &&
                    (equals(alarmText, message.alarmText)) &&
                    (equals(handledBy, message.handledBy)) &&
                    (equals(updatingMarkedAsHandled, message.updatingMarkedAsHandled)) &&
                    (equals(teamId, message.teamId));

        }
        return false;
    }

    /**
     * Converts back to the transfer form by passing this instance to the MessageDTO constructor.
     */
    public MessageDTO toMessageDTO() {
        return new MessageDTO(this);
    }

    /**
     * Lists the persisted fields, including read, but not uuid or the local display fields.
     */
    @Override
    public String toString() {
        return "Message{" +
                "chatSenderId=" + chatSenderId +
                ", sendTime=" + sendTime +
                ", creationTime=" + creationTime +
                ", teamId='" + teamId + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", type=" + type +
                ", read=" + read +
                ", eventType=" + eventType +
                ", callMedium=" + callMedium +
                ", callerId='" + callerId + '\'' +
                ", callerName='" + callerName + '\'' +
                ", callerPhoneNumber='" + callerPhoneNumber + '\'' +
                ", calleeId='" + calleeId + '\'' +
                ", calleeName='" + calleeName + '\'' +
                ", calleePhoneNumber='" + calleePhoneNumber + '\'' +
                ", voicemailUrl='" + voicemailUrl + '\'' +
                ", smsForwarderSenderId='" + smsForwarderSenderId + '\'' +
                ", senderPhone='" + senderPhone + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientName='" + clientName + '\'' +
                ", clientPhone='" + clientPhone + '\'' +
                ", alarmId='" + alarmId + '\'' +
                ", alarmTitle='" + alarmTitle + '\'' +
                ", alarmText='" + alarmText + '\'' +
                ", handledBy='" + handledBy + '\'' +
                ", updatingMarkedAsHandled='" + updatingMarkedAsHandled + '\'' +
                '}';
    }

    /**
     * Orders messages by ascending sendTime and reduces the difference to -1, 0 or 1; for example,
     * 100 against 250 gives -150 and so -1. A null message counts as time 0, so it sorts before
     * any positive time.
     */
    public static final Comparator<Message> SEND_TIME_COMPARATOR = new Comparator<Message>() {
        @Override
        public int compare(Message lhs, Message rhs) {
            long lhsSendTime = lhs != null ? lhs.getSendTime() : 0;
            long rhsSendTime = rhs != null ? rhs.getSendTime() : 0;
            return (lhsSendTime - rhsSendTime < 0) ? -1 : (lhsSendTime - rhsSendTime > 0) ? 1 : 0;
        }
    };

    /**
     * Sort options for message lists. Each constant pairs a title resource with a comparator and a
     * header factory, and both use the same key so that headers line up with the sorted order.
     */
    public enum Sort implements SortOption<Message> {
        /**
         * Both the comparator and the header factory read getSendTime.
         */
        SEND_TIME(R.string.sort_creation_time, SEND_TIME_COMPARATOR, new CreationTimeHeaderFactory());

        public final int i18nResId;
        public final Comparator<Message> comparator;
        public final HeaderFactory<Message> headerFactory;

        Sort(int i18nResId, Comparator<Message> comparator, HeaderFactory<Message> headerFactory) {
            this.i18nResId = i18nResId;
            this.comparator = comparator;
            this.headerFactory = headerFactory;
        }

        /**
         * Returns null for an unknown name instead of throwing. Only IllegalArgumentException is
         * caught, so the NullPointerException that Enum.valueOf throws for a null name still
         * propagates.
         */
        public static Sort tryValueOf(String name) {
            try {
                return valueOf(name);
            }
            catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public int getI18nTitleResId() {
            return i18nResId;
        }

        @Override
        public Comparator<Message> getComparator() {
            return comparator;
        }

        @Override
        public HeaderFactory<Message> getHeaderFactory() {
            return headerFactory;
        }
    }

    /**
     * Orders Task objects, not messages, by ascending planned start visit time, counting a null
     * task as 0. Equal times give 0; otherwise the result is -1 or 1.
     */
    protected static class StartTimeComparator implements Comparator<Task> {
        @Override
        public int compare(Task lhs, Task rhs) {
            final long lhsT = lhs != null ? lhs.getPlannedStartVisitTime() : 0;
            final long rhsT = rhs != null ? rhs.getPlannedStartVisitTime() : 0;
            return lhsT < rhsT ? -1 : lhsT == rhsT ? 0 : 1;
        }
    }

    /**
     * Places headers in a list sorted by send time, one wherever the time bucket of the send time
     * changes between neighbours.
     */
    protected static class CreationTimeHeaderFactory implements HeaderFactory<Message> {
        @Override
        public boolean needsHeader(Message lhs, Message rhs) {
            // A null neighbour maps to UNKNOWN, so next to null a header is needed whenever the
            // real item's bucket is not UNKNOWN.
            final TimeHeader lhsH = lhs != null
                ? TimeHeader.getHeader(lhs.getSendTime())
                : TimeHeader.UNKNOWN;
            final TimeHeader rhsH = rhs != null
                ? TimeHeader.getHeader(rhs.getSendTime())
                : TimeHeader.UNKNOWN;
            // True when the buckets differ, so messages that fall in the same bucket share a
            // single header.
            return !lhsH.equals(rhsH);
        }
        @Override
        public Header produce(Context context, Message item) {
            // Unlike needsHeader, this does not accept null and dereferences item directly. The
            // header text is the bucket's localized string for the given Context.
            return new Header(TimeHeader.getHeader(item.getSendTime()).getString(context));
        }
    }
}

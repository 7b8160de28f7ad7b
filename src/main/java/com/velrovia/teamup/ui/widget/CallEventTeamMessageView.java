/*
 * Renders one call event in a team message list: a headline about the missed call, its send time,
 * a line saying who handled it, a voicemail play/stop control and a mark-as-handled control. bind
 * stores the message that both click handlers and the icon-state methods read; until bind runs,
 * the handlers only log and return. Clicks change no data themselves: they post
 * StartVoiceMailPlayback, StopVoiceMailPlayback or ToggleMarkMissedCallAsHandled on the shared
 * event bus. The public setVoiceMailIconState and setCallHandledByLoggedInUser let outside code
 * update the controls afterwards.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.message.CallEventTeamMessage;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;

import java.util.Date;

public class CallEventTeamMessageView extends LinearLayout implements MessageAdapter.BindMessage {

    private RelativeLayout headerContainer;
    private TextView headerText;
    private TextView txtHead;
    private TextView txtDateTime;
    private TextView txtHandledBy;
    private ImageView imgVoiceMail;
    private ImageView imgMarkAsHandled;
    private ProgressBar progressVoiceMail;
    private ProgressBar progressMarkAsHandled;

    private int sixDpPaddingInPx;
    private int twelveDpPaddingInPx;

    // Reused for formatting the send time of every bound message.
    private static final Date   sendTimeDate = new Date();

    private Message message;
    /**
     * Decides in the mark-as-handled click whether the user may undo the handled state; set from
     * outside through setCallHandledByLoggedInUser.
     */
    private boolean handledByLoggedInUser = false;
    /**
     * Last state applied while the message had voicemail; the voicemail click reads it to choose
     * between start and stop, and it stays null until first set.
     */
    private VoiceMailIconState lastVoiceMailIconState;
    public enum VoiceMailIconState { PLAYING, IDLE, LOADING }

    public CallEventTeamMessageView(Context context) {
        super(context);
        init();
    }

    public CallEventTeamMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shared by both constructors: inflates the entry layout into this view, looks up its children
     * and wires both click handlers, so every child field is set before any bind.
     */
    protected void init() {
        sixDpPaddingInPx  = getResources().getDimensionPixelSize(R.dimen.sixdp);
        twelveDpPaddingInPx = getResources().getDimensionPixelSize(R.dimen.twelvedp);

        inflate(getContext(), R.layout.call_event_message_entry, this);
        setOrientation(VERTICAL);
        setBackgroundResource(android.R.color.transparent);

        // 16 dp at the sides and 4 dp at top and bottom, converted with the screen density; at
        // density 2.0 that is 32 px and 8 px.
        int padHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        int padVertical   = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        setPadding(padHorizontal, padVertical, padHorizontal, padVertical);

        headerContainer    = findViewById(R.id.header_container);
        headerText       = findViewById(R.id.header_text);
        txtHead          = findViewById(R.id.text_head);
        txtDateTime      = findViewById(R.id.text_sub);
        txtHandledBy     = findViewById(R.id.text_handled_by);
        imgVoiceMail     = findViewById(R.id.img_voice_mail);
        imgMarkAsHandled = findViewById(R.id.img_mark_as_handled);
        progressVoiceMail = findViewById(R.id.progress_voicemail);
        progressMarkAsHandled = findViewById(R.id.progress_mark_as_handled);

        imgVoiceMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message == null) {
                    L.d("Message was null, cannot start/stop voicemail");
                    return;
                }

                // Only IDLE starts playback; PLAYING, LOADING and a still-null state all post a
                // stop request.
                if (VoiceMailIconState.IDLE.equals(lastVoiceMailIconState)) {
                    BusProvider.getBus().post(new StartVoiceMailPlayback(message));
                } else {
                    BusProvider.getBus().post(new StopVoiceMailPlayback(message));
                }
            }
        });

        imgMarkAsHandled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message == null) {
                    L.d("Message was null, cannot set marked as handled");
                    return;
                }

                Message.EventType eventType = message.getEventType();
                if (eventType == null) {
                    L.d("message eventType was null");
                    return;
                }

                // Call events other than missed or answered are ignored here.
                if (!Message.EventType.MISSED.equals(eventType) &&
                    !Message.EventType.ANSWERED.equals(eventType)) {
                    L.d("Expecting eventType 'MISSED' or 'ANSWERED'. eventType: %s", eventType);
                    return;
                }

                // Already handled: only the user who handled it may undo it, and anyone else gets
                // a toast naming who did.
                if (CallEventTeamMessage.isMissedCallHandled(message)) {
                    if (handledByLoggedInUser) {
                        // User wants to undo handled by.
                        BusProvider.getBus().post(new ToggleMarkMissedCallAsHandled(message.getUuid(), false));
                        // The spinner shows right away; the actual change is left to whatever
                        // handles the bus event.
                        updateMarkedAsHandledIconState(true);
                    } else {
                        // User tries to undo handled by, but is not allowed to do that.
                        L.d("Trying to undo Mark missed call as handled, only the user that marked it as handled can do that");
                        String userId = message.getCalleeId();
                        String username = message.getCalleeName();

                        String toastString;
                        // The toast names the callee by name, else by id, else as unknown; an
                        // empty string counts the same as null.
                        if (username != null && !username.isEmpty()) {
                            toastString = getResources().getString(R.string.missed_call_already_handled_by_username, username);
                        } else if (userId != null && !userId.isEmpty()) {
                            toastString = getResources().getString(R.string.missed_call_already_handled_by_user_id, userId);
                        } else {
                            toastString = getResources().getString(R.string.missed_call_already_handled_by_unknown);
                        }

                        Toast.makeText(CallEventTeamMessageView.this.getContext(),
                                toastString, Toast.LENGTH_LONG).show();

                    }
                } else {
                    // Set the missed call as being handled.
                    BusProvider.getBus().post(new ToggleMarkMissedCallAsHandled(message.getUuid(), true));
                    updateMarkedAsHandledIconState(true);
                }

            }
        });

    }

    /**
     * Order matters: the message is stored first so that hasVoiceMail, setVoiceMailIconState and
     * updateMarkedAsHandledIconState below all see the new message. Only a view with no state yet
     * gets IDLE here, while a view bound before keeps its last voicemail state.
     */
    @Override
    public void bind(Message message) {
        this.message = message;

        // Default to the idle state
        if (lastVoiceMailIconState == null)
            setVoiceMailIconState(VoiceMailIconState.IDLE);

        String phoneNumber = message.getCallerPhoneNumber();
        String name = message.getCallerName();

        // Picks one of six strings from up to three checks: voicemail or not, then number or not,
        // and with a number, name or not. A voicemail from a number with no name uses
        // team_missed_call_with_voicemail_number; a name without a number still gets the
        // private-number text.
        String text = "";
        if (hasVoiceMail()) {
            if (Utils.isNotEmpty(phoneNumber)) {
                if (Utils.isNotEmpty(name)) {
                    text = getResources().getString(R.string.team_missed_call_with_voicemail_number_with_name, name, phoneNumber);
                } else {
                    text = getResources().getString(R.string.team_missed_call_with_voicemail_number, phoneNumber);
                }
            } else {
                text = getResources().getString(R.string.team_missed_call_with_voicemail_from_private_number);
            }
        } else {
            if (Utils.isNotEmpty(phoneNumber)) {
                if (Utils.isNotEmpty(name)) {
                    text = getResources().getString(R.string.team_missed_call_from_number_with_name, name, phoneNumber);
                } else {
                    text = getResources().getString(R.string.team_missed_call_from_number, phoneNumber);
                }
            } else {
                text = getResources().getString(R.string.team_missed_call_from_private_number);
            }
        }
        L.v("has voicemail: {0}, number: {1}, text: {2}", hasVoiceMail(), phoneNumber, text);

        // Update the marked as handled icons only
        updateMarkedAsHandledIconState(false);

        // Display the actual text
        txtHead.setText(text);
        // Runs after setText so that phone numbers in the headline become tappable links.
        Linkify.addLinks(txtHead, Linkify.PHONE_NUMBERS);

        // Display the time this message was send
        sendTimeDate.setTime(message.getSendTime());
        // Formats with the application's day-month-hour-minute formatter, then resets the shared
        // Date to 0 so it holds no message's time between binds.
        txtDateTime.setText(TeamUpApplication.get(getContext()).formatterDayMonthHourMinute.format(sendTimeDate));
        sendTimeDate.setTime(0L);

    }

    /**
     * Visibility changes only when it differs, and a null header is shown as empty text.
     */
    @Override
    public void showHeader(String header) {
        if (headerContainer.getVisibility() == GONE) {
            headerContainer.setVisibility(VISIBLE);
        }

        headerText.setText(Utils.valueOrDefault(header, ""));
    }

    @Override
    public void hideHeader() {
        if (headerContainer.getVisibility() != GONE) {
            headerContainer.setVisibility(GONE);
        }
    }

    /**
     * Stores the flag and refreshes the handled controls without a spinner, which also clears a
     * spinner started by a click unless a local update is still pending.
     */
    public void setCallHandledByLoggedInUser(boolean userHandledCall) {
        this.handledByLoggedInUser = userHandledCall;
        updateMarkedAsHandledIconState(false);
    }

    /**
     * True only for a bound message with a non-empty voicemail URL; it governs both the headline
     * wording and whether the voicemail control shows.
     */
    public boolean hasVoiceMail() {
        return message != null && Utils.isNotEmpty(message.getVoicemailUrl());
    }

    public boolean canBeMarkedAsHandled() {
        return message != null && CallEventTeamMessage.canBeMarkedAsHandled(message);
    }

    /**
     * Without voicemail the icon and its spinner are both hidden and the stored state is left
     * unchanged. With voicemail, PLAYING shows a stop icon, LOADING a spinner, and IDLE or null a
     * play icon, and the new state is stored.
     */
    public void setVoiceMailIconState(VoiceMailIconState newIconState) {
        L.v("hasVoiceMail: {0}, currentState: {1}, newState: {2}, message: {3}", hasVoiceMail(),
                lastVoiceMailIconState, newIconState, message);

        if (!hasVoiceMail()) {
            imgVoiceMail.setVisibility(GONE);
            progressVoiceMail.setVisibility(GONE);
        } else {
            if (VoiceMailIconState.PLAYING.equals(newIconState)) {
                // Is currently playing VoiceMail, show a stop icon.
                imgVoiceMail.setImageResource(R.drawable.ic_stop_voicemail);
                imgVoiceMail.setVisibility(VISIBLE);
                progressVoiceMail.setVisibility(GONE);
            } else if (VoiceMailIconState.LOADING.equals(newIconState)) {
                // while we wait, show a progress indicator.
                imgVoiceMail.setVisibility(GONE);
                progressVoiceMail.setVisibility(VISIBLE);
            } else {
                // default to a play icon.
                imgVoiceMail.setImageResource(R.drawable.ic_play_voicemail);
                imgVoiceMail.setVisibility(VISIBLE);
                progressVoiceMail.setVisibility(GONE);
            }
            lastVoiceMailIconState = newIconState;
        }
    }

    /**
     * Cases are checked in order and the first match wins: no message hides everything; a pending
     * local update or a requested spinner shows the spinner with loading text; a call that cannot
     * be handled hides everything; otherwise the icon shows with handled-by text. A requested
     * spinner therefore wins even for a call that cannot be marked.
     */
    public void updateMarkedAsHandledIconState(boolean showLoadingSpinner) {
        boolean callCanBeHandled      = canBeMarkedAsHandled();
        boolean localUpdatePending    = message != null && message.getMarkedAsHandledUpdate() != null;
        boolean remoteUpdateCompleted = message != null && CallEventTeamMessage.isMissedCallHandled(message);

        if (message == null) {
            // The message is null, should never happen but safeguard anyway.
            txtHandledBy.setVisibility(GONE);
            imgMarkAsHandled.setVisibility(GONE);
            progressMarkAsHandled.setVisibility(GONE);
        } else if (localUpdatePending || showLoadingSpinner) {
            // waiting for local update to succeed or error.
            txtHandledBy.setVisibility(VISIBLE);
            imgMarkAsHandled.setVisibility(GONE);
            progressMarkAsHandled.setVisibility(VISIBLE);
            txtHandledBy.setText(R.string.loading);
        } else if (!callCanBeHandled) {
            // The missed call cannot be marked as handled.
            txtHandledBy.setVisibility(GONE);
            imgMarkAsHandled.setVisibility(GONE);
            progressMarkAsHandled.setVisibility(GONE);
        } else {
            // Call can be handled, either by this (handledByLoggedInUser == true) or another user
            txtHandledBy.setVisibility(VISIBLE);
            imgMarkAsHandled.setVisibility(VISIBLE);
            progressMarkAsHandled.setVisibility(GONE);

            if (remoteUpdateCompleted) {
                // The handler is named by callee name, else phone number, else id, else the
                // unknown-user string.
                String handledByUserName
                        = Utils.isNotEmpty(message.getCalleeName()) ? message.getCalleeName()
                        : Utils.isNotEmpty(message.getCalleePhoneNumber()) ? message.getCalleePhoneNumber()
                        : Utils.isNotEmpty(message.getCalleeId()) ? message.getCalleeId()
                        : getContext().getString(R.string.unknown_user);

                txtHandledBy.setText(getContext().getString(R.string.handled_by_username, handledByUserName));
                imgMarkAsHandled.setImageResource(R.drawable.ic_done_tu_java_24dp);
            } else {
                txtHandledBy.setText(R.string.handled_by_nobody);
                imgMarkAsHandled.setImageResource(R.drawable.ic_done_tu_copper_canyon_24dp);
            }
        }
    }

    /**
     * Post on the event bus to toggle the marked as handled state of a missed call.
     */
    public static class ToggleMarkMissedCallAsHandled {
        /**
         * Message UUID and the desired state: true marks the call handled, false undoes it.
         */
        public final String messageId;
        public final boolean markedAsHandled;

        /**
         * Package-private, so only classes in this package can create these events.
         */
        ToggleMarkMissedCallAsHandled(String messageId, boolean markedAsHandled) {
            this.messageId = messageId;
            this.markedAsHandled = markedAsHandled;
        }

        @Override
        public String toString() {
            return "ToggleMarkAsHandled{" +
                    "messageId='" + messageId + '\'' +
                    ", markedAsHandled=" + markedAsHandled +
                    '}';
        }
    }

    /**
     * Indicates that the user requested to start VoiceMail playback.
     */
    public static class StartVoiceMailPlayback {
        /**
         * UUID and voicemail URL of the message whose play icon was clicked.
         */
        public final String messageUuid;
        public final String voiceMailUrl;

        StartVoiceMailPlayback(String messageUuid, String voiceMailUrl) {
            this.messageUuid = messageUuid;
            this.voiceMailUrl = voiceMailUrl;
        }

        StartVoiceMailPlayback(Message message) {
            this(message.getUuid(), message.getVoicemailUrl());
        }

        @Override
        public String toString() {
            return "StartVoiceMailPlayback{" +
                    "messageUuid='" + messageUuid + '\'' +
                    ", voiceMailUrl='" + voiceMailUrl + '\'' +
                    '}';
        }
    }

    /**
     * Indicate that the user requested to stop VoiceMail playback.
     */
    public static class StopVoiceMailPlayback {
        /**
         * Stop requests carry only the message UUID, with no URL.
         */
        final String messageUuid;

        StopVoiceMailPlayback(String messageUuid) {
            this.messageUuid = messageUuid;
        }

        StopVoiceMailPlayback(Message message) {
            this(message.getUuid());
        }

        @Override
        public String toString() {
            return "StopVoiceMailPlayback{" +
                    "messageUuid='" + messageUuid + '\'' +
                    '}';
        }
    }
}

/*
 * Shows one chat message on the left side of the timeline, with the sender's avatar, name, send
 * time and body, plus an optional header. MessageAdapter drives it through the BindMessage
 * interface. bind fills the views from a Message, or fills placeholders when the message is null,
 * and showHeader and hideHeader toggle the header container. Both constructors call init, which
 * inflates the layout and looks up every child view before any binding happens.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.model.Availability;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.Reachability;
import com.velrovia.teamup.util.Utils;

import java.util.Date;

/**
 * @see MessageAdapter
 */
public class LeftChatBalloonView extends LinearLayout implements MessageAdapter.BindMessage {

    /**
     * This single static Date is reused by every balloon for formatting. bind sets it to the send
     * time, formats it, and resets it to 0.
     */
    private final static Date sendTimeDate = new Date();

    private TeamUpAvatarView imgAvatar;
    private TextView txtUser, txtDateTime, txtMessage, headerText;
    private RelativeLayout headerContainer;

    public LeftChatBalloonView(Context context) {
        super(context);
        init();
    }

    public LeftChatBalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The layout is inflated into this view first, because the findViewById calls that follow only
     * find children that are already attached.
     */
    protected void init() {
        inflate(getContext(), R.layout.message_list_entry_left, this);

        setOrientation(VERTICAL);
        setBackgroundResource(R.color.tu_albescent_white);
        setWeightSum(3);

        imgAvatar = findViewById(R.id.img_avatar);
        imgAvatar.setBackgroundColor(getResources().getColor(R.color.tu_albescent_white));

        txtUser     = findViewById(R.id.txt_user);
        txtDateTime = findViewById(R.id.txt_date_time);
        txtMessage  = findViewById(R.id.txt_message);

        headerContainer = findViewById(R.id.header_container);
        headerText = findViewById(R.id.header_text);
    }

    @Override
    public void showHeader(String text) {
        // Visibility is changed only when it differs, and a null header text is shown as an empty
        // string.
        if (headerContainer.getVisibility() == GONE) {
            headerContainer.setVisibility(View.VISIBLE);
        }

        headerText.setText(Utils.valueOrDefault(text, ""));
    }

    @Override
    public void hideHeader() {
        if (headerContainer.getVisibility() != GONE) {
            headerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(Message message) {
        // A null message shows the no-avatar drawable, UNKNOWN availability and reachability, and
        // unknown texts, so a recycled balloon shows no stale data.
        if (message != null) {
            String name = message.getChatSenderFullName();
            txtUser.setText(Utils.valueOrDefault(name, getContext().getString(R.string.unknown_user)));

            // The application object loads the sender's small avatar, looked up by chat sender id,
            // into imgAvatar.
            TeamUpApplication.get(getContext()).getSmallAvatar(message.getChatSenderId(), true, imgAvatar);

            imgAvatar.setReachability(message.getSenderReachability(), true);

            txtMessage.setText(Utils.valueOrDefault(message.getBody(), getContext().getString(R.string.unknown)));
            // Linkify runs after setText because it scans the text currently set, and it turns web
            // URLs in the body into clickable links.
            Linkify.addLinks(txtMessage, Linkify.WEB_URLS);

            sendTimeDate.setTime(message.getSendTime());
            // A message sent today shows only hour and minute; an older message also shows day and
            // month.
            if (Utils.isToday(sendTimeDate)) {
                txtDateTime.setText(TeamUpApplication.get(getContext()).formatterHourMinute.format(sendTimeDate));
            } else {
                txtDateTime.setText(TeamUpApplication.get(getContext()).formatterDayMonthHourMinute.format(sendTimeDate));
            }
            sendTimeDate.setTime(0);
        } else {
            imgAvatar.setAvatar(R.drawable.ic_no_avatar);
            imgAvatar.setAvailability(Availability.UNKNOWN, false);
            imgAvatar.setReachability(Reachability.UNKNOWN, false);

            txtDateTime.setText(R.string.unknown);
            txtMessage.setText(R.string.unknown);
            txtUser.setText(R.string.unknown_user);
        }
    }
}

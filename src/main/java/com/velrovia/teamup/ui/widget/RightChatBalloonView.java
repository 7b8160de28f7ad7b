/*
 * Binds one chat message of the logged-in user into a right-hand balloon: the body with web links
 * made clickable and the send time, short for today and with day and month otherwise. The adapter
 * calls showHeader or hideHeader alongside bind to toggle the header above the balloon. All
 * balloons share one static Date for formatting.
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
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.util.Utils;

import java.util.Date;

/**
 * Balloon for a chat message of the logged-in user, on the right and without avatar or name. The
 * twin of {@link LeftChatBalloonView}.
 *
 * @see MessageAdapter
 */
public class RightChatBalloonView extends LinearLayout implements MessageAdapter.BindMessage {

    /**
     * Reused by every balloon for each bind instead of allocating a Date; bind sets it to the send
     * time and resets it to 0 afterwards.
     */
    private final static Date sendTimeDate = new Date();

    private TextView txtDateTime, txtMessage, headerText;
    private RelativeLayout headerContainer;

    public RightChatBalloonView(Context context) {
        super(context);
        init();
    }

    public RightChatBalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.message_list_entry_right, this);

        setOrientation(VERTICAL);
        setBackgroundResource(R.color.tu_albescent_white);

        txtDateTime = findViewById(R.id.txt_date_time);
        txtMessage  = findViewById(R.id.txt_message);

        headerContainer = findViewById(R.id.header_container);
        headerText = findViewById(R.id.header_text);
    }

    @Override
    public void showHeader(String text) {
        if (headerContainer.getVisibility() == GONE) {
            headerContainer.setVisibility(View.VISIBLE);
        }

        // A null header text shows as an empty header rather than failing.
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
        if (message != null) {
            txtMessage.setText(Utils.valueOrDefault(message.getBody(), getContext().getString(R.string.unknown)));
            // Runs after setText because Linkify scans the text already in the view; only web URLs
            // become links.
            Linkify.addLinks(txtMessage, Linkify.WEB_URLS);

            sendTimeDate.setTime(message.getSendTime());
            // A message sent today shows just hour and minute; one from an earlier day also gets
            // its day and month.
            if (Utils.isToday(sendTimeDate)) {
                txtDateTime.setText(TeamUpApplication.get(getContext()).formatterHourMinute.format(sendTimeDate));
            } else {
                txtDateTime.setText(TeamUpApplication.get(getContext()).formatterDayMonthHourMinute.format(sendTimeDate));
            }
            sendTimeDate.setTime(0);
        } else {
            // A null message shows the unknown string in both fields and leaves the header as it
            // was.
            txtDateTime.setText(R.string.unknown);
            txtMessage.setText(R.string.unknown);
        }
    }
}

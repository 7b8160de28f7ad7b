/*
 * Card view for a new-report message: init inflates the layout, finds its text views and makes the
 * whole card clickable, and bind fills the card from a message and keeps its client. The click
 * reads that stored client, so it always acts on the message bound last, and it opens the client
 * details screen on its reports tab. The adapter calls showHeader or hideHeader to show or hide
 * the group header above the card.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.message.NewReportMessage;
import com.velrovia.teamup.ui.activity.ClientDetailsActivity;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;

import java.util.Date;

/**
 * Card for a "new report" message: for which client a report was written, and when. Tapping it
 * opens that client on its reports tab; a message whose client is not known locally opens
 * nothing.
 *
 * @see MessageAdapter
 */
public class NewReportMessageView extends LinearLayout implements MessageAdapter.BindMessage {

    /**
     * One Date shared by every instance of this card, so each bind formats without allocating;
     * bind sets it to the send time and clears it right after formatting.
     */
    private static final Date sendTimeDate = new Date();

    private RelativeLayout headerContainer;
    private TextView headerText;
    private TextView txtHead;
    private TextView txtDateTime;

    /**
     * The client of the bound message, or null.
     */
    private Client client;

    public NewReportMessageView(Context context) {
        super(context);
        init();
    }

    public NewReportMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors call this first; the view fields stay null until it has run.
     */
    protected void init() {
        inflate(getContext(), R.layout.new_report_message_view, this);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(android.R.color.transparent);

        // Same padding as the other message cards: 16dp horizontal, 4dp vertical.
        final int paddingHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        final int paddingVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        headerContainer = findViewById(R.id.header_container);
        headerText = findViewById(R.id.header_text);

        txtHead = findViewById(R.id.text_head);
        txtDateTime = findViewById(R.id.text_sub);

        // The listener is set once, but it reads the client field only at click time.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openClientReports();
            }
        });
    }

    @Override
    public void bind(Message message) {
        // MessageListLoader hands every new-report message over as a NewReportMessage with its
        // client looked up.
        client = message instanceof NewReportMessage ? ((NewReportMessage) message).getClient() : null;

        // A null message shows the unknown text in both lines and leaves client null, so tapping
        // the card does nothing.
        if (message != null) {
            if (client != null) {
                txtHead.setText(getResources().getString(R.string.new_report_for_client, client.getFullName()));
            } else {
                txtHead.setText(R.string.new_report);
            }

            // Date.setTime takes milliseconds since the epoch, so the send time is used as such.
            sendTimeDate.setTime(message.getSendTime());
            txtDateTime.setText(TeamUpApplication.get(getContext()).formatterDayMonthHourMinute.format(sendTimeDate));
            sendTimeDate.setTime(0);
        } else {
            txtHead.setText(R.string.unknown);
            txtDateTime.setText(R.string.unknown);
        }
    }

    @Override
    public void showHeader(String header) {
        if (headerContainer.getVisibility() == View.GONE) {
            headerContainer.setVisibility(View.VISIBLE);
        }

        // A null header is shown as empty text.
        headerText.setText(Utils.valueOrDefault(header, ""));
    }

    @Override
    public void hideHeader() {
        if (headerContainer.getVisibility() != View.GONE) {
            headerContainer.setVisibility(View.GONE);
        }
    }

    private void openClientReports() {
        // A client without a uuid cannot be passed as the local id, so it is treated like a
        // missing client.
        if (client == null || client.getUuid() == null) {
            L.d("No client known for this report message");
            return;
        }

        Intent intent = new Intent(getContext(), ClientDetailsActivity.class);
        intent.putExtra(ClientDetailsActivity.CLIENT_LOCAL_ID, client.getUuid());
        intent.putExtra(ClientDetailsActivity.START_REPORT_TAB, true);
        getContext().startActivity(intent);
    }
}

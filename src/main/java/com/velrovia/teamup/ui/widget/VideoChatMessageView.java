/*
 * Renders one video chat message as a list row showing who started the call and when, with an
 * optional header, and opens the call's link when its video icon is tapped. The adapter drives it
 * through the BindMessage methods. bind stores the message in a field that the click path reads
 * later, so a tap before any bind passes null to VideoChatMessage.getUrl. startVideoChat tries the
 * URL first, then one browser package, then that browser's store page, and shows a toast or dialog
 * at each failure.
 */
package com.velrovia.teamup.ui.widget;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.message.VideoChatMessage;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;

import java.util.Date;

public class VideoChatMessageView extends LinearLayout implements MessageAdapter.BindMessage {

    /**
     * Every instance shares this one Date: bind sets it to the message time, formats it, then sets
     * it back to 0, so no Date is allocated per bind.
     */
    private static final Date sendTimeDate = new Date();

    private RelativeLayout headerContainer;
    private TextView headerText;
    private TextView txtHead;
    private TextView txtDateTime;
    private Message videoChatMessage;

    public VideoChatMessageView(Context context) {
        super(context);
        init();
    }

    public VideoChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors call this; the layout is inflated into this view before any lookup, so
     * every findViewById below depends on ids in video_chat_message.
     */
    protected void init() {
        // TODO abstract the view that is put in a "card"?
        inflate(getContext(), R.layout.video_chat_message, this);

        // internal card layout
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(android.R.color.transparent);

        // padding of the whole unit
        final int paddingHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        final int paddingVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        // header
        headerContainer = findViewById(R.id.header_container);
        headerText = findViewById(R.id.header_text);

        // normal content value
        txtHead = findViewById(R.id.text_head);
        txtDateTime = findViewById(R.id.text_sub);

        findViewById(R.id.img_video_chat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoChat();
            }
        });
    }

    @Override
    public void bind(Message message) {
        // Kept for startVideoChat; a null message fills both texts with the unknown string
        // instead.
        videoChatMessage = message;

        if (videoChatMessage != null) {
            String from = Utils.valueOrDefault(videoChatMessage.getSmsForwarderSenderFullName(), videoChatMessage.getChatSenderFullName());

            // Without a forwarder or sender name, the unknown_user string fills the same "started by" text.
            if (from != null)
            {
                 // the original sender of a forwarded message, else the member who started it
                 txtHead.setText(getResources().getString(R.string.video_chat_started_by, from));
            }
            else {
                txtHead.setText(getResources().getString(R.string.video_chat_started_by, getContext().getString(R.string.unknown_user)));
            }

            // Time
            sendTimeDate.setTime(videoChatMessage.getSendTime());
            txtDateTime.setText(TeamUpApplication.get(getContext()).formatterDayMonthHourMinute.format(sendTimeDate));
            // Resets the shared Date so it keeps no message time between binds.
            sendTimeDate.setTime(0);
        }
        else {
            txtHead.setText(R.string.unknown);
            txtDateTime.setText(R.string.unknown);
        }
    }

    @Override
    public void showHeader(String header) {
        // Only a GONE container is made visible; an INVISIBLE one keeps that state and stays
        // hidden.
        if(headerContainer.getVisibility() == View.GONE) {
            headerContainer.setVisibility(View.VISIBLE);
        }

        // A null header is shown as empty text.
        headerText.setText(Utils.valueOrDefault(header, ""));
    }

    @Override
    public void hideHeader() {
        if(headerContainer.getVisibility() != View.GONE) {
            headerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the video chat in the browser.
     */
    public void startVideoChat() {

        Uri uri;
        try {
            // A failure inside getUrl, or a null result that makes toString throw on the next
            // line, ends here with a toast and no intent.
            uri = VideoChatMessage.getUrl(getContext(), videoChatMessage);
            L.v("video chat uri: " + uri.toString());
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.video_chat_no_valid_uri_in_config, Toast.LENGTH_LONG).show();
            return;
        }

        Intent chrome = new Intent(Intent.ACTION_VIEW, uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pinning the package means the link opens only in that one browser. If it is not
        // installed, startActivity throws ActivityNotFoundException and the dialog below offers
        // its store page instead of any other browser.
        chrome.setPackage("com.android.chrome");

        try {
            getContext().startActivity(chrome);
        } catch (ActivityNotFoundException ex) {
            new AlertDialog.Builder(getContext())
                .setTitle(R.string.video_chat_not_started)
                .setMessage(R.string.video_chat_not_started_explanation)
                .setPositiveButton(R.string.open_in_play_store, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {

                        final Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            // A failure to open the store page only shows a toast; the dialog is
                            // dismissed in either case.
                            getContext().startActivity(updateIntent);
                        } catch (Exception e2) {
                            Toast.makeText(getContext(), R.string.could_not_find_play_store, Toast.LENGTH_LONG).show();
                        }

                        dialog.dismiss();
                    }
                })
                .show();
        }
    }

}

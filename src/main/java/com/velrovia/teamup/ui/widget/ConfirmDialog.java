/*
 * Shows a yes/no dialog with a message and two buttons, all given as string resource ids, and
 * posts a caller-supplied event on the shared bus only when the user confirms. The constructor
 * stores the context and ids and rejects a null event. show() then builds a plain Dialog from that
 * context each time it is called, and Cancel just dismisses it.
 */
package com.velrovia.teamup.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velrovia.teamup.R;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.util.L;

/**
 * Implementation for simple Confirmation dialogs.
 */
public class ConfirmDialog extends DialogFragment {
    /**
     * Button labels used by the three-argument constructor.
     */
    public static final int DEFAULT_CONFIRM_ID = R.string.ok;
    public static final int DEFAULT_CANCEL_ID = R.string.cancel;

    /**
     * show() needs this both to build the Dialog and to resolve the string ids.
     */
    private final Context context;
    private final Integer messageId;
    private final Integer confirmId;
    private final Integer cancelId;
    private final Object eventToPost;

    public ConfirmDialog() {
        this(null, 0, null);
    }

    @SuppressLint("ValidFragment")
    public ConfirmDialog(Context context, int messageId, Object eventToPost) throws NullPointerException {
        this(context, messageId, DEFAULT_CONFIRM_ID, DEFAULT_CANCEL_ID, eventToPost);
    }

    @SuppressLint("ValidFragment")
    public ConfirmDialog(Context context, int messageId, int confirmId, int cancelId, Object eventToPost) throws NullPointerException {
        this.context = context;
        this.messageId = messageId;
        this.confirmId = confirmId;
        this.cancelId = cancelId;
        this.eventToPost = eventToPost;

        // The fields are assigned before this check, but the constructor still throws, so no
        // dialog object results for a null event.
        if (eventToPost == null) {
            L.e("eventToPost == null, throwing an exception");
            throw new NullPointerException("'eventToPost' cannot be null");
        }
    }

    public void show() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);

        TextView messageText = dialog.findViewById(R.id.txt_message);
        Button btnCancel  = dialog.findViewById(R.id.btn_cancel);
        Button btnConfirm = dialog.findViewById(R.id.btn_confirm);

        // Ids are resolved only here, so they must be valid string resources for the stored
        // context.
        messageText.setText(context.getString(messageId));
        btnCancel.setText(context.getString(cancelId));
        btnConfirm.setText(context.getString(confirmId));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d("cancelled, will NOT post {0} on the event-bus", eventToPost.getClass().getName());
                dialog.dismiss();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored event object is posted as is, and the dialog then closes.
                L.d("confirmed, posting {0} on the event-bus", eventToPost.getClass().getName());
                BusProvider.getBus().post(eventToPost);

                dialog.dismiss();
            }
        });

        dialog.show();
    }
}

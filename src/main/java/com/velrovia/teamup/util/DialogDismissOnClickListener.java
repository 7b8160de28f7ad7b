/*
 * Dialog click listener that dismisses the dialog whichever button was pressed.
 */
package com.velrovia.teamup.util;

import android.content.DialogInterface;

public class DialogDismissOnClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}

package com.velrovia.teamup.event;

import android.app.Activity;

import com.velrovia.teamup.ui.widget.TeamUpStyle;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * A crouton (short message) to be shown by the activity in the foreground. Without a style it is
 * shown as information.
 */
public class CroutonEvent {

    private final Style style;

    private final int textResId;

    public CroutonEvent(int textResId) {
        this(TeamUpStyle.INFO, textResId);
    }

    public CroutonEvent(Style style, int textResId) {
        this.style = style;
        this.textResId = textResId;
    }

    /**
     * Shows the crouton in the activity's view group with the given id.
     */
    public void show(Activity activity, int viewGroupResId) {
        Crouton.makeText(activity, textResId, style, viewGroupResId).show();
    }
}

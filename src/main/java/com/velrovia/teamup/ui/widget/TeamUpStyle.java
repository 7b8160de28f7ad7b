/*
 * Holds shared Crouton styles, each built once with only a background color, plus three aliases
 * that name them by purpose.
 */
package com.velrovia.teamup.ui.widget;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Crouton styles used in the app.
 *
 */
public final class TeamUpStyle {

    /**
     * Private, so the class is used only through its static constants.
     */
    private TeamUpStyle() {
    }

    public static final Style JAVA = new Style.Builder().setBackgroundColorValue(0xFF1DC8B6)
            .build();
    public static final Style SANDY_BROWN = new Style.Builder().setBackgroundColorValue(
            0xFFF5A962).build();
    public static final Style COPPER_CANYON = new Style.Builder().setBackgroundColorValue(
            0xFF833C11).build();
    public static final Style JANNA = new Style.Builder().setBackgroundColorValue(0xFFF5E6D8)
            .build();
    public static final Style JANNA_DARKER = new Style.Builder()
            .setBackgroundColorValue(0xFFECD6C0).build();
    public static final Style FOGGY_GRAY = new Style.Builder().setBackgroundColorValue(0xFFC8C8B4)
            .build();
    public static final Style MOJO = new Style.Builder().setBackgroundColorValue(0xFFC85A3C)
            .build();
    public static final Style BRIDAL_HEATH = new Style.Builder().setBackgroundColorValue(0xFFFFFAF0).build();

    /**
     * The aliases refer to the same Style objects, so WARN == MOJO and CONFIRM == INFO == JAVA by
     * reference, and changing a base constant changes its aliases too.
     */
    public static final Style WARN = MOJO;
    public static final Style INFO = JAVA;
    public static final Style CONFIRM = INFO;

}

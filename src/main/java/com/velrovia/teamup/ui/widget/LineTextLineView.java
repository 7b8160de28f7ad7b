/*
 * Shows a text between two line views, with an optional header container above them, all inflated
 * from line_text_line. init sets a vertical orientation, a transparent background and 16dp
 * horizontal padding, then gives both lines and the text the copper canyon color. setColor and
 * setColorResource recolor both lines and the text together. The getters expose the child views
 * for further styling.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.util.Utils;

/**
 * A view that renders a line - text - line combination.
 */
public class LineTextLineView extends LinearLayout {

    private View leftLine, rightLine;
    private TextView text, headerText;
    private RelativeLayout headerContainer;

    public LineTextLineView(Context context) {
        super(context);
        init();
    }

    public LineTextLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.line_text_line, this);

        setOrientation(VERTICAL);

        setBackgroundResource(android.R.color.transparent);

        // 16dp is converted to pixels with the display density and truncated by the cast; for
        // example, a density of 2.0 gives 32px on the left and the right.
        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);

        leftLine  = findViewById(R.id.left_line);
        rightLine = findViewById(R.id.right_line);
        text = findViewById(R.id.text);

        headerContainer = findViewById(R.id.header_container);
        headerText = findViewById(R.id.header_text);

        // This call must come after the lookups above, because setColorResource writes to
        // leftLine, rightLine and text.
        setColorResource(R.color.tu_copper_canyon);
    }

    /**
     * Visibility is changed only when it differs, and a null header text becomes an empty string.
     */
    public void showHeader(String text) {
        if (headerContainer.getVisibility() == GONE) {
            headerContainer.setVisibility(View.VISIBLE);
        }

        headerText.setText(Utils.valueOrDefault(text, ""));
    }

    public void hideHeader() {
        if (headerContainer.getVisibility() != GONE) {
            headerContainer.setVisibility(View.GONE);
        }
    }

    public void setText(CharSequence s) {
        text.setText(s);
    }

    /**
     * color is a resolved ARGB value, not a resource id; the lines get it as their background and
     * the text as its text color.
     */
    public void setColor(int color) {
        leftLine.setBackgroundColor(color);
        rightLine.setBackgroundColor(color);

        text.setTextColor(color);
    }

    /**
     * The resource id is resolved to a color value first, and then applied the same way as in
     * setColor.
     */
    public void setColorResource(int resId) {
        int color = getResources().getColor(resId);

        leftLine.setBackgroundColor(color);
        rightLine.setBackgroundColor(color);

        text.setTextColor(color);
    }

    public View getLeftLine() {
        return leftLine;
    }

    public View getRightLine() {
        return rightLine;
    }

    public TextView getText() {
        return text;
    }
}

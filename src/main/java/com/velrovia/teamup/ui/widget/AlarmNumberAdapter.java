/*
 * Shows alarm numbers as a plain list of names, one Android built-in single-text row per item,
 * with headers disabled. newView inflates the row and stores a holder in its tag; bindView reads
 * that holder back and writes the alarm number's name into it.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrovia.teamup.model.AlarmNumber;

public class AlarmNumberAdapter extends ModelListAdapter<AlarmNumber> {

    public AlarmNumberAdapter(Context context) {
        super(context);

        // With headers off, bindView here ignores its showHeader argument.
        setHeadersEnabled(false);
    }

    @Override
    public View newView(int position, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(android.R.layout.simple_list_item_1, null);
        ViewHolder viewHolder = new ViewHolder(view);

        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void bindView(int position, AlarmNumber alarmNumber, boolean showHeader, View view) {

        ViewHolder viewHolder = (ViewHolder)view.getTag();

        viewHolder.text1.setText(alarmNumber.getName());
    }

    private static class ViewHolder {
        public final TextView text1;

        public ViewHolder(View view) {
            text1 = view.findViewById(android.R.id.text1);
            // Long names end with an ellipsis after three lines.
            text1.setEllipsize(TextUtils.TruncateAt.END);
            text1.setMaxLines(3);
        }
    }
}

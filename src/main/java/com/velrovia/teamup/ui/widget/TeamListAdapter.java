/*
 * Lists teams sorted by name for a Spinner and shows each team's name in both the closed spinner
 * and its dropdown. Both paths inflate a layout, tag it with a ViewHolder that finds
 * android.R.id.text1, and bind the team name into it, so both layouts must contain that id.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velrovia.teamup.R;
import com.velrovia.teamup.model.Team;

public class TeamListAdapter extends ModelListAdapter<Team> implements SpinnerAdapter {

    static class ViewHolder {
        final TextView txtName;

        ViewHolder(View view) {
            txtName = view.findViewById(android.R.id.text1);
        }
    }

    public TeamListAdapter(Context context) {
        super(context, Team.Sort.NAME);

        setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View newView(int position, LayoutInflater inflater, ViewGroup parent) {
        // The closed spinner row uses the app's own layout, while getDropDownView builds dropdown
        // rows from the framework layout.
        View view = inflater.inflate(R.layout.simple_spinner_item, parent, false);

        view.setTag(new ViewHolder(view));

        return view;
    }

    @Override
    public void bindView(int position, Team model, boolean newHeader, View view) {
        ((ViewHolder) view.getTag()).txtName.setText(model.getName());
    }

    /**
     * Reuses convertView when one is given, inflates a dropdown row only when it is null, and then
     * binds the item at this position.
     */
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = newDropdownView(position, LayoutInflater.from(getContext()), parent);
        }

        bindDropdownView(position, getItem(position), convertView);

        return convertView;
    }

    public View newDropdownView(int position, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        view.setTag(new ViewHolder(view));

        return view;
    }

    public void bindDropdownView(int position, Team model, View view) {
        ((ViewHolder) view.getTag()).txtName.setText(model.getName());
    }
}

/*
 * Renders each User as a list row with an alternating background, a name, an avatar and an
 * optional group header. The avatar border reflects the user's availability sense state, and its
 * badge reflects the user's reachability within the team given through setTeamId, so that id has
 * to be set before rows are bound to get team-specific badges. newView tags each row with a
 * ViewHolder, and bindView reads it back.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.model.Availability;
import com.velrovia.teamup.model.Reachability;
import com.velrovia.teamup.model.SenseState;
import com.velrovia.teamup.model.User;

public class UserAdapter extends ModelListAdapter<User> {

    static class ViewHolder {

        final LinearLayout headerContainer;
        final TextView headerText;
        final TeamUpAvatarView avatar;
        final TextView txtName;

        ViewHolder(View view) {
            headerContainer = view.findViewById(R.id.header_container);
            headerText = view.findViewById(R.id.header_text);
            avatar = view.findViewById(R.id.img_avatar);
            txtName = view.findViewById(R.id.txt_name);
        }
    }

    /**
     * Null until setTeamId is called; bindView passes it unchanged to getReachabilityForTeam.
     */
    private String teamId;
    private TeamUpApplication application;

    public UserAdapter(Context context, User.Sort sort) {
        super(context, sort);

        // The application object comes from the application context, so this field holds no
        // reference to an activity.
        this.application = (TeamUpApplication) context.getApplicationContext();
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    @Override
    public View newView(int position, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.user_list_entry, parent, false);
        view.setTag(new ViewHolder(view));

        return view;
    }

    @Override
    public void bindView(int position, User user, boolean newHeader, View view) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Same parity scheme as the task rows: odd positions get the bridal-heath-first background
        // and even positions the white-first one.
        if (position % 2 == 1) {
            view.setBackgroundResource(R.drawable.user_list_entry_bridal_heath_white);
            holder.avatar.setBackgroundColor(getContext().getResources().getColor(R.color.tu_bridal_heath));
        } else {
            view.setBackgroundResource(R.drawable.user_list_entry_white_bridal_heath);
            holder.avatar.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        }

        if (user != null) {
            holder.txtName.setText(user.getFullName());
            holder.avatar.setAvailability(user.getSenseState(SenseState.Type.AVAILABILITY));
            // Reachability is always marked as shared here, so a reachable or second-line result
            // always shows its badge.
            holder.avatar.setReachability(user.getReachabilityForTeam(teamId), true);
        } else {
            // For a null user, availability and reachability are reset to unknown and the name is
            // cleared, so a recycled row does not keep showing the previous user.
            holder.avatar.setAvailability(Availability.UNKNOWN, false);
            holder.avatar.setReachability(Reachability.UNKNOWN, false);
            holder.txtName.setText("");
        }

        final String uuid = user != null ? user.getUuid() : null;
        application.getMediumAvatar(uuid, true, holder.avatar);

        if (newHeader) {
            holder.headerContainer.setVisibility(View.VISIBLE);
            holder.headerText.setText(getHeaderFactory().produce(getContext(), user).getLabel());
        } else {
            holder.headerContainer.setVisibility(View.GONE);
        }
    }
}

/*
 * Renders each Task as a list row with its client's name, avatar, distance and address, the
 * planned visit window, a sync-state indicator, an optional plus/minus action button and a group
 * header when the base adapter flags one. The constructor prepares the icons, the user's position
 * and the date formatters, and bindView reads them for every row. newView attaches a ViewHolder as
 * the row's tag, and bindView expects that tag on every view it receives. Taps on any action
 * button go through one shared internal listener, which reads the row position stored in the
 * button's tag and forwards it to the listener set by the owner.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.model.AbsSynchronizable;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Position;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskAdapter extends ModelListAdapter<Task> {

    /**
     * The four formatters are static, so every TaskAdapter shares them, and each run of the
     * constructor replaces them with fresh instances.
     */
    protected static SimpleDateFormat headerDayFormatter;
    protected static SimpleDateFormat todayTimeFormatter;
    protected static SimpleDateFormat notTodayTimeFormatter;
    protected static SimpleDateFormat creationTimeFormatter;

    /**
     * Receives the list position of the row whose action button was tapped, as read back from the
     * button's tag.
     */
    public static interface ActionButtonClickListener {
        void onActionButtonClick(int position);
    }
    /**
     * Looks up the row's child views once per inflated row, so bindView does not repeat
     * findViewById on each rebind.
     */
    static class ViewHolder {
        final TeamUpAvatarView avatar;
        final TextView txtName;
        final TextView txtDistanceAddress;
        final TextView txtPlannedTime;
        final ImageView actionButton;
        final LinearLayout headerContainer;
        final TextView headerText;
        final LinearLayout syncStatusContainer;
        final ProgressBar syncStatusBusy;
        final TextView syncStatusDone;
        final TextView syncStatusError;
        final FrameLayout contentContainer;

        ViewHolder(View root) {
            headerContainer = root.findViewById(R.id.header_container);
            headerText = root.findViewById(R.id.header_text);
            contentContainer = root.findViewById(R.id.content_container);
            avatar = root.findViewById(R.id.img_avatar);
            actionButton = root.findViewById(R.id.img_action_button);
            txtName = root.findViewById(R.id.txt_name);
            txtDistanceAddress = root.findViewById(R.id.txt_distance_address);
            txtPlannedTime = root.findViewById(R.id.txt_planned_time);
            syncStatusContainer = root.findViewById(R.id.container_sync_status);
            syncStatusBusy = root.findViewById(R.id.sync_status_synchronizing);
            syncStatusDone = root.findViewById(R.id.sync_status_done);
            syncStatusError = root.findViewById(R.id.sync_status_error);
        }
    }

    private final TeamUpApplication application;
    /**
     * The icon bitmaps are decoded once and reused on every row; the constructor sets their bounds
     * because setCompoundDrawables draws with the bounds already on the drawable.
     */
    private final Drawable distanceIcon;
    private final Drawable timeSlotIcon;

    private boolean showActionButton;

    /**
     * Taken once from the application's last known location when the adapter is built; every row's
     * distance is measured from it, and nothing in this class updates it afterwards.
     */
    private Position userPosition;

    private ActionButtonClickListener actionButtonClickListener;

    public TaskAdapter(Context context, Task.Sort sort, boolean showActionButton) {
        super(context, sort);

        this.showActionButton = showActionButton;
        application = TeamUpApplication.get(context);

        userPosition = new Position(application.getLastKnownLocation());

        // Converts 12 dp to pixels for the current screen, e.g. 24 px at a density of 2.0, so both
        // icons keep the same physical size.
        int iconSize =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        distanceIcon = new BitmapDrawable(
                context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_house));
        distanceIcon.setBounds(0, 0, iconSize, iconSize);
        timeSlotIcon = new BitmapDrawable(
                context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_clock));
        timeSlotIcon.setBounds(0, 0, iconSize, iconSize);
        creationTimeFormatter = new SimpleDateFormat("dd-MM-yyyy");
        headerDayFormatter = new SimpleDateFormat("EEEE");
        // These two patterns come from string resources, so they can differ per locale, unlike the
        // two fixed patterns above.
        todayTimeFormatter = new SimpleDateFormat(context.getString(R.string.date_HH_mm));
        notTodayTimeFormatter = new SimpleDateFormat(context.getString(R.string.date_cccccc_d_MMM_HH_MM));
    }

    @Override
    public View newView(int position, LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.task_list_entry, parent, false);
        root.setTag(new ViewHolder(root));
        return root;
    }

    /**
     * Fills a new or recycled row; each visual property is set on both branches of its condition
     * because the row may still carry state from the task it showed before.
     */
    @Override
    public void bindView(int position, Task task, boolean newHeader, View view) {
        ViewHolder holder = (ViewHolder) view.getTag();

        Client client = task.getClient();

        // Alternates row colors by parity: position 3 gets the bridal-heath-to-white background
        // with a bridal heath avatar backing, and position 4 gets the reverse pair.
        if (position % 2 == 1) {
            view.setBackgroundResource(R.drawable.user_list_entry_bridal_heath_white);
            holder.avatar.setBackgroundColor(getContext().getResources().getColor(R.color.tu_bridal_heath));
        } else {
            view.setBackgroundResource(R.drawable.user_list_entry_white_bridal_heath);
            holder.avatar.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        }

        holder.txtDistanceAddress.setCompoundDrawables(distanceIcon, null, null, null);
        Position clientPosition = client.getPosition();

        // Stays empty when either position is missing or the distance is unavailable, and the text
        // then shows only the address.
        String distanceStringProposal = "";
        if (userPosition != null && clientPosition != null) {
            Double distance = userPosition.distance(clientPosition);

            // Distance is treated as kilometres; below 1 it is truncated to tens of metres, e.g.
            // 0.456 gives (int) 45.6 = 45, times 10 = "450 m: ", while 3.14159 gives "3.14 km: "
            // with the default locale's decimal separator.
            if (distance != null && !Double.isNaN(distance)) {
                // Set text to the distance from the location position to the
                // clients position
                if (distance < 1.0)
                    distanceStringProposal =
                            String.valueOf((int) (distance * 100) * 10) + " m: ";
                else
                    distanceStringProposal =
                            String.format("%.2f", distance) + " km: ";
            }
        } else {
            L.d("Position between user and client not calculated. Both are null.");
        }

        // Without an address the text holds only the distance prefix, which may be empty.
        if (client.getAddress() == null) {
            holder.txtDistanceAddress.setText(distanceStringProposal);
        } else {
            holder.txtDistanceAddress
                    .setText(distanceStringProposal
                            + task.getClient().getAddress().toFormattedString(
                                    getContext().getResources()));
        }

        // Set planned time
        Date plannedStart = new Date(task.getPlannedStartVisitTime());
        Date plannedEnd = new Date(task.getPlannedEndVisitTime());
        // When the start falls on today, both ends use todayTimeFormatter; otherwise the start
        // uses the not-today pattern and the end still uses the today pattern.
        if (Utils.isToday(plannedStart)) {
            holder.txtPlannedTime.setText(todayTimeFormatter.format(plannedStart) + " - "
                    + todayTimeFormatter.format(plannedEnd));
        } else {
            holder.txtPlannedTime.setText(
                    notTodayTimeFormatter.format(plannedStart) + " - "
                            + todayTimeFormatter.format(plannedEnd));
        }
        holder.txtPlannedTime.setCompoundDrawables(timeSlotIcon, null, null, null);

        // When the button is disabled the image is also cleared, so a recycled row does not keep
        // the previous task's icon.
        if (task == null || !showActionButton) {
            holder.actionButton.setVisibility(View.GONE);
            holder.actionButton.setImageDrawable(null);
        } else {
            final String assignedTeamMemberUuid = task.getAssignedTeamMember() != null ? task
                    .getAssignedTeamMember().getUuid() : null;
            // Shows minus when the task is assigned to the logged-in user and plus when it is
            // unassigned; when someone else holds it the button is INVISIBLE rather than GONE, so
            // it keeps its space in the row layout.
            if (AbsSynchronizable.equals(assignedTeamMemberUuid, application.getLoggedInUserId())) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setImageResource(R.drawable.ic_minus);
            } else if (task.getAssignedTeamMember() == null) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setImageResource(R.drawable.ic_plus);
            } else {
                holder.actionButton.setVisibility(View.INVISIBLE);
            }
        }

        application.getSmallAvatar(client.getUuid(), false, holder.avatar);

        holder.txtName.setText(client.getFullName());

        // The shared click listener reads this tag, so the tag is refreshed on every bind to match
        // the row's current position.
        holder.actionButton.setOnClickListener(actionButtonInternalClickListener);
        holder.actionButton.setTag(Integer.valueOf(position));

        if (task != null) {
            ISynchronizable.State state = task.getState();
            // A task with no state is shown as up to date.
            if (state == null) {
                state = ISynchronizable.State.UP_TO_DATE;
            }

            switch (state) {
                case UP_TO_DATE:
                    holder.syncStatusBusy.setVisibility(View.GONE);
                    holder.syncStatusDone.setVisibility(View.VISIBLE);
                    holder.syncStatusError.setVisibility(View.GONE);
                    break;
                case HAS_BLOCKING_CHANGES:
                    holder.syncStatusBusy.setVisibility(View.GONE);
                    holder.syncStatusDone.setVisibility(View.GONE);
                    holder.syncStatusError.setVisibility(View.VISIBLE);
                    break;
                case NEW:
                case HAS_UN_SYNCED_CHANGES:
                    holder.syncStatusBusy.setVisibility(View.VISIBLE);
                    holder.syncStatusDone.setVisibility(View.GONE);
                    holder.syncStatusError.setVisibility(View.GONE);
                    break;
            }

            holder.syncStatusContainer.setVisibility(View.VISIBLE);
        } else {
            holder.syncStatusContainer.setVisibility(View.GONE);
            holder.syncStatusBusy.setVisibility(View.GONE);
            holder.syncStatusDone.setVisibility(View.GONE);
            holder.syncStatusError.setVisibility(View.GONE);
        }

        // newHeader comes from the base adapter; the label is produced for this task by the header
        // factory of the currently selected sort option.
        if (newHeader) {
            holder.headerContainer.setVisibility(View.VISIBLE);
            holder.headerText.setText(getCurrentSortOption().getHeaderFactory()
                    .produce(getContext(), task).getLabel());
        } else {
            // Get rid of previous header
            holder.headerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * One listener instance serves every row; taps do nothing while no owner listener is set, and
     * a tag that is not an Integer is caught and logged instead of crashing.
     */
    private View.OnClickListener actionButtonInternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (v != null && actionButtonClickListener != null) {
                    Integer position = (Integer) v.getTag();
                    actionButtonClickListener.onActionButtonClick(position);
                    L.i("Action button on position {0} clicked", position);
                }
            } catch (Exception e) {
                L.e(e,
                        "Internal action button click listener called, but the tag of the view is not an int!" +
                                " We expect the int to be the position in the list");
            }
        }
    };

    /**
     * The internal listener reads this field on each tap, so a change takes effect at once, and
     * null stops forwarding.
     */
    public void setActionButtonClickListener(ActionButtonClickListener listener) {
        actionButtonClickListener = listener;
    }

    public ActionButtonClickListener getActionButtonClickListener() {
        return actionButtonClickListener;
    }
}

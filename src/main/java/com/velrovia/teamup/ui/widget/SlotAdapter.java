package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.model.Slot;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;

import java.util.Date;
import java.util.List;

/**
 * Rows of planned reachability slots: the time span and its reachability. The slots are always
 * sorted by start time, so the first row is the earliest slot, and at most maxRows of them are
 * shown.
 */
public class SlotAdapter extends ModelListAdapter<Slot> {

    static class ViewHolder {
        final TextView txtTime;
        final TextView txtReachability;

        ViewHolder(View view) {
            txtTime = view.findViewById(R.id.txt_slot_time);
            txtReachability = view.findViewById(R.id.txt_slot_reachability);
        }
    }

    private final int maxRows;

    public SlotAdapter(Context context, int maxRows) {
        super(context, Slot.Sort.TIME);
        this.maxRows = maxRows;

        // The rows show their own dates.
        setHeadersEnabled(false);
    }

    /**
     * SlotLoader does not sort, so without a sort option the slots are sorted by start time.
     */
    @Override
    public void setData(List<Slot> data, SortOption<Slot> sortOption) {
        super.setData(data, sortOption != null ? sortOption : Slot.Sort.TIME);
    }

    @Override
    public int getCount() {
        return Math.min(super.getCount(), maxRows);
    }

    @Override
    public View newView(int position, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.slot_list_entry, parent, false);
        view.setTag(new ViewHolder(view));

        return view;
    }

    @Override
    public void bindView(int position, Slot slot, boolean showHeader, View view) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.txtTime.setText(formatTime(slot.getStart()) + " - " + formatTime(slot.getEnd()));
        holder.txtReachability.setText(slot.getReachability().toI18nString(getContext()));
    }

    /**
     * Times of today show only hour and minute; other days also show day and month.
     */
    private String formatTime(long timeMillis) {
        TeamUpApplication application = TeamUpApplication.get(getContext());
        Date date = new Date(timeMillis);
        return Utils.isToday(date)
                ? application.formatterHourMinute.format(date)
                : application.formatterDayMonthHourMinute.format(date);
    }
}

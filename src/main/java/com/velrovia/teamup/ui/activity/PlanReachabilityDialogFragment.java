/*
 * Shows a dialog where the logged-in user plans a slot for a team, from the moment of confirming
 * until a time of day they pick, as reachable, second line or unreachable. Builder packs the type,
 * the initial time and the second-line option into fragment arguments and shows the fragment.
 * onCreate reads and validates these, createView builds the picker and checkbox, and
 * resolveReachability keeps chosenReachability and the toolbar colour in step with the inputs.
 * Confirming builds a Slot, stores it (split at midnight when needed) flagged for upload, and
 * posts SlotCreatedEvent; each dismissal posts a DismissEvent on the bus.
 */
package com.velrovia.teamup.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.SlotCreatedEvent;
import com.velrovia.teamup.model.Reachability;
import com.velrovia.teamup.model.Slot;
import com.velrovia.teamup.util.DialogDismissOnClickListener;
import com.velrovia.teamup.util.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * This class uses the {@link Builder} pattern for providing initialization details.
 */
public class PlanReachabilityDialogFragment extends DialogFragment implements TimePicker.OnTimeChangedListener, CompoundButton.OnCheckedChangeListener{

    /**
     * Argument keys written by Builder.start and read back in onCreate, so both sides must keep
     * using these constants.
     */
    public static final String EXTRA_TEAM_ID = "teamId";
    public static final String EXTRA_REACHABILITY_TYPE = "reachability_kind";
    public static final String EXTRA_TIME_PICKER_INITIAL_HOUR_OF_DAY = "initial_hour_of_day";
    public static final String EXTRA_TIME_PICKER_INITIAL_MINUTE = "initial_minute";
    public static final String EXTRA_SHOW_OPT_SECOND_LINE = "show_opt_second_line";

    /**
     * -1 lies outside the valid hour and minute ranges, so onCreate swaps it for a value taken
     * from the clock.
     */
    public static final int DEFAULT_INITIAL_HOUR_OF_DAY = -1;
    public static final int DEFAULT_INITIAL_MINUTE = -1;
    public static final boolean DEFAULT_SHOW_OPT_SECOND_LINE = true;
    public static final boolean DEFAULT_SECOND_LINE_IS_CHECKED = false;

    /**
     * Keys under which onSaveInstanceState stores the live picker and checkbox values, which
     * createView restores after recreation.
     */
    public static final String SAVED_STATE_HOUR_OF_DAY = "hour_of_day";
    public static final String SAVED_STATE_MINUTE = "minute";
    public static final String SAVED_STATE_SECOND_LINE_CHECKED = "second_line";

    /**
     * REACHABLE is the only type that can offer the second-line checkbox; NOT_REACHABLE always
     * resolves to UNREACHABLE.
     */
    public enum ReachabilityType{
        REACHABLE, NOT_REACHABLE;
    }

    private ReachabilityType type;
    private int initialHourOfDay;
    private int initialMinute;
    private boolean showOptSecondLine;
    private String teamId;
    /**
     * Recomputed by resolveReachability on each checkbox change and read when the slot is
     * scheduled.
     */
    private Reachability chosenReachability;

    // References to views which are updated on user interaction
    private TimePicker timePicker;
    private CheckBox secondLineCheckBox;
    private ImageButton secondLineInfo;
    private Toolbar toolbar;

    public static Builder forReachable(){
        return  new Builder(ReachabilityType.REACHABLE);
    }

    public static Builder forNotReachable(){
        return new Builder(ReachabilityType.NOT_REACHABLE);
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments only exist when the fragment was shown through Builder.start.
        if(args == null){
            throw new RuntimeException("I need some arguments to build up the UI");
        }

        this.type = (ReachabilityType) args.getSerializable(EXTRA_REACHABILITY_TYPE);
        this.initialHourOfDay = args.getInt(EXTRA_TIME_PICKER_INITIAL_HOUR_OF_DAY, DEFAULT_INITIAL_HOUR_OF_DAY);
        this.initialMinute = args.getInt(EXTRA_TIME_PICKER_INITIAL_MINUTE, DEFAULT_INITIAL_MINUTE);
        this.showOptSecondLine = args.getBoolean(EXTRA_SHOW_OPT_SECOND_LINE, DEFAULT_SHOW_OPT_SECOND_LINE);
        this.teamId = args.getString(EXTRA_TEAM_ID);

        // validate the Hour of Day;
        if(initialHourOfDay < 0 || initialHourOfDay > 23){
            // Defaults to one hour past now; Calendar.add rolls the day over, so at 23:40 the hour
            // becomes 0.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            initialHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        }

        // validate Minute
        if(initialMinute < 0 || initialMinute > 59){
            Calendar calendar = Calendar.getInstance();
            // Combined with the hour above, opening at 14:20 with defaults shows 15:20.
            initialMinute = calendar.get(Calendar.MINUTE);
        }
    }

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog owns the custom view, so createView inflates it with a null container.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        View view = createView(getActivity().getLayoutInflater(), null, savedInstanceState);

        builder.setView(view);
        builder.setPositiveButton(R.string.schedule, new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface dialog, int which) {

                // Uses today's date with the picked hour and minute and zeroed seconds, so the
                // slot ends exactly on the minute.
                LocalDateTime end = new LocalDateTime().
                        withHourOfDay(timePicker.getCurrentHour()).
                        withMinuteOfHour(timePicker.getCurrentMinute()).
                        withSecondOfMinute(0).
                        withMillisOfSecond(0);

                // The end time is before current time. this thanks to the fact that the timepicker can
                // only increase in 24 hours time and not 36+ hours.
                if(end.isBefore(new LocalDateTime())){
                    L.v("Slot crossing midnight!");
                    // At 22:00, picking 01:30 first gives today 01:30, which is in the past, so it
                    // becomes tomorrow 01:30.
                    end = end.plusDays(1);
                }

                String userId = TeamUpApplication.get(PlanReachabilityDialogFragment.this).getLoggedInUserId();
                // Start is a fresh "now", so the slot runs from the button press to the computed
                // end.
                long startInMillis = new LocalDateTime().toDate().getTime();
                long endInMillis   = end.toDate().getTime();

                Slot slot = new Slot(userId, PlanReachabilityDialogFragment.this.teamId, startInMillis, endInMillis, false, null);
                // Takes the value from the most recent resolveReachability call.
                slot.setReachability(chosenReachability);

                PlanReachabilityDialogFragment.this.saveSlot(slot);
                // Dismissing also runs onDismiss, which posts DismissEvent.
                PlanReachabilityDialogFragment.this.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogDismissOnClickListener());
        return builder.create();
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted on every dismissal, whether scheduled, cancelled or dismissed otherwise, so
        // listeners cannot tell these apart.
        BusProvider.getBus().post(new DismissEvent());
    }

    private View createView(LayoutInflater inflater,@Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_timepicker_with_text, container, false);
        timePicker = view.findViewById(R.id.time_picker);
        secondLineCheckBox = view.findViewById(R.id.checkbox_secondline);

        // The second-line controls appear only for REACHABLE when the builder allowed the option.
        boolean showSecondLine = ReachabilityType.REACHABLE == type && showOptSecondLine;

        int hourOfDay = initialHourOfDay;
        int minute = initialMinute;
        boolean secondLineChecked = DEFAULT_SECOND_LINE_IS_CHECKED;
        // After recreation the saved picker and checkbox values win over the initial arguments.
        if(savedInstanceState != null){
            hourOfDay = savedInstanceState.getInt(SAVED_STATE_HOUR_OF_DAY, initialHourOfDay);
            minute = savedInstanceState.getInt(SAVED_STATE_MINUTE, initialMinute);
            secondLineChecked = savedInstanceState.getBoolean(SAVED_STATE_SECOND_LINE_CHECKED, DEFAULT_SECOND_LINE_IS_CHECKED);
        }

        // setCurrentHour expects 0 to 23, which is why onCreate replaces out-of-range hours.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);

        // Listeners are attached only after the initial values are set, so restoring state fires
        // no callbacks.
        timePicker.setOnTimeChangedListener(this);
        secondLineCheckBox.setVisibility(showSecondLine ? View.VISIBLE : View.GONE);
        secondLineCheckBox.setChecked(secondLineChecked);
        secondLineCheckBox.setOnCheckedChangeListener(this);

        secondLineInfo = view.findViewById(R.id.btn_second_line_info);
        secondLineInfo.setVisibility(showSecondLine ? View.VISIBLE : View.GONE);
        secondLineInfo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).
                        setTitle(R.string.second_line).
                        setMessage(R.string.second_line_explanation).
                        setPositiveButton(R.string.ok, new DialogDismissOnClickListener()).
                        show();
            }
        });
        // toolbar is still null here, so this call only sets chosenReachability; the colour is
        // applied by the call in onResume.
        resolveReachability();

        toolbar = view.findViewById(R.id.toolbar);
        if(ReachabilityType.REACHABLE.equals(type)){
            toolbar.setTitle(R.string.set_slot_reachable_label);
        } else {
            toolbar.setTitle(R.string.set_slot_unreachable_label);
        }
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        // By now createView has assigned toolbar, so this call also colours it.
        resolveReachability();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the widgets directly, so createView must have run before state is saved.
        outState.putInt(SAVED_STATE_HOUR_OF_DAY, timePicker.getCurrentHour());
        outState.putInt(SAVED_STATE_MINUTE, timePicker.getCurrentMinute());
        outState.putBoolean(SAVED_STATE_SECOND_LINE_CHECKED, secondLineCheckBox.isChecked());
    }

    @Override public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        L.d("onTimeChanged() called with: hourOfDay = {0}, minute = {1}", hourOfDay, minute);
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
        resolveReachability();
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling switches between REACHABLE and SECOND_LINE and recolours the toolbar.
        resolveReachability();
    }

    /**
     * Each piece is flagged for upload and inserted through the Slot DAO; a failed insert is only
     * logged and the loop goes on with the remaining pieces, and SlotCreatedEvent is posted even
     * if some inserts failed.
     */
    private void saveSlot(Slot slot){
        List<Slot> slots = new ArrayList<>(2);
        // A midnight-crossing slot is stored as the pieces returned by splitOnMidnight instead of
        // as one row.
        if(slot.isCrossingMidnight()){
            slots.addAll(slot.splitOnMidnight(2));
        } else {
            slots.add(slot);
        }

        for(Slot s : slots){
            s.setNeedsUpload(true);
            try {
                TeamUpApplication.get(this).getDbHelper().getDao(Slot.class).create(s);
            } catch (SQLException e) {
                L.e(e, "Could not insert slot");
            }
        }
        BusProvider.getBus().post(new SlotCreatedEvent());
    }

    private void resolveReachability() {

        if(ReachabilityType.REACHABLE.equals(type)){
            // Requiring showOptSecondLine means a hidden checkbox can never produce SECOND_LINE,
            // even if saved state left it checked.
            if(this.showOptSecondLine && secondLineCheckBox.isChecked()){
                chosenReachability = Reachability.SECOND_LINE;
            } else {
                chosenReachability = Reachability.REACHABLE;
            }
        } else if(ReachabilityType.NOT_REACHABLE.equals(type)){
            chosenReachability = Reachability.UNREACHABLE;
        }
        L.v("resolved to {0}", chosenReachability);
        // Null during the first call from createView, before the toolbar has been looked up.
        if(toolbar != null) {
            int color;
            switch (chosenReachability) {
                case REACHABLE:
                    color = R.color.tu_java;
                    break;
                case UNREACHABLE:
                    color = R.color.tu_mojo;
                    break;
                case SECOND_LINE:
                    color = R.color.tu_sandy_brown;
                    break;
                // Any other Reachability value gets the neutral grey.
                default:
                    color = R.color.tu_foggy_gray;
            }

            // getColor turns the colour resource id into the ARGB value the toolbar needs.
            toolbar.setBackgroundColor(getResources().getColor(color));
        }
    }

    /**
     * Defaults match the fragment's, so unset time values reach onCreate as -1 and are replaced
     * with clock-based ones.
     */
    public static class Builder {

        private ReachabilityType type = null;
        private int initialHourOfDay = DEFAULT_INITIAL_HOUR_OF_DAY;
        private int initialMinute = DEFAULT_INITIAL_MINUTE;
        private boolean showOptSecondLine = DEFAULT_SHOW_OPT_SECOND_LINE;

        public Builder(ReachabilityType type){
            this.type = type;
        }

        @SuppressWarnings("unused")
        public Builder setInitialTimePickerValues(int initialHourOfDay, int initialMinute){
            this.initialHourOfDay = initialHourOfDay;
            this.initialMinute = initialMinute;
            return this;
        }

        public Builder setShowOptSecondLine(boolean showOptSecondLine){
            this.showOptSecondLine = showOptSecondLine;
            return this;
        }

        public void start(String teamId, FragmentManager fragmentManager){
            // Capacity matches the five arguments put below.
            Bundle args = new Bundle(5);
            args.putString(EXTRA_TEAM_ID, teamId);
            args.putSerializable(EXTRA_REACHABILITY_TYPE, type);
            args.putInt(EXTRA_TIME_PICKER_INITIAL_HOUR_OF_DAY, initialHourOfDay);
            args.putInt(EXTRA_TIME_PICKER_INITIAL_MINUTE, initialMinute);
            args.putBoolean(EXTRA_SHOW_OPT_SECOND_LINE, showOptSecondLine);

            PlanReachabilityDialogFragment planReachabilityDialogFragment = new PlanReachabilityDialogFragment();
            planReachabilityDialogFragment.setArguments(args);
            // The fragment is shown under a fixed tag through the given FragmentManager.
            planReachabilityDialogFragment.show(fragmentManager, "PlanReachabilityDialogFragment");
        }
    }
    /**
     * Carries no data; it only signals on the bus that the dialog went away.
     */
    public static class DismissEvent {}
}

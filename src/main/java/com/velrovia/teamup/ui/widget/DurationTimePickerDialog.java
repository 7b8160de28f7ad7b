package com.velrovia.teamup.ui.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

public class DurationTimePickerDialog extends TimePickerDialog {

	int increment;
	final OnTimeSetListener mCallback;
	TimePicker mTimePicker;
	
	public DurationTimePickerDialog(Context context, OnTimeSetListener onTimeSetListener,
			int hourOfDay, int minute, boolean is24HourView, int increment) {
		// The picker works in steps, not minutes. With increment 15 and minute 45, the picker
		// starts at index 3. An increment of 0 throws ArithmeticException here.
		super(context, onTimeSetListener, hourOfDay, minute/increment, is24HourView);
	    mCallback = onTimeSetListener;
	    this.increment = increment;
	}
	
	/**
	 * Converts the step index back to minutes: index 3 times 15 gives 45. Only the positive button
	 * reports a time, and nothing is reported while mTimePicker is null.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    if (which == BUTTON_POSITIVE && mCallback != null && mTimePicker != null) {
	        mTimePicker.clearFocus();
	        mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
	                mTimePicker.getCurrentMinute().intValue() * increment);
	    }
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	    super.onTimeChanged(view, hourOfDay, minute);
	    // The minute shown in the title is also step index times increment.
	    setTitle("Bereikbaar: nu tot " + hourOfDay + ":" + minute * increment);
	}
	
	@Override
	protected void onStop() {
		// Intentionally empty: does not call super.onStop()
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    try {
            // Looks up the platform's ids for the time picker and its minute spinner by name. If
            // the spinner is missing, the stack trace is printed and the picker is put back on
            // plain minutes below.
            mTimePicker = findViewById(getContext().getResources().getIdentifier("timePicker", "id", "android"));
            
            NumberPicker minuteSpinner = mTimePicker.findViewById(getContext().getResources().getIdentifier("minute", "id", "android"));
            minuteSpinner.setMinValue(0);
            // With increment 15, the range is 0..3. The labels below are "00", "15", "30", "45",
            // one for each index.
            minuteSpinner.setMaxValue((60 / increment) -1);
            
            List<String> displayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += increment) {
                displayedValues.add(String.format("%02d", i));
            }
            
            minuteSpinner.setDisplayedValues( displayedValues.toArray(new String[displayedValues.size()]) );
	    } catch (Exception e) { 
	    	e.printStackTrace();
	    	// The spinner keeps its full 0-59 range, so it is given minutes, not steps.
	    	if (mTimePicker != null) {
	    		mTimePicker.setCurrentMinute(mTimePicker.getCurrentMinute() * increment);
	    		increment = 1;
	    	}
	    }

	}
}

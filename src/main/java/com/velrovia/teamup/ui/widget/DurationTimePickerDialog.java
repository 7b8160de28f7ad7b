package com.velrovia.teamup.ui.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DurationTimePickerDialog extends TimePickerDialog {

	final int increment;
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
	 * Converts the step index back to minutes: index 3 times 15 gives 45. Nothing is reported
	 * while mTimePicker is null.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    if (mCallback != null && mTimePicker != null) {
	        mTimePicker.clearFocus();
	        mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
	                mTimePicker.getCurrentMinute().intValue() * increment);
	    }
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	    super.onTimeChanged(view, hourOfDay, minute);
	    // The minute shown in the title is also step index times increment.
	    setTitle("Bereikbaar: nu tot " + mTimePicker.getCurrentHour() + ":" + mTimePicker.getCurrentMinute() * increment);
	}
	
	@Override
	protected void onStop() {
		// Intentionally empty: does not call super.onStop()
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    try {
            // Looks up the platform's internal ids for the time picker and its minute spinner. If
            // any lookup fails, the stack trace is printed and the spinner keeps its full 0-59
            // range.
            Class<?> classForid = Class.forName("com.android.internal.R$id");
            Field timePickerField = classForid.getField("timePicker");
            mTimePicker = (TimePicker) findViewById(timePickerField.getInt(null));
            Field field = classForid.getField("minute");
            
            NumberPicker mMinuteSpinner = (NumberPicker) mTimePicker.findViewById(field.getInt(null));
            mMinuteSpinner.setMinValue(0);
            // With increment 15, the range is 0..3. The labels below are "00", "15", "30", "45",
            // one for each index.
            mMinuteSpinner.setMaxValue((60 / increment) -1);
            
            List<String> displayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += increment) {
                displayedValues.add(String.format("%02d", i));
            }
            
            mMinuteSpinner.setDisplayedValues( displayedValues.toArray(new String[displayedValues.size()]) );
	    } catch (Exception e) { 
	    	e.printStackTrace();
	    }

	}
}

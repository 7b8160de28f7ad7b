/*
 * Shows each ApiEndpoint's name in the platform's single-line list item, both as the selected view
 * and in the dropdown, so the adapter can back a spinner. getView and getDropDownView both go
 * through getAndBindView, which reuses a given convertView and otherwise inflates a new row.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrovia.teamup.model.ApiEndpoint;

import java.util.List;

public class EndpointAdapter extends ArrayAdapter<ApiEndpoint> {

	public EndpointAdapter(Context context, List<ApiEndpoint> objects) {
		super(context, android.R.layout.simple_list_item_1, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return this.getAndBindView(position, convertView, parent);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return this.getAndBindView(position, convertView, parent);
	}

	/**
	 * The text goes into the android.R.id.text1 view of simple_list_item_1, which is the same
	 * layout the constructor passes to the superclass.
	 */
	private View getAndBindView(int position, View convertView, ViewGroup parent) {
		final View view;
		
		if (convertView == null) {
			view = LayoutInflater.from(this.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		} else {
			view = convertView;
		}
		
		final ApiEndpoint endpoint = this.getItem(position);
		
		final TextView text1 = view.findViewById(android.R.id.text1);
		text1.setText(endpoint.getName());
		
		return view;
	}

}

/*
 * Lists the contacts of one client, whose local id comes in the fragment arguments, as a sortable
 * tab page on top of ModelListFragment. onCreate reads the id, and every ContactListLoader built
 * in onCreateLoader gets it along with the current sort option and search query. The sort choice,
 * by first or last name, is stored under the "client_contacts" preference key and defaults to last
 * name. While the fragment is resumed, a clients-updated event on the bus marks a pending refresh
 * as done.
 */
package com.velrovia.teamup.ui.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.database.loader.ContactListLoader;
import com.velrovia.teamup.database.loader.ModelListLoader;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.client.ClientsUpdatedEvent;
import com.velrovia.teamup.model.Contact;
import com.velrovia.teamup.ui.widget.ContactAdapter;
import com.velrovia.teamup.ui.widget.ModelListAdapter;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.velrovia.teamup.util.SortOption;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ClientContactsFragment extends
		ModelListFragment<Contact, Void> implements TeamUpTabPage {

	public static final String EXTRA_CLIENT_LOCAL_ID = "clientLocalId";
	private String clientLocalId = null;

	private static final int LOADER_ID_CLIENT_CONTACT_LIST = 16;

	/**
	 * Passing the id through arguments keeps it available when the system recreates the fragment,
	 * which a constructor parameter would not.
	 */
	public static ClientContactsFragment getInstance(String clientLocalId) {
		ClientContactsFragment fragment = new ClientContactsFragment();

		Bundle args = new Bundle(1);
		args.putString(EXTRA_CLIENT_LOCAL_ID, clientLocalId);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The matching onRefreshDone is called from onClientsUpdatedEvent, so the refresh ends only
	 * when a clients-updated event arrives while the fragment is resumed.
	 */
	@Override
	public void onRefresh() {
		onRefreshRequest();
	}


	@Override
	int provideLoaderId() {
		return LOADER_ID_CLIENT_CONTACT_LIST;
	}

	@Override
	public List<SortOption<Contact>> getSortOptions() {
		List<SortOption<Contact>> options = new ArrayList<SortOption<Contact>>();
		options.add(Contact.Sort.FIRST_NAME);
		options.add(Contact.Sort.LAST_NAME);
		return options;
	}

	@Override
	public SortOption<Contact> getCurrentSortOption() {
		// On the first call nothing is set yet, so the stored preference is read, with LAST_NAME
		// as the default, and cached through setCurrentSortOption.
		SortOption<Contact> currentSortOption = super.getCurrentSortOption();
		if (currentSortOption == null) {
			SortOption<Contact> storedOption = Contact.Sort.tryValueOf(PreferenceManager
					.get(this)
					.getSortPreference("client_contacts",
							Contact.Sort.LAST_NAME.name()));
			setCurrentSortOption(storedOption);
			currentSortOption = storedOption;
		}
		return currentSortOption;
	}

	@Override
	public void setCurrentSortOption(SortOption<Contact> option) {
		// The preference is written only when the option differs from the one already held. On the
		// first lazy load nothing is held, so the value just read is written back.
		if (!option.equals(super.getCurrentSortOption()))
			PreferenceManager.get(this).setSortPreference(
					"client_contacts", option.name());
		super.setCurrentSortOption(option);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();

		if (arguments != null) {
			// Without the argument, clientLocalId stays null and is passed to the loader as null.
			clientLocalId = arguments.getString(EXTRA_CLIENT_LOCAL_ID);
		} else {
			L.e("No clientLocalId given!");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setEmptyText(R.string.no_contacts_available);
		ListView listView = getListView();
		listView.setBackgroundResource(R.color.white);
		listView.setDivider(new ColorDrawable(getActivity().getResources()
				.getColor(R.color.tu_copper_canyon)));
		listView.setDividerHeight(1);
	}

	@Override
	public void onResume() {
		L.d("onResume");
		super.onResume();
		BusProvider.getBus().register(this);
	}

	@Override
	public void onPause() {
		L.d("onPause");
		super.onPause();
		BusProvider.getBus().unregister(this);
	}

	@Override
	protected ModelListAdapter<Contact> onCreateModelListAdapter(
			Context context) {
		// The adapter always starts with FIRST_NAME, whatever sort option is current.
		return new ContactAdapter(context, Contact.Sort.FIRST_NAME);
	}

	@Override
	public ModelListLoader<Contact, Void> onCreateLoader(int loaderId,
			Bundle params) {
		return new ContactListLoader(getActivity(), getCurrentSortOption(), getCurrentSearchQuery(), clientLocalId);
	}

	@Subscribe
	public void onClientsUpdatedEvent(ClientsUpdatedEvent event) {
		// Any clients-updated event ends the refresh, whichever client it concerns.
		onRefreshDone();
	}

	@Override
	public List<FilterOption> getFilterOptions() {
		// Returning null means this page offers no filter options.
		return null;
	}

}

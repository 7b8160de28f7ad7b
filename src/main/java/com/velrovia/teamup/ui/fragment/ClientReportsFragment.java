/*
 * Lists the reports of one client inside the client details screen, built on the generic
 * ModelListFragment. The client id comes from the fragment arguments and is passed with the
 * current sort, filter and search query into a ReportListLoader. The chosen sort option is kept in
 * a preference under the key "client_reports", so it survives restarts. While resumed, the
 * fragment listens on the event bus: a reports-updated event ends the refresh, and a finished push
 * reloads the list. Tapping a report opens its details, and the long-press menu opens it for
 * editing.
 */
package com.velrovia.teamup.ui.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.database.loader.ReportListLoader;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.report.ReportPushDoneEvent;
import com.velrovia.teamup.event.report.ReportsUpdatedEvent;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.ui.activity.ClientDetailsActivity;
import com.velrovia.teamup.ui.activity.CreateReportActivity;
import com.velrovia.teamup.ui.activity.ReportDetailActivity;
import com.velrovia.teamup.ui.widget.ModelListAdapter;
import com.velrovia.teamup.ui.widget.ReportAdapter;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.velrovia.teamup.util.SortOption;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ClientReportsFragment extends ModelListFragment<Report, String> implements TeamUpTabPage {

//--------------------------------------------------------------------------------------------------
//  Constants
//--------------------------------------------------------------------------------------------------

	/** The ID used for storing the local client identifier */
	public final static String EXTRA_CLIENT_LOCAL_ID = "clientLocalId";

	/** The ID used for reports loader */
	public static final int LOADER_ID_REPORTS = 19;

//--------------------------------------------------------------------------------------------------
//  Members
//--------------------------------------------------------------------------------------------------
	
	/** The client's local identifier */
	private String clientLocalId = null;

//--------------------------------------------------------------------------------------------------
//  Static accessors
//--------------------------------------------------------------------------------------------------

	public static ClientReportsFragment getInstance(String clientLocalId) {

		// Create a new fragment
		ClientReportsFragment instance = new ClientReportsFragment();

		// Set arguments
		Bundle args = new Bundle(1);
		// Stored under the same key that onCreate reads back, so a renamed key must change in both
		// places.
		args.putString(EXTRA_CLIENT_LOCAL_ID, clientLocalId);
		instance.setArguments(args);

		// Return
		return instance;
	}

//--------------------------------------------------------------------------------------------------
//  (Android) Lifecycle methods
//--------------------------------------------------------------------------------------------------

	@Override public void onRefresh() {
		// Routes the list's own refresh callback into the tab page refresh request, so both
		// triggers take the same path.
		onRefreshRequest();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Bundle bundle = getArguments();
		// Without arguments clientLocalId stays null and the loader is created with a null client
		// id.
		if (bundle != null) {
			this.clientLocalId = bundle.getString(EXTRA_CLIENT_LOCAL_ID);
		} else {
			L.e("No clientLocalId given!");
		}
	}

	@Override
	public void onSortRequest() {
		showSortDialog();
	}

	@Override
	public void onAddRequest() {
		// Assumes the host is a ClientDetailsActivity; any other host makes this cast throw
		// ClassCastException.
		final ClientDetailsActivity activity = ((ClientDetailsActivity) getActivity());

		startActivity(CreateReportActivity.newReport(getActivity(), clientLocalId));
		activity.overridePendingTransition(R.anim.top_to_bottom_loose_focus, R.anim.top_to_bottom_gain_focus);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set text shown when empty
		setEmptyText(getString(R.string.no_reports_available));

		// Set list view divider
		ListView listView = getListView();
		listView.setBackgroundResource(R.color.white);
		// Draws a one-pixel divider in the copper colour between report rows.
		listView.setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.tu_copper_canyon)));
		listView.setDividerHeight(1);
		// Needed for onCreateContextMenu to be called on a long press in the list.
		registerForContextMenu(listView);
	}

	@Override
	public void onListItemClick(Report model, View view, int position, long id) {
		super.onListItemClick(model, view, position, id);

		L.d("clicked: {0}", model);

		// Start report details view
		startActivity(ReportDetailActivity.getIntent(getActivity(), model.getUuid()));
		getActivity().overridePendingTransition(R.anim.top_to_bottom_loose_focus, R.anim.top_to_bottom_gain_focus);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Add context menu for reports
		if (v.getId() == getListView().getId()) {
			// The list position in the menu info picks the report from the adapter, so the adapter
			// must still hold the same rows.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Report report = getListAdapter().getItem(info.position);

			menu.setHeaderTitle(getString(R.string.report_with_title, report.getTitle()));

			MenuInflater inflater = getActivity().getMenuInflater();
			// Reuses the clients context menu resource and makes only its edit item visible.
			inflater.inflate(R.menu.frag_clients_context, menu);
			menu.findItem(R.id.menu_btn_edit).setVisible(true);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_btn_edit) {

			// Edit report, start create report activity
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Finds the report again from the selected item's menu info, since no state is kept
			// between menu creation and selection.
			Report report = getListAdapter().getItem(info.position);

			startActivity(CreateReportActivity.editReport(getActivity(), report.getUuid()));
			getActivity().overridePendingTransition(R.anim.top_to_bottom_loose_focus, R.anim.top_to_bottom_gain_focus);
			return true;

		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		L.d("onResume");
		super.onResume();
		// Registered here and unregistered in onPause, so bus events are handled only while the
		// fragment is resumed.
		BusProvider.getBus().register(this);

		refresh();
		onRefreshRequest();
	}

	@Override
	public void onRefreshRequest() {
		super.onRefreshRequest();
	}

	@Override
	public void onPause() {
		L.d("onPause");
		super.onPause();
		BusProvider.getBus().unregister(this);
	}

//--------------------------------------------------------------------------------------------------
//  Functionality
//--------------------------------------------------------------------------------------------------

	@Override
	public List<SortOption<Report>> getSortOptions() {
		List<SortOption<Report>> options = new ArrayList<SortOption<Report>>();
		options.add(Report.Sort.CREATION_TIME);
		options.add(Report.Sort.TITLE);
		return options;
	}

	@Override
	public SortOption<Report> getCurrentSortOption() {
		SortOption<Report> current = super.getCurrentSortOption();

		// When the base class has no option yet, the stored preference is read, with CREATION_TIME
		// as the default name. For example, on first use nothing is stored, so "CREATION_TIME" is
		// resolved and set as the current option.
		if (current == null) {
			// Fall back to the stored preference
			current = Report.Sort.tryValueOf(PreferenceManager.get(this).getSortPreference("client_reports", Report.Sort.CREATION_TIME.name()));
			setCurrentSortOption(current);
		}

		return current;
	}

	@Override
	public void setCurrentSortOption(SortOption<Report> sortOption) {

		// Store sort preference
		if (!sortOption.equals(super.getCurrentSortOption())) {
			PreferenceManager.get(this).setSortPreference("client_reports", sortOption.name());
		}

		super.setCurrentSortOption(sortOption);
	}

	@Override
	int provideLoaderId() {
		return LOADER_ID_REPORTS;
	}

	@Override
	public List<FilterOption> getFilterOptions() {
		// Returning null means this list offers no filter options.
		return null;
	}

	@Override
	public ReportListLoader onCreateLoader(int id, Bundle args) {
		// Every loader is built from the current sort, filter, query and client, so a change to
		// any of these needs a new loader to take effect.
		return new ReportListLoader(getActivity(), getCurrentSortOption(), getCurrentFilterOption(), getCurrentSearchQuery(), clientLocalId);
	}

	@Override
	protected ModelListAdapter<Report> onCreateModelListAdapter(Context context) {
		return new ReportAdapter(context, Report.Sort.CREATION_TIME);
	}

//--------------------------------------------------------------------------------------------------
//  Event bus callbacks
//--------------------------------------------------------------------------------------------------
	
	@Subscribe
	public void onReportsUpdatedEvent(ReportsUpdatedEvent event) {
		// Ends the refresh through the base class once the report data reports an update.
		onRefreshDone();
	}

	@Subscribe
	public void onPushDoneEvent(ReportPushDoneEvent event) {
		// A finished report push reloads the list so that pushed changes appear.
		refresh();
	}

}

/*
 * Shows the list of clients in a tab page and keeps its sort choice in preferences under the key
 * "clients". The base list fragment loads rows through a loader that this class builds from the
 * current sort, filter and search query. Tapping a row opens the client's details; a long press
 * opens a context menu that offers a new report or a new task, as the ACL allows. While resumed,
 * the fragment listens on the event bus: updated clients end a refresh, and a created task shows a
 * confirmation message.
 */
package com.velrovia.teamup.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.loader.ClientListLoader;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CreatedTaskEvent;
import com.velrovia.teamup.event.client.ClientsUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.ui.activity.ClientDetailsActivity;
import com.velrovia.teamup.ui.activity.CreateReportActivity;
import com.velrovia.teamup.ui.widget.ClientAdapter;
import com.velrovia.teamup.ui.widget.ModelListAdapter;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.util.ACL;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.velrovia.teamup.util.SortOption;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;

public class ClientsFragment extends ModelListFragment<Client, String> implements TeamUpTabPage {

    /**
     * Loader id returned by provideLoaderId, so the base class can start or restart this list's
     * loader.
     */
    public static final int LOADER_ID_CLIENTS = 20;

    private AlertDialog createTaskDialog;

    /**
     * A refresh request from the tab page is handed to the base class; it is finished when a
     * ClientsUpdatedEvent arrives.
     */
    @Override
    public void onRefresh() {
        onRefreshRequest();
    }

    @Override
    public List<SortOption<Client>> getSortOptions() {
        // The two options the sort dialog offers, in this order.
        final ArrayList<SortOption<Client>> sortOptions = new ArrayList<SortOption<Client>>(2);
        sortOptions.add(Client.Sort.FIRST_NAME);
        sortOptions.add(Client.Sort.LAST_NAME);

        return sortOptions;
    }

    @Override
    public SortOption<Client> getCurrentSortOption() {
        // Only the first call finds nothing held by the base class. The stored preference is then
        // read, with the name of LAST_NAME as the default, so a fresh install sorts by last name.
        // It is parsed and cached through setCurrentSortOption, so later calls return the cached
        // option.
        SortOption<Client> option = super.getCurrentSortOption();
        if (option == null) {
            String preferenceValue = PreferenceManager.get(this).getSortPreference("clients", Client.Sort.LAST_NAME.name());
            option = Client.Sort.tryValueOf(preferenceValue);
            setCurrentSortOption(option);
        }
        return option;
    }

    @Override
    public void setCurrentSortOption(SortOption<Client> currentSortOption) {
        // Writes the preference only when the option differs from the one held; the first time,
        // the held option is null, so it is written. The base class is updated in every case.
        if (!currentSortOption.equals(super.getCurrentSortOption())) {
            PreferenceManager.get(this).setSortPreference("clients", currentSortOption.name());
        }
        super.setCurrentSortOption(currentSortOption);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_clients_available);
        // Needed before onCreateContextMenu is ever called for the list rows.
        registerForContextMenu(getListView());
    }

    @Override
    public void onListItemClick(Client item, View v, int position, long id) {
        super.onListItemClick(item, v, position, id);
        L.d("clicked list, user={0}", item.getUuid());
        final Intent intent = new Intent(this.getActivity(), ClientDetailsActivity.class);
        // The client's UUID is passed under "client_local_id" for ClientDetailsActivity to read.
        intent.putExtra("client_local_id", item.getUuid());
        startActivity(intent);
        // Called right after startActivity so the custom animation replaces the default
        // transition.
        getActivity().overridePendingTransition(R.anim.top_to_bottom_loose_focus, R.anim.top_to_bottom_gain_focus);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the list view gets this menu; for other views, only the base class's items are
        // added.
        if (v.getId() == getListView().getId()) {
            final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The position of the long-pressed row picks the client, whose full name becomes the
            // menu title.
            final Client client = getListAdapter().getItem(adapterMenuInfo.position);
            menu.setHeaderTitle(client.getFullName());
            
            getActivity().getMenuInflater().inflate(R.menu.frag_clients_context, menu);

            if ( getActivity() != null ) {
                final ACL acl = TeamUpApplication.get(getActivity()).getAcl();
                // Each entry is hidden when the ACL denies the matching feature.
                menu.findItem(R.id.menu_create_report).setVisible(acl.clientReports());
                menu.findItem(R.id.menu_create_task).setVisible(acl.tasks());
            }
        } 
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_create_task) {
            // Passing true makes the new task assigned to the logged-in user.
            createTaskFromContextMenu((AdapterView.AdapterContextMenuInfo) item.getMenuInfo(), true);
            return true;
        }
        // Opens a new report for the client at the pressed row's position. Items that match
        // neither entry fall through to the base class.
        if (itemId == R.id.menu_create_report) {
            final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final Client client = getListAdapter().getItem(adapterMenuInfo.position);
            startActivity(CreateReportActivity.newReport(getActivity(), client.getUuid()));
            getActivity().overridePendingTransition(R.anim.top_to_bottom_loose_focus, R.anim.top_to_bottom_gain_focus);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void createTaskFromContextMenu(AdapterView.AdapterContextMenuInfo menuInfo, boolean assignToLoggedInUser) {
        final Client client = getListAdapter().getItem(menuInfo.position);
        // The dialog is shown under the tag "newTaskDialog".
        NewTaskDialogFragment.newInstance(client, assignToLoggedInUser).show(getFragmentManager(), "newTaskDialog");
    }

    @Override
    public void onSortRequest() {
        showSortDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.frag_clients, menu);
    }

    @Override
    public void onResume() {
        L.d("onResume");
        super.onResume();
        // Bus events reach the @Subscribe methods only between onResume and onPause; register and
        // unregister must stay paired.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        L.d("onPause");
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Override
    protected ModelListAdapter<Client> onCreateModelListAdapter(Context context) {
        // List headers are turned off for the client list.
        return new ClientAdapter(context, Client.Sort.FIRST_NAME)
            .setHeadersEnabled(false);
    }

    @Override
    int provideLoaderId() {
        return LOADER_ID_CLIENTS;
    }

    @Override
    public ClientListLoader onCreateLoader(int id, Bundle args) {
        // Each new loader takes the sort, filter and search values current at that moment, so
        // recreating it applies changed settings.
        return new ClientListLoader(getActivity(), getCurrentSortOption(), getCurrentFilterOption(), getCurrentSearchQuery());
    }

    @Subscribe
    public void onClientsUpdatedEvent(ClientsUpdatedEvent event) {
        L.d("onClientsUpdatedEvent");
        onRefreshDone();
    }

    @Subscribe
    public void onCreatedTaskEvent(CreatedTaskEvent event) {
        // Acts only while the dialog exists, is showing and the fragment is visible; otherwise it
        // only logs a warning. A successful event with a local task id shows "created and
        // assigned"; any other event shows "created". The dialog is dismissed in both cases.
        if (createTaskDialog != null && isVisible() && createTaskDialog.isShowing()) {
            if (event.success && event.localTaskId != null) {
                Crouton.showText(getActivity(), R.string.task_created_and_assigned, TeamUpStyle.CONFIRM);
            } else {
                Crouton.showText(getActivity(), R.string.task_created, TeamUpStyle.CONFIRM);
            }
            createTaskDialog.dismiss();
        } else {
            L.w("Either createTaskDialog is null or it is not showing anymore");
        }
    }

    @Override
    public List<FilterOption> getFilterOptions() {
        return null;
    }
}

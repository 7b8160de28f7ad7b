/*
 * Lists the members of the team selected in MainViewModel, with the team phone number shown above
 * the list. Members can be sorted by first or last name, and that choice is kept under the
 * preference key "team". Each team the view model emits is stored, shown and passed to the
 * adapter, and the member loader is restarted with that team's uuid as an argument. Refreshing
 * starts SyncService with SYNC_ALL and a ResultReceiver on the main looper. The receiver ends the
 * refresh only if the fragment is resumed when the result arrives. Tapping a member opens
 * UserDetailsActivity.
 */
package com.velrovia.teamup.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.loader.TeamMemberListLoader;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.model.Team;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.activity.UserDetailsActivity;
import com.velrovia.teamup.ui.viewmodel.MainViewModel;
import com.velrovia.teamup.ui.widget.ModelListAdapter;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.ui.widget.UserAdapter;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;

public class TeamFragment extends ModelListFragment<User, String> implements TeamUpTabPage {

    final public static int LOADER_ID_TEAM_MEMBERS = 22;

    /**
     * Bundle key carrying the team uuid from the team observer to onCreateLoader.
     */
    private static final String TEAM_LOCAL_ID = "team_local_id";

    private TextView teamPhoneNumber;

    private ResultReceiver resultReceiver;
    /**
     * Bound to the main looper, so the ResultReceiver callbacks and posted refreshes run on the
     * main thread whichever thread creates the fragment.
     */
    private Handler handler;

    /**
     * The team last emitted by the view model; null until the first emission.
     */
    private Team team = null;

    public TeamFragment() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        resultReceiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // Results that arrive while the fragment is not resumed are ignored.
                if (isResumed()) {
                    TeamFragment.this.onRefreshDone();
                }
            }
        };

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the page becomes visible, a refresh runs, which starts a sync when online.
        if (isVisibleToUser) {
            onRefresh();
        }

    }

    @Override
    public List<SortOption<User>> getSortOptions() {
        List<SortOption<User>> sortOptions = new ArrayList<>();
        sortOptions.add(User.Sort.FIRST_NAME);
        sortOptions.add(User.Sort.LAST_NAME);

        return sortOptions;
    }

    @Override
    public SortOption<User> getCurrentSortOption() {
        SortOption<User> sortOption = super.getCurrentSortOption();
        if (sortOption == null) {
            // Same lazy scheme as the task page. On the first read the stored name, with
            // FIRST_NAME as default, is parsed and then written back through setCurrentSortOption,
            // because null differs from it.
            sortOption = User.Sort.tryValueOf(PreferenceManager.get(this).getSortPreference("team", User.Sort.FIRST_NAME.name()));
            setCurrentSortOption(sortOption);
        }
        return sortOption;
    }

    @Override
    public void setCurrentSortOption(SortOption<User> sortOption) {
        // Preferences are written only when the option changes.
        if (!sortOption.equals(super.getCurrentSortOption())) {
            PreferenceManager.get(this).setSortPreference("team", sortOption.name());
        }
        super.setCurrentSortOption(sortOption);
    }

    @Override
    public void onSortRequest() {
        showSortDialog();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.frag_team, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.team_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_team_available);
        teamPhoneNumber = view.findViewById(R.id.team_phone_number);

        ListView listView = getListView();
        listView.setBackgroundResource(R.color.white);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // set listener on view model for selected team
        ViewModelProviders.of(this).get(MainViewModel.class).getSelectedTeam().observe(this, team -> {
            L.v("TeamFragment observed team change: {0}", team);
            this.team = team;
            updateTeamUI(team);
            ((UserAdapter) getListAdapter()).setTeamId(team.getUuid());

            // restart loader to match new team
            Bundle bundle = new Bundle();
            bundle.putString(TEAM_LOCAL_ID, team.getUuid());
            // restartLoader discards the running loader so the new team id takes effect;
            // initLoader would keep the old one.
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_TEAM_MEMBERS, bundle, this);
        });

    }

    @Override
    public void onListItemClick(User user, View v, int position, long id) {
        super.onListItemClick(user, v, position, id);

        L.d("clicked list, user={0}", user.getUuid());

        // The team id comes from the application's live data, not from the team field, and goes to
        // the details screen with the user's uuid.
        String selectedTeamId = TeamUpApplication.get(this).getSelectedTeamLiveData().getValue();

        Intent myIntent = new Intent(getActivity(), UserDetailsActivity.class);
        myIntent.putExtra("user_local_id", user.getUuid());
        myIntent.putExtra("team_id", selectedTeamId);
        startActivity(myIntent);

        if (getActivity() != null)
            getActivity().overridePendingTransition(R.anim.top_to_bottom_loose_focus, R.anim.top_to_bottom_gain_focus);
    }

    @Override
    public void onResume() {
        L.d("onResume");
        super.onResume();

        BusProvider.getBus().register(this);
        // Each resume starts a full sync directly, without the spinner or the connectivity check
        // done in onRefresh.
        startSyncService();
    }

    @Override
    public void onPause() {
        L.d("onPause");
        super.onPause();

        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                L.v("called");

                // The check runs inside the posted runnable because the fragment may have detached
                // between the post and its execution.
                if (getActivity() == null) {
                    return;
                }

                if (swipeRefreshLayout != null) {
                    // Offline, the spinner is still turned on here; any earlier croutons are
                    // cancelled before the warning is posted, so it is not queued behind them.
                    swipeRefreshLayout.setRefreshing(true);
                    if (Utils.hasInternetConnection(getActivity())) {
                        startSyncService();
                    } else {
                        Crouton.cancelAllCroutons();
                        BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.could_not_refresh_no_internet));
                    }
                } else {
                    L.d("Skipping refresh, as swipeRefreshLayout is null");
                }
            }
        });
    }

    private void startSyncService() {
        if (getActivity() == null) {
            L.d("Can't start sync service, getActivity() is null");
        } else {
            // The result receiver is handed to the service so its result reaches onReceiveResult
            // above.
            Intent sync = SyncService.builder(SyncService.Action.SYNC_ALL).setResultReceiver(resultReceiver).build(getActivity());
            getActivity().startService(sync);
        }
    }

    @Override
    public void onRefreshRequest() {
        // Refresh requests go through the same posted sync path as onRefresh.
        onRefresh();
    }

    @Override
    public List<ModelListFragment.FilterOption> getFilterOptions() {
        return null;
    }

    @Override
    int provideLoaderId() {
        return LOADER_ID_TEAM_MEMBERS;
    }

    @Override
    public TeamMemberListLoader onCreateLoader(int id, Bundle args) {
        // Without args (a search or refresh restart) the loader gets the team last observed.
        String teamLocalId = args != null ? args.getString(TEAM_LOCAL_ID) : team != null ? team.getUuid() : null;
        // The loader captures the current sort, filter, search query and team id.
        return new TeamMemberListLoader(getActivity(), getCurrentSortOption(), getCurrentFilterOption(), getCurrentSearchQuery(), teamLocalId);
    }

    @Override
    protected ModelListAdapter<User> onCreateModelListAdapter(Context context) {
        return new UserAdapter(context, User.Sort.FIRST_NAME).setHeadersEnabled(false);
    }

    private void updateTeamUI(Team team) {
        L.v("Team: {0}", team);

        String phoneNumber;

        // Three cases: a team with a phone fills the formatted string with that number, and a team
        // with an empty phone or no team at all both show the not-set text.
        if (team != null) {
            if(Utils.isNotEmpty(team.getPhone())){
                phoneNumber = getString(R.string.team_phone_number, team.getPhone());
            } else{
                phoneNumber = getString(R.string.team_phone_number_not_set);
            }
        } else {
            phoneNumber = getString(R.string.team_phone_number_not_set);
        }

        teamPhoneNumber.setText(phoneNumber);
    }

}

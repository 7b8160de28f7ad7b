/*
 * Runs the main screen: a tab pager whose pages are chosen from the app's access flags, a team
 * selector, an alarm-number dial menu, and handlers for app-wide bus events such as camera avatar
 * requests and backend session errors. Two loaders are restarted on each resume to feed the
 * screen. The team list fills the spinner, whose choice is written to the application's selected
 * team, and MainViewModel observers then switch between the pager and a no-team view. Alarm
 * numbers fill a list that decides whether the alarm button shows. Page selections are pushed on a
 * stack that back presses unwind, and menu actions, search text and push-message intents are
 * routed to the page currently showing.
 */
package com.velrovia.teamup.ui.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.camera.CameraActivity;
import com.velrovia.teamup.connection.task.ChangeAvatarTask;
import com.velrovia.teamup.connection.task.GCMRegistrationCheckerTask;
import com.velrovia.teamup.database.loader.AlarmNumbersLoader;
import com.velrovia.teamup.database.loader.TeamListLoader;
import com.velrovia.teamup.event.BackendConnectionErrorStatusChangedEvent;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CreateAvatarEvent;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.event.LogoutEvent;
import com.velrovia.teamup.event.user.UsersUpdatedEvent;
import com.velrovia.teamup.location.LocationService;
import com.velrovia.teamup.model.AlarmNumber;
import com.velrovia.teamup.model.Team;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.fragment.ClientsFragment;
import com.velrovia.teamup.ui.fragment.MessagesListFragment;
import com.velrovia.teamup.ui.fragment.ProfileFragment;
import com.velrovia.teamup.ui.fragment.TasksFragment;
import com.velrovia.teamup.ui.fragment.TeamFragment;
import com.velrovia.teamup.ui.fragment.TeamUpTabPage;
import com.velrovia.teamup.ui.viewmodel.MainViewModel;
import com.velrovia.teamup.ui.widget.AlarmNumberAdapter;
import com.velrovia.teamup.ui.widget.FragmentAdapter;
import com.velrovia.teamup.ui.widget.SlidingTabLayout;
import com.velrovia.teamup.ui.widget.TeamListAdapter;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.ui.widget.TeamUpSwipeRefreshLayout;
import com.velrovia.teamup.util.DialogDismissOnClickListener;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Hosts the pager and team selector and receives search text and alarm-number loader results
 * itself; team-list loader results go to a separate callback object.
 */
public class MainActivity
        extends TeamUpActivity
        implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<List<AlarmNumber>> {

    /**
     * Intent extra keys read by handlePushMessageIntent, both on first creation and for intents
     * delivered to a running instance through onNewIntent.
     */
    public static final String EXTRA_WHAT = "what";
    public static final String EXTRA_TAB = "tab";
    public static final String EXTRA_TEAM_ID = "teamId";

    /**
     * Values for EXTRA_WHAT; only WHAT_PUSH_MESSAGE leads to navigation, and a missing extra reads
     * as WHAT_INVALID.
     */
    public static final int WHAT_INVALID = 0;
    public static final int WHAT_PUSH_MESSAGE = 1;

    /**
     * Tab identifiers sent in EXTRA_TAB. They are keys into tabIndexes, not pager positions: a
     * tab's position depends on which pages the access flags let onCreate add.
     */
    public static final int TAB_INVALID = 0;
    public static final int TAB_ME = 1;
    public static final int TAB_TASKS = 2;
    public static final int TAB_TEAM = 3;
    public static final int TAB_CLIENT = 4;
    public static final int TAB_CHAT = 5;

    /**
     * Request code passed when launching CameraActivity, so onActivityResult can tell the camera
     * result from any other.
     */
    public static final int PICTURE_CODE = 777;

    /**
     * Loader ids within this activity's LoaderManager; they must stay distinct, since
     * restartLoader with a shared id would replace the other loader.
     */
    private static final int LOADER_ID_ALARM_NUMBERS = 23;
    private static final int LOADER_ID_TEAMS = 24;

    private FragmentAdapter adapter;
    private ViewPager pager;

    private MenuItem searchMenuItem;
    private SearchView searchView;
    private MenuItem alarmButtonMenuItem;
    /**
     * Tab strip bound to the pager; set to null in onDestroy.
     */
    private SlidingTabLayout indicator = null;
    /**
     * Maps TAB_* identifiers to pager positions, with one entry per page added in onCreate, so its
     * size equals the page count.
     */
    private SparseIntArray tabIndexes;
    /**
     * Most recent re-login dialog, kept so a later event clearing the error can find and dismiss
     * it.
     */
    private AlertDialog sessionRefreshDialog;

    private boolean deferredAlarmButtonVisible = false;
    /**
     * True between onResume and onPause; decides whether back navigation scrolls smoothly and
     * whether a loader reset rebuilds the menu.
     */
    private boolean resumed = false;

    /**
     * Registered on the tab strip. Each selection collapses an open search, records the position
     * for back navigation and rebuilds the menu, because onPrepareOptionsMenu shows search only
     * away from page zero.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    L.d("onPageSelected ({0})", position);
                    hideSearchView();
                    // Every selected position is pushed, including the ones onBackPressed selects,
                    // which is why it pops the target page before moving there.
                    previousFragmentPositions.push(position);
                    L.v("Calling supportInvalidateOptionsMenu");
                    MainActivity.this.supportInvalidateOptionsMenu();
                }
            };

    /**
     * Receives TeamListLoader results and keeps the spinner's selection in step with the team the
     * application currently holds as selected.
     */
    private LoaderManager.LoaderCallbacks<List<Team>> teamListLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Team>>() {
                @Override
                @NonNull
                public Loader<List<Team>> onCreateLoader(int id, @Nullable Bundle args) {
                    return new TeamListLoader(MainActivity.this);
                }

                @Override
                public void onLoadFinished(@NonNull Loader<List<Team>> loader, List<Team> data) {
                    // The application's selected team decides the selection; the spinner's own
                    // team id is worked out below but is only logged.
                    final String teamUuidFromGlobal = getCurrentSelectedTeamId();
                    String teamUuidFromSpinner;
                    Team currentTeamFromSpinner = (Team) teamSelector.getSelectedItem();
                    int indexToSelect;

                    if (currentTeamFromSpinner != null) {
                        teamUuidFromSpinner = currentTeamFromSpinner.getUuid();
                        // An empty uuid is treated the same as having no team.
                        if ("".equals(teamUuidFromSpinner)) {
                            teamUuidFromSpinner = null;
                        }
                    } else {
                        teamUuidFromSpinner = null;
                    }

                    L.d("new data: {0}", data);
                    L.d("global = {0}, spinner = {1}", teamUuidFromGlobal, teamUuidFromSpinner);

                    // With a global team id, a Team built from that id alone is looked up in the
                    // new list, and indexOf gives -1 when no element equals it. Without a global
                    // id, the first entry is chosen. For example, a global id matching the third
                    // team in data gives index 2.
                    if (teamUuidFromGlobal != null) {
                        indexToSelect = data.indexOf(new Team(teamUuidFromGlobal, null));
                        L.d("found team {0} in data, will apply selection with index {1}",
                                teamUuidFromGlobal, indexToSelect);
                    } else {
                        L.d("team not found in data, will selection index 0");
                        indexToSelect = 0;
                    }

                    // The new data is installed before setSelection, so the index refers to the
                    // new list.
                    teamListAdapter.setData(data, null);

                    // On -1 no selection is applied, and the spinner keeps whatever position it
                    // has after the data change.
                    if (indexToSelect != AdapterView.INVALID_POSITION) {
                        L.d("Applying selection to team selector: {0}", indexToSelect);
                        teamSelector.setSelection(indexToSelect);
                    } else {
                        L.d("Did not apply selection to team selector, as it is -1");
                    }
                }

                @Override
                public void onLoaderReset(@NonNull Loader<List<Team>> loader) {
                    // Empties the spinner when the loader is reset, so it no longer shows the old
                    // team list.
                    teamListAdapter.setData(null, null);
                }

                // Returns null when the application or its LiveData is missing; otherwise returns
                // the LiveData's current value, which is null until a value has been set.
                private String getCurrentSelectedTeamId() {
                    TeamUpApplication application = getTeamUpApplication();
                    if (application == null) {
                        return null;
                    }
                    LiveData<String> globalSelectedTeamLiveData = application.getSelectedTeamLiveData();
                    if (globalSelectedTeamLiveData == null) {
                        return null;
                    }
                    return globalSelectedTeamLiveData.getValue();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d("onCreate");

        // if the app was updated, and some things need doing ..
        if (Utils.appUpdated(this)) {
            // ... do these things
            Utils.fixPreferencesIfUpdatingFromBuild303(this);
            Utils.updateVersionCodeInPreferences(this);
        }

        // set our custom layout for this screen
        setContentView(R.layout.main_activity);
        // Capacity five, one slot for each TAB_* identifier other than TAB_INVALID.
        tabIndexes = new SparseIntArray(5);

        // Profile is always page 0. Each later page is appended only if its access flag allows it,
        // and its position is the list size minus one at that moment. With tasks off and teams,
        // clients and chat on, teams is at 1, clients at 2 and chat at 3.
        List<Fragment> fragments = new ArrayList<Fragment>(4);
        List<String> titles = new ArrayList<String>(4);

        // add profile fragment to the list
        fragments.add(new ProfileFragment());
        titles.add(getString(R.string.profile));
        tabIndexes.put(TAB_ME, 0);

        if (getTeamUpApplication().getAcl().tasks()) {
            // add tasks fragment to the list
            fragments.add(new TasksFragment());
            titles.add(getString(R.string.tasks));
            tabIndexes.put(TAB_TASKS, fragments.size() - 1);
        }

        if (getTeamUpApplication().getAcl().teams()) {
            // add teams fragment to the list
            fragments.add(new TeamFragment());
            titles.add(getString(R.string.teams));
            tabIndexes.put(TAB_TEAM, fragments.size() - 1);
        }

        if (getTeamUpApplication().getAcl().clients()) {
            // add clients fragment to the list
            fragments.add(new ClientsFragment());
            titles.add(getString(R.string.clients));
            tabIndexes.put(TAB_CLIENT, fragments.size() - 1);
        }

        if (getTeamUpApplication().getAcl().chat()) {
            fragments.add(new MessagesListFragment());
            titles.add(getString(R.string.messages));
            tabIndexes.put(TAB_CHAT, fragments.size() - 1);
        }

        // fill adapter with all fragments & titles
        adapter = new FragmentAdapter(getSupportFragmentManager(), fragments, titles);
        // Seeds the back-navigation stack with page 0, where the pager starts.
        previousFragmentPositions.push(0);

        pager = findViewById(R.id.activity_main_viewpager);
        pager.setAdapter(adapter);

        indicator = findViewById(R.id.tabs);
        indicator.setDistributeEvenly(true);
        indicator.setCustomTabView(R.layout.main_tab_strip_item, R.id.text);
        indicator.setSelectedIndicatorColors(getResources().getColor(R.color.tu_copper_canyon));
        indicator.setViewPager(pager);

        View noTeamWarning = findViewById(R.id.no_team_warning);
        noTeamSwipeToRefresh = findViewById(R.id.no_team_swipe_refresh_layout);
        noTeamSwipeToRefresh.setView(noTeamWarning);
        noTeamSwipeToRefresh.setColorSchemeResources(R.color.tu_java, R.color.tu_copper_canyon, R.color.tu_sandy_brown);
        // Pulling down on the no-team view and tapping its refresh button both start a full sync
        // through SyncService.
        noTeamSwipeToRefresh.setOnRefreshListener(() -> {
            Intent syncIntent = SyncService.builder(SyncService.Action.SYNC_ALL).build(MainActivity.this);
            startService(syncIntent);
        });
        LiveData<Boolean> isSyncRunning = getTeamUpApplication().getSyncStateLiveData();
        // The refresh indicator follows the application's sync-running LiveData, so it stops when
        // that value turns false rather than when the pull gesture ends.
        isSyncRunning.observe(this, isRefreshing -> noTeamSwipeToRefresh.setRefreshing(isRefreshing));

        indicator.setOnPageChangeListener(pageChangeListener);

        findViewById(R.id.no_team_refresh).setOnClickListener(view -> {
            Intent syncIntent = SyncService.builder(SyncService.Action.SYNC_ALL).build(MainActivity.this);
            startService(syncIntent);
        });

        alarmNumberAdapter = new AlarmNumberAdapter(this);
        teamListAdapter = new TeamListAdapter(this);
        teamSelector = findViewById(R.id.team_selector);
        teamSelector.setAdapter(teamListAdapter);

        // The spinner's choice becomes the application's selected team. An item for which getItem
        // returns null, or having nothing selected, writes null.
        teamSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Team team = teamListAdapter.getItem(position);
                String teamId = (team != null) ? team.getUuid() : null;
                L.i("Selecting team from MainActivity team selector: {0}", teamId);
                getTeamUpApplication().setSelectedTeam(teamId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                L.i("Selecting team from MainActivity team selector: null");
                getTeamUpApplication().setSelectedTeam(null);
            }
        });

        final TextView teamNameForSingleTeamUser = findViewById(R.id.team_name_for_single_team_user);
        final View teamSelectorAndBottomBorder = findViewById(R.id.team_selector_border_bottom);

        L.v("Sending intent to handlePushMessageIntent");
        // Handles push extras on the launching intent; intents that arrive later come through
        // onNewIntent.
        handlePushMessageIntent(getIntent());

        MainViewModel mainViewModel = ViewModelProviders.of(this).get(MainViewModel.class);

        // TEAM_EMPTY hides the pager and tabs and shows the no-team view. Any other team shows the
        // pager and puts the team's name, or the unknown-team string when it has none, into the
        // single-team label.
        mainViewModel.getSelectedTeam().observe(this, selectedTeam -> {
            L.v("Observed global selected team change: {0}", selectedTeam);
            if (MainViewModel.TEAM_EMPTY.equals(selectedTeam)) {
                L.v("Showing UI!");
                noTeamSwipeToRefresh.setVisibility(View.VISIBLE);
                pager.setVisibility(View.GONE);
                indicator.setVisibility(View.GONE);
                teamNameForSingleTeamUser.setText("");
            } else {
                L.v("Showing UI!");
                noTeamSwipeToRefresh.setVisibility(View.GONE);
                pager.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.VISIBLE);
                String teamName = selectedTeam.getName();
                teamNameForSingleTeamUser.setText(teamName != null ? teamName : getString(R.string.unknown_team));
            }
        });
        // Zero teams hide both the label and the spinner, one team shows only the label, and two
        // or more show the spinner with its bottom border.
        mainViewModel.getTeamCount().observe(this, teamCount -> {
            L.v("Observed team count change");
            int teamSelectorVisibility = teamCount >= 2 ? View.VISIBLE : View.GONE;
            teamNameForSingleTeamUser.setVisibility(teamCount == 1 ? View.VISIBLE : View.GONE);
            teamSelector.setVisibility(teamSelectorVisibility);
            teamSelectorAndBottomBorder.setVisibility(teamSelectorVisibility);
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        L.v("intent: {0}", intent.getExtras());
        // Applies the same push-message rules as at creation to an intent delivered to the running
        // activity.
        handlePushMessageIntent(intent);
    }

    /**
     * Moves the pager to the page named by a push intent and selects that intent's team. Example:
     * with tasks and chat allowed, tabIndexes is {1→0, 2→1, 5→2} with size 3, and EXTRA_TAB 5
     * gives position 2, which passes both checks. A tab whose page was not added reads as 0 from
     * SparseIntArray and is skipped, as is TAB_ME, whose position is also 0.
     */
    private void handlePushMessageIntent(Intent intent) {
        int intentParsedWhat = intent.getIntExtra(EXTRA_WHAT, WHAT_INVALID);
        int intentParsedTab = intent.getIntExtra(EXTRA_TAB, TAB_INVALID);
        String intentParsedTeamId = intent.getStringExtra(EXTRA_TEAM_ID);

        L.v("what: {0}, tabId: {1}", intentParsedWhat, intentParsedTab);

        if (intentParsedWhat == WHAT_PUSH_MESSAGE && intentParsedTab > TAB_INVALID) {
            int tab = tabIndexes.get(intentParsedTab);

            // Position 0 fails the first check, and the second keeps the position inside the page
            // count.
            if (tab != TAB_INVALID && tab < tabIndexes.size()) {
                L.d("Navigating pager to index {0}, ", tab);
                pager.setCurrentItem(tab, false);
                // Passes null when the intent carries no team id extra.
                getTeamUpApplication().setSelectedTeam(intentParsedTeamId);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            // Hide title on ActionBar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // if Google Play Services is missing, show a helpful message
        if (!Utils.playServicesAvailable(this)) {
            L.w("Google Play Services is not available on this device! Showing dialog = {0}",
                    getPreferenceManager().getShowPlayServicesDialog());

            // if not dismissed before, show dialog about missing google play services
            if (getPreferenceManager().getShowPlayServicesDialog()) {
                GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
                int code = googleApi.isGooglePlayServicesAvailable(this);

                // Only errors the user can resolve get the Play Services dialog; request code 0 is
                // passed and no result for it is handled here.
                if (googleApi.isUserResolvableError(code)) {
                    googleApi.getErrorDialog(this, code, 0).show();
                }
            }
            // With Play Services missing and its dialog switched off, no dialog is shown; the
            // loaders below start all the same.
        } else {

            // checks are GCM registration is ok
            GCMRegistrationCheckerTask gcmCheckTask = new GCMRegistrationCheckerTask(this);
            gcmCheckTask.executeThreaded();
        }

        // restartLoader drops any loader with the same id and starts a new one, so both lists are
        // reloaded on every resume, not just the first.
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_ALARM_NUMBERS, null, this);
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_TEAMS, null, teamListLoaderCallbacks);

        // Feeds an error the application already holds into the same handler the bus event uses,
        // so a standing error is shown on each resume and not only when a change event arrives.
        if (getTeamUpApplication().hasBackendConnectionError()) {
            onBackendConnectionErrorStatusChangeEvent(new BackendConnectionErrorStatusChangedEvent(getTeamUpApplication().getBackendConnectionError()));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

    }

    /**
     * LocationService sends the location fixes while the main screen is shown. Its binder offers
     * nothing, so the connection only logs.
     */
    private final ServiceConnection locationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            L.v("LocationService bound");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.v("LocationService disconnected");
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates LocationService if needed, and the binding lasts from onStart
        // until the unbind in onStop.
        bindService(new Intent(this, LocationService.class), locationServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Unbinding pairs with the bind in onStart and is done before the superclass stops the
        // activity.
        unbindService(locationServiceConnection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The menu and search handlers check adapter for null, so once it is cleared here they
        // stop forwarding to pages.
        adapter = null;
        indicator = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        L.v("Calling supportInvalidateOptionsMenu");
        // Rebuilds the menu and re-registers the page listener when the activity returns from the
        // stopped state.
        supportInvalidateOptionsMenu();
        indicator.setOnPageChangeListener(pageChangeListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);

        searchMenuItem = menu.findItem(R.id.menu_btn_search);
        // The search view is built in code with the action bar's themed context, so
        // getSupportActionBar must return non-null by this point.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setActionView(searchMenuItem, searchView);

        alarmButtonMenuItem = menu.findItem(R.id.menu_btn_alarm);
        // Alarm numbers may already be loaded when the menu is first created, so visibility is set
        // here as well as in onPrepareOptionsMenu.
        alarmButtonMenuItem.setVisible(!alarmNumbers.isEmpty());

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Page 0 is the profile page, which gets no search button.
        if (pager != null) {
            // hide the search button on the first tab
            searchMenuItem.setVisible(pager.getCurrentItem() != 0);
        }

        // Re-evaluated on each invalidate, which onLoadFinished triggers whenever alarm numbers
        // change.
        alarmButtonMenuItem.setVisible(!alarmNumbers.isEmpty());

        return true;
    }

    /**
     * This can be used by adapters or fragments to enforce hiding of the search view
     */
    public void hideSearchView() {

        // Only acts on an expanded search view: the query is cleared without submitting, and then
        // the action view is collapsed.
        if (searchView != null && searchMenuItem != null && !searchView.isIconified()) {
            searchView.setQuery("", false);
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.d("onOptionsItemSelected, selectedPage: {0}, item: {1}", pager.getCurrentItem(), item.getTitle());

        // Check if adapter exists
        if (adapter == null) {
            L.e("Menu Options item selected could not be executed, because the adapter is null!");
            return false;
        }

        // The adapter is asked for the fragment at the current pager position. Each page action
        // below reaches that fragment through an optional TeamUpTabPage interface.
        Fragment lastFragment = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());

        switch (item.getItemId()) {

            // Page actions return false when the page lacks the matching interface, and true when
            // the page handled them or when no fragment was found.
            case R.id.menu_btn_sort:

                L.v("item=menu_btn_sort");

                // Forward the sort request to the current page if it supports it
                if (lastFragment != null) {
                    if (lastFragment instanceof TeamUpTabPage.OnSortActionListener) {
                        ((TeamUpTabPage.OnSortActionListener) lastFragment).onSortRequest();
                    } else {
                        L.w("Sort action was clicked, but lastFragment does not implement TeamUpTabPage.OnSortActionListener!");
                        return false;
                    }
                }

                return true;

            case R.id.menu_btn_filter:

                L.v("item=menu_btn_filter");

                if (lastFragment != null) {
                    if (lastFragment instanceof TeamUpTabPage.OnFilterRequestListener) {
                        ((TeamUpTabPage.OnFilterRequestListener) lastFragment).onFilterRequest();
                    } else {
                        L.w("Filter action was clicked, but lastFragment does not implement TeamUpTabPage.OnFilterRequestListener!");
                        return false;
                    }
                }

                return true;

            case R.id.menu_btn_video:

                L.v("item=menu_btn_video");

                if (lastFragment != null) {
                    // On page 0 the video item goes to the fragment's own onOptionsItemSelected
                    // instead of the video chat interface.
                    if (pager.getCurrentItem() == 0) {
                        lastFragment.onOptionsItemSelected(item);
                    } else {
                        if (lastFragment instanceof TeamUpTabPage.OnVideoChatRequestListener) {
                            ((TeamUpTabPage.OnVideoChatRequestListener) lastFragment).onVideoChatRequest();
                        } else {
                            L.w("Video chat action was clicked, but lastFragment does not implement TeamUpTabPage.OnVideoChatRequestListener!");
                            return false;
                        }
                    }
                }

                return true;

            case R.id.menu_btn_refresh:

                L.v("item=menu_btn_refresh");

                if (lastFragment != null) {
                    if (lastFragment instanceof TeamUpTabPage.OnRefreshRequestListener) {
                        ((TeamUpTabPage.OnRefreshRequestListener) lastFragment).onRefreshRequest();
                    } else {
                        L.w("Refresh action was clicked, but lastFragment does not implement TeamUpTabPage.OnRefreshRequestListener!");
                        return false;
                    }
                }

                return true;

            case R.id.menu_btn_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menu_btn_alarm:
                // Lists the alarm numbers; tapping one opens the dialer with a tel: URI for that
                // number.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alarm_numbers)
                        .setAdapter(alarmNumberAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                AlarmNumber alarmNumber = alarmNumberAdapter.getItem(which);
                                if (alarmNumber != null) {
                                    Uri destinationUri = null;
                                    try {
                                        destinationUri = Uri.parse("tel:" + alarmNumber.getPhoneNumber());
                                    } catch (Exception e) {
                                        L.w("Could not parse phone number");
                                    }

                                    if (destinationUri == null) {

                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle(R.string.invalid_phone_number)
                                                .setMessage(R.string.invalid_phone_number_as_alarm_explanation)
                                                .setPositiveButton(R.string.ok, new DialogDismissOnClickListener())
                                                .setCancelable(true)
                                                .show();
                                    }

                                    try {
                                        // ACTION_DIAL only opens the dialer with the number filled
                                        // in, and the user still starts the call. If no activity
                                        // accepts the intent, the catch shows the invalid-number
                                        // dialog.
                                        Intent phoneDialIntent = new Intent(Intent.ACTION_DIAL, destinationUri);
                                        MainActivity.this.startActivity(phoneDialIntent);
                                    } catch (Exception e) {
                                        // in case ACTION_DIAL fails, tell the user
                                        L.e("Could not start phone call, trying using ACTION_DIAL");

                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle(R.string.invalid_phone_number)
                                                .setMessage(R.string.invalid_phone_number_as_alarm_explanation)
                                                .setPositiveButton(R.string.ok, new DialogDismissOnClickListener())
                                                .setCancelable(true)
                                                .show();

                                    }
                                }
                            }
                        }).setPositiveButton(R.string.cancel, new DialogDismissOnClickListener())
                        .setCancelable(true)
                        .show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the camera request is handled here; any other request code is logged and ignored.
        if (requestCode != PICTURE_CODE) {

            L.d("Unknown request code: {0}. Expected {1}", requestCode, PICTURE_CODE);

        } else {

            // These result codes come from CameraActivity. An accepted picture carries its path in
            // the EXTRA_FILENAME extra.
            switch (resultCode) {

                // picture prepared
                case CameraActivity.RESULT_CODE_ACCEPTED:
                    // The accepted picture's file path is handed to ChangeAvatarTask for the
                    // logged-in user and started with executeThreaded, while a crouton tells the
                    // user the upload has begun.
                    String userId = TeamUpApplication.get(this).getLoggedInUserId();

                    ChangeAvatarTask task = new ChangeAvatarTask(this, userId, true, data.getStringExtra(
                            CameraActivity.EXTRA_FILENAME));

                    task.executeThreaded();

                    Crouton.showText(this, R.string.uploading_picture, TeamUpStyle.INFO);
                    break;

                // taking the picture failed or was cancelled
                case CameraActivity.RESULT_CODE_REJECTED:
                // A rejected picture and a cancelled one share the same warning.
                case CameraActivity.RESULT_CODE_CANCELLED:
                    // show error ...
                    Crouton.showText(this, R.string.taking_picture_cancelled, TeamUpStyle.WARN);
                    break;

                // writing the picture failed
                case CameraActivity.RESULT_CODE_ERROR:
                    // show error ..
                    Crouton.showText(this, R.string.error_writing_picture, TeamUpStyle.WARN);
                    break;

                default:
                    L.w("Unhandled result code! code: {0}", resultCode);
                    break;

            }
        }
    }

    /**
     * Launches CameraActivity under PICTURE_CODE when a camera is present, so its result comes
     * back to onActivityResult. Without a camera, a warning crouton is posted on the bus instead.
     * Any exception while launching shows a crouton containing the exception message.
     */
    @Subscribe
    public void onCreateAvatarEvent(CreateAvatarEvent event) {

        L.d("onCreateAvatarEvent, event={0}", event);

        try {

            if (!Utils.isCameraAvailable(this)) {

                // show crouton warning that no camera is detected
                BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.no_camera));

            } else {
                // create new intent
                Intent intent = new Intent(this, CameraActivity.class);
                startActivityForResult(intent, PICTURE_CODE);
            }

        } catch (Exception e) {

            L.e(e, "Could not create a new avatar");

            Crouton.showText(this, getString(R.string.error_preparing_picture_activity,
                    e.getMessage()), TeamUpStyle.WARN);

        }
    }

    /**
     * Forwards submitted text to the current page if it implements OnSearchActionListener.
     * Returning true marks the query as handled, so SearchView takes no default action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        if (adapter == null || pager == null) {
            L.w("adapter ({0}) or pager ({1}) is null!", adapter, pager);
        } else {
            Fragment currentPage = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
            if (currentPage != null) {
                if (currentPage instanceof TeamUpTabPage.OnSearchActionListener) {
                    TeamUpTabPage.OnSearchActionListener listener = (TeamUpTabPage.OnSearchActionListener) currentPage;
                    listener.onQueryTextSubmit(query);
                } else {
                    L.w("onQueryTextSubmit called, but lastFragment does not implement OnSearchActionListener");
                }
            } else {
                L.w("onQueryTextSubmit called, but lastFragment is null!");
            }
        }

        // the user hit the büttön, clear the focus to hide the keyboard
        if (searchView != null) {
            searchView.clearFocus();
        }

        return true;
    }

    /**
     * Uses the same routing as onQueryTextSubmit for each change of the text; focus is left alone
     * so typing can go on.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        if (adapter == null || pager == null) {
            L.w("adapter ({0}) or pager ({1}) is null!", adapter, pager);
        } else {
            Fragment currentPage = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
            if (currentPage != null) {
                if (currentPage instanceof TeamUpTabPage.OnSearchActionListener) {
                    TeamUpTabPage.OnSearchActionListener listener = (TeamUpTabPage.OnSearchActionListener) currentPage;
                    listener.onQueryTextChange(newText);
                } else {
                    L.w("onQueryTextChange called, but lastFragment does not implement OnSearchActionListener");
                }
            } else {
                L.w("onQueryTextChange called, but lastFragment is null!");
            }
        }

        return true;
    }

    /**
     * Pager positions in the order they were selected, with the current page on top; onBackPressed
     * unwinds it.
     */
    private Stack<Integer> previousFragmentPositions = new Stack<>();
    /**
     * Main-thread handler used to post the page change during back navigation.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Never reassigned, only cleared and refilled, so the menu code can call isEmpty on it without
     * a null check.
     */
    private List<AlarmNumber> alarmNumbers = new ArrayList<>();
    private AlarmNumberAdapter alarmNumberAdapter;
    private TeamListAdapter teamListAdapter;
    private Spinner teamSelector;
    private TeamUpSwipeRefreshLayout noTeamSwipeToRefresh;

    /**
     * Example: visiting pages 0, then 2, then 1 gives the stack [0, 2, 1]. Back pops 1, then pops
     * 2 and posts setCurrentItem(2); onPageSelected pushes 2 again, leaving [0, 2]. Back again
     * pops 2, pops 0 and selects page 0, leaving [0]. The next back empties the stack, and the
     * recursive call runs the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (previousFragmentPositions == null) {
            super.onBackPressed();
        }
        if (previousFragmentPositions.isEmpty()) {
            super.onBackPressed();
        } else {
            // Drops the current page. If nothing is left, the recursive call takes the empty
            // branch and leaves through super.onBackPressed. Otherwise the page below becomes
            // current, scrolling smoothly only while resumed. It is taken off as well, since
            // selecting it pushes it again.
            previousFragmentPositions.pop();
            if (previousFragmentPositions.isEmpty()) {
                onBackPressed();
            } else {
                final int previousTabIndex = previousFragmentPositions.pop();
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a later pass of the main looper, after onBackPressed has
                            // returned; resumed picks a smooth scroll only while the screen is in
                            // the foreground.
                            pager.setCurrentItem(previousTabIndex, resumed);
                        }
                    });
                }
            }
        }
    }

    @Override
    @Subscribe
    public void onCroutonEvent(final CroutonEvent event) {
        // runOnUiThread runs at once on the main thread and posts otherwise, so the crouton is
        // always shown on the UI thread, inside the content_root view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                event.show(MainActivity.this, R.id.content_root);
            }
        });
    }

    @Override
    @Subscribe
    public void onLogoutEvent(LogoutEvent event) {
        super.onLogoutEvent(event);
    }


    /**
     * Shows a non-cancelable re-login dialog for the two credential statuses unless one is already
     * showing, and its button logs out through doLogout(false). A null status means the error has
     * cleared: an open re-login dialog gets a confirmation whose OK closes both dialogs, and
     * otherwise any earlier dialog is dismissed. Any other non-null status changes nothing.
     */
    @Subscribe
    public void onBackendConnectionErrorStatusChangeEvent(BackendConnectionErrorStatusChangedEvent event) {

        boolean dialogVisible = sessionRefreshDialog != null && sessionRefreshDialog.isShowing();
        boolean showRelogin = "current_endpoint_credentials_invalid".equals(event.backendErrorStatus) ||
                "cannot_authenticate_on_any_endpoint".equals(event.backendErrorStatus);

        if (event.backendErrorStatus != null && showRelogin && !dialogVisible) {
            sessionRefreshDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.re_login)
                    .setMessage(R.string.re_login_explanation)
                    .setCancelable(false)
                    .setPositiveButton(R.string.re_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doLogout(false);
                        }
                    })
                    .show();
        }

        if (event.backendErrorStatus == null) {
            if (dialogVisible) {

                new AlertDialog.Builder(this)
                        .setMessage(R.string.re_login_session_refreshed)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismisses whatever dialog the field holds at tap time, which is
                                // the re-login dialog that was open when this confirmation was
                                // built unless a newer one has replaced it.
                                sessionRefreshDialog.dismiss();
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                if (sessionRefreshDialog != null) {
                    sessionRefreshDialog.dismiss();
                }
            }
        }
    }

    /**
     * Hides the no-team view when users are updated while someone is logged in; does nothing once
     * the activity is finishing or before onCreate has set the view.
     */
    @Subscribe
    public void onUserUpdatedEvent(UsersUpdatedEvent usersUpdatedEvent) {
        if (noTeamSwipeToRefresh != null && !isFinishing()) {
            if (getTeamUpApplication().getLoggedInUserId() == null) {
                return;
            }
            noTeamSwipeToRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * The id is not checked, because only LOADER_ID_ALARM_NUMBERS uses this activity as its
     * callback.
     */
    @Override
    @NonNull
    public Loader<List<AlarmNumber>> onCreateLoader(int id, @Nullable Bundle args) {
        return new AlarmNumbersLoader(this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<AlarmNumber>> loader, List<AlarmNumber> data) {
        L.v("Updating alarmNumbers. old: {0}", alarmNumbers);
        // The list is cleared first, so null or empty data leaves it empty, which hides the alarm
        // button.
        alarmNumbers.clear();
        if (data != null && !data.isEmpty()) {
            alarmNumbers.addAll(data);
        }
        L.v("Updating alarmNumbers. new: {0}", alarmNumbers);
        alarmNumberAdapter.setData(alarmNumbers, null);
        L.v("Calling supportInvalidateOptionsMenu");
        // Rebuilding the menu reruns onPrepareOptionsMenu, which shows the alarm button only when
        // numbers exist.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<AlarmNumber>> loader) {
        alarmNumbers.clear();
        // The menu is rebuilt on reset only while the activity is resumed.
        if (resumed) {
            L.v("Calling supportInvalidateOptionsMenu");
            supportInvalidateOptionsMenu();
        }
    }
}

/*
 * Shows the logged-in user's profile (avatar, name, role, phone), reachability controls gated by
 * the app's ACL, and the user's slots for the selected team. The user comes from a loader started
 * in onCreateView and reloaded through invalidateLoaders. The slots come from a second loader that
 * the selected-team observer restarts or destroys. Both loaders end in updateUI, the slots loader
 * via updateSlots. Refreshes from swipe, resume, tab visibility or an outside request run through
 * onRefresh, which starts SyncService with a shared ResultReceiver; its result, taken only while
 * resumed, stops the spinner and reloads the user. A main-thread handler also schedules slot syncs
 * around the first slot's end time.
 */
package com.velrovia.teamup.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.loader.SlotLoader;
import com.velrovia.teamup.database.loader.UserLoader;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CreateAvatarEvent;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.location.NewLocationWithAddressEvent;
import com.velrovia.teamup.model.Role;
import com.velrovia.teamup.model.SenseState;
import com.velrovia.teamup.model.Slot;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.activity.PlanReachabilityDialogFragment;
import com.velrovia.teamup.ui.viewmodel.MainViewModel;
import com.velrovia.teamup.ui.widget.ConfirmDialog;
import com.velrovia.teamup.ui.widget.SlotAdapter;
import com.velrovia.teamup.ui.widget.TeamUpAvatarView;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.ui.widget.TeamUpSwipeRefreshLayout;
import com.velrovia.teamup.util.ACL;
import com.velrovia.teamup.util.DialogDismissOnClickListener;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.orhanobut.simplelistview.SimpleListView;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Java does not let one class implement LoaderCallbacks twice with different type arguments. So
 * the fragment handles the User loader itself and hands the slot list loader to the separate
 * slotsLoaderCallbacks object.
 */
public class ProfileFragment extends Fragment implements TeamUpTabPage, LoaderManager.LoaderCallbacks<User>, TeamUpTabPage.OnRefreshRequestListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bundle key under which the team observer in onViewCreated passes the team uuid to the slots
     * loader, read back in its onCreateLoader.
     */
    public static final String EXTRA_TEAM_ID = "teamId";

    /**
     * Loader ids only need to be distinct within this fragment's LoaderManager; this one is used
     * by initLoader, restartLoader and getLoader for the user.
     */
    private static final int LOADER_ID_LOGGED_IN_USER = 6;

    private static final int LOADER_ID_CURRENT_TASK = 7;

    /**
     * Id of the slots loader, restarted per team in onViewCreated and destroyed when the team is
     * empty.
     */
    private static final int LOADER_ID_SLOTS = 8;

    /**
     * Last non-null user delivered by the user loader; null until the first load. While it is
     * null, onRefresh returns early and updateUI skips the profile views.
     */
    private User user = null;

    private View reachabilityButtonsContainer, reachabilityPlanningContainer, wrongACLConfigurationText;

    private TeamUpAvatarView avatarView = null;

    private TextView txtName = null;

    private TextView txtRole = null;

    private TextView txtPhoneNumber = null;

    private SimpleListView slotsList;

    private SlotAdapter slotsAdapter;

    private TextView slotsNoContent;

    private TeamUpSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created in onCreate and attached to every SyncService intent. Because it is built on the
     * main-looper handler, its results arrive on the main thread.
     */
    private ResultReceiver resultReceiver;

    /**
     * Main-thread handler that runs the posted refresh blocks and the delayed slot sync.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The local id of the current task we are currently stopping.
     */
    private String stoppingCurrentTaskLocalId;

    /**
     * A dialog which is showed while the user is trying to close his current task.
     */
    private ProgressDialog stoppingCurrentTaskProgressDialog;

    private LoaderManager.LoaderCallbacks<List<Slot>> slotsLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Slot>>() {
        @Override
        public Loader<List<Slot>> onCreateLoader(int id, Bundle args) {
            String userId = getTeamUpApplication().getLoggedInUserId();
            // The args always carry the team id, because this loader is only started with
            // arguments from the team observer.
            String teamId = args.getString(EXTRA_TEAM_ID);
            // Builds a fresh loader for the logged-in user and the team from args, so each team
            // change through restartLoader yields a new query.
            return new SlotLoader(getActivity(), userId, teamId);
        }

        @Override
        public void onLoadFinished(Loader<List<Slot>> listLoader, List<Slot> slots) {
            // Both branches end in updateSlots, which shows the no-content text for null.
            if (slots != null) {
                L.v("Done loading slots: {0}", slots);
                updateSlots(slots);
            } else {
                L.v("Done loading slots: null");
                updateSlots(null);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Slot>> listLoader) {
            L.v("Resetting loader for slots");
            // On reset the list is cleared, so destroying the loader for an empty team leaves no
            // stale slots.
            updateSlots(null);
        }
    };

    /**
     * Slot-only sync, run once from onResume and then rescheduled by updateSlots after each load;
     * onPause removes it.
     */
    private Runnable updateSlotsRunnable = () -> {
        startSyncService(SyncService.Action.SYNC_SLOTS);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultReceiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData){
                super.onReceiveResult(resultCode, resultData);
                // Results that arrive while the fragment is not resumed are dropped, so neither
                // onRefreshDone nor its loader work runs.
                if (isResumed()) {
                    onRefreshDone();
                }
            }
        };
    }

    @Override
    public void onResume() {
        L.d("onResume");
        super.onResume();

        // Registered only between onResume and onPause, which is why the two @Subscribe handlers
        // below also check isResumed.
        BusProvider.getBus().register(this);
        // Runs later on the handler and does nothing until the user has loaded at least once.
        onRefresh();

        invalidateLoaders();

        // Posts an immediate slot sync; later ones are timed by updateSlots.
        handler.post(updateSlotsRunnable);
    }

    @Override
    public void onPause() {
        L.d("onPause");
        super.onPause();

        BusProvider.getBus().unregister(this);

        // Removes any pending slot sync so none starts while paused.
        handler.removeCallbacks(updateSlotsRunnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d("onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.profile_fragment, container, false);

        reachabilityButtonsContainer = v.findViewById(R.id.reachability_buttons_container);
        reachabilityPlanningContainer = v.findViewById(R.id.reachability_planning_container);
        wrongACLConfigurationText = v.findViewById(R.id.acl_wrong_configured_warning);

        avatarView = v.findViewById(R.id.img_avatar);
        txtName = v.findViewById(R.id.txt_name);
        txtRole = v.findViewById(R.id.txt_role);
        txtPhoneNumber = v.findViewById(R.id.txt_telephone);

        avatarView.setOnClickListener((View view) -> {
            // On API 21 and above a ConfirmDialog is shown, built with a CreateAvatarEvent; older
            // releases only get a not-supported message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                new ConfirmDialog(getActivity(), R.string.change_user_avatar, new CreateAvatarEvent()).show();
            } else {
                new AlertDialog.Builder(getContext())
                    .setMessage(R.string.change_user_avatar_not_supported)
                    .setPositiveButton(R.string.ok, new DialogDismissOnClickListener())
                    .show();
            }
        });

        // initLoader reuses a loader that already exists under this id, so recreating the view
        // does not start a second user query.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_LOGGED_IN_USER, null, this);

        // slots
        slotsList = v.findViewById(R.id.slots);
        slotsNoContent = v.findViewById(R.id.slots_no_content);

        // Tapping the empty-slots text reloads only the user loader, not the slots loader.
        slotsNoContent.setOnClickListener(view -> invalidateLoaders());

        v.findViewById(R.id.btn_add_un_reachability_slot).setOnClickListener(view -> {
            String selectedTeamId = getTeamUpApplication().getSelectedTeamLiveData().getValue();

            // The dialog is opened with the team id currently held in the application's live data,
            // not the team from the view model observer.
            PlanReachabilityDialogFragment.forNotReachable()
                .start(selectedTeamId, getFragmentManager());

        });

        v.findViewById(R.id.btn_add_reachability_slot).setOnClickListener(view -> {
            String selectedTeamId = getTeamUpApplication().getSelectedTeamLiveData().getValue();

            PlanReachabilityDialogFragment.forReachable()
                .start(selectedTeamId, getFragmentManager());

        });

        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setView(v.findViewById(R.id.scroll_container));
        swipeRefreshLayout.setOnRefreshListener(this);
        // Three color resources for the refresh spinner, which onRefresh starts and onRefreshDone
        // stops.
        swipeRefreshLayout.setColorSchemeResources(R.color.tu_java, R.color.tu_copper_canyon, R.color.tu_sandy_brown);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The observer is tied to the fragment's lifecycle, so it fires only while the fragment is
        // started.
        ViewModelProviders.of(this).get(MainViewModel.class).getSelectedTeam().observe(this, team -> {
            L.v("ProfileFragment observed team change: {0}", team);

            if(MainViewModel.TEAM_EMPTY.equals(team)) {
                // Destroying a loader that has delivered data triggers onLoaderReset, which clears
                // the list through updateSlots(null).
                LoaderManager.getInstance(this).destroyLoader(LOADER_ID_SLOTS);
            } else {
                Bundle args = new Bundle();
                args.putString(EXTRA_TEAM_ID, team.getUuid());
                // restartLoader drops any loader for the previous team and creates a new
                // SlotLoader with these args.
                LoaderManager.getInstance(this).restartLoader(LOADER_ID_SLOTS, args, slotsLoaderCallbacks);
            }
        });

    }

    /**
     * Visibility comes from the ACL flags on every call, and the profile text only when a user is
     * loaded. Example: teams true, basic telephony true, advanced false shows planning, hides the
     * reachability buttons and hides the warning.
     */
    private void updateUI() {

        L.v("called. user={0}", user != null ? user.toDetailedString() : "null");

        ACL acl = getTeamUpApplication().getAcl();

        boolean showUnavailabilityButton = acl.teams() && acl.tasks();
        boolean showAvailabilityButton = acl.teams() && acl.tasks();

        boolean showReachabilityButtons = acl.teams() && acl.teamTelephoneAdvanced();
        boolean showReachabilityPlanning = acl.teams() && (acl.teamTelephoneBasic() || acl.teamTelephoneAdvanced());

        // The warning is shown only when all seven ACL flags are false.
        boolean showWrongAclWarning =
            !acl.teams() &&
            !acl.teamTelephoneBasic() &&
            !acl.teamTelephoneAdvanced() &&
            !acl.clients() &&
            !acl.clientReports() &&
            !acl.chat() &&
            !acl.tasks();

        reachabilityButtonsContainer.setVisibility(showReachabilityButtons ? View.VISIBLE : View.GONE);
        reachabilityPlanningContainer.setVisibility(showReachabilityPlanning ? View.VISIBLE : View.GONE);
        wrongACLConfigurationText.setVisibility(showWrongAclWarning ? View.VISIBLE : View.GONE);

        if (user != null) {
            String selectedTeamId = getTeamUpApplication().getSelectedTeamLiveData().getValue();

            // Reachability is looked up for the team currently selected in the application, so it
            // follows team changes only on the next updateUI call.
            avatarView.setReachability(user.getReachabilityForTeam(selectedTeamId), true);
            getTeamUpApplication().getMediumAvatar(user.getUuid(), true, avatarView);
            txtName.setText(user.getFullName());
            txtRole.setText(Role.tryValueOf(user.getRole()).toI18nString(getActivity()));
            txtPhoneNumber.setText(user.getPhone());
        }
    }

    private void updateSlots(List<Slot> slots) {

        L.v("called");

        // Returns early when the view has not been inflated yet, since every view touched below
        // comes from onCreateView.
        if (slotsList == null) {
            L.d("View slotsList is not yet initialized");
            return;
        }

        // The adapter is built once and then only fed new data on each call.
        if (slotsAdapter == null) {
            slotsAdapter = new SlotAdapter(getActivity(), 2);
        }

        slotsAdapter.setData(slots, null);
        slotsList.setAdapter(slotsAdapter);

        // Null and an empty list both show the no-content text instead of the list.
        if(slots == null || slots.size() == 0) {
            slotsNoContent.setVisibility(View.VISIBLE);
            slotsList.setVisibility(View.GONE);
        } else {
            slotsNoContent.setVisibility(View.GONE);
            slotsList.setVisibility(View.VISIBLE);
        }

        // Post delayed for updating the ended slots which are refreshed locally
        if(slotsAdapter != null && !slotsAdapter.isEmpty()) {
            // The next slot sync is timed from the adapter's first item with a 20 s floor.
            // Example: if that slot ends in 90 s the delay is 90000 ms; if it ends in 5 s or has
            // already ended, the delay is 20000 ms.
            long updateDelay =
                calculateExpirationOrMinimumSyncDelayMillis(
                    slotsAdapter.getItem(0),
                    TimeUnit.SECONDS.toMillis(20));

            L.v("Slot sync post delayed in {0} millis", updateDelay);
            // Removing first keeps at most one sync pending, however often slots reload.
            handler.removeCallbacks(updateSlotsRunnable);
            handler.postDelayed(updateSlotsRunnable, updateDelay);
        }

        // Also re-applies the ACL-based visibility and the user's details.
        updateUI();
    }

    /**
     * Returns the larger of the minimum and the time until the slot's end, never less than the
     * minimum. A null slot gives the minimum.
     */
    private long calculateExpirationOrMinimumSyncDelayMillis(Slot slot, long minimumSyncDelayMillis) {
        if(slot == null) {
            return minimumSyncDelayMillis;
        }

        // +x means in future, 0 is now and -x means in past
        long timeUntilExpirationMillis = slot.getEnd() - System.currentTimeMillis();
        if(timeUntilExpirationMillis < minimumSyncDelayMillis) {
            return minimumSyncDelayMillis;
        } else {
            return timeUntilExpirationMillis;
        }
    }

    private TeamUpApplication getTeamUpApplication() {
        // Needs an attached activity; onCreateLoader and startSyncService check getActivity before
        // relying on it.
        return (TeamUpApplication) getActivity().getApplication();
    }

    @Override
    public void onRefreshRequest() {
        onRefresh();
    }

    private void invalidateLoaders() {
        // A started loader is told its content changed, so it reloads in place. Otherwise
        // restartLoader builds a new UserLoader via onCreateLoader.
        Loader loader = LoaderManager.getInstance(this).getLoader(LOADER_ID_LOGGED_IN_USER);
        if(loader != null && loader.isStarted()) {
            loader.onContentChanged();
        } else {
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_LOGGED_IN_USER, null, this);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            onRefresh();
        }
    }

    /**
     * Handling loader for showing the avatar and name of the logged in user.
     */
    @Override
    public Loader<User> onCreateLoader(int id, Bundle args) {
        L.v("called");

        // Prefers the uuid of the user already shown and falls back to the logged-in id. It stays
        // null when there is no activity or no logged-in id, and is passed to UserLoader as null.
        String userIdToLoad = null;

        if (user != null) {
            userIdToLoad = user.getUuid();
        } else {
            TeamUpApplication teamUpApplication = getActivity() != null ? getTeamUpApplication() : null;
            if (teamUpApplication != null && teamUpApplication.getLoggedInUserId() != null) {
                userIdToLoad = teamUpApplication.getLoggedInUserId();
            }
        }

        return new UserLoader(getActivity(), userIdToLoad);
    }

    @Override
    public void onLoadFinished(Loader<User> loader, final User result) {
        L.v("called");
        // A null result is only logged; the previous user and UI stay as they are.
        if (result != null) {
            user = result;
            L.v("availability={0}", user.getSenseState(SenseState.Type.AVAILABILITY));
            updateUI();
        } else {
            L.w("Tried to load logged in user, but got null");
        }
    }

    @Override
    public void onLoaderReset(Loader<User> loader) {
        L.v("called");
    }

    @Subscribe
    public void onPlanReachabilityDialogFragmentDismissEvent(PlanReachabilityDialogFragment.DismissEvent event) {
        // After a plan dialog closes, a slot sync picks up the new slot; its result then reaches
        // onRefreshDone through the shared receiver.
        if(isResumed()) {
            startSyncService(SyncService.Action.SYNC_SLOTS);
        }
    }

    @Subscribe
    public void onNewLocationWithAddressEvent(NewLocationWithAddressEvent event) {
        if (isResumed()) {
            // A new location reloads the user so the shown details are refreshed.
            invalidateLoaders();
        }
    }

    /**
     * Starts a full sync, or reloads the logged in user when there is no internet connection.
     */
    @Override
    public void onRefresh() {

        // Posted to the main handler so it runs after the current work and on the main thread. It
        // needs an activity, an inflated swipe layout and a loaded user. With a connection it
        // starts a full sync that ends in onRefreshDone. Without one it reloads the local user and
        // replaces any showing crouton with a no-internet warning.
        handler.post(() -> {

            L.v("called");

            if (getActivity() == null) {
                L.d("Can't refresh profile, activity is null");
                return;
            }

            if (swipeRefreshLayout == null) {
                L.d("Can't refresh profile, swipeRefreshLayout is null");
                return;
            }

            if (user == null) {
                L.d("Can't refresh profile, user is null");
                return;
            }

            swipeRefreshLayout.setRefreshing(true);

            if (Utils.hasInternetConnection(getActivity())) {
                startSyncService(SyncService.Action.SYNC_ALL);
            } else {
                invalidateLoaders();
                Crouton.cancelAllCroutons();
                BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.could_not_refresh_no_internet));
            }
        });
    }

    /**
     * Does nothing without an activity. Every intent carries resultReceiver, so slot syncs and
     * full syncs alike end in onRefreshDone while resumed.
     */
    private void startSyncService(SyncService.Action action) {
        if (getActivity() == null) {
            L.d("Can't start sync service, getActivity() is null");
            return;
        }
        Intent intent = SyncService.builder(action).setResultReceiver(resultReceiver).build(getActivity());
        getActivity().startService(intent);
    }

    /**
     * Posted to the main handler. The spinner is stopped only while the fragment is visible, and
     * the user is always reloaded so synced data shows up.
     */
    private void onRefreshDone() {

        handler.post(() -> {
            L.v("called");

            if (swipeRefreshLayout != null && isVisible()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            invalidateLoaders();
        });
    }
}

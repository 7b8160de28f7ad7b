/*
 * Shows one user's details: avatar, availability, name, role and reachability for a team, loaded
 * by UserLoader using the local id passed in EXTRA_USER_LOCAL_ID. The layout and handlers are only
 * set up when the intent has extras; otherwise the activity closes. A swipe-to-refresh starts
 * SyncService with resultReceiver, and the result that comes back turns the spinner off through
 * onRefreshDone. The call button opens the dialer with the loaded user's phone number, after
 * checking that a dialer exists and that a user and number are present.
 */
package com.velrovia.teamup.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.loader.UserLoader;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.event.LogoutEvent;
import com.velrovia.teamup.model.Role;
import com.velrovia.teamup.model.SenseState;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.widget.TeamUpAvatarView;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public class UserDetailsActivity extends TeamUpActivity implements
        LoaderManager.LoaderCallbacks<User>,
        SwipeRefreshLayout.OnRefreshListener {

    public static final String EXTRA_USER_LOCAL_ID = "user_local_id";
    public static final String EXTRA_TEAM_ID = "team_id";
    /**
     * Identifies the user loader within this activity's LoaderManager.
     */
    public static final int LOADER_ID_USER = 25;

    private TeamUpApplication application = null;

    private TeamUpAvatarView avatarView = null;
    private TextView txtName = null;
    private TextView txtRole = null;
    private TextView txtStateReachability = null;

    private String userLocalId;
    /**
     * Used to look up the user's reachability for that specific team in updateUI.
     */
    private String teamId;

    /**
     * The last non-null result from the loader; it is cleared only when the loader resets.
     */
    private User user = null;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Bound to the main looper, so refresh UI changes and resultReceiver callbacks both run on the
     * UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_details_layout);

        application = (TeamUpApplication) getApplicationContext();

        final Bundle extras = getIntent().getExtras();
        // Without extras, none of the views or listeners are set up, so the other methods must
        // only be used once this branch has run.
        if (extras != null) {
            userLocalId = extras.getString(EXTRA_USER_LOCAL_ID);
            teamId = extras.getString(EXTRA_TEAM_ID);

            avatarView = findViewById(R.id.img_avatar);
            txtName = findViewById(R.id.txt_name);
            txtRole = findViewById(R.id.txt_role);
            txtStateReachability = findViewById(R.id.txt_state_reachability);

            final Button callButton = findViewById(R.id.button_call);

            swipeRefreshLayout = findViewById(R.id.refresh_bar);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.tu_java, R.color.tu_copper_canyon, R.color.tu_sandy_brown);


            ActionBar supportActionBar = getSupportActionBar();
            if( supportActionBar != null ) {
                supportActionBar.setHomeButtonEnabled(true);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }

            // Checks run in order: first that a dialer app exists, then that a user has loaded,
            // then that the phone number is not empty; each failure posts a warning crouton
            // instead.
            callButton.setOnClickListener((v) -> {
                if (!Utils.isIntentAvailable(UserDetailsActivity.this,
                        android.content.Intent.ACTION_DIAL)) {
                    BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.no_phone_dialer));
                } else if (user == null) {
                    BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.no_phone_number));
                } else {
                    if (user.getPhone() != null && user.getPhone().length() != 0) {
                        // The number is trimmed before being placed in the tel: URI handed to the
                        // dialer.
                        String uriPhoneString = "tel:" + user.getPhone().trim();
                        startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri
                                .parse(uriPhoneString)));
                    } else {
                        BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.no_phone_number));
                    }
                }
            });

            // this initLoader will ensure that the data loads automatically
            LoaderManager.getInstance(this).initLoader(LOADER_ID_USER, null, this);

            // SyncService sends its result here once the sync ends; the spinner is only reset if
            // the activity still has a window.
            resultReceiver = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if(getWindow() != null)
                        onRefreshDone();
                }
            };

        } else {
            // no data passed, close activity
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        displayBackButtonAsNavigationInToolbar();
    }

    @Override
    public void onRefresh() {
        // Posted to the handler rather than run directly, so the refresh work runs on the main
        // looper in its next pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                L.v("called");
                if( swipeRefreshLayout != null ) {
                    swipeRefreshLayout.setRefreshing(true);
                    // Without a connection no sync starts, so no result would ever arrive to stop
                    // the spinner.
                    if( Utils.hasInternetConnection(UserDetailsActivity.this) ) {

                        // Syncs everything, not just this user; the user loader is expected to
                        // pick up the new data.
                        final Intent syncIntent = SyncService.builder(SyncService.Action.SYNC_ALL)
                                .setResultReceiver(resultReceiver)
                                .build(UserDetailsActivity.this);

                        startService(syncIntent);

                    } else {
                        Crouton.cancelAllCroutons();
                        BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.could_not_refresh_no_internet));
                        // No sync runs, so no result ends the refresh.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    L.d("Skipping refresh, as swipeRefreshLayout is null");
                }
            }
        });
    }

    @Subscribe
    @Override
    public void onLogoutEvent(LogoutEvent logoutEvent) {
        // Declared here with @Subscribe and handed on to TeamUpActivity's logout handling.
        super.onLogoutEvent(logoutEvent);
    }

    private void updateUI(){
        // Also reached from onLoaderReset; with no user, the views keep whatever they last showed.
        if (user == null) {
            return;
        }

        // The boolean argument and avatarView are passed straight to the application's avatar
        // loader, which fills the view.
        application.getMediumAvatar(user.getUuid(), true, avatarView);
        avatarView.setAvailability(user.getSenseState(SenseState.Type.AVAILABILITY));
        avatarView.setReachability(user.getReachabilityForTeam(teamId), true);

        txtName.setText(user.getFullName());
        // Role.tryValueOf converts the stored role string before it is turned into localized text.
        txtRole.setText(Role.tryValueOf(user.getRole()).toI18nString(this));
        // checked for null in the start of this method
        txtStateReachability.setText(user.getReachabilityForTeam(teamId).stringResourceId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_user_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.d("onOptionsItemSelected, item={0}", item);

        if( item.getItemId() == android.R.id.home ) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition override runs after super.onBackPressed, so it replaces the default exit
        // animation.
        overridePendingTransition(R.anim.bottom_to_top_loose_focus, R.anim.bottom_to_top_gain_focus);
        finish();
    }

    public void onRefreshDone() {
        L.v("called");
        // Does nothing while the activity is finishing or when the layout was never set up.
        if( swipeRefreshLayout != null && !isFinishing() ) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Subscribe
    @Override
    public void onCroutonEvent(CroutonEvent croutonEvent) {
        // Declared here with @Subscribe and handed on to TeamUpActivity's crouton display.
        super.onCroutonEvent(croutonEvent);
    }

    @Override
    public UserLoader onCreateLoader(int id, Bundle args) {
        // The loader is keyed on the id from the intent; a null id is passed through unchanged.
        return new UserLoader(this, userLocalId);
    }

    @Override
    public void onLoadFinished(Loader<User> loader, User result) {
        // A null result keeps the previously loaded user on screen instead of clearing it.
        if (result != null) {
            this.user = result;
        }
        updateUI();
    }

    @Override
    public void onLoaderReset(Loader<User> loader) {
        // Releases the old user; since updateUI returns early when user is null, the views are
        // left as they are.
        user = null;
        updateUI();
    }
}

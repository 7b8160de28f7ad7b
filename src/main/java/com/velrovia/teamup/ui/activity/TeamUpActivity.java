package com.velrovia.teamup.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.task.LogoutTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.event.LogoutEvent;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Base of the screens of a logged-in user. Without a logged-in user it opens LoginActivity and
 * finishes. It is registered on the bus only while resumed, so only the screen in front reacts to
 * events. Otto only finds the @Subscribe methods declared on the registered class itself, so a
 * subclass that wants croutons or the end of a logout overrides onCroutonEvent and onLogoutEvent
 * with @Subscribe and calls super.
 */
public abstract class TeamUpActivity extends AppCompatActivity {

    private ProgressDialog logoutProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As in SettingsActivity, finish() does not end the subclass's onCreate.
        doLoginCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow of displayBackButtonAsNavigationInToolbar
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void doLoginCheck() {
        if (getTeamUpApplication().getLoggedInUserId() == null) {
            L.i("not logged in yet, starting LoginActivity");

            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    public TeamUpApplication getTeamUpApplication() {
        return (TeamUpApplication) getApplication();
    }

    public PreferenceManager getPreferenceManager() {
        return PreferenceManager.get(this);
    }

    /**
     * Shows an arrow in the action bar that goes back, as the back button does.
     */
    protected void displayBackButtonAsNavigationInToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows the logout progress and starts the logout task. The end of the logout arrives as a
     * LogoutEvent.
     *
     * @param checkUnSyncedWork passed on to the LogoutTask: when true, changes that are not synced
     *                          yet stop the logout
     */
    protected void doLogout(boolean checkUnSyncedWork) {
        logoutProgressDialog = new ProgressDialog(this);
        logoutProgressDialog.setMessage(getString(R.string.logging_out));
        logoutProgressDialog.setIndeterminate(true);
        logoutProgressDialog.setCancelable(false);
        logoutProgressDialog.show();

        L.i("Starting logout procedure");

        new LogoutTask(this, checkUnSyncedWork, false).executeThreaded();
    }

    /**
     * Shows the crouton over this screen.
     */
    public void onCroutonEvent(CroutonEvent event) {
        event.show(this, android.R.id.content);
    }

    /**
     * A finished logout ends on a fresh LoginActivity. A logout that unsynced changes stopped
     * leaves the user on this screen with a warning.
     */
    public void onLogoutEvent(LogoutEvent event) {
        L.d("onLogoutEvent, blockedByUnsyncedWork={0}", event.blockedByUnsyncedWork);

        if (logoutProgressDialog != null) {
            logoutProgressDialog.dismiss();
            logoutProgressDialog = null;
        }

        endLogout(this, event);
    }

    /**
     * The end of a logout on any screen, SettingsActivity's too: a blocked one warns and the
     * screen stays; a completed one ends on a fresh LoginActivity with nothing behind it.
     */
    static void endLogout(Activity screen, LogoutEvent event) {
        if (event.blockedByUnsyncedWork) {
            Crouton.showText(screen, R.string.logout_blocked_by_unsynced_changes, TeamUpStyle.WARN);
            return;
        }

        screen.startActivity(new Intent(screen, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        screen.finish();
    }
}

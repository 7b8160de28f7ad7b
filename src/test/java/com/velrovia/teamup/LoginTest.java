/*
 * Covers login, restart and logout through LoginActivity, MainActivity and SettingsActivity
 * against the test back end. The tests check the stored teams, the logged-in user id, the session
 * and stored settings, what the login screen fills in, and which screen comes next. storedTeams
 * reads team ids from the database. logOutFromSettings builds the settings screen and fires its
 * logout item through a toolbar found by walking the view tree. passwordOnLoginScreen reads the
 * password field.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Team;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.activity.LoginActivity;
import com.velrovia.teamup.ui.activity.MainActivity;
import com.velrovia.teamup.ui.activity.SettingsActivity;
import com.velrovia.teamup.util.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

public class LoginTest extends TeamUpTestCase {

    /**
     * A set, so comparisons do not depend on the order of rows.
     */
    private Set<String> storedTeams() throws Exception {
        Set<String> teams = new HashSet<>();
        for (Team team : DBHelper.getTeamDao(app.getDbHelper()).queryForAll()) {
            teams.add(team.getUuid());
        }
        return teams;
    }

    @Test
    public void loginThroughLoginScreenEndsOnMainWithTheTabsOfTheAcl() throws Exception {
        startBackend();

        Intent main = login("carla.smit", "carla-welkom");

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // After login only the user's own team is stored.
        assertEquals("[team-zuid]", storedTeams().toString());
        assertEquals("carla.smit", app.getLoggedInUserId());
        // Carla's ACL allows teams and chat: Profile, Team and Messages.
        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The tab count follows the ACL: three for this user.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.activity_main_viewpager)).getAdapter().getCount());
        // "Remember password" was not checked: the next login screen asks for it again.
        assertEquals("", passwordOnLoginScreen(Robolectric.buildActivity(LoginActivity.class).setup().get()));
    }

    @Test
    public void wrongPasswordShowsTheFailureAndStays() throws Exception {
        startBackend();

        // typeLogin only types and submits; the back end refuses the password and the message
        // shows later, hence the wait.
        Activity login = typeLogin("anna.devries", "wrong").get();
        TextView message = login.findViewById(R.id.login_message);
        waitFor("login failure", () -> message.getVisibility() == View.VISIBLE);

        // login_403 is the text shown for refused credentials; the screen stays open and nobody is
        // logged in.
        assertEquals(login.getString(R.string.login_403), message.getText().toString());
        assertFalse(login.isFinishing());
        assertNull(app.getLoggedInUserId());
    }

    @Test
    public void wrongPasswordAfterAnEarlierLoginShowsTheFailure() throws Exception {
        startBackend();
        login("anna.devries", "anna-welkom");

        // An earlier successful login must not hide the failure of the next one.
        Activity login = typeLogin("anna.devries", "wrong").get();
        TextView message = login.findViewById(R.id.login_message);
        waitFor("login failure", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.login_403), message.getText().toString());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnythingIsSent() {
        // No back end runs in this test: the empty password is caught on the screen, with an error
        // on the field and the progress hidden.
        Activity login = typeLogin("anna.devries", "").get();

        assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void loggedInUserStartingAgainLandsOnMainAndTheStartSyncRuns() throws Exception {
        startBackend();
        login("anna.devries", "anna-welkom");
        // Deletes all teams, so they can only come back through the start sync.
        DBHelper.getTeamDao(app.getDbHelper()).deleteBuilder().delete();

        app.onTerminate();
        app.onCreate();
        // Restarting with a stored user queues the full sync as the first service.
        Intent startSync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.Action.SYNC_ALL.name(), startSync.getAction());
        runService(startSync);

        assertTrue(storedTeams().containsAll(java.util.Arrays.asList("team-noord", "team-zuid")));
        // Built without an intent; with a stored user the screen neither finishes nor opens
        // another screen.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void logoutFromSettingsEndsOnLoginWithSessionAndUserSettingsGone() throws Exception {
        startBackend();
        // Enabled before login, so the password entered at login is stored for the next login
        // screen.
        PreferenceManager.get(app).setRememberPasswordEnabled(true);
        login("anna.devries", "anna-welkom");

        Activity settings = logOutFromSettings();
        waitFor("logout", settings::isFinishing);

        Intent loginScreen = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginScreen.getComponent().getClassName());
        // Nothing of the logged-out user stays behind the login screen.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, loginScreen.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The password remembered at the login is filled in again.
        assertEquals("anna-welkom", passwordOnLoginScreen(Robolectric.buildActivity(LoginActivity.class, loginScreen).setup().get()));
        assertNull(app.getLoggedInUserId());
        assertNull(app.getSession());
        // Logout removes every stored setting row.
        assertEquals(0, DBHelper.getSettingDao(app.getDbHelper()).countOf());
        // The logged-out user no longer shares an availability with the team.
        for (com.google.gson.JsonElement state : backend.getUser("anna.devries").getAsJsonArray("states")) {
            if ("Availability".equals(state.getAsJsonObject().get("name").getAsString())) {
                assertFalse(state.getAsJsonObject().get("share").getAsBoolean());
            }
        }
    }

    @Test
    public void logoutFromSettingsWithAnUnsyncedChangeSaysSoAndStays() throws Exception {
        startBackend();
        login("anna.devries", "anna-welkom");
        // A pending user update row makes the change unsynced, which blocks logout.
        DBHelper.getUserUpdateDao(app.getDbHelper()).create(new UserUpdate(
                DBHelper.getUserDao(app.getDbHelper()).queryForId("anna.devries")));

        Activity settings = logOutFromSettings();
        waitFor("the refusal", () -> MainScreenTestCase.showsText(settings.getWindow().getDecorView(),
                settings.getString(R.string.logout_blocked_by_unsynced_changes)));

        // Logout is refused: the settings screen stays open and the user stays logged in.
        assertFalse(settings.isFinishing());
        assertEquals("anna.devries", app.getLoggedInUserId());
    }

    @Test
    public void refusedCredentialsOfferReLoginWhichLogsOut() throws Exception {
        startBackend();
        Intent mainIntent = login("anna.devries", "anna-welkom");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        // From here the back end refuses this user's stored credentials.
        backend.refuseCredentials("anna.devries", "changed-elsewhere");

        // Runs a full sync directly; its refused credentials lead to the re-login dialog on the
        // main screen.
        runService(SyncService.builder(SyncService.Action.SYNC_ALL).build(app));
        waitFor("re-login dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.re_login_explanation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Accepting re-login logs out and sends the user to the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("logout", () -> main.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getLoggedInUserId());
    }

    private static Activity logOutFromSettings() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // performIdentifierAction fires the logout item as a tap would, without showing the menu.
        findToolbar(settings.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.menu_logout, 0);
        return settings;
    }

    private static String passwordOnLoginScreen(Activity login) {
        return ((EditText) login.findViewById(R.id.login_password)).getText().toString();
    }

    /**
     * Depth-first search of the view tree that returns the first Toolbar found, or null when there
     * is none.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar found = findToolbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Drives the main screen through Robolectric as a logged-in user, checking the team selector or
 * single-team label, the tab pages, back navigation, the no-team refresh path and the alarm-number
 * button. Most tests start from openMain, which logs in against the test back end and returns once
 * the app has a selected team. Team lists and members arrive after the activity is set up, so
 * views are checked through waitFor conditions rather than straight after setup. Where a sync is
 * expected, the test takes the service intent Robolectric recorded and runs it with runService.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.teamup.connection.task.poll.PollAlarmNumbersTask;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.activity.MainActivity;
import com.velrovia.teamup.ui.fragment.ClientsFragment;
import com.velrovia.teamup.ui.fragment.TeamFragment;
import com.velrovia.teamup.util.CurrentThreadExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends MainScreenTestCase {

    @Test
    public void twoTeamsGiveASelectorWhoseChoiceTheTabsFollowAndARestartKeeps() throws Exception {
        ActivityController<MainActivity> main = openMain("anna.devries", "anna-welkom");
        Spinner selector = main.get().findViewById(R.id.team_selector);
        // Two entries mean both of this account's teams reached the spinner. The single-team label
        // must then be gone, so the selector and the label are shown one at a time.
        waitFor("both teams", () -> selector.getCount() == 2);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.team_name_for_single_team_user).getVisibility());
        // The Team tab first lists the team at selector position 0, which has three members.
        TeamFragment team = showTab(main.get(), R.string.teams, TeamFragment.class);
        waitFor("Team Noord's three members", () -> team.getListAdapter().getCount() == 3);

        // Choosing position 1 must change both the app-wide selected team and the member list,
        // which drops to the two members of that team.
        selector.setSelection(1);
        waitFor("Team Zuid's two members", () -> team.getListAdapter().getCount() == 2);
        assertEquals("team-zuid", app.getSelectedTeamLiveData().getValue());

        // The activity is torn down and the application object's onTerminate and onCreate are run
        // again. The selection must still be there when the next MainActivity is built.
        main.pause().stop().destroy();
        app.onTerminate();
        app.onCreate();
        // This activity is built without the login intent, so it must rebuild the selector from
        // stored teams and put it at position 1 from the kept team id.
        Spinner restarted = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.team_selector);
        waitFor("the team list", () -> restarted.getCount() == 2);
        assertEquals("team-zuid", app.getSelectedTeamLiveData().getValue());
        assertEquals(1, restarted.getSelectedItemPosition());
    }

    @Test
    public void oneTeamShowsItsNameAndWithoutTeamsTheRefreshRunsTheFullSync() throws Exception {
        // This account belongs to one team, so the team name shows as a text label and the spinner
        // stays hidden.
        ActivityController<MainActivity> main = openMain("carla.smit", "carla-welkom");
        TextView teamName = main.get().findViewById(R.id.team_name_for_single_team_user);
        waitFor("the team name", () -> "Team Zuid".contentEquals(teamName.getText()));
        assertEquals(View.VISIBLE, teamName.getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.team_selector).getVisibility());
        main.pause().stop().destroy();

        // The teams are not there yet, as after a sync that failed.
        DBHelper.getTeamDao(app.getDbHelper()).deleteBuilder().delete();
        // The selection is cleared as well as the team table, so the new activity has no team to
        // show and must fall back to the no-team layout with the pager hidden.
        app.setSelectedTeam(null);
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        View noTeam = empty.findViewById(R.id.no_team_swipe_refresh_layout);
        waitFor("the no-team view", () -> noTeam.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.activity_main_viewpager).getVisibility());

        // Cleared first so that getNextStartedService returns the refresh's intent and not earlier
        // ones, such as the service binding that the base class notes.
        shadowOf(app).clearStartedServices();
        pullToRefresh(noTeam);
        // Each getNextStartedService call consumes one recorded intent. The pull gesture and the
        // button below must each start their own SYNC_ALL.
        assertEquals(SyncService.Action.SYNC_ALL.name(), shadowOf(app).getNextStartedService().getAction());
        empty.findViewById(R.id.no_team_refresh).performClick();
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.Action.SYNC_ALL.name(), sync.getAction());
        // Running the button's sync fetches the teams again. The no-team view then hides, a team
        // is selected again and the pager returns.
        runService(sync);
        waitFor("the team's tabs", () -> noTeam.getVisibility() == View.GONE);
        assertEquals("team-zuid", app.getSelectedTeamLiveData().getValue());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.activity_main_viewpager).getVisibility());
    }

    @Test
    public void backReturnsThroughTheTabsVisitedBefore() throws Exception {
        MainActivity main = openMain("anna.devries", "anna-welkom").get();
        ViewPager pager = main.findViewById(R.id.activity_main_viewpager);
        showTab(main, R.string.teams, TeamFragment.class);
        showTab(main, R.string.clients, ClientsFragment.class);

        // Tabs visited before form the history that back walks. From Clients, the first press
        // returns to Team at page 2 and the second to page 0.
        main.onBackPressed();
        waitFor("the Team tab", () -> pager.getCurrentItem() == 2);
        main.onBackPressed();
        waitFor("the Profile tab", () -> pager.getCurrentItem() == 0);
        assertFalse(main.isFinishing());
        // Only once no visited tab is left does back finish the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withThePlayServicesDialogSwitchedOffTheTeamsAndAlarmNumbersStillLoad() throws Exception {
        startBackend();
        // Logs in without building MainActivity, so the preference can be written before the
        // activity reads it.
        Intent mainIntent = login("anna.devries", "anna-welkom");
        // The device has no Play services, and the user switched their dialog off.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_play_services_dialog", false).apply();
        // With the dialog switched off, team loading and alarm-number fetching must still run
        // during setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        Spinner selector = main.findViewById(R.id.team_selector);
        waitFor("both teams", () -> selector.getCount() == 2);
        // The alarm item becoming visible is this test's sign that alarm numbers were loaded; the
        // next test ties this button to the stored numbers.
        waitFor("the alarm button", () -> shadowOf(main).getOptionsMenu().findItem(R.id.menu_btn_alarm).isVisible());
    }

    @Test
    public void storedAlarmNumbersGiveAnAlarmButtonThatDialsTheChosenNumber() throws Exception {
        MainActivity main = openMain("anna.devries", "anna-welkom").get();
        // The login stored two alarm numbers, and the dialog below must list exactly these two.
        assertEquals(2, app.getDbHelper().getDao(com.velrovia.teamup.model.AlarmNumber.class).countOf());

        pressMenu(main, R.id.menu_btn_alarm);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        // Position 1 is the second number. The resulting intent only opens the dialler with a tel:
        // URI and does not place the call.
        dialog.getListView().performItemClick(null, 1, 1);

        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+31887654321", dial.getDataString());

        // A later poll that cannot reach the backend keeps the stored numbers.
        backend.stop();
        // CurrentThreadExecutor runs the poll on the test thread, so the count can be checked
        // straight after. With the back end stopped, the failed fetch must leave both rows in
        // place.
        new PollAlarmNumbersTask(app).executeOnExecutor(new CurrentThreadExecutor());
        assertEquals(2, app.getDbHelper().getDao(com.velrovia.teamup.model.AlarmNumber.class).countOf());
    }
}

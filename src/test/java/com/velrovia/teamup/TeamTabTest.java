/*
 * Tests the team tab of the main screen. They cover the member list with each member's
 * reachability in the selected team, the team phone line above it, switching teams with the
 * spinner, and opening a member's details. Further tests load the team map fragment and drive
 * sort, search and refresh from the action bar. Each test logs in through openMain and shows the
 * tab with showTab. Because the list fills from background loads, each test waits on the adapter
 * count before reading the rows. The refresh test then runs the started SyncService by hand
 * through nextSync and runService.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.activity.MainActivity;
import com.velrovia.teamup.ui.activity.UserDetailsActivity;
import com.velrovia.teamup.ui.fragment.TeamFragment;
import com.velrovia.teamup.ui.fragment.TeamMapFragment;
import com.velrovia.teamup.ui.widget.TeamUpAvatarView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class TeamTabTest extends MainScreenTestCase {

    /**
     * The rows as the list shows them: name and the reachability on the avatar.
     */
    private static String rows(TeamFragment team) {
        List<String> rows = new ArrayList<>();
        ListView list = team.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row for each
            // position. The row is never attached; only its name text and avatar are read.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txt_name)).getText() + " "
                    + ((TeamUpAvatarView) row.findViewById(R.id.img_avatar)).getReachability());
        }
        // List.toString gives the "[a, b, c]" form that the assertions compare against, for
        // example "[Bram Jansen SECOND_LINE]".
        return rows.toString();
    }

    @Test
    public void membersShowTheirReachabilityInTheSelectedTeamNextToItsPhoneAndOpenTheirDetails() throws Exception {
        MainActivity main = openMain("anna.devries", "anna-welkom").get();
        TeamFragment team = showTab(main, R.string.teams, TeamFragment.class);
        TextView phone = main.findViewById(R.id.team_phone_number);
        // The adapter fills asynchronously, so the test waits for Team Noord's three members
        // before reading rows or the phone line.
        waitFor("Team Noord's members", () -> team.getListAdapter().getCount() == 3);
        // Reachability is per team. Anna is REACHABLE here but UNREACHABLE once Team Zuid is
        // selected.
        assertEquals("[Anna de Vries REACHABLE, Bram Jansen SECOND_LINE, Dirk Bakker UNREACHABLE]", rows(team));
        assertEquals(main.getString(R.string.team_phone_number, "+31201234567"), phone.getText().toString());

        ((Spinner) main.findViewById(R.id.team_selector)).setSelection(1);
        // Selecting spinner position 1 switches to Team Zuid. The list reloads, and its count
        // dropping to 2 marks the new team's members.
        waitFor("Team Zuid's members", () -> team.getListAdapter().getCount() == 2);
        assertEquals("[Anna de Vries UNREACHABLE, Carla Smit REACHABLE]", rows(team));
        // Team Zuid has no team number, so the phone line shows the not-set text instead of a
        // formatted number.
        assertEquals(main.getString(R.string.team_phone_number_not_set), phone.getText().toString());

        // Position 1 is the second row, Carla Smit. The started intent carries her local id and
        // the team shown, not Anna's.
        team.getListView().performItemClick(null, 1, 1);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("carla.smit", details.getStringExtra(UserDetailsActivity.EXTRA_USER_LOCAL_ID));
        assertEquals("team-zuid", details.getStringExtra(UserDetailsActivity.EXTRA_TEAM_ID));
    }

    @Test
    public void teamMapLoadsItsMembersBeforeItsMapIsReady() throws Exception {
        MainActivity main = openMain("anna.devries", "anna-welkom").get();
        TeamFragment team = showTab(main, R.string.teams, TeamFragment.class);
        waitFor("Team Noord's members", () -> team.getListAdapter().getCount() == 3);

        // Anna shares her location; the map is not ready yet (it never is without Play services).
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The map fragment is hosted in a bare FragmentActivity, apart from the main screen, and
        // given a team, a member and a location.
        TeamMapFragment map = TeamMapFragment.newInstance("team-noord", "bram.jansen", new LatLng(52.37, 4.89));
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        // Done when the fragment's loaders stop running, although its map callback has not come.
        waitFor("the members on the map", () -> !LoaderManager.getInstance(map).hasRunningLoaders());
        // Still resumed after the load shows that loading the members without a ready map did not
        // end the fragment.
        assertTrue(map.isResumed());
    }

    @Test
    public void sortSearchAndRefreshInTheActionBarReachTheTeamTab() throws Exception {
        MainActivity main = openMain("anna.devries", "anna-welkom").get();
        TeamFragment team = showTab(main, R.string.teams, TeamFragment.class);
        waitFor("Team Noord's members", () -> team.getListAdapter().getCount() == 3);

        pressMenu(main, R.id.menu_btn_sort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The dialog's second option changes the order from the one asserted right after the tab
        // opened.
        assertEquals("[Dirk Bakker UNREACHABLE, Anna de Vries REACHABLE, Bram Jansen SECOND_LINE]", rows(team));

        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.menu_btn_search);
        // The action view is expanded first so the SearchView is active. The query "jan" then
        // leaves only Bram Jansen, so the count becomes 1.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("jan", false);
        waitFor("the search result", () -> team.getListAdapter().getCount() == 1);
        assertEquals("[Bram Jansen SECOND_LINE]", rows(team));

        // In this layout the list sits two levels below the SwipeRefreshLayout whose spinner shows
        // the refresh.
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) team.getListView().getParent().getParent();
        // Dropping the service starts recorded so far makes nextSync return the start caused by
        // the refresh button, not one from the login.
        shadowOf(app).clearStartedServices();
        pressMenu(main, R.id.menu_btn_refresh);
        Intent sync = nextSync();
        // The spinner shows as soon as the button is pressed, before the sync service has run.
        assertTrue(spinner.isRefreshing());
        assertEquals(SyncService.Action.SYNC_ALL.name(), sync.getAction());
        // The sync only runs when the test runs it. Its end is what stops the spinner.
        runService(sync);
        waitFor("the end of the refresh", () -> !spinner.isRefreshing());
        // The search filter still applies to the list after the refresh.
        assertEquals("[Bram Jansen SECOND_LINE]", rows(team));
    }
}

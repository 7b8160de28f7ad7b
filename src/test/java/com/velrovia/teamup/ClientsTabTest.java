/*
 * Covers the clients tab of MainActivity fed by the test back end. It tests which clients show for
 * a team, reloading from the database, pull-to-refresh syncing, a kept sort order, search, and tap
 * and long-press actions. It also checks the loader's name matching and how Position handles a
 * missing coordinate. openClientsTab finds the tab by its title rather than a fixed index, because
 * the tabs present vary with the user's ACL. longPress and titles read a row's context menu.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.loader.ClientListLoader;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Position;
import com.velrovia.teamup.ui.activity.ClientDetailsActivity;
import com.velrovia.teamup.ui.activity.CreateReportActivity;
import com.velrovia.teamup.ui.activity.MainActivity;
import com.velrovia.teamup.ui.fragment.ClientsFragment;
import com.velrovia.teamup.ui.widget.ModelListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The clients tab of the main screen, filled from the back end.
 */
public class ClientsTabTest extends TeamUpTestCase {

    /**
     * Opens the clients tab of a main screen and waits for its list.
     */
    static ClientsFragment openClientsTab(MainActivity main) throws InterruptedException {
        ViewPager pager = main.findViewById(R.id.activity_main_viewpager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        // Walks page titles from 0 until one equals the clients string, so the tab must exist for
        // the logged-in user.
        int tab = 0;
        while (!main.getString(R.string.clients).equals(adapter.getPageTitle(tab))) {
            tab++;
        }
        pager.setCurrentItem(tab);
        // Idling commits the fragment the pager adds, so instantiateItem returns the attached
        // instance.
        shadowOf(Looper.getMainLooper()).idle();
        ClientsFragment clients = (ClientsFragment) adapter.instantiateItem(pager, tab);
        // The adapter can still be null right after the tab opens; the wait ends once it exists
        // and has rows.
        waitFor("the client list", () -> clients.getListAdapter() != null && !clients.getListAdapter().isEmpty());
        return clients;
    }

    static List<String> names(ModelListAdapter<? extends Client> adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getFullName());
        }
        return names;
    }

    @Test
    public void clientsOfTheTeamArriveAndPullToRefreshReloadsThemFromTheBackEnd() throws Exception {
        startBackend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("dirk.bakker", "dirk-welkom")).setup().get();
        ClientsFragment clients = openClientsTab(main);
        // Dirk's team has client-001 and client-002; client-003 is of the other team.
        assertEquals("[Maria Peeters, Hendrik Visser]", names(clients.getListAdapter()).toString());

        // refresh reloads from the database, which no longer has this client, so the list drops to
        // one row.
        DBHelper.getClientDao(app.getDbHelper()).deleteById("client-002");
        clients.refresh();
        waitFor("the list without Maria", () -> clients.getListAdapter().getCount() == 1);

        while (shadowOf(app).getNextStartedService() != null) {
            // only the sync that the refresh starts is run
        }
        // onRefresh is the swipe gesture's callback: it shows the spinner and queues a sync, which
        // the test runs to bring the deleted client back from the back end.
        clients.onRefresh();
        assertTrue(((SwipeRefreshLayout) clients.getView()).isRefreshing());
        Intent sync = shadowOf(app).getNextStartedService();
        runService(sync);
        waitFor("the list with Maria again", () -> clients.getListAdapter().getCount() == 2);
        // The spinner is off again once the synced data has reloaded the list.
        assertFalse(((SwipeRefreshLayout) clients.getView()).isRefreshing());
    }

    @Test
    public void sortIsKeptSearchNarrowsTapOpensTheClientAndLongPressOffersReportAndTask() throws Exception {
        startBackend();
        Intent mainIntent = login("bram.jansen", "bram-welkom");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        ClientsFragment clients = openClientsTab(main);

        shadowOf(main).clickMenuItem(R.id.menu_btn_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("[Hendrik Visser, Maria Peeters]", names(clients.getListAdapter()).toString());
        // A second main screen built from the same intent shows the same order, so the chosen sort
        // outlives the first screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertEquals("[Hendrik Visser, Maria Peeters]", names(openClientsTab(again).getListAdapter()).toString());

        // The lower-case fragment of a last name narrows the list to one client.
        main.onQueryTextChange("peet");
        waitFor("the search result", () -> clients.getListAdapter().getCount() == 1);
        assertEquals("[Maria Peeters]", names(clients.getListAdapter()).toString());

        ListView list = clients.getListView();
        shadowOf(Looper.getMainLooper()).idle();
        // The click on row 0 opens the details of that client, passing its local id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ClientDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("client-002", details.getStringExtra(ClientDetailsActivity.CLIENT_LOCAL_ID));

        AlertDialog menu = longPress(list, 0);
        assertEquals("[Write report, Create task]", titles(menu).toString());
        // The first context menu entry opens a new report for the same client.
        shadowOf(menu).clickOnItem(0);
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("client-002", report.getStringExtra(CreateReportActivity.EXTRA_CLIENT_LOCAL_ID));
    }

    @Test
    public void searchMatchesPartOfTheFirstOrLastNameInAnyCase() throws Exception {
        for (String[] name : new String[][]{{"Hendrik", "Visser"}, {"Maria", "Peeters"}, {"Jan", "Hendriks"}}) {
            // Three clients, two of which contain the search text, in another case and in
            // different name parts.
            DBHelper.getClientDao(app.getDbHelper()).create(new Client(name[0] + name[1], name[0], name[1], null, null, null, null, null, null, null, null));
        }

        List<String> found = new ArrayList<>();
        // An upper-case query matches one client's first name and part of another's last name;
        // loadInBackground runs on the test thread.
        for (Client client : new ClientListLoader(app, null, null, "HENDRIK").loadInBackground()) {
            found.add(client.getFullName());
        }
        // Sorted before comparing, because the loader's own order is not what this test checks.
        found.sort(null);
        assertEquals("[Hendrik Visser, Jan Hendriks]", found.toString());
    }

    /**
     * Long-presses the row at the position, as a user does; returns the context menu it shows.
     */
    static AlertDialog longPress(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts visible rows only, so the list position is shifted by the first
        // visible position.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        // Idling again lets the context menu dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<CharSequence> titles(AlertDialog menu) {
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Each row of the context menu dialog is a MenuItem whose title is the text shown.
            titles.add(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void aPositionWithAMissingCoordinateHasNoDistanceAndComparesByValue() {
        Position home = new Position(52.0907, 5.1214);
        // The client list measures from the last known location, which may lack a coordinate.
        assertNull(home.distance(new Position(52.3759, null)));
        // distance gives null when either side lacks a coordinate, in both directions.
        assertNull(new Position(52.3759, null).distance(home));

        Position unknown = new Position((Location) null);
        // Positions built from a null Location are equal, hash the same and are found in a set,
        // yet differ from a full one.
        assertEquals(new Position((Location) null), unknown);
        assertFalse(unknown.equals(home));
        assertEquals(new Position((Location) null).hashCode(), unknown.hashCode());
        assertTrue(new HashSet<>(Arrays.asList(home, unknown)).contains(new Position((Location) null)));
    }
}

/*
 * Tests the member details screen, which is opened directly with a member's id and team id after a
 * login, not through the main screen. It checks the member's name, role, reachability and the call
 * button's dial intent. It also checks pull-to-refresh with and without a network: no network is
 * simulated by clearing the active network info on the shadow ConnectivityManager. A last test
 * checks that sense types are matched by name regardless of the default locale.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.teamup.model.SenseState;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.activity.UserDetailsActivity;
import com.velrovia.teamup.ui.widget.TeamUpAvatarView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

public class MemberDetailsTest extends MainScreenTestCase {

    /**
     * Always logs in as the same account, then opens the details of any member. Everything the
     * screen shows must come from the two ids in the extras.
     */
    private UserDetailsActivity openDetails(String userId, String teamId) throws Exception {
        startBackend();
        login("anna.devries", "anna-welkom");
        return Robolectric.buildActivity(UserDetailsActivity.class, new Intent(app, UserDetailsActivity.class)
                .putExtra(UserDetailsActivity.EXTRA_USER_LOCAL_ID, userId)
                .putExtra(UserDetailsActivity.EXTRA_TEAM_ID, teamId)).setup().get();
    }

    @Test
    public void detailsShowTheMemberInTheTeamAndTheCallButtonDialsTheirPhone() throws Exception {
        // The device has a dialler.
        ResolveInfo dialler = new ResolveInfo();
        // Robolectric's package manager resolves no activity for ACTION_DIAL unless one is
        // registered, so this entry gives the call button a handler to start.
        dialler.activityInfo = new ActivityInfo();
        dialler.activityInfo.packageName = "com.android.dialer";
        dialler.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialler);
        UserDetailsActivity details = openDetails("bram.jansen", "team-noord");
        TextView name = details.findViewById(R.id.txt_name);
        waitFor("the member", () -> "Bram Jansen".contentEquals(name.getText()));

        // Role and reachability are compared with the app's own string resources, so the
        // assertions hold whatever language the resources are in.
        assertEquals(details.getString(R.string.team_member), ((TextView) details.findViewById(R.id.txt_role)).getText().toString());
        assertEquals(details.getString(R.string.reachability_second_line),
                ((TextView) details.findViewById(R.id.txt_state_reachability)).getText().toString());
        // The avatar keeps the member's reachability as an enum whose name matches the
        // reachability text shown above.
        assertEquals("SECOND_LINE", ((TeamUpAvatarView) details.findViewById(R.id.img_avatar)).getReachability().name());

        details.findViewById(R.id.button_call).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+31612345002", dial.getDataString());
    }

    @Test
    public void pullToRefreshSyncsAndOfflineSaysSoAndStops() throws Exception {
        UserDetailsActivity details = openDetails("carla.smit", "team-zuid");
        SwipeRefreshLayout spinner = details.findViewById(R.id.refresh_bar);

        // Cleared so that nextSync returns the intent the pull starts and not services recorded
        // while the screen was set up.
        shadowOf(app).clearStartedServices();
        pullToRefresh(spinner);
        Intent sync = nextSync();
        assertEquals(SyncService.Action.SYNC_ALL.name(), sync.getAction());
        runService(sync);
        // The spinner set turning by pullToRefresh must stop once the sync's result reaches the
        // screen.
        waitFor("the end of the refresh", () -> !spinner.isRefreshing());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The next pull must start no service, stop the
        // spinner at once and show the offline text.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pullToRefresh(spinner);
        String offline = details.getString(R.string.could_not_refresh_no_internet);
        // The message is searched for through the window's whole view tree because it is shown
        // inside the window, as a crouton, and not as a toast.
        waitFor("the offline message", () -> showsText(details.getWindow().getDecorView(), offline));
        assertFalse(spinner.isRefreshing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sensesAreKnownByNameWhateverTheDevicesLanguage() {
        Locale language = Locale.getDefault();
        // In a Turkish locale, upper-casing "i" gives a dotted capital İ. A type lookup that
        // changed the case of names such as "Availability" using the default locale would then
        // miss AVAILABILITY.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(SenseState.Type.AVAILABILITY, new SenseState(102L, "Availability", "working", true).getType());
            assertEquals(SenseState.Type.REACHABILITY, new SenseState(100L, "Reachability", "", false).getType());
        } finally {
            // Restored in finally so that later tests in the same JVM run with the original
            // default locale even if an assertion fails.
            Locale.setDefault(language);
        }
    }
}

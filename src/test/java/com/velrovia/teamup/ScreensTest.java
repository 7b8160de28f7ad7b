/*
 * Smoke tests that start the app's screens under Robolectric. With nobody logged in, the launcher
 * must hand over to the login screen. After a login against the test back end, each listed
 * activity is built from an intent that carries the extras it needs. Each one must stay open and
 * put a view into its content frame.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.velrovia.teamup.camera.CameraActivity;
import com.velrovia.teamup.ui.activity.ClientDetailsActivity;
import com.velrovia.teamup.ui.activity.CreateReportActivity;
import com.velrovia.teamup.ui.activity.LoginActivity;
import com.velrovia.teamup.ui.activity.MainActivity;
import com.velrovia.teamup.ui.activity.ReportDetailActivity;
import com.velrovia.teamup.ui.activity.SettingsActivity;
import com.velrovia.teamup.ui.activity.TeamStatsActivity;
import com.velrovia.teamup.ui.activity.UserDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends TeamUpTestCase {

    @Test
    public void launcherWithNobodyLoggedInOpensLogin() {
        // Nothing is logged in, so the launcher should start the login screen as soon as it is set
        // up.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void everyDeclaredActivityInflatesItsLayout() throws Exception {
        startBackend();
        login("anna.devries", "anna-welkom");

        // Screens that show one record get a client, report or user id from the test data through
        // their extras.
        Intent[] intents = {
                new Intent(app, MainActivity.class),
                new Intent(app, LoginActivity.class),
                new Intent(app, SettingsActivity.class),
                new Intent(app, ClientDetailsActivity.class).putExtra(ClientDetailsActivity.CLIENT_LOCAL_ID, "client-001"),
                new Intent(app, ReportDetailActivity.class).putExtra(ReportDetailActivity.EXTRA_REPORT_LOCAL_ID, "report-001"),
                new Intent(app, TeamStatsActivity.class),
                new Intent(app, UserDetailsActivity.class).putExtra(UserDetailsActivity.EXTRA_USER_LOCAL_ID, "anna.devries"),
                new Intent(app, CreateReportActivity.class).putExtra(CreateReportActivity.EXTRA_CLIENT_LOCAL_ID, "client-001"),
                new Intent(app, CameraActivity.class),
        };
        for (Intent intent : intents) {
            // The class is loaded by the name in the intent's component, so one array entry sets
            // both the activity type and its extras.
            Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            String name = activity.getClass().getSimpleName();
            // The activity's simple name is the assertion message, so a failure names the screen.
            assertFalse(name, activity.isFinishing());
            // A child in the content frame shows that the screen set its layout.
            assertTrue(name, content.getChildCount() > 0);
        }
    }
}

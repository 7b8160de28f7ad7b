/*
 * Exercises the profile tab and the code behind it. It covers the user's name, role and
 * reachability for the selected team, and an unreachable period stored as slots split at local
 * midnight and synced. It also covers a camera picture that becomes the avatar, and how the camera
 * activity handles the lens choice and a refused permission. Most tests open the main activity
 * with openMain, find the profile page with page and poll its views with waitFor while the backend
 * answers. One test calls Slot and ReachabilitySlotSyncHelper directly, without an activity. Tests
 * that check a sync clear the application's started services just before the action, so that
 * nextSync yields the sync that action started.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.velrovia.teamup.camera.CameraActivity;
import com.velrovia.teamup.connection.SessionHelper;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Slot;
import com.velrovia.teamup.reachabilityslots.ReachabilitySlotSyncHelper;
import com.velrovia.teamup.reachabilityslots.ReachabilitySyncTasks;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.activity.MainActivity;
import com.velrovia.teamup.ui.fragment.ProfileFragment;
import com.velrovia.teamup.ui.widget.TeamUpAvatarView;
import com.orhanobut.simplelistview.SimpleListView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileTabTest extends MainScreenTestCase {

    @Test
    public void profileShowsTheUserAndReachabilityOfTheSelectedTeamAndPullToRefreshSyncs() throws Exception {
        // get() on the controller that openMain returns gives the activity that has already been
        // set up.
        MainActivity main = openMain("anna.devries", "anna-welkom").get();
        View profile = page(main, ProfileFragment.class).getView();
        TeamUpAvatarView avatar = profile.findViewById(R.id.img_avatar);
        // The profile loads asynchronously, so the name is polled before the role and reachability
        // views are read.
        waitFor("the user", () -> "Anna de Vries".contentEquals(((TextView) profile.findViewById(R.id.txt_name)).getText()));
        assertEquals(main.getString(R.string.coordinator), ((TextView) profile.findViewById(R.id.txt_role)).getText().toString());
        assertEquals("REACHABLE", avatar.getReachability().name());
        // For this account both the reachability buttons and the planning container are shown. In
        // the next test the buttons are hidden.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.reachability_buttons_container).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.reachability_planning_container).getVisibility());

        ((Spinner) main.findViewById(R.id.team_selector)).setSelection(1);
        waitFor("the reachability in Team Zuid", () -> "UNREACHABLE".equals(avatar.getReachability().name()));

        // Cleared here, so the sync read below is the one the pull starts and not one left from
        // start-up.
        shadowOf(app).clearStartedServices();
        pullToRefresh(profile.findViewById(R.id.swipe_refresh_layout));
        // The refresh indicator is expected to stop only after that sync has run.
        runService(nextSync());
        waitFor("the end of the refresh", () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                profile.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void planningWithoutAdvancedTelephonyShowsNoReachabilityButtons() throws Exception {
        MainActivity main = openMain("carla.smit", "carla-welkom").get();
        View profile = page(main, ProfileFragment.class).getView();
        waitFor("the user", () -> "Carla Smit".contentEquals(((TextView) profile.findViewById(R.id.txt_name)).getText()));

        // For this account the reachability buttons are hidden and the planning container stays
        // visible. The configuration warning is hidden as well.
        assertEquals(View.GONE, profile.findViewById(R.id.reachability_buttons_container).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.reachability_planning_container).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.acl_wrong_configured_warning).getVisibility());
    }

    @Test
    public void notReachableUntilNowTomorrowIsTwoSlotsSplitAtMidnightThatTheSyncPostsAndTheListShows() throws Exception {
        MainActivity main = openMain("anna.devries", "anna-welkom").get();
        View profile = page(main, ProfileFragment.class).getView();
        // The slot list stays hidden until the user's slots have loaded.
        SimpleListView slots = profile.findViewById(R.id.slots);
        waitFor("the slot the stand-in holds", () -> slots.getVisibility() == View.VISIBLE);

        profile.findViewById(R.id.btn_add_un_reachability_slot).performClick();
        waitFor("the planning dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker until = dialog.findViewById(R.id.time_picker);
        // This minute has begun already, so the slot ends at this time tomorrow.
        LocalDateTime now = new LocalDateTime();
        until.setHour(now.getHourOfDay());
        until.setMinute(now.getMinuteOfHour());
        shadowOf(app).clearStartedServices();
        // Confirming stores the period locally and starts a slot sync, which is why started
        // services were cleared just before.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the slots", () -> !dialog.isShowing());

        // Only rows flagged for upload are counted, so slots already fetched from the backend do
        // not change the expected 2.
        List<Slot> stored = DBHelper.getSlotDao(app.getDbHelper()).queryForEq(Slot.Column.NEEDS_UPLOAD, true);
        assertEquals(2, stored.size());
        // A period from now to the same time tomorrow crosses one local midnight, so it is stored
        // as two slots that meet there. For example, 14:20 today to 14:20 tomorrow becomes 14:20
        // to 00:00 and 00:00 to 14:20.
        long midnight = new LocalDate().plusDays(1).toDateTimeAtStartOfDay().getMillis();
        assertEquals(midnight, stored.get(0).getEnd());
        assertEquals(midnight, stored.get(1).getStart());

        Intent sync = nextSync();
        // The first sync after planning must be the slot sync.
        assertEquals(SyncService.Action.SYNC_SLOTS.name(), sync.getAction());
        runService(sync);
        int posted = 0;
        // The backend holds slot times in seconds, hence midnight / 1000. Each posted unreachable
        // slot must start or end at that midnight, and exactly two must be posted.
        for (JsonObject slot : backend.getSlots("anna.devries", "team-noord")) {
            if (Slot.VALUE_UNREACHABLE.equals(slot.get("text").getAsString())) {
                posted++;
                assertTrue(slot.get("start").getAsLong() == midnight / 1000 || slot.get("end").getAsLong() == midnight / 1000);
            }
        }
        assertEquals(2, posted);
        // After the upload no stored slot is still flagged for upload.
        assertEquals(0, DBHelper.getSlotDao(app.getDbHelper()).queryForEq(Slot.Column.NEEDS_UPLOAD, true).size());
        // The list now starts with the first piece, which begins now.
        waitFor("the new slots", () -> main.getString(R.string.reachability_not_reachable).contentEquals(
                ((TextView) slots.getChildAt(0).findViewById(R.id.txt_slot_reachability)).getText()));
    }

    @Test
    public void anAcceptedPictureBecomesTheAvatarTheStandInServes() throws Exception {
        // The controller is kept, not only the activity, so the test can stop, restart and resume
        // the main screen around the camera.
        ActivityController<MainActivity> main = openMain("anna.devries", "anna-welkom");
        View profile = page(main.get(), ProfileFragment.class).getView();
        // The device has a camera, and the user allows the app to use it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // Tapping the avatar opens a confirm dialog. Confirming only records the camera intent, so
        // the test builds the camera activity itself from that intent.
        profile.findViewById(R.id.img_avatar).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm).performClick();
        Intent cameraIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        // The main activity is paused and stopped, as it would be while the camera is in front.
        main.pause().stop();

        Activity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        camera.findViewById(R.id.capture).performClick();
        // The picture can be accepted once it is saved, not before.
        assertEquals(View.GONE, camera.findViewById(R.id.accept).getVisibility());
        waitFor("the picture", () -> camera.findViewById(R.id.accept).getVisibility() == View.VISIBLE);
        // A rejected picture is taken again, and the new one is shown.
        camera.findViewById(R.id.reject).performClick();
        camera.findViewById(R.id.capture).performClick();
        waitFor("the new picture", () -> camera.findViewById(R.id.accept).getVisibility() == View.VISIBLE);
        // The result view shows the new picture while it waits to be accepted or rejected.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.result).getVisibility());
        camera.findViewById(R.id.accept).performClick();
        // Accepting finishes the camera with a result intent whose EXTRA_FILENAME names the saved
        // file. Those file bytes are what the upload must send.
        assertTrue(camera.isFinishing());
        Intent picture = shadowOf(camera).getResultIntent();
        byte[] taken = Files.readAllBytes(Paths.get(picture.getStringExtra(CameraActivity.EXTRA_FILENAME)));

        // Restart, deliver the result, then resume is the order of a return from the camera.
        // receiveResult passes the camera's result code and intent to the main activity for the
        // recorded request.
        main.restart();
        shadowOf(main.get()).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), picture);
        main.resume();
        // Polls until the backend holds a photo for the user, then compares it byte for byte with
        // the file taken.
        waitFor("the upload", () -> backend.getUserPhoto("anna.devries") != null);
        assertArrayEquals(taken, backend.getUserPhoto("anna.devries"));

        // Coming back, the profile refreshes and shows the avatar the stand-in serves.
        runService(nextSync());
        // The shown drawable is a bitmap decoded again, not the same object, so it is matched to a
        // decode of the same bytes by width and height only.
        Bitmap served = BitmapFactory.decodeByteArray(taken, 0, taken.length);
        waitFor("the avatar", () -> {
            Drawable shown = ((TeamUpAvatarView) profile.findViewById(R.id.img_avatar)).getAvatar().getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == served.getWidth()
                    && ((BitmapDrawable) shown).getBitmap().getHeight() == served.getHeight();
        });
    }

    @Test
    public void slotsKnowAFutureStartAnOverlapAndLocalMidnightsAndAreClippedToTheFetchedPeriod() {
        // Times are relative to the current clock, so the future-start checks hold whenever the
        // test runs.
        long hour = 3_600_000L;
        long now = System.currentTimeMillis();
        // A slot that starts an hour ahead counts as after now. One that began an hour ago does
        // not, even though it has not yet ended.
        assertTrue(new Slot("anna.devries", "team-noord", now + hour, now + 2 * hour, false, null).isStartTimeAfterNow());
        assertFalse(new Slot("anna.devries", "team-noord", now - hour, now + hour, false, null).isStartTimeAfterNow());

        Slot inner = new Slot("anna.devries", "team-noord", now, now + hour, false, null);
        // A slot lying wholly inside another counts as overlapping it.
        assertTrue(inner.overlaps(new Slot("anna.devries", "team-noord", now - hour, now + 2 * hour, false, null)));

        // The clocks go forward in the night to Sunday 31 March 2024, so that Sunday has 23 hours.
        DateTimeZone zone = DateTimeZone.getDefault();
        // Local midnights are taken in the Amsterdam zone set here. finally puts back the previous
        // default so other tests are unaffected.
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Amsterdam"));
        try {
            // The slot runs from 22:00 to 02:00 two days later, so it crosses two midnights. The
            // middle piece runs from one local midnight to the next, 23 hours apart across the
            // clock change.
            List<Slot> pieces = new Slot("anna.devries", "team-noord", new DateTime(2024, 3, 30, 22, 0).getMillis(),
                    new DateTime(2024, 4, 1, 2, 0).getMillis(), false, null).splitOnMidnight(2);
            assertEquals(new DateTime(2024, 3, 31, 0, 0).getMillis(), pieces.get(1).getStart());
            assertEquals(new DateTime(2024, 4, 1, 0, 0).getMillis(), pieces.get(1).getEnd());
        } finally {
            DateTimeZone.setDefault(zone);
        }

        // Of three fetched slots only the one reaching into the period is kept, clipped to it.
        List<Slot> clipped = ReachabilitySlotSyncHelper.clipSlots(new ArrayList<>(Arrays.asList(
                new Slot("anna.devries", "team-noord", now - 3 * hour, now - 2 * hour, false, null),
                new Slot("anna.devries", "team-noord", now - hour, now + hour, false, null),
                new Slot("anna.devries", "team-noord", now + 5 * hour, now + 6 * hour, false, null))), now, now + 4 * hour);
        // clipSlots keeps only slots that reach into now to now + 4 h and trims them to it. The
        // slot ending at now − 2 h and the one starting at now + 5 h are dropped. The one from now
        // − 1 h to now + 1 h becomes now to now + 1 h.
        assertEquals(1, clipped.size());
        assertEquals(now, clipped.get(0).getStart());
        assertEquals(now + hour, clipped.get(0).getEnd());
    }

    @Test
    public void aSlotFetchThatFailsKeepsTheStoredSlots() throws Exception {
        MainActivity main = openMain("anna.devries", "anna-welkom").get();
        SimpleListView slots = page(main, ProfileFragment.class).getView().findViewById(R.id.slots);
        waitFor("the slot the stand-in holds", () -> slots.getVisibility() == View.VISIBLE);
        DBHelper db = app.getDbHelper();
        // The count must be positive, or an unchanged count after the failed fetch would prove
        // nothing.
        long stored = DBHelper.getSlotDao(db).queryBuilder().where().eq(Slot.Column.USER_ID, "anna.devries").countOf();
        assertTrue(stored > 0);

        // With the backend stopped, the fetch in the direct syncReachabilitySlots call fails. An
        // unchanged count shows the failure removed no stored slot.
        backend.stop();
        ReachabilitySyncTasks.syncReachabilitySlots(SessionHelper.createService(app, db), db,
                "anna.devries", "team-noord", "anna.devries");
        assertEquals(stored, DBHelper.getSlotDao(db).queryBuilder().where().eq(Slot.Column.USER_ID, "anna.devries").countOf());
    }

    @Test
    public void cameraAskedForTheFrontLensOpensOnIt() {
        // With the permission granted, the activity opens the camera at once. The lens it opened
        // is read from the last message logged under the camera library's tag.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_START_WITH_FRONT_FACING_CAMERA, true)).setup();
        List<ShadowLog.LogItem> camera = ShadowLog.getLogsForTag("Fotoapparat");
        assertEquals("Started lens Front, flash Off", camera.get(camera.size() - 1).msg);
    }

    @Test
    public void cameraPermanentlyDeniedOpensTheAppSettingsOrCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Runs once per dialog button, each time with a new camera activity.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
            // Replays the activity's own permission request, answered with a denial, by calling
            // onRequestPermissionsResult directly.
            ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
            camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            // The permission request is the first started activity recorded, so taking it here
            // leaves the one the button starts to be read next.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(camera).getNextStartedActivity().getAction());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // Idling lets the button's click handler run before the next started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            // "Instellingen" opens the app's settings page, "Sluiten" only closes; both end the camera.
            Intent settings = shadowOf(camera).getNextStartedActivity();
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
                // The settings intent points at this app through a package: data URI built from
                // its package name.
                assertEquals("package:" + app.getPackageName(), settings.getDataString());
            } else {
                assertNull(settings);
            }
            // Both buttons end with the camera activity finishing.
            assertTrue(camera.isFinishing());
        }
    }
}

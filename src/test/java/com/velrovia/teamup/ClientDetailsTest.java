/*
 * Drives ClientDetailsActivity through Robolectric against the test back end. It covers the
 * profile tab: client data, the profile link, the call request, editing the extra info, and taking
 * and uploading a photo. It also covers the contacts tab: sort, search, call and live updates.
 * startHendrik logs a user in, registers a dialer and a camera on the shadow package manager, and
 * builds the screen for one client id. tab switches the pager and returns that page's fragment.
 * Loads and back-end calls finish later, so checks poll through waitFor, and queued services are
 * drained or run explicitly with runService.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.teamup.camera.CameraActivity;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.client.ClientsUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Contact;
import com.velrovia.teamup.ui.activity.ClientDetailsActivity;
import com.velrovia.teamup.ui.fragment.ClientContactsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A client's details: the profile tab with calls, editing and the photo, and the contacts tab.
 */
public class ClientDetailsTest extends TeamUpTestCase {

    /**
     * Logs Bram in and opens the details of client-001 (Hendrik Visser).
     */
    private ClientDetailsActivity openHendrik() throws Exception {
        // get() unwraps the activity from the controller once setup() has taken it to the resumed
        // state.
        return startHendrik().get();
    }

    private ActivityController<ClientDetailsActivity> startHendrik() throws Exception {
        startBackend();
        login("bram.jansen", "bram-welkom");
        // The device has a phone app and a camera.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // Without a resolvable ACTION_DIAL activity the shadow package manager reports no phone
        // app; registering a ResolveInfo for that intent makes one appear present.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
        // With FEATURE_CAMERA_ANY set, hasSystemFeature reports a camera, which the photo test
        // needs to reach the camera screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The CLIENT_LOCAL_ID extra selects the stored client to show; the controller is returned
        // rather than the activity so a test can recreate the screen.
        return Robolectric.buildActivity(ClientDetailsActivity.class, new Intent(app, ClientDetailsActivity.class)
                .putExtra(ClientDetailsActivity.CLIENT_LOCAL_ID, "client-001")).setup();
    }

    static Fragment tab(ClientDetailsActivity details, int position) {
        ViewPager pager = details.findViewById(R.id.tab_fragment_viewer);
        // Selecting the page makes the pager add its fragment; idling the main looper commits that
        // pending transaction before the fragment is looked up.
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // On a FragmentPagerAdapter, instantiateItem finds the fragment already attached for that
        // position by its tag and returns it, rather than building a second one.
        return (Fragment) ((FragmentPagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
    }

    private static String text(Fragment page, int id) {
        // Reads the current text of a TextView in the fragment's view; callers poll it inside
        // waitFor until the loaded client is shown.
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheClientOpensItsLinkAndCallsIt() throws Exception {
        ClientDetailsActivity details = openHendrik();
        Fragment profile = tab(details, 0);
        // The name appearing is the signal that the client has loaded into the profile; the reads
        // of other fields after it rely on that.
        waitFor("the client", () -> text(profile, R.id.txt_name).equals("Hendrik Visser"));

        // The expected date is formatted with the same dd-MM-yyyy pattern and the JVM default time
        // zone, so the check does not depend on which zone the test runs in.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date(-1041379200000L)), text(profile, R.id.txt_date_birth));
        assertEquals("Prinsengracht 263, Amsterdam, Nederland", text(profile, R.id.txt_address));
        // Extra info that the client lacks is shown as the unknown string resource.
        assertEquals(details.getString(R.string.unknown), text(profile, R.id.txt_client_extra_info_basic));

        profile.getView().findViewById(R.id.txt_profile_url).performClick();
        // Nothing opens under Robolectric; getNextStartedActivity returns the intent passed to
        // startActivity, so the test checks its action and data.
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://example.org/clients/001"), link.getData());

        shadowOf(details).clickMenuItem(R.id.menu_call_client);
        // The call goes through the back end instead of dialling; the recorded request names the
        // action and the client id.
        waitFor("the call request", () -> backend.getCallRequests().contains("callClient client-001"));
    }

    @Test
    public void editedExtraInfoIsSavedAndPushedAndCancelKeepsIt() throws Exception {
        ClientDetailsActivity details = openHendrik();
        Fragment profile = tab(details, 0);
        waitFor("the client", () -> text(profile, R.id.txt_name).equals("Hendrik Visser"));
        EditText edit = profile.getView().findViewById(R.id.edit_client_extra_info_basic);

        shadowOf(details).clickMenuItem(R.id.menu_client_edit);
        assertTrue(details.isEditingClient());
        edit.setText("Sleutel bij de buren");
        // Empties the shadow's queue of started services, so the one read after saving is the push
        // that the save queues.
        while (shadowOf(app).getNextStartedService() != null) {
            // the syncs started so far push nothing
        }
        shadowOf(details).clickMenuItem(R.id.menu_btn_ok);
        // Right after OK, the latest dialog is the saving progress dialog; it must be showing
        // first and hidden once the save ends.
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving.isShowing());
        waitFor("the end of the saving", () -> !saving.isShowing());
        assertFalse(details.isEditingClient());
        waitFor("the saved text", () -> text(profile, R.id.txt_client_extra_info_basic).equals("Sleutel bij de buren"));

        // The push runs only here, because the test runs the queued service itself; afterwards the
        // back end holds the new basic extra info.
        runService(shadowOf(app).getNextStartedService());
        assertEquals("Sleutel bij de buren", backend.getClient("client-001").getAsJsonObject("extraInfo").get("basic").getAsString());

        shadowOf(details).clickMenuItem(R.id.menu_client_edit);
        edit.setText("Niet bewaren");
        // Cancel leaves edit mode without saving: the edit field is hidden and the shown text
        // keeps the saved value.
        shadowOf(details).clickMenuItem(R.id.menu_btn_cancel);
        assertFalse(details.isEditingClient());
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals("Sleutel bij de buren", text(profile, R.id.txt_client_extra_info_basic));
    }

    @Test
    public void savingDialogEndsWithTheScreenThatShowedIt() throws Exception {
        // Uses the controller instead of openHendrik so the activity can be recreated while it is
        // still saving.
        ActivityController<ClientDetailsActivity> details = startHendrik();
        Fragment profile = tab(details.get(), 0);
        waitFor("the client", () -> text(profile, R.id.txt_name).equals("Hendrik Visser"));
        shadowOf(details.get()).clickMenuItem(R.id.menu_client_edit);
        ((EditText) profile.getView().findViewById(R.id.edit_client_extra_info_basic)).setText("Sleutel bij de buren");
        shadowOf(details.get()).clickMenuItem(R.id.menu_btn_ok);
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving.isShowing());

        // The device turns before the saving ends.
        details.recreate();
        // Once recreated, the destroyed activity's saving dialog must no longer be showing.
        assertFalse(saving.isShowing());
    }

    @Test
    public void newPhotoFromTheCameraIsUploadedAndServedBack() throws Exception {
        ClientDetailsActivity details = openHendrik();
        Fragment profile = tab(details, 0);
        waitFor("the client", () -> text(profile, R.id.txt_name).equals("Hendrik Visser"));

        // Tapping the avatar opens a confirm dialog; confirming it and idling the looper starts
        // the camera screen for a result.
        profile.getView().findViewById(R.id.img_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request code kept here is reused below to deliver a result to a rebuilt activity, as
        // if it answered the same request.
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        Intent camera = started.intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());

        File picture = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes an 8x8 JPEG to the cache dir; the result extra points the screen at this
            // file, and the upload is later compared with it byte for byte.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A result code of RESULT_CODE_ACCEPTED with EXTRA_FILENAME is what the screen reads as an
        // accepted picture.
        shadowOf(details).receiveResult(camera, CameraActivity.RESULT_CODE_ACCEPTED,
                new Intent().putExtra(CameraActivity.EXTRA_FILENAME, picture.getPath()));
        waitFor("the upload", () -> backend.getClientPhoto("client-001") != null);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), backend.getClientPhoto("client-001"));

        // The app loads the client's photo from its photo URL.
        String url = Client.getPhotoUrl(app.getEndpoint(), "client-001", 8, 8);
        // Runs on its own thread because Picasso's synchronous get() refuses to run on the main
        // thread.
        Future<Bitmap> served = Executors.newSingleThreadExecutor().submit(() -> app.getPicasso().load(url).get());
        waitFor("the photo", served::isDone);
        assertNotNull(served.get());

        // A screen that the system built anew while the camera was open gets the next picture
        // before it has loaded its client.
        ActivityController<ClientDetailsActivity> rebuilt = Robolectric.buildActivity(ClientDetailsActivity.class, details.getIntent()).create();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 16x16 image gives bytes that differ from the first picture's, so the wait below
            // can tell the second upload from the first.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        byte[] next = Files.readAllBytes(picture.toPath());
        // callOnActivityResult delivers the result straight to the created but not yet started
        // activity, with the first request's code.
        shadowOf(rebuilt.get()).callOnActivityResult(started.requestCode, CameraActivity.RESULT_CODE_ACCEPTED,
                new Intent().putExtra(CameraActivity.EXTRA_FILENAME, picture.getPath()));
        // Only now does the screen start and resume; the picture it got earlier must still be
        // uploaded once its client is known.
        rebuilt.start().resume();
        waitFor("the next upload", () -> Arrays.equals(next, backend.getClientPhoto("client-001")));
    }

    @Test
    public void contactsAreSortedSearchedAndCalled() throws Exception {
        ClientDetailsActivity details = openHendrik();
        ClientContactsFragment contacts = (ClientContactsFragment) tab(details, 1);
        // Two contacts are expected; the first assert checks the order in which the list first
        // shows them.
        waitFor("the contacts", () -> contacts.getListAdapter().getCount() == 2);
        assertEquals("[Pieter Mulder, Els Visser]", names(contacts).toString());

        shadowOf(details).clickMenuItem(R.id.menu_btn_sort);
        // The first sort option reverses the order shown before, as the next assert checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("[Els Visser, Pieter Mulder]", names(contacts).toString());

        // Calls the search callback directly, as typing in the search view would.
        details.onQueryTextChange("Pieter");
        waitFor("the search result", () -> contacts.getListAdapter().getCount() == 1);

        ListView list = contacts.getListView();
        // Idling lets the ListView lay out its rows, so getChildAt(0) is the single result row.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.btn_call).performClick();
        // A contact call also goes through the back end; the recorded request carries the
        // contact's number.
        waitFor("the call request", () -> backend.getCallRequests().contains("callRelationOfClient +31201119999"));

        // A change of the client's contacts shows in the open list.
        Client hendrik = DBHelper.getClientDao(app.getDbHelper()).queryForId("client-001");
        // Edits the stored client directly, so only the posted event can bring the change to the
        // open list.
        hendrik.getContacts().removeIf(contact -> contact.getFirstName().equals("Pieter"));
        DBHelper.getClientDao(app.getDbHelper()).update(hendrik);
        BusProvider.getBus().post(new ClientsUpdatedEvent(1, null, new HashSet<>(Collections.singleton("client-001")), null));
        // The search for Pieter is still active, so removing that contact leaves 0 rows, not 1.
        waitFor("the changed contacts", () -> contacts.getListAdapter().getCount() == 0);
    }

    @Test
    public void callsEndAfterOneSessionRefreshWhenTheBackendKeepsRefusing() throws Exception {
        ClientDetailsActivity details = openHendrik();
        Fragment profile = tab(details, 0);
        waitFor("the client", () -> text(profile, R.id.txt_name).equals("Hendrik Visser"));
        // From now on the backend hands out a session at each login but honours none of them.
        backend.refuseSessions();

        shadowOf(details).clickMenuItem(R.id.menu_call_client);
        Dialog clientCall = ShadowDialog.getLatestDialog();
        // The progress dialog closes although the back end honours no session, so the call gives
        // up rather than retrying without end.
        waitFor("the end of the client call", () -> !clientCall.isShowing());

        ClientContactsFragment contacts = (ClientContactsFragment) tab(details, 1);
        waitFor("the contacts", () -> contacts.getListAdapter().getCount() == 2);
        contacts.getListView().getChildAt(0).findViewById(R.id.btn_call).performClick();
        Dialog phoneCall = ShadowDialog.getLatestDialog();
        waitFor("the end of the phone call", () -> !phoneCall.isShowing());
        // Neither the client call nor the contact call was recorded by the back end.
        assertTrue(backend.getCallRequests().isEmpty());
    }

    /**
     * Collects names in adapter order, so sort and search results show in the compared string.
     */
    private static List<String> names(ClientContactsFragment contacts) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < contacts.getListAdapter().getCount(); i++) {
            Contact contact = contacts.getListAdapter().getItem(i);
            names.add(contact.getFullName());
        }
        return names;
    }
}

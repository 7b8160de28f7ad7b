/*
 * Robolectric tests for a client's reports, run against the test back end after logging Bram in.
 * Each screen is driven by clicking its views and menus, and by answering the camera screen it
 * starts with a small JPEG. The test then asserts what the list, the detail screen, the local
 * database and the back end hold. Work that starts sync services is followed by runService on the
 * next started service. Anything that loads in the background is polled with waitFor until the
 * expected state shows.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.JsonObject;
import com.velrovia.teamup.camera.CameraActivity;
import com.velrovia.teamup.connection.task.push.PushReportMediaTask;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.loader.ReportListLoader;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.report.ReportsUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Media;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.ReportMedia;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.ui.activity.ClientDetailsActivity;
import com.velrovia.teamup.ui.activity.CreateReportActivity;
import com.velrovia.teamup.ui.activity.ReportDetailActivity;
import com.velrovia.teamup.ui.fragment.ClientReportsFragment;
import com.velrovia.teamup.ui.widget.FlowLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A client's reports: the reports tab, writing and editing a report with pictures, and a report's
 * details.
 */
public class ReportsTest extends TeamUpTestCase {

    /**
     * Logs Bram in on a device with a camera.
     */
    private void loginBram() throws Exception {
        startBackend();
        login("bram.jansen", "bram-welkom");
        // From here on, the shadow package manager reports a camera on the device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Each getNextStartedService call removes one queued intent, so this loop empties the
        // queue. A test's later getNextStartedService call then returns the service that its own
        // step started.
        while (shadowOf(app).getNextStartedService() != null) {
            // the syncs started so far are done by the login
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its tabs and loaders are
     * running when it returns.
     */
    private ClientDetailsActivity openDetails(String clientId) {
        return Robolectric.buildActivity(ClientDetailsActivity.class, new Intent(app, ClientDetailsActivity.class)
                .putExtra(ClientDetailsActivity.CLIENT_LOCAL_ID, clientId)).setup().get();
    }

    /**
     * Reads the adapter in its current order, so the joined string also shows the sort order.
     */
    private static List<String> titles(ClientReportsFragment reports) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < reports.getListAdapter().getCount(); i++) {
            titles.add(reports.getListAdapter().getItem(i).getTitle());
        }
        return titles;
    }

    /**
     * Takes a picture through the camera screen that the activity opened.
     */
    private File takePicture(Activity activity) throws Exception {
        // The activity must already have started the camera screen. Its intent is consumed here
        // and then answered.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        File picture = File.createTempFile("picture", ".jpg", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8x8 bitmap saved as JPEG gives a small, valid image file. Its bytes are later
            // compared with what the back end received.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering the accepted result with the file's path is the same as the user keeping the
        // picture.
        shadowOf(activity).receiveResult(camera, CameraActivity.RESULT_CODE_ACCEPTED,
                new Intent().putExtra(CameraActivity.EXTRA_FILENAME, picture.getPath()));
        return picture;
    }

    /**
     * Sets both fields directly; nothing is typed key by key.
     */
    private static void type(Activity activity, String title, String body) {
        ((EditText) activity.findViewById(R.id.report_title)).setText(title);
        ((EditText) activity.findViewById(R.id.report_body)).setText(body);
    }

    @Test
    public void reportsTabListsSortsSearchesRefreshesAndOpensAddsAndEditsReports() throws Exception {
        loginBram();
        ClientDetailsActivity details = openDetails("client-001");
        ClientReportsFragment reports = (ClientReportsFragment) ClientDetailsTest.tab(details, 2);
        // The fragment loads its list in the background, so the test polls until both of
        // client-001's reports are present.
        waitFor("the reports", () -> reports.getListAdapter().getCount() == 2);
        // Newest first
        assertEquals("[Telefonisch contact, Bezoek ochtend]", titles(reports).toString());

        // The tab refreshes when it shows; the sync it starts ends the spinner.
        assertTrue(((SwipeRefreshLayout) reports.getView()).isRefreshing());
        // This is the first service started since login drained the queue, so it is the sync that
        // the tab's refresh began.
        runService(shadowOf(app).getNextStartedService());
        waitFor("the end of the refresh", () -> !((SwipeRefreshLayout) reports.getView()).isRefreshing());

        shadowOf(details).clickMenuItem(R.id.menu_btn_sort);
        // The second option in the sort dialog puts the oldest report first, reversing the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("[Bezoek ochtend, Telefonisch contact]", titles(reports).toString());

        // Calls the query callback directly instead of typing into a search view. "gebeld" matches
        // only one of the two reports.
        details.onQueryTextChange("gebeld");
        waitFor("the search result", () -> reports.getListAdapter().getCount() == 1);
        assertEquals("[Telefonisch contact]", titles(reports).toString());

        ListView list = reports.getListView();
        // Running the main looper lets the list lay out its rows, so getChildAt(0) has a view to
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(details).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        // After the search, the only row left is report-002, so the click passes that id.
        assertEquals("report-002", detail.getStringExtra(ReportDetailActivity.EXTRA_REPORT_LOCAL_ID));

        shadowOf(details).clickMenuItem(R.id.menu_btn_add);
        Intent add = shadowOf(details).getNextStartedActivity();
        assertEquals("client-001", add.getStringExtra(CreateReportActivity.EXTRA_CLIENT_LOCAL_ID));

        // The long-press menu offers a single entry, edit. It opens the create screen with the
        // report's id rather than a client id.
        AlertDialog menu = ClientsTabTest.longPress(list, 0);
        assertEquals("[" + details.getString(R.string.menu_edit) + "]", ClientsTabTest.titles(menu).toString());
        shadowOf(menu).clickOnItem(0);
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(CreateReportActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("report-002", edit.getStringExtra(CreateReportActivity.EXTRA_REPORT_LOCAL_ID));
    }

    @Test
    public void newReportWithAPictureIsPushedAndShownInTheListAndTheDetails() throws Exception {
        loginBram();
        CreateReportActivity create = Robolectric.buildActivity(CreateReportActivity.class,
                CreateReportActivity.newReport(app, "client-001")).setup().get();
        View save = create.findViewById(R.id.btn_save_report);
        // The save button is only enabled once the client and the author have loaded.
        waitFor("the client and the author", save::isEnabled);
        type(create, "Avondbezoek", "Wond verzorgd.");
        create.findViewById(R.id.btn_add_picture).performClick();
        File picture = takePicture(create);
        // Each accepted picture adds one preview to the flow layout.
        assertEquals(1, ((FlowLayout) create.findViewById(R.id.report_media_previews)).getChildCount());

        // Saving finishes the activity. It then starts the sync that pushes the report and its
        // picture, and runService runs that sync.
        save.performClick();
        waitFor("the saved report", create::isFinishing);
        runService(shadowOf(app).getNextStartedService());

        // The new report's uuid is made on the device, so it is looked up by its unique title.
        Report report = DBHelper.getReportDao(app.getDbHelper()).queryForEq(Report.Column.TITLE, "Avondbezoek").get(0);
        JsonObject pushed = backend.getReport(report.getUuid());
        assertEquals("Wond verzorgd.", pushed.get("body").getAsString());
        assertEquals("client-001", pushed.get("clientUuid").getAsString());
        assertEquals("bram.jansen", pushed.get("authorUuid").getAsString());
        String path = pushed.getAsJsonArray("media").get(0).getAsJsonObject().get("path").getAsString();
        // The uploaded image must match the file the camera returned byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), backend.getImage(path));

        // A fresh details screen reads the list from the database, which should now include the
        // saved report.
        ClientReportsFragment reports = (ClientReportsFragment) ClientDetailsTest.tab(openDetails("client-001"), 2);
        waitFor("the new report in the list", () -> titles(reports).contains("Avondbezoek"));
        ReportDetailActivity detail = Robolectric.buildActivity(ReportDetailActivity.class,
                ReportDetailActivity.getIntent(app, report.getUuid())).setup().get();
        waitFor("the report", () -> ((TextView) detail.findViewById(R.id.txt_title)).getText().toString().equals("Avondbezoek"));
        // The detail screen shows one preview for the one picture.
        assertEquals(1, ((FlowLayout) detail.findViewById(R.id.media_preview_container)).getChildCount());
    }

    @Test
    public void uploadedPictureStaysOneRowWithItsBackEndPath() throws Exception {
        loginBram();
        CreateReportActivity edit = Robolectric.buildActivity(CreateReportActivity.class,
                CreateReportActivity.editReport(app, "report-002")).setup().get();
        View save = edit.findViewById(R.id.btn_save_report);
        waitFor("the report", save::isEnabled);
        edit.findViewById(R.id.btn_add_picture).performClick();
        takePicture(edit);
        save.performClick();
        waitFor("the saved report", edit::isFinishing);

        // Only the picture's push, as the sync runs it, without the fetch that follows it
        ReportMedia media = DBHelper.getReportMediaDao(app.getDbHelper()).queryForEq(ReportMedia.Column.REPORT, "report-002").get(0);
        // Runs only PushReportMediaTask's push, off the test thread. Running the whole sync
        // service would also run the fetch after it.
        Future<?> push = Executors.newSingleThreadExecutor().submit(() -> new PushReportMediaTask(app, media.getUuid()).performPush());
        // Polls until the push has ended. get() then rethrows any exception the push threw,
        // failing the test.
        waitFor("the pushes", push::isDone);
        push.get();

        List<ReportMedia> stored = DBHelper.getReportMediaDao(app.getDbHelper()).queryForEq(ReportMedia.Column.REPORT, "report-002");
        // Still one row: the push must update the picture's existing row with the back end's
        // values rather than add a second one.
        assertEquals(1, stored.size());
        JsonObject uploaded = backend.getReport("report-002").getAsJsonArray("media").get(0).getAsJsonObject();
        assertEquals(uploaded.get("uuid").getAsString(), stored.get(0).getUuid());
        assertEquals(uploaded.get("path").getAsString(), stored.get(0).getBackendPath());
    }

    @Test
    public void detailShowsTheReportOpensItsPictureFullScreenAndEditsIt() throws Exception {
        loginBram();
        ReportDetailActivity detail = Robolectric.buildActivity(ReportDetailActivity.class,
                ReportDetailActivity.getIntent(app, "report-001")).setup().get();
        TextView title = detail.findViewById(R.id.txt_title);
        // The title and the author's name load separately, so each one is polled for.
        waitFor("the report", () -> title.getText().toString().equals("Bezoek ochtend"));
        waitFor("the author", () -> ((TextView) detail.findViewById(R.id.txt_creator)).getText().toString().equals("Bram Jansen"));
        assertEquals("Hendrik Visser", ((TextView) detail.findViewById(R.id.txt_client)).getText().toString());
        assertEquals("Medicatie ingenomen, goed gegeten.", ((TextView) detail.findViewById(R.id.txt_report_contents)).getText().toString());

        FlowLayout previews = detail.findViewById(R.id.media_preview_container);
        assertEquals(1, previews.getChildCount());
        // Clicking a preview opens the full-screen pager.
        previews.getChildAt(0).performClick();
        ViewPager pager = detail.findViewById(R.id.media_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, instantiateItem returns page 0's fragment, whose first child
        // should be the zoomable photo view.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        assertTrue(((ViewGroup) page.getView()).getChildAt(0) instanceof PhotoView);
        // While the pager is showing, back only hides it and leaves the activity open.
        detail.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
        assertFalse(detail.isFinishing());

        shadowOf(detail).clickMenuItem(R.id.menu_btn_edit);
        // The edit menu's started intent is used to build the create screen, so the test covers
        // the intent the detail screen really sends.
        CreateReportActivity edit = Robolectric.buildActivity(CreateReportActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        EditText editTitle = edit.findViewById(R.id.report_title);
        waitFor("the report to edit", () -> editTitle.getText().toString().equals("Bezoek ochtend"));
        editTitle.setText("Bezoek in de ochtend");
        edit.findViewById(R.id.btn_add_picture).performClick();
        takePicture(edit);
        edit.findViewById(R.id.btn_save_report).performClick();
        waitFor("the saved report", edit::isFinishing);
        // The sync pushes the new title and the second picture. Afterwards the back end lists two
        // media for report-001.
        runService(shadowOf(app).getNextStartedService());
        assertEquals("Bezoek in de ochtend", backend.getReport("report-001").get("title").getAsString());
        assertEquals(2, backend.getReport("report-001").getAsJsonArray("media").size());
        // The details follow the pushed report and the pictures the sync brought.
        waitFor("the edited report", () -> title.getText().toString().equals("Bezoek in de ochtend"));
        waitFor("the new picture", () -> previews.getChildCount() == 2);

        // With a picture removed, the details show the one that is left.
        DBHelper.getReportMediaDao(app.getDbHelper()).delete(
                DBHelper.getReportMediaDao(app.getDbHelper()).queryForEq(ReportMedia.Column.REPORT, "report-001").get(1));
        BusProvider.getBus().post(new ReportsUpdatedEvent(1, null, new HashSet<>(Collections.singleton("report-001")), null));
        waitFor("the picture that is left", () -> previews.getChildCount() == 1);

        // A report that is not there has nothing to edit.
        ReportDetailActivity gone = Robolectric.buildActivity(ReportDetailActivity.class,
                ReportDetailActivity.getIntent(app, "report-gone")).setup().get();
        shadowOf(gone).clickMenuItem(R.id.menu_btn_edit);
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    @Test
    public void pictureWithoutAPathShowsTheWarningFullScreen() throws Exception {
        loginBram();
        // A picture with neither a back-end path nor a file on the device
        Report report = DBHelper.getReportDao(app.getDbHelper()).queryForId("report-002");
        // The third constructor argument is null, and no file is written, so the preview has
        // nothing to load.
        DBHelper.getReportMediaDao(app.getDbHelper()).create(new ReportMedia(report, Media.Type.PICTURE, null));
        ReportDetailActivity detail = Robolectric.buildActivity(ReportDetailActivity.class,
                ReportDetailActivity.getIntent(app, "report-002")).setup().get();
        FlowLayout previews = detail.findViewById(R.id.media_preview_container);
        waitFor("the picture", () -> previews.getChildCount() == 1);

        previews.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = detail.findViewById(R.id.media_pager);
        // The page is built the same way as in the detail test, after the looper has run.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        PhotoView photo = (PhotoView) ((ViewGroup) page.getView()).getChildAt(0);
        // The full-screen view falls back to the warning drawable when there is no image to show.
        assertEquals(R.drawable.ic_warning, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refusedReportShowsTheReasonAndRewindRemovesIt() throws Exception {
        loginBram();
        // A client that the back end does not know
        Client gone = new Client();
        gone.setUuid("client-999");
        DBHelper.getClientDao(app.getDbHelper()).create(gone);
        CreateReportActivity create = Robolectric.buildActivity(CreateReportActivity.class,
                CreateReportActivity.newReport(app, "client-999")).setup().get();
        waitFor("the client and the author", create.findViewById(R.id.btn_save_report)::isEnabled);
        type(create, "Verkeerd", "Onbekende client");
        create.findViewById(R.id.btn_add_picture).performClick();
        takePicture(create);
        create.findViewById(R.id.btn_save_report).performClick();
        waitFor("the saved report", create::isFinishing);
        // This sync pushes the report and gets the refusal. The uuid is read by title afterwards,
        // because it was made on the device.
        runService(shadowOf(app).getNextStartedService());
        String uuid = DBHelper.getReportDao(app.getDbHelper()).queryForEq(Report.Column.TITLE, "Verkeerd").get(0).getUuid();

        ReportDetailActivity detail = Robolectric.buildActivity(ReportDetailActivity.class,
                ReportDetailActivity.getIntent(app, uuid)).setup().get();
        View blocking = detail.findViewById(R.id.container_blocking_error);
        // The refusal shows in a blocking error panel. Its text includes the back end's reason.
        waitFor("the refusal", () -> blocking.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) detail.findViewById(R.id.txt_blocking_error_reason)).getText().toString()
                .contains("client not found: client-999"));

        detail.findViewById(R.id.btn_rewind_conflicting_changes).performClick();
        // Rewinding first shows a progress dialog. The test waits until a different dialog, the
        // result, is the latest.
        waitFor("the result", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.conflicting_updates_and_report_removed), shadowOf(result).getMessage().toString());
        // Confirming the result closes the screen once the main looper has run.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        assertNull(DBHelper.getReportDao(app.getDbHelper()).queryForId(uuid));
        // countOf() counts every row in the update table, so no queued update may remain for any
        // report.
        assertEquals(0, DBHelper.getReportUpdateDao(app.getDbHelper()).countOf());
        // Its picture and the picture's queued upload go with it.
        assertEquals(0, DBHelper.getReportMediaDao(app.getDbHelper()).queryForEq(ReportMedia.Column.REPORT, uuid).size());
        assertEquals(0, DBHelper.getReportMediaUpdateDao(app.getDbHelper()).countOf());
    }

    @Test
    public void searchMatchesTitleBodyOrAuthorNameAmongTheClientsReportsOnly() throws Exception {
        // No back end or login here; the users and reports are written straight into the database.
        DBHelper db = app.getDbHelper();
        User anna = new User("anna", null, "Anna", "de Vries", null, null, null, null, null);
        User bram = new User("bram", null, "Bram", "Jansen", null, null, null, null, null);
        DBHelper.getUserDao(db).create(anna);
        DBHelper.getUserDao(db).create(bram);
        Client hendrik = new Client();
        hendrik.setUuid("hendrik");
        Client maria = new Client();
        maria.setUuid("maria");
        // The Report constructor takes uuid, title, body, a number, client and author. The two
        // clients are never stored; they only give each report a client uuid.
        for (Report report : new Report[]{
                new Report("in-title", "Wondzorg", "Verband", 1, hendrik, anna),
                new Report("in-body", "Bezoek", "Wond verzorgd", 2, hendrik, anna),
                new Report("by-bram", "Bezoek", "Gegeten", 3, hendrik, bram),
                new Report("other-client", "Wondzorg", "Verband", 4, maria, bram)}) {
            DBHelper.getReportDao(db).create(report);
        }

        // "wond" matches in-title by its title Wondzorg and in-body by its body Wond verzorgd.
        // other-client has the same title but belongs to maria, so it is left out.
        assertEquals("[in-body, in-title]", search("wond").toString());
        // "jans" is part of Bram's last name Jansen. It matches by-bram, whose title and body do
        // not contain it.
        assertEquals("[by-bram]", search("jans").toString());
    }

    private List<String> search(String query) {
        List<String> found = new ArrayList<>();
        // Calls loadInBackground directly on the test thread, scoped to client "hendrik", so no
        // loader manager is involved.
        for (Report report : new ReportListLoader(app, null, null, query, "hendrik").loadInBackground()) {
            found.add(report.getUuid());
        }
        // Sorting by uuid makes the assertion independent of the loader's own order.
        found.sort(null);
        return found;
    }
}

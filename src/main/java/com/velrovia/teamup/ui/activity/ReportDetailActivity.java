/*
 * Shows one report, loaded by its local id, with its title, body, creation date, author, client,
 * media previews, a full-screen media pager and a banner for its latest blocking sync update. The
 * report loader runs on create, on resume and on matching media bus events. Its callback sets
 * report, author and client from the loaded row, starts the author and client loaders only if they
 * do not exist yet, and restarts the blocking-update loader. Each loader callback stores its
 * result in a field and calls the matching update...UI method, so these fields are the state the
 * UI methods share. The rewind button runs a background task that deletes the report's queued
 * updates, and the report itself while it is still NEW, then reloads the report and the banner.
 * Saved state carries the report and the pager position so the screen can be drawn before the
 * loader returns.
 */
package com.velrovia.teamup.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.teamup.R;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.loader.BlockingModelUpdatesLoader;
import com.velrovia.teamup.database.loader.ClientLoader;
import com.velrovia.teamup.database.loader.ReportLoader;
import com.velrovia.teamup.database.loader.UserLoader;
import com.velrovia.teamup.database.task.DBTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.report.ReportMediaUpdatedEvent;
import com.velrovia.teamup.event.report.ReportsUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.ReportMedia;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.AbsModelUpdate;
import com.velrovia.teamup.model.updates.ReportMediaUpdate;
import com.velrovia.teamup.model.updates.ReportUpdate;
import com.velrovia.teamup.ui.widget.FlowLayout;
import com.velrovia.teamup.ui.widget.MediaPagerAdapter;
import com.velrovia.teamup.ui.widget.ReportMediaView;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ReportDetailActivity extends TeamUpActivity {

    /**
     * Holds the same string as REPORT_LOCAL_ID, which getIntent actually uses, so an intent built
     * by hand with either constant carries the key onCreate reads.
     */
    public static final String EXTRA_REPORT_LOCAL_ID = "report_local_id";

    /**
     * Each loader needs its own id in this activity's LoaderManager, because every restartLoader,
     * getLoader and destroyLoader call finds its loader by this number.
     */
    public static final int REPORT_LOADER_ID = 0;
    public static final int CLIENT_LOADER_ID = 1;
    public static final int AUTHOR_LOADER_ID = 2;
    public static final int BLOCKING_REPORT_UPDATE_LOADER_ID = 3;

    /**
     * REPORT_LOCAL_ID keys both the intent extra and the loader argument bundles for the report
     * and blocking-update loaders.
     */
    private static final String REPORT_LOCAL_ID = "report_local_id";
    private static final String CLIENT_LOCAL_ID = "client_local_id";
    private static final String USER_LOCAL_ID = "user_local_id";

    private static final String STATE_OPENED_MEDIA = "state_opened_media";
    private static final String STATE_OPENED_MEDIA_INDEX = "state_opened_media_index";

    /**
     * Written in onSaveInstanceState and read back in onCreate only when the restored value is a
     * Report.
     */
    public static final String STATE_REPORT = "state_report";

    /**
     * Set once from the intent and never changed afterwards; the report loader, the media event
     * filter and the rewind task all use it, while the blocking-update loader gets
     * report.getUuid() after a load and this id after a rewind.
     */
    private String initialReportId;

    /**
     * Gives a two-digit day, month and four-digit year, a comma, then 24-hour hours and minutes
     * joined by a dot, in the default locale and time zone.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("dd-MM-yyyy, HH.mm");

    protected ScrollView contentContainer;

    protected LinearLayout reportDetailHeader;
    protected TextView txtTitle;
    protected TextView txtDate;
    protected TextView txtCreator;
    protected TextView txtClient;
    protected TextView txtReportContents;
    protected TextView txtHasNoMedia; // TextView to be displayed when the Report has no associated media attachments

    protected FlowLayout mediaPreviewContainer;

    protected MediaPagerAdapter mediaPagerAdapter;
    protected ViewPager mediaPager;

    private TextView devInfo;

    /**
     * Null means not loaded yet or not found; the update...UI methods show blanks or the "unknown"
     * strings for null.
     */
    private Report report = null;
    private User author = null;
    private Client client = null;

    // If there's been any errors trying to sync this particular Report to the server,
    // will contain the latest one so we can show it to the user
    protected LinearLayout blockingErrorContainer;
    protected TextView txtErrorReason;
    protected Button btnRewindConflictingChanges;

    /**
     * First item of the blocking-update loader's list, or null when it has none; its presence
     * alone decides whether the error banner shows.
     */
    private ReportUpdate lastBlockingUpdate = null;

    private boolean openMediaPagerDeferred = false; // if the pager was open before recreation, it is reopened once media is shown
    /**
     * Pager page to reopen after recreation; 0 when there is no saved state.
     */
    private int openMediaPagerDeferredIndex = 0;

    /**
     * Static and taking arguments, so it does not clash with the Activity's own getIntent(), which
     * onCreate calls to read this extra back.
     */
    public static Intent getIntent(Context context, String reportLocalId) {

        return new Intent(context, ReportDetailActivity.class)
            .putExtra(REPORT_LOCAL_ID, reportLocalId);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature has to be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_detail_layout);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // If the key is absent, initialReportId stays null and the loaders are started with a null
        // id.
        Bundle args = getIntent().getExtras();
        if (args.containsKey(REPORT_LOCAL_ID)) {
            initialReportId = args.getString(REPORT_LOCAL_ID);
        }

        contentContainer = findViewById(R.id.report_content_container);

        mediaPager = findViewById(R.id.media_pager);

        reportDetailHeader = findViewById(R.id.report_detail_header);

        txtTitle = findViewById(R.id.txt_title);
        txtDate = findViewById(R.id.txt_date);
        txtCreator = findViewById(R.id.txt_creator);
        txtClient = findViewById(R.id.txt_client);
        txtReportContents = findViewById(R.id.txt_report_contents);
        txtHasNoMedia = findViewById(R.id.report_no_media);
        mediaPreviewContainer = findViewById(R.id.media_preview_container);
        devInfo = findViewById(R.id.dev_info);

        blockingErrorContainer = findViewById(R.id.container_blocking_error);
        txtErrorReason = findViewById(R.id.txt_blocking_error_reason);
        btnRewindConflictingChanges = findViewById(R.id.btn_rewind_conflicting_changes);
        btnRewindConflictingChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewindConflictingChanges();
            }
        });


        mediaPagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        mediaPager.setAdapter(mediaPagerAdapter);

        // The pager cannot open yet because its adapter has no data, so the saved state only sets
        // the deferred flags and updateMediaUI acts on them once media are known.
        openMediaPagerDeferred = savedInstanceState != null && savedInstanceState.getBoolean(STATE_OPENED_MEDIA, false);
        openMediaPagerDeferredIndex = savedInstanceState != null ? savedInstanceState.getInt(STATE_OPENED_MEDIA_INDEX, 0) : 0;

        report = null;

        // A null bundle or a value of another type leaves report null, so the screen waits for the
        // loader.
        Serializable savedReport = savedInstanceState != null ? savedInstanceState.getSerializable(STATE_REPORT) : null;
        if (savedReport != null && savedReport instanceof Report) {
            report = (Report) savedReport;
        }

        // Drawing the saved report right away avoids an empty screen during the load, and if the
        // pager was open it can already reopen here through updateMediaUI.
        if (report != null) {
            updateReportUI();
        }

        // The loader gets the report that is stored now, and its result replaces the restored
        // copy.
        startOrRefreshReportLoader(initialReportId);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        displayBackButtonAsNavigationInToolbar();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Restarting here reloads the row, so changes saved while another screen was in front,
        // such as by the edit screen, show up on return.
        startOrRefreshReportLoader(initialReportId);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pager counts as open only while visible; its current item is saved either way and is
        // used only if the flag is true.
        boolean openedMedia = mediaPager != null &&  mediaPager.getVisibility() == View.VISIBLE;
        int pagerIndex = mediaPager != null ? mediaPager.getCurrentItem() : 0;

        outState.putBoolean(STATE_OPENED_MEDIA, openedMedia);
        outState.putInt(STATE_OPENED_MEDIA_INDEX, pagerIndex);
        // Passing a null report is allowed; onCreate then finds nothing and waits for the loader.
        outState.putSerializable(STATE_REPORT, report);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_report_details_menu, menu);

        // Returning true makes the inflated menu show.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        L.d("onOptionsItemSelected, item={0}", item);

        switch (item.getItemId()) {

            // Up goes through onBackPressed, so with the pager open it closes the pager instead of
            // leaving the screen.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_btn_edit:
                // There is nothing to edit before the report has loaded, or once it is gone.
                if (report != null) {
                    // The edit screen is keyed by the report's uuid, not by the local id this
                    // screen was opened with.
                    startActivity(CreateReportActivity.editReport(this, report.getUuid()));
                }
                return true;

        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {

        // With the pager full screen, a first back press returns to the details and only a second
        // one leaves.
        if (mediaPager != null && mediaPager.getVisibility() == View.VISIBLE) {
            closeFullScreenMediaPager();
        } else {
            super.onBackPressed();
        }
    }

    private void openFullScreenMediaPager() {

        openFullScreenMediaPager(0);

    }

    /**
     * Hides the header, the action bar and the scrolling content and shows the pager at the given
     * page, jumping there without a smooth scroll.
     */
    private void openFullScreenMediaPager(int index) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // hide status + action bars on older device
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it must be cleared for full
            // screen to take effect.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            // hide status + action bars on newer device
            mediaPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        reportDetailHeader.setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        contentContainer.setVisibility(View.GONE);
        mediaPager.setVisibility(View.VISIBLE);

        mediaPager.setCurrentItem(index, false);

    }

    /**
     * Undoes openFullScreenMediaPager in reverse and keeps the pager's current page, so reopening
     * without an index goes back to page 0.
     */
    private void closeFullScreenMediaPager() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // un-hide status + action bars on older device
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // Here the force flag is added and FULLSCREEN cleared, so the status bar comes back
            // even if some other code sets FULLSCREEN again.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // un-hide status + action bars on newer device
            mediaPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        reportDetailHeader.setVisibility(View.VISIBLE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        contentContainer.setVisibility(View.VISIBLE);
        mediaPager.setVisibility(View.GONE);

    }

    /**
     * Removes the report's queued changes, as the task details do for a task, and loads the report
     * again. A report the back end never stored goes with them, and OK on the result closes this
     * screen.
     */
    private void rewindConflictingChanges() {
        // The dialog is shown only after the task has started and is dismissed in onPostExecute,
        // which also covers the failure path.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.removing_conflicting_updates));

        // super.onPostExecute posts the bus event before the dialog appears; reportRemoved is the
        // task's own field, set during doInBackground.
        new RemoveBlockingUpdatesTask(this, initialReportId) {
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                progressDialog.dismiss();

                // A dialog cannot be attached to the window of a finishing activity, so the result
                // is shown only while the screen is still alive.
                if (!isFinishing()) {
                    new AlertDialog.Builder(ReportDetailActivity.this)
                            .setTitle(R.string.conflicting_updates)
                            .setMessage(reportRemoved ? R.string.conflicting_updates_and_report_removed : R.string.conflicting_updates_removed)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // With the report deleted there is nothing left to show, so OK
                                    // closes the screen; otherwise the dialog just goes away.
                                    if (reportRemoved) {
                                        finish();
                                    }
                                }
                            })
                            .show();
                }

                // Both reloads run whatever the result; a removed report loads as null and shows
                // blanks, and the banner hides once no blocking update is left.
                startOrRefreshReportLoader(initialReportId);
                startOrRefreshBlockingUpdateLoader(initialReportId);
            }
        }.executeThreaded();

        progressDialog.show();
    }

    /**
     * Otto calls this on bus posts of ReportMediaUpdatedEvent.
     */
    @Subscribe
    public void onReportMediaUpdatedEvent(ReportMediaUpdatedEvent event) {

        // reload the report when media of this report were added or changed
        if (
            Utils.isNotEmptyAndEquals(initialReportId, event.getParentReportLocalId())
            &&
            (event.hasUpdatedItems() || event.hasNewItems())
        ) {
            startOrRefreshReportLoader(initialReportId);
        }

    }

    /**
     * restartLoader replaces any existing loader under this id with one built from the new
     * arguments, whereas initLoader would keep the old arguments.
     */
    private void startOrRefreshClientLoader(String clientLocalId) {

        Bundle loaderArgs = new Bundle(1);
        loaderArgs.putString(CLIENT_LOCAL_ID, clientLocalId);
        getSupportLoaderManager().restartLoader(CLIENT_LOADER_ID, loaderArgs, clientLoaderCallbacks);

    }

    private void startOrRefreshAuthorLoader(String userLocalId) {

        Bundle loaderArgs = new Bundle(1);
        loaderArgs.putString(USER_LOCAL_ID, userLocalId);
        getSupportLoaderManager().restartLoader(AUTHOR_LOADER_ID, loaderArgs, authorLoaderCallbacks);

    }

    private void startOrRefreshReportLoader(String reportLocalId) {

        Bundle loaderArgs = new Bundle(1);
        loaderArgs.putString(REPORT_LOCAL_ID, reportLocalId);
        getSupportLoaderManager().restartLoader(REPORT_LOADER_ID, loaderArgs, reportLoaderCallbacks);

    }

    private void startOrRefreshBlockingUpdateLoader(String reportLocalId) {

        Bundle args = new Bundle(1);
        args.putString(REPORT_LOCAL_ID, reportLocalId);
        getSupportLoaderManager().restartLoader(BLOCKING_REPORT_UPDATE_LOADER_ID, args, blockingUpdateLoaderCallbacks);

    }

    /**
     * Replaces the author taken from the report with the row loaded by its uuid and redraws the
     * author line.
     */
    private LoaderManager.LoaderCallbacks<User> authorLoaderCallbacks = new LoaderManager.LoaderCallbacks<User>() {

        @Override
        public Loader<User> onCreateLoader(int id, Bundle args) {

            // Tolerates a null bundle, so a missing id reaches UserLoader as null.
            String authorLocalId = args != null ? args.getString(USER_LOCAL_ID) : null;
            return new UserLoader(ReportDetailActivity.this, authorLocalId);

        }

        @Override
        public void onLoadFinished(Loader<User> loader, User data) {
            author = data;
            updateAuthorUI();
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {
            author = null;
            updateAuthorUI();
        }

    };

    /**
     * Same pattern as the author callbacks, for the client line.
     */
    private LoaderManager.LoaderCallbacks<Client> clientLoaderCallbacks = new LoaderManager.LoaderCallbacks<Client>() {

        @Override
        public Loader<Client> onCreateLoader(int id, Bundle args) {

            String clientLocalId = args != null ? args.getString(CLIENT_LOCAL_ID) : null;
            return new ClientLoader(ReportDetailActivity.this, clientLocalId);

        }

        @Override
        public void onLoadFinished(Loader<Client> loader, Client data) {
            client = data;
            updateClientUI();
        }

        @Override
        public void onLoaderReset(Loader<Client> loader) {
            client = null;
            updateClientUI();
        }

    };

    /**
     * Drives the whole screen: each loaded report sets the dependent fields and loaders, then
     * redraws everything.
     */
    private LoaderManager.LoaderCallbacks<Report> reportLoaderCallbacks = new LoaderManager.LoaderCallbacks<Report>() {

        @Override
        public Loader<Report> onCreateLoader(int id, Bundle args) {

            String reportLocalId = args != null ? args.getString(REPORT_LOCAL_ID) : null;
            return new ReportLoader(ReportDetailActivity.this, reportLocalId);

        }

        @Override
        public void onLoadFinished(Loader<Report> loader, Report data) {

            report = data;
            L.v("{0}", report != null ? report.toDetailedString() : null);

            if (report != null) {
                // The author embedded in the report is shown at once; the author loader starts
                // only when none exists, so later reloads keep the running loader and the id it
                // was started with.
                author = report.getAuthor();
                if (author != null) {
                    if (getSupportLoaderManager().getLoader(AUTHOR_LOADER_ID) == null) {
                        startOrRefreshAuthorLoader(author.getUuid());
                    }
                } else {
                    L.w("Author is null, killing author loader");
                    // Destroying a loader that has already delivered data calls its onLoaderReset,
                    // which clears the author field again and redraws the line.
                    getSupportLoaderManager().destroyLoader(AUTHOR_LOADER_ID);
                }

                client = report.getClient();
                if (client != null) {
                    if (getSupportLoaderManager().getLoader(CLIENT_LOADER_ID) == null) {
                        startOrRefreshClientLoader(client.getUuid());
                    }
                } else {
                    L.w("Client is null, killing client loader");
                    getSupportLoaderManager().destroyLoader(CLIENT_LOADER_ID);
                }

                // Restarted on every load, so the banner follows the latest state of the report's
                // queued updates.
                startOrRefreshBlockingUpdateLoader(report.getUuid());

            } else {
                // With no report, both dependent loaders are dropped, which clears author and
                // client through their reset callbacks.
                L.w("Report is null, killing client and author loader");
                getSupportLoaderManager().destroyLoader(CLIENT_LOADER_ID);
                getSupportLoaderManager().destroyLoader(AUTHOR_LOADER_ID);
            }

            // Also redraws client, author and media, so one call here updates every part of the
            // screen.
            updateReportUI();

        }

        @Override
        public void onLoaderReset(Loader<Report> loader) {
            // The loaded report is no longer valid, so the fields that came from it and their
            // loaders go too.
            L.v("Also killing client and author loader");
            report = null;
            getSupportLoaderManager().destroyLoader(CLIENT_LOADER_ID);
            getSupportLoaderManager().destroyLoader(AUTHOR_LOADER_ID);
            updateReportUI();
        }

    };

    private LoaderManager.LoaderCallbacks<List<ReportUpdate>> blockingUpdateLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<ReportUpdate>>() {

        @Override
        public Loader<List<ReportUpdate>> onCreateLoader(int id, Bundle args) {

            String reportLocalId = args != null ? args.getString(REPORT_LOCAL_ID) : null;
            // Loads the blocking ReportUpdate rows for this id; only the first is used.
            return new BlockingModelUpdatesLoader<ReportUpdate>(ReportDetailActivity.this, ReportUpdate.class, reportLocalId);

        }

        @Override
        public void onLoadFinished(Loader<List<ReportUpdate>> loader, List<ReportUpdate> data) {
            // A null or empty list leaves no blocking update, which hides the banner.
            lastBlockingUpdate = Utils.isNotEmpty(data) ? data.get(0) : null;
            updateBlockingUpdatesUI();
        }

        @Override
        public void onLoaderReset(Loader<List<ReportUpdate>> loader) {
            lastBlockingUpdate = null;
            updateBlockingUpdatesUI();
        }

    };

    /**
     * Null shows empty text for title, body and date, while client and author show their "unknown"
     * strings.
     */
    private void updateReportUI() {

        if (report != null) {

            txtTitle.setText(report.getTitle());
            txtReportContents.setText(report.getBody());
            // Date(long) reads the creation time as milliseconds since the epoch.
            txtDate.setText(FORMATTER.format(new Date(report.getCreationTime())));

        } else {

            txtTitle.setText("");
            txtReportContents.setText("");
            txtDate.setText("");

        }

        if (Utils.isInDevelopment(this)) {

            devInfo.setVisibility(View.VISIBLE);
            // Shows "Report: null" with no report, and the text null when the report has no debug
            // info.
            devInfo.setText(report != null ? Utils.valueOrDefault(report.getDebugInfo(), "null") : "Report: null");

        }

        updateClientUI();
        updateAuthorUI();

        updateMediaUI();

    }

    private void updateClientUI() {
        if (client != null) {
            txtClient.setText(client.getFullName());
        } else {
            txtClient.setText(R.string.unknown_client);
        }
    }

    private void updateAuthorUI() {
        if (author != null) {
            txtCreator.setText(author.getFullName());
        } else {
            txtCreator.setText(R.string.unknown_user);
        }
    }

    /**
     * Shows the banner with the localized reason of the last blocking update, or hides it and
     * clears the text.
     */
    private void updateBlockingUpdatesUI() {

        if (lastBlockingUpdate != null) {

            blockingErrorContainer.setVisibility(View.VISIBLE);
            txtErrorReason.setText(lastBlockingUpdate.getI18nBlockingErrorForLabel(this));

        } else if (blockingErrorContainer.getVisibility() != View.GONE) {

            blockingErrorContainer.setVisibility(View.GONE);
            txtErrorReason.setText("");

        }

    }

    /**
     * Switches between the "no media" text and the preview strip, gives the pager the same list
     * and then rebuilds the previews.
     */
    private void updateMediaUI() {

        L.v("Report has {0} media items", report != null ? Utils.count(report.getMediaUris()) : 0);

        boolean reportHasMedia = report != null && Utils.isNotEmpty(report.getMediaUris());
        if (reportHasMedia) {

            txtHasNoMedia.setVisibility(View.GONE);
            mediaPreviewContainer.setVisibility(View.VISIBLE);

            // Pager and previews get the same list, so preview child i opens pager page i.
            mediaPagerAdapter.setData(report.getMediaUris());

            // The deferred request runs once: a pager saved open on page 2 reopens on page 2 at
            // the first updateMediaUI with media, and the flag is cleared so later reloads do not
            // reopen it.
            if (openMediaPagerDeferred) {
                openMediaPagerDeferred = false;
                openFullScreenMediaPager(openMediaPagerDeferredIndex);
            }

        } else {

            txtHasNoMedia.setVisibility(View.VISIBLE);
            mediaPreviewContainer.setVisibility(View.GONE);

            mediaPagerAdapter.setData(null);

            // If the report no longer has media, the saved request is dropped and the pager is
            // closed instead of opening on empty data.
            if (openMediaPagerDeferred) {
                openMediaPagerDeferred = false;
                closeFullScreenMediaPager();
            }

        }

        loadMediaPreviews();

    }

    private void loadMediaPreviews() {

        // With no report or no media there is nothing to bind; the hidden container keeps its old
        // children.
        if (report == null || Utils.count(report.getMediaUris()) == 0) {
            return;
        }

        int i = 0;
        // Existing preview views are reused by position, and a new ReportMediaView is added only
        // where no child exists yet. Child i therefore always shows media item i, and the views
        // past the last item are removed.
        for (ReportMedia reportMedia : report.getMediaUris()) {
            View reuseView = mediaPreviewContainer.getChildAt(i);

            if (reuseView == null) {
                reuseView = new ReportMediaView(this);
                reuseView.setOnClickListener(mediaPreviewClickListener);
                mediaPreviewContainer.addView(reuseView, i);
            }

            ((ReportMediaView) reuseView).setReportMedia(reportMedia);

            i++;
        }
        // Example: 5 existing children and 3 items leave i at 3, so removeViews(3, 2) drops
        // children 3 and 4; with 3 children and 3 items the count is 0 and nothing is removed.
        mediaPreviewContainer.removeViews(i, mediaPreviewContainer.getChildCount() - i);
    }

    private View.OnClickListener mediaPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The child's position is the media index because previews are bound in list order;
            // -1, for a view that is not a child, opens the first page.
            int index = mediaPreviewContainer.indexOfChild(v);
            if (index == -1) {
                index = 0;
            }

            openFullScreenMediaPager(index);
        }
    };

    /**
     * Deletes the queued updates of one report and, when the back end never stored the report (it
     * is still NEW), the report row and its pictures with their queued uploads. It then posts the
     * change on the bus.
     */
    protected static class RemoveBlockingUpdatesTask extends DBTask<Void, Void, Integer> {

        /**
         * Matched against the update rows' UUID column, the report's id and the media rows' REPORT
         * column.
         */
        private final String reportId;

        /**
         * Set only when the report row was deleted; read after the background work, by
         * onPostExecute and by the caller's subclass.
         */
        protected boolean reportRemoved = false;

        public RemoveBlockingUpdatesTask(Context context, String reportId) {
            super(context);
            this.reportId = reportId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                DeleteBuilder<ReportUpdate, Long> deleteBuilder = DBHelper.getReportUpdateDao(getDbHelper()).deleteBuilder();
                // Removes every ReportUpdate queued under this id, not just the blocking one.
                deleteBuilder.where().eq(AbsModelUpdate.Column.UUID, reportId);
                L.d("{0} updates deleted", deleteBuilder.delete());

                Dao<Report, String> dao = DBHelper.getReportDao(getDbHelper());
                // The state is read after the updates are gone; only a report that is still NEW is
                // deleted.
                Report stored = dao.queryForId(reportId);
                if (stored != null && ISynchronizable.State.NEW.equals(stored.getState())) {
                    L.d("Removing report {0}, the back end never stored it", reportId);
                    dao.deleteById(reportId);
                    // Nor its pictures: their rows and queued uploads go with it.
                    Dao<ReportMedia, String> mediaDao = DBHelper.getReportMediaDao(getDbHelper());
                    // Selects the uuids of this report's pictures as a subquery; the uploads must
                    // be deleted while those rows still exist, or the IN clause would match
                    // nothing and the uploads would stay.
                    QueryBuilder<ReportMedia, String> pictures = mediaDao.queryBuilder().selectColumns(ReportMedia.Column.UUID);
                    pictures.where().eq(ReportMedia.Column.REPORT, new SelectArg(reportId));
                    DeleteBuilder<ReportMediaUpdate, Long> uploads = DBHelper.getReportMediaUpdateDao(getDbHelper()).deleteBuilder();
                    uploads.where().in(AbsModelUpdate.Column.UUID, pictures);
                    L.d("{0} picture uploads deleted", uploads.delete());
                    DeleteBuilder<ReportMedia, String> pictureRows = mediaDao.deleteBuilder();
                    pictureRows.where().eq(ReportMedia.Column.REPORT, new SelectArg(reportId));
                    pictureRows.delete();
                    reportRemoved = true;
                }
                // 2000 comes back whether or not the report was removed; 2002 marks an
                // SQLException, and the event carries this value unchanged.
                return 2000;
            } catch (SQLException e) {
                L.e(e, "Could not remove the updates of report {0}", reportId);
                return 2002;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The event is posted even after a failure; a removed id goes in the constructor's
            // fourth slot, otherwise in the third.
            HashSet<String> ids = new HashSet<>(Collections.singletonList(reportId));
            BusProvider.getBus().post(reportRemoved
                    ? new ReportsUpdatedEvent(result, null, null, ids)
                    : new ReportsUpdatedEvent(result, null, ids, null));
        }
    }

}

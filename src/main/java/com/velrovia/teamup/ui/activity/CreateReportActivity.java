/*
 * Sets up one of two modes from the intent: with a report id it edits that report and loads only
 * the report, otherwise it loads the client and the logged-in user as author. Each loader result
 * is stored in a field and then updateUI runs, which sets the screen title, fills the text fields
 * once and enables the save button when the data for the current mode is there. Saving first
 * stores the report, and only after it succeeds stores every taken picture as new media linked to
 * it. The screen closes when the last of those saves has reported back. Taken pictures survive a
 * recreation through the saved instance state.
 */
package com.velrovia.teamup.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velrovia.teamup.R;
import com.velrovia.teamup.camera.CameraActivity;
import com.velrovia.teamup.database.loader.ClientLoader;
import com.velrovia.teamup.database.loader.ReportLoader;
import com.velrovia.teamup.database.loader.UserLoader;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.database.task.SaveReportMediaTask;
import com.velrovia.teamup.database.task.SaveReportTask;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Media;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.ReportMedia;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.ui.widget.FlowLayout;
import com.velrovia.teamup.ui.widget.ReportMediaView;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Writes a new report for a client, or edits the title and body of a stored one. Pictures taken
 * with CameraActivity are added to the report when it is saved. The report is saved through
 * SaveReportTask and each new picture through SaveReportMediaTask, which queue them for the push;
 * the screen closes once all of them are stored.
 */
public class CreateReportActivity extends TeamUpActivity {

    /**
     * Either extra selects the mode: a report id means editing, and the client id is then never
     * read, because only the report loader is started.
     */
    public static final String EXTRA_CLIENT_LOCAL_ID = "client_local_id";
    public static final String EXTRA_REPORT_LOCAL_ID = "report_local_id";

    /**
     * Request code for CameraActivity.
     */
    public static final int PICTURE_CODE = 777;

    /**
     * Ids within this activity's LoaderManager, so each must differ from the other two.
     */
    private static final int REPORT_LOADER_ID = 0;
    private static final int CLIENT_LOADER_ID = 1;
    private static final int AUTHOR_LOADER_ID = 2;

    private static final String STATE_PICTURE_PATHS = "state_picture_paths";

    /**
     * ModelCUDTask's result when the change and its update were stored.
     */
    private static final int SAVED = 2000;

    /**
     * Non-null means the screen edits a stored report; see isEditing.
     */
    private String clientLocalId;
    private String reportLocalId;

    /**
     * The stored report when editing.
     */
    private Report report = null;
    /**
     * Client and author of a new report.
     */
    private Client client = null;
    private User author = null;

    /**
     * Pictures taken on this screen and not stored yet.
     */
    private final ArrayList<String> picturePaths = new ArrayList<>();

    private EditText titleField;
    private EditText bodyField;
    private FlowLayout mediaPreviewContainer;
    private Button addPictureButton;
    private Button saveButton;

    /**
     * Set once title and body hold the edited report's text (or what was typed before a
     * recreation), so a reload of the report does not overwrite what the user typed.
     */
    private boolean fieldsFilled;
    /**
     * True from the save tap until the report save fails; after a success it stays true until
     * finish, so both buttons stay disabled and a second save cannot start.
     */
    private boolean saving = false;
    /**
     * Number of picture saves that have not reported back yet; only meaningful after onReportSaved
     * has set it.
     */
    private int pendingMediaSaves;

    public static Intent newReport(Context context, String clientLocalId) {
        return new Intent(context, CreateReportActivity.class)
                .putExtra(EXTRA_CLIENT_LOCAL_ID, clientLocalId);
    }

    public static Intent editReport(Context context, String reportLocalId) {
        return new Intent(context, CreateReportActivity.class)
                .putExtra(EXTRA_REPORT_LOCAL_ID, reportLocalId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_report_activity);

        // Either value may be null; a null report id means a new report.
        clientLocalId = getIntent().getStringExtra(EXTRA_CLIENT_LOCAL_ID);
        reportLocalId = getIntent().getStringExtra(EXTRA_REPORT_LOCAL_ID);

        titleField = findViewById(R.id.report_title);
        bodyField = findViewById(R.id.report_body);
        mediaPreviewContainer = findViewById(R.id.report_media_previews);
        addPictureButton = findViewById(R.id.btn_add_picture);
        saveButton = findViewById(R.id.btn_save_report);

        // On a first start this is false, so the first loaded report fills the fields.
        fieldsFilled = savedInstanceState != null;
        // A state without the key leaves the list empty.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList(STATE_PICTURE_PATHS) != null) {
            picturePaths.addAll(savedInstanceState.getStringArrayList(STATE_PICTURE_PATHS));
        }

        addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReport();
            }
        });

        // The loaders started here are the ones updateUI waits for before it enables the save
        // button.
        if (isEditing()) {
            LoaderManager.getInstance(this).initLoader(REPORT_LOADER_ID, null, reportLoaderCallbacks);
        } else {
            LoaderManager.getInstance(this).initLoader(CLIENT_LOADER_ID, null, clientLoaderCallbacks);
            LoaderManager.getInstance(this).initLoader(AUTHOR_LOADER_ID, null, authorLoaderCallbacks);
        }

        // Runs before any loader result arrives: the save button is disabled, while restored
        // pictures already show as previews.
        updateUI();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        displayBackButtonAsNavigationInToolbar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the paths need saving here; the EditTexts keep their own text across a recreation.
        outState.putStringArrayList(STATE_PICTURE_PATHS, picturePaths);
    }

    private boolean isEditing() {
        return reportLocalId != null;
    }

    private void takePicture() {
        // Without a camera the user only gets a warning, and no activity is started.
        if (!Utils.isCameraAvailable(this)) {
            Crouton.showText(this, R.string.no_camera, TeamUpStyle.WARN);
            return;
        }

        try {
            startActivityForResult(new Intent(this, CameraActivity.class), PICTURE_CODE);
        } catch (Exception e) {
            L.e(e, "Could not start the camera");
            Crouton.showText(this, getString(R.string.error_preparing_picture_activity, e.getMessage()), TeamUpStyle.WARN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != PICTURE_CODE) {
            L.d("Unknown request code: {0}. Expected {1}", requestCode, PICTURE_CODE);
            return;
        }

        // The result codes of CameraActivity. Code 2 carries the picture's path.
        switch (resultCode) {
            case CameraActivity.RESULT_CODE_ACCEPTED:
                // The picture is only remembered here; it is stored when the report is saved.
                picturePaths.add(data.getStringExtra(CameraActivity.EXTRA_FILENAME));
                updateMediaPreviews();
                break;
            // Rejected and cancelled pictures share the same message.
            case CameraActivity.RESULT_CODE_REJECTED:
            case CameraActivity.RESULT_CODE_CANCELLED:
                Crouton.showText(this, R.string.taking_picture_cancelled, TeamUpStyle.WARN);
                break;
            case CameraActivity.RESULT_CODE_ERROR:
                Crouton.showText(this, R.string.error_writing_picture, TeamUpStyle.WARN);
                break;
            default:
                L.w("Unhandled result code! code: {0}", resultCode);
                break;
        }
    }

    /**
     * A report needs a title and a body. A new report gets the logged-in user as author, this
     * client, the current time and a new uuid (see Report's constructor).
     */
    private void saveReport() {
        // Trimmed, so a field holding only spaces counts as empty: "  " becomes "" and is refused.
        final String title = titleField.getText().toString().trim();
        final String body = bodyField.getText().toString().trim();

        // The title is checked first, so when both fields are empty only the title shows the
        // error.
        if (title.isEmpty()) {
            titleField.setError(getString(R.string.field_required));
            titleField.requestFocus();
            return;
        }
        if (body.isEmpty()) {
            bodyField.setError(getString(R.string.field_required));
            bodyField.requestFocus();
            return;
        }

        final Report toSave;
        final Operation operation;
        if (isEditing()) {
            // The loaded report is changed in place; it is non-null here because the save button
            // is enabled only once it has loaded.
            toSave = report;
            toSave.setTitle(title);
            toSave.setBody(body);
            operation = Operation.UPDATE;
        } else {
            toSave = new Report(title, body, author, client);
            operation = Operation.CREATE;
        }

        // Buttons are disabled before the task starts, so a quick second tap cannot queue the
        // report twice.
        saving = true;
        updateUI();

        L.i("Saving report {0} ({1})", toSave.getUuid(), operation);

        // The anonymous subclass hands the task's result and the same toSave object to
        // onReportSaved.
        new SaveReportTask(this, operation, toSave) {
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                onReportSaved(toSave, result);
            }
        }.executeThreaded();
    }

    /**
     * The pictures are stored once their report is, because their upload needs the stored report.
     */
    private void onReportSaved(Report savedReport, Integer result) {
        // Null is tested first because result != SAVED unboxes the Integer. On failure the picture
        // paths are kept, so a new tap on save stores them too.
        if (result == null || result != SAVED) {
            L.w("Could not save report {0}, result {1}", savedReport.getUuid(), result);
            saving = false;
            updateUI();
            Crouton.showText(this, R.string.error_occurred, TeamUpStyle.WARN);
            return;
        }

        // Example: with 3 pictures the counter starts at 3 and the third onMediaSaved brings it to
        // 0 and closes the screen. With no pictures the screen closes at once.
        pendingMediaSaves = picturePaths.size();
        if (pendingMediaSaves == 0) {
            finish();
            return;
        }

        for (String path : picturePaths) {
            // Each picture is linked to the stored report and gets its own new uuid.
            ReportMedia media = new ReportMedia(savedReport, Media.Type.PICTURE, path);
            media.setUuid(UUID.randomUUID().toString());

            // All picture saves start together, so their results can arrive in any order; only the
            // counter tracks them.
            new SaveReportMediaTask(this, Operation.CREATE, media) {
                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    onMediaSaved(result);
                }
            }.executeThreaded();
        }
    }

    private void onMediaSaved(Integer result) {
        // A failed picture is only logged. It still counts as done, so failures do not keep the
        // screen open.
        if (result == null || result != SAVED) {
            L.w("Could not save a picture of the report, result {0}", result);
        }

        pendingMediaSaves--;
        if (pendingMediaSaves == 0) {
            finish();
        }
    }

    private void updateUI() {
        if (isEditing()) {
            setTitle(R.string.create_report_edit_title);
        } else if (client != null) {
            // Until the client has loaded, the generic new-report title shows.
            setTitle(getString(R.string.new_report_for_client, client.getFullName()));
        } else {
            setTitle(R.string.new_report);
        }

        // Each later report delivery, such as a reload, leaves the fields alone because
        // fieldsFilled is already true.
        if (isEditing() && report != null && !fieldsFilled) {
            titleField.setText(report.getTitle());
            bodyField.setText(report.getBody());
            fieldsFilled = true;
        }

        // A new report needs both client and author for its constructor. Example: the client has
        // loaded but the author has not, so save stays disabled.
        boolean loaded = isEditing() ? report != null : client != null && author != null;
        saveButton.setEnabled(loaded && !saving);
        // Pictures can be added before the data has loaded, but not while saving.
        addPictureButton.setEnabled(!saving);

        updateMediaPreviews();
    }

    /**
     * The report's stored media first, then the pictures taken here.
     */
    private void updateMediaPreviews() {
        List<ReportMedia> media = new ArrayList<>();
        // Stored media of an edited report come from the report itself. New pictures become
        // previews built without a report, because they are not stored yet.
        if (report != null && report.getMediaUris() != null) {
            media.addAll(report.getMediaUris());
        }
        for (String path : picturePaths) {
            media.add(new ReportMedia(Media.Type.PICTURE, path));
        }

        // The container is rebuilt from scratch on each call, so repeated calls do not duplicate
        // previews.
        mediaPreviewContainer.removeAllViews();
        for (ReportMedia reportMedia : media) {
            ReportMediaView view = new ReportMediaView(this);
            view.setReportMedia(reportMedia);
            mediaPreviewContainer.addView(view);
        }
        // An empty list hides the container instead of leaving empty space.
        mediaPreviewContainer.setVisibility(media.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private LoaderManager.LoaderCallbacks<Report> reportLoaderCallbacks = new LoaderManager.LoaderCallbacks<Report>() {

        @Override
        public Loader<Report> onCreateLoader(int id, Bundle args) {
            return new ReportLoader(CreateReportActivity.this, reportLocalId);
        }

        @Override
        public void onLoadFinished(Loader<Report> loader, Report data) {
            // Every delivery replaces the report. updateUI then refreshes the previews and the
            // enabled buttons.
            report = data;
            updateUI();
        }

        @Override
        public void onLoaderReset(Loader<Report> loader) {
            // The reference is dropped without calling updateUI, so the current views are left as
            // they are.
            report = null;
        }
    };

    private LoaderManager.LoaderCallbacks<Client> clientLoaderCallbacks = new LoaderManager.LoaderCallbacks<Client>() {

        @Override
        public Loader<Client> onCreateLoader(int id, Bundle args) {
            return new ClientLoader(CreateReportActivity.this, clientLocalId);
        }

        @Override
        public void onLoadFinished(Loader<Client> loader, Client data) {
            client = data;
            updateUI();
        }

        @Override
        public void onLoaderReset(Loader<Client> loader) {
            client = null;
        }
    };

    private LoaderManager.LoaderCallbacks<User> authorLoaderCallbacks = new LoaderManager.LoaderCallbacks<User>() {

        @Override
        public Loader<User> onCreateLoader(int id, Bundle args) {
            // The author is looked up by the id the application holds for the logged-in user.
            return new UserLoader(CreateReportActivity.this, getTeamUpApplication().getLoggedInUserId());
        }

        @Override
        public void onLoadFinished(Loader<User> loader, User data) {
            author = data;
            updateUI();
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {
            author = null;
        }
    };
}

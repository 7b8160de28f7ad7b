/*
 * Drives the settings screen under Robolectric as a logged-in user and checks what each entry
 * starts, shows or stores. Every test first calls openSettings, which starts the back end and logs
 * in before building the activity. Entries are then reached through tap, which clicks rows of the
 * preference list. Results are read from three places: the shadow's queue of started intents for
 * activities, ShadowDialog's latest dialog for dialogs, and the app's database helper or
 * preference manager for stored data.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.velrovia.teamup.ui.activity.SettingsActivity;
import com.velrovia.teamup.ui.activity.UserDetailsActivity;
import com.velrovia.teamup.util.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends TeamUpTestCase {

    /**
     * The back end and the login must come before the activity is built, so that the screen is
     * created for a logged-in user; setup() takes the activity through create, start and resume
     * before it is returned.
     */
    private SettingsActivity openSettings() throws Exception {
        startBackend();
        login("anna.devries", "anna-welkom");
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Taps the entry with the key in the settings list, as a user does.
     */
    @SuppressWarnings("deprecation")
    static Preference tap(PreferenceActivity settings, String key) {
        // Scans the adapter instead of looking the entry up by key, so the click goes through the
        // list's item-click handler; the position is passed as both position and id, with a null
        // view.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return (Preference) item;
            }
        }
        // Reached only when no Preference in the adapter has the key, so a hidden or renamed entry
        // fails here with the key in the message.
        throw new AssertionError("No entry " + key);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void loggedInAsOpensTheOwnDetails() throws Exception {
        SettingsActivity settings = openSettings();

        Preference profile = tap(settings, "profile");
        // The profile entry's title carries the logged-in user's name, and its click must open the
        // details screen for that same user.
        assertEquals(settings.getString(R.string.logged_in_as, "anna.devries"), profile.getTitle().toString());
        Intent details = shadowOf(settings).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("anna.devries", details.getStringExtra(UserDetailsActivity.EXTRA_USER_LOCAL_ID));
    }

    @Test
    public void flushingTheUpdateQueuesShowsItsProgressAndEmptiesThem() throws Exception {
        SettingsActivity settings = openSettings();
        // One queued user update is stored first, so the zero count at the end shows the flush
        // removed a row, not that the queue started empty.
        DBHelper.getUserUpdateDao(app.getDbHelper()).create(new UserUpdate(
                DBHelper.getUserDao(app.getDbHelper()).queryForId("anna.devries")));

        tap(settings, "clear_update_tables");
        // The progress dialog is kept so that, once another dialog has become the latest, the test
        // can check that it was closed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor("the result", () -> ShadowDialog.getLatestDialog() != progress);

        assertEquals(settings.getString(R.string.flushed_update_tables), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertFalse(progress.isShowing());
        assertEquals(0, DBHelper.getUserUpdateDao(app.getDbHelper()).countOf());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void aboutShowsTheVersionAndOpensThePrivacyStatementAndAReleaseBuildCannotCopyTheDatabase() throws Exception {
        SettingsActivity settings = openSettings();

        // The summary is built from the version name and version code strings through the
        // version_information format.
        assertEquals(settings.getString(R.string.version_information, "1.24.0", "327"),
                settings.findPreference("appversion").getSummary().toString());
        tap(settings, "pref_privacy_statement");
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.company.example/privacy", privacy.getDataString());
        // The database-copy entry is not present on this screen, so findPreference returns null.
        assertNull(settings.findPreference("copy_database"));
    }

    @Test
    public void aSilentNotificationSoundIsStoredAndShown() throws Exception {
        SettingsActivity settings = openSettings();

        Preference sound = tap(settings, "pref_notification_sound");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Answers the picker with RESULT_OK and a null picked URI, which is how the picker reports
        // that no sound was chosen.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (android.net.Uri) null));

        // A silent choice is stored as an empty string, and the entry's summary shows the silent
        // label instead.
        assertEquals("", PreferenceManager.get(app).getNotificationRingtone());
        assertEquals("Stil", sound.getSummary().toString());
    }
}

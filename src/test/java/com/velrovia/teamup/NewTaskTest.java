/*
 * Drives the new-task dialog end to end under Robolectric. createTaskFor logs a user in, opens the
 * clients page, long-presses one client, chooses the create-task menu entry and returns the dialog
 * fragment that appears. pick and period set and read the four start and end fields through their
 * picker dialogs. save presses the save button and waits past the progress dialog for the result
 * dialog. One test covers a valid task that is stored locally and then sent to the backend by a
 * sync; the other covers an overlapping task that is refused. The main field is set only by
 * createTaskFor and is dereferenced by fragment and clients, so createTaskFor must run first in
 * each test.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.ui.activity.MainActivity;
import com.velrovia.teamup.ui.fragment.ClientsFragment;
import com.velrovia.teamup.ui.fragment.NewTaskDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A new task from the clients tab's long-press menu.
 */
public class NewTaskTest extends TeamUpTestCase {

    /**
     * Set by createTaskFor; it stays null until then, and fragment would fail on it.
     */
    private MainActivity main;

    /**
     * Logs Dirk in, long-presses the client on the clients tab (page 3) and picks "create task";
     * returns the new-task dialog's fragment.
     */
    private NewTaskDialogFragment createTaskFor(String clientId) throws Exception {
        startBackend();
        Intent intent = login("dirk.bakker", "dirk-welkom");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ((ViewPager) main.findViewById(R.id.activity_main_viewpager)).setCurrentItem(3);
        waitFor("the clients", () -> clients() != null && clients().getListView() != null
                && clients().getListView().getChildCount() == 2);

        ClientsFragment clients = clients();
        // With only two rows, a client that is not in row 0 is taken to be in row 1. For example,
        // asking for client-002 while row 0 holds another uuid picks position 1.
        int position = clients.getListAdapter().getItem(0).getUuid().equals(clientId) ? 0 : 1;
        // The long-press menu shows as the latest AlertDialog, which the next line reads.
        clients.getListView().showContextMenuForChild(clients.getListView().getChildAt(position));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Each entry is matched by its shown label: toString of the adapter item is compared with
        // the create_task string, and every matching entry is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (main.getString(R.string.create_task).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        // The dialog fragment is added asynchronously. Waiting for both the fragment and its view
        // lets callers use getView() at once.
        waitFor("the new-task dialog", () -> fragment(NewTaskDialogFragment.class) != null
                && fragment(NewTaskDialogFragment.class).getView() != null);
        return (NewTaskDialogFragment) fragment(NewTaskDialogFragment.class);
    }

    private ClientsFragment clients() {
        return (ClientsFragment) fragment(ClientsFragment.class);
    }

    /**
     * Returns the first fragment attached to the activity's support fragment manager that is an
     * instance of type, or null if none is. A test relies on the null result to see that the
     * dialog has closed.
     */
    private Fragment fragment(Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Taps the field and sets its picker: a date (year, month from 0, day) or a time (hour,
     * minute).
     */
    private static void pick(NewTaskDialogFragment dialog, int field, int... values) {
        // Clicking the field opens its picker. Idling the main looper lets that dialog show before
        // it is fetched as the latest dialog.
        dialog.getView().findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker type decides how many values are read: three for a date, two for a time.
        // Callers must pass the count that matches the field.
        if (picker instanceof DatePickerDialog) {
            ((DatePickerDialog) picker).updateDate(values[0], values[1], values[2]);
        } else {
            ((TimePickerDialog) picker).updateTime(values[0], values[1]);
        }
        // The positive button hands the picked value to the dialog. The second idle lets the
        // fragment update its fields, including one it derives from the other, before the caller
        // reads them.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins start date, start time, end date and end time in that fixed order, one space apart.
     * trim drops the space the first pass puts in front.
     */
    private static String period(NewTaskDialogFragment dialog) {
        String period = "";
        for (int field : new int[]{R.id.edit_date_start, R.id.edit_time_start, R.id.edit_date_end, R.id.edit_time_end}) {
            period += " " + ((TextView) dialog.getView().findViewById(field)).getText();
        }
        return period.trim();
    }

    /**
     * Saves the dialog; returns the result dialog that follows the progress dialog.
     */
    private AlertDialog save(NewTaskDialogFragment dialog) throws Exception {
        dialog.getView().findViewById(R.id.btn_save).performClick();
        // The save click must show a progress dialog at once. Input that fails validation shows
        // none, and this assertion then fails.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Polls until a newer dialog has replaced the progress dialog, then returns that dialog as
        // the result.
        waitFor("the result", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newTaskForTheLongPressedClientIsStoredAndSentToTheBackend() throws Exception {
        NewTaskDialogFragment dialog = createTaskFor("client-002");
        ((EditText) dialog.getView().findViewById(R.id.edit_description)).setText("Samen wandelen");
        // 09:00 to 10:00 on 12 May 2031; a start at 23:30 then moves the end to 00:30 on the 13th.
        pick(dialog, R.id.edit_time_start, 9, 0);
        pick(dialog, R.id.edit_time_end, 10, 0);
        pick(dialog, R.id.edit_date_start, 2031, 4, 12);
        pick(dialog, R.id.edit_time_start, 23, 30);
        assertEquals("Mon 12 May 2031 23:30 Tue 13 May 2031 00:30", period(dialog));
        // A start on the 13th lies after the end: not saved.
        pick(dialog, R.id.edit_date_start, 2031, 4, 13);
        dialog.getView().findViewById(R.id.btn_save).performClick();
        // No progress dialog appears, so the save was refused before anything was stored or sent.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Moving the end date one day later puts the end after the start again. The 23:30 and
        // 00:30 times are kept.
        pick(dialog, R.id.edit_date_end, 2031, 4, 14);
        assertEquals("Tue 13 May 2031 23:30 Wed 14 May 2031 00:30", period(dialog));

        AlertDialog result = save(dialog);

        assertEquals(main.getString(R.string.task_created), shadowOf(result).getTitle().toString());
        // The saved task is looked up by its description to get the uuid under which the backend
        // is queried.
        Task task = DBHelper.getTaskDao(app.getDbHelper()).queryForEq(Task.Column.DESCRIPTION, "Samen wandelen").get(0);
        // The backend is read only after the queued sync has run.
        runService(nextSync());
        JsonObject sent = backend.getTask(task.getUuid());
        assertNotNull(sent);
        assertEquals("client-002", sent.get("relatedClientUuid").getAsString());
        assertEquals("dirk.bakker", sent.get("authorUuid").getAsString());
        assertEquals("dirk.bakker", sent.get("assignedTeamMemberUuid").getAsString());
        assertEquals("Samen wandelen", sent.get("description").getAsString());
        // Formatting in the default time zone turns the sent millisecond values back into the
        // wall-clock times picked in the dialog.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals("2031-05-13 23:30", format.format(new Date(sent.get("plannedStartVisitTime").getAsLong())));
        assertEquals("2031-05-14 00:30", format.format(new Date(sent.get("plannedEndVisitTime").getAsLong())));
        // The sync that sent it fetched it back: it stays.
        assertTrue(DBHelper.getTaskDao(app.getDbHelper()).idExists(task.getUuid()));

        // Confirming the result dialog closes the new-task dialog as well; fragment returns null
        // once it is detached.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the dialog to close", () -> fragment(NewTaskDialogFragment.class) == null);
    }

    @Test
    public void newTaskOverlappingATaskOfTheClientIsNotCreatedAndListsIt() throws Exception {
        // Hendrik Visser's task-001 starts within the hour from now that a new task takes.
        NewTaskDialogFragment dialog = createTaskFor("client-001");

        // Nothing is edited, so the dialog's default period is saved.
        AlertDialog result = save(dialog);

        assertEquals(main.getString(R.string.task_not_created), shadowOf(result).getTitle().toString());
        String message = shadowOf(result).getMessage().toString();
        // The message holds the task_overlap_for_client heading, followed on the next line by an
        // entry for the clashing task.
        assertTrue(message, message.contains(main.getString(R.string.task_overlap_for_client) + "\nHendrik: "));
        // The refused save writes nothing: the task table keeps its count of 3 and the queue of
        // task updates stays empty.
        assertEquals(3, DBHelper.getTaskDao(app.getDbHelper()).countOf());
        assertEquals(0, DBHelper.getTaskUpdateDao(app.getDbHelper()).countOf());
        // After a refusal the new-task dialog stays open, so the period can be changed and saved
        // again.
        assertNotNull(fragment(NewTaskDialogFragment.class));
    }
}

package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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

/**
 * A new task from the clients tab's long-press menu.
 */
public class NewTaskTest extends TeamUpTestCase {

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
        int position = clients.getListAdapter().getItem(0).getUuid().equals(clientId) ? 0 : 1;
        clients.getListView().showContextMenuForChild(clients.getListView().getChildAt(position));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (main.getString(R.string.create_task).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        waitFor("the new-task dialog", () -> fragment(NewTaskDialogFragment.class) != null
                && fragment(NewTaskDialogFragment.class).getView() != null);
        return (NewTaskDialogFragment) fragment(NewTaskDialogFragment.class);
    }

    private ClientsFragment clients() {
        return (ClientsFragment) fragment(ClientsFragment.class);
    }

    private Fragment fragment(Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Saves the dialog; returns the result dialog that follows the progress dialog.
     */
    private AlertDialog save(NewTaskDialogFragment dialog) throws Exception {
        dialog.getView().findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor("the result", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newTaskForTheLongPressedClientIsStoredAndSentToTheBackend() throws Exception {
        NewTaskDialogFragment dialog = createTaskFor("client-002");
        ((EditText) dialog.getView().findViewById(R.id.edit_description)).setText("Samen wandelen");

        AlertDialog result = save(dialog);

        assertEquals(main.getString(R.string.task_created), shadowOf(result).getTitle().toString());
        Task task = DBHelper.getTaskDao(app.getDbHelper()).queryForEq(Task.Column.DESCRIPTION, "Samen wandelen").get(0);
        runService(nextSync());
        JsonObject sent = backend.getTask(task.getUuid());
        assertNotNull(sent);
        assertEquals("client-002", sent.get("relatedClientUuid").getAsString());
        assertEquals("dirk.bakker", sent.get("authorUuid").getAsString());
        assertEquals("dirk.bakker", sent.get("assignedTeamMemberUuid").getAsString());
        assertEquals("Samen wandelen", sent.get("description").getAsString());
        // The sync that sent it fetched it back: it stays.
        assertTrue(DBHelper.getTaskDao(app.getDbHelper()).idExists(task.getUuid()));

        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the dialog to close", () -> fragment(NewTaskDialogFragment.class) == null);
    }

    @Test
    public void newTaskOverlappingATaskOfTheClientIsNotCreatedAndListsIt() throws Exception {
        // Hendrik Visser's task-001 starts within the hour from now that a new task takes.
        NewTaskDialogFragment dialog = createTaskFor("client-001");

        AlertDialog result = save(dialog);

        assertEquals(main.getString(R.string.task_not_created), shadowOf(result).getTitle().toString());
        String message = shadowOf(result).getMessage().toString();
        assertTrue(message, message.contains(main.getString(R.string.task_overlap_for_client) + "\nHendrik: "));
        assertEquals(3, DBHelper.getTaskDao(app.getDbHelper()).countOf());
        assertEquals(0, DBHelper.getTaskUpdateDao(app.getDbHelper()).countOf());
        assertNotNull(fragment(NewTaskDialogFragment.class));
    }
}

/*
 * Exercises the tasks tab of the main screen against the test back end, in a Robolectric activity
 * built by openTasksTab. Most tests log in and switch on all three filter toggles through showAll.
 * They then use waitForTasks to wait until the adapter's task ids, printed as a list, match an
 * expected order. The fields main and tab hold the current activity controller and tab fragment;
 * tests that check kept settings destroy the activity and call openTasksTab again with a plain
 * intent, which replaces both. Syncs the app starts are not run on their own: runStartedSyncs
 * drains the started-service queue, so tests call it wherever the back end's state must change.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.database.task.SaveTaskTask;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.activity.MainActivity;
import com.velrovia.teamup.ui.activity.SettingsActivity;
import com.velrovia.teamup.ui.fragment.ChooseNextTaskDialogFragment;
import com.velrovia.teamup.ui.fragment.TaskDetailsDialogFragment;
import com.velrovia.teamup.ui.fragment.TasksFragment;
import com.velrovia.teamup.ui.widget.ModelListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks tab: tasks from the back end, the filter toggles, sort, search, assigning, the task
 * details and logging out with an active task.
 */
public class TasksTabTest extends TeamUpTestCase {

    /**
     * Replaced on each openTasksTab call, together with tab; earlier controllers are not kept.
     */
    private ActivityController<MainActivity> main;
    private TasksFragment tab;

    /**
     * Logs in (which runs the full sync) and opens the main screen; the tasks tab is page 1.
     */
    private void openTasksTab(String user, String password) throws Exception {
        startBackend();
        Intent intent = login(user, password);
        openTasksTab(intent);
    }

    private void openTasksTab(Intent intent) throws Exception {
        // The tab is found among the attached fragments by its type, not by tag or pager position;
        // the wait covers a view that is not yet created when setup returns.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        tab = (TasksFragment) fragment(main.get(), TasksFragment.class);
        waitFor("the tasks tab", () -> tab.getView() != null);
    }

    /**
     * Returns the first attached fragment of the type, or null when none is attached; tests use
     * null as the sign that a dialog fragment has closed.
     */
    private static Fragment fragment(FragmentActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Ids in adapter order, which is the order shown after filter, sort and search are applied.
     */
    private List<String> shownTasks() {
        ModelListAdapter<Task> adapter = tab.getListAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItem(i).getUuid());
        }
        return ids;
    }

    private void waitForTasks(String expected) throws Exception {
        // Compares the list's string form, for example "[task-001, task-002]", so both membership
        // and order must match; an empty list reads "[]".
        waitFor("tasks " + expected, () -> shownTasks().toString().equals(expected));
    }

    private void toggle(int id) {
        // A click flips the toggle, so a second click on the same id turns its filter off again.
        tab.getView().findViewById(id).performClick();
    }

    /**
     * Shows all tasks only when all three toggles start off; any toggle that is already on gets
     * turned off instead.
     */
    private void showAll() throws Exception {
        toggle(R.id.toggle_tasks_filter_mine);
        toggle(R.id.toggle_tasks_filter_from_others);
        toggle(R.id.toggle_tasks_filter_floating_tasks);
    }

    private int position(String taskId) {
        // Returns -1 when the task is not shown, which callers use as "not yet in the list".
        return shownTasks().indexOf(taskId);
    }

    /**
     * Runs the full syncs the app started, as the host does.
     */
    private void runStartedSyncs() throws Exception {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty; intents for other services are taken off the queue without being run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                runService(intent);
            }
        }
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tasksArriveThroughTheTabsRefresh() throws Exception {
        startBackend();
        Intent intent = login("dirk.bakker", "dirk-welkom");
        // Deleting every stored task after the login sync leaves the list empty, so any tasks that
        // appear later can only come from the refresh the tab starts.
        DBHelper.getTaskDao(app.getDbHelper()).deleteBuilder().delete();
        openTasksTab(intent);
        showAll();

        // In this layout the swipe layout is the list view's grandparent.
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) ((View) tab.getListView().getParent()).getParent();
        // The refresh is still pending because a started sync runs only when runStartedSyncs is
        // called.
        assertTrue(spinner.isRefreshing());
        runStartedSyncs();

        // Dirk's team-noord: the planned tasks task-001 (Bram's) and task-002 (unassigned).
        waitForTasks("[task-001, task-002]");
        waitFor("the spinner to stop", () -> !spinner.isRefreshing());
    }

    @Test
    public void filterTogglesPickMineOthersAndUnassignedAndAreKept() throws Exception {
        openTasksTab("bram.jansen", "bram-welkom");
        View noFilter = tab.getView().findViewById(R.id.tasks_no_filter_active);
        // No filter is on at first: the list makes way for the "no filter" text.
        waitFor("the no-filter text", () -> noFilter.getVisibility() == View.VISIBLE);

        // Mine alone shows the user's task-001.
        toggle(R.id.toggle_tasks_filter_mine);
        waitForTasks("[task-001]");
        toggle(R.id.toggle_tasks_filter_floating_tasks);
        // Adding the unassigned filter shows both tasks, and turning mine off again leaves only
        // task-002.
        waitForTasks("[task-001, task-002]");
        toggle(R.id.toggle_tasks_filter_mine);
        waitForTasks("[task-002]");
        // Bram's team has no task of another member.
        toggle(R.id.toggle_tasks_filter_floating_tasks);
        toggle(R.id.toggle_tasks_filter_from_others);
        // With only the others filter on, nothing matches.
        waitForTasks("[]");
        // With a filter on and no matching task, the no-filter text is hidden: an empty result is
        // not treated the same as no filter.
        assertEquals(View.GONE, noFilter.getVisibility());

        // Destroying and rebuilding the activity checks that the toggle states are read back by
        // the new fragment, not held in the old one.
        main.pause().stop().destroy();
        openTasksTab(new Intent(app, MainActivity.class));
        // Only the last toggle left on comes back checked; mine, which was turned off, stays off.
        waitFor("the kept toggle", () -> ((ToggleButton) tab.getView().findViewById(R.id.toggle_tasks_filter_from_others)).isChecked());
        assertFalse(((ToggleButton) tab.getView().findViewById(R.id.toggle_tasks_filter_mine)).isChecked());

        // Two kept toggles both come back.
        toggle(R.id.toggle_tasks_filter_floating_tasks);
        // The others and unassigned filters together show task-002 only.
        waitForTasks("[task-002]");
        main.pause().stop().destroy();
        openTasksTab(new Intent(app, MainActivity.class));
        waitFor("the kept toggle", () -> ((ToggleButton) tab.getView().findViewById(R.id.toggle_tasks_filter_from_others)).isChecked());
        assertTrue(((ToggleButton) tab.getView().findViewById(R.id.toggle_tasks_filter_floating_tasks)).isChecked());
        waitForTasks("[task-002]");
    }

    @Test
    public void filterDialogSetsTheToggles() throws Exception {
        openTasksTab("bram.jansen", "bram-welkom");

        // The action bar's Filter reaches the tab in front.
        ((ViewPager) main.get().findViewById(R.id.activity_main_viewpager)).setCurrentItem(1, false);
        // Idling the main looper lets the page change finish before the options menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main.get()).getOptionsMenu().performIdentifierAction(R.id.menu_btn_filter, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third row of the filter dialog and confirms; the list and the checked toggle
        // after that show the unassigned filter.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForTasks("[task-002]");
        assertTrue(((ToggleButton) tab.getView().findViewById(R.id.toggle_tasks_filter_floating_tasks)).isChecked());
    }

    @Test
    public void aToggleMakesItsFilterCurrentWhenNoneWasChosen() throws Exception {
        openTasksTab("bram.jansen", "bram-welkom");
        // Clears the current filter option, so the tapped toggle alone decides what the list
        // shows.
        tab.onFilterOptionSelected(null);

        toggle(R.id.toggle_tasks_filter_mine);

        waitForTasks("[task-001]");
    }

    @Test
    public void sortDialogOrdersByClientMineOrStartTimeAndIsKept() throws Exception {
        openTasksTab("anna.devries", "anna-welkom");
        showAll();
        // By start time at first: task-001 in 1 h, task-002 in 3 h, task-004 tomorrow.
        waitForTasks("[task-001, task-002, task-004]");

        sortBy(Task.Sort.CLIENT);
        // Clients de Boer, Peeters, Visser, each under its header.
        assertEquals("[task-004, task-002, task-001]", shownTasks().toString());
        // One header per client group, read from rows whose header container is visible.
        assertEquals("[de Boer, Peeters, Visser]", headers().toString());
        sortBy(Task.Sort.MY_OR_FLOATING_TASKS);
        // Assigned ones first (carla.smit, bram.jansen), the unassigned one last.
        assertEquals("[task-004, task-001, task-002]", shownTasks().toString());

        main.pause().stop().destroy();
        openTasksTab(new Intent(app, MainActivity.class));
        // The sort chosen last is read back after the activity is rebuilt.
        assertEquals(Task.Sort.MY_OR_FLOATING_TASKS, tab.getCurrentSortOption());
    }

    private List<String> headers() {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter, so the check does not depend on which
            // rows the list has laid out.
            View row = tab.getListAdapter().getView(i, null, tab.getListView());
            if (row.findViewById(R.id.header_container).getVisibility() == View.VISIBLE) {
                headers.add(text(row, R.id.header_text));
            }
        }
        return headers;
    }

    private void sortBy(Task.Sort sort) {
        tab.onSortRequest();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        // The dialog's rows follow the order of getSortOptions, so the sort's index there is its
        // row; the label check confirms that match before the click.
        int position = tab.getSortOptions().indexOf(sort);
        assertEquals(tab.getString(sort.getI18nTitleResId()), options.getAdapter().getItem(position).toString());
        options.performItemClick(null, position, position);
    }

    @Test
    public void searchMatchesDescriptionAndNames() throws Exception {
        openTasksTab("anna.devries", "anna-welkom");
        showAll();
        waitForTasks("[task-001, task-002, task-004]");

        // Matches task-002 by its description; the next two queries match by client name and by
        // assignee name.
        tab.onQueryTextChange("boodschap");
        waitForTasks("[task-002]");
        // Client Johan de Boer.
        tab.onQueryTextChange("Johan");
        waitForTasks("[task-004]");
        // Assigned member Bram Jansen.
        tab.onQueryTextChange("Jansen");
        waitForTasks("[task-001]");
    }

    @Test
    public void actionButtonAssignsToMeAndRemovesFromMyListOnTheBackend() throws Exception {
        openTasksTab("dirk.bakker", "dirk-welkom");
        showAll();
        waitForTasks("[task-001, task-002]");

        // On an unassigned task the action button assigns the task to the user and shows a
        // progress dialog.
        ProgressDialog dialog = pressActionButton("task-002");
        // An enabled positive button is taken as the sign that the dialog now shows its outcome.
        waitFor("the outcome", () -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(tab.getString(R.string.task_assigned_to_you_success), shadowOf(dialog).getMessage().toString());
        // The assignment reaches the back end only once the started sync has run.
        runStartedSyncs();
        assertEquals("dirk.bakker", backend.getTask("task-002").get("assignedTeamMemberUuid").getAsString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the row shows the new assignee, so the second press acts on an assigned task
        // and removes it from the user's list.
        waitFor("the assigned task", () -> "dirk.bakker".equals(assignee("task-002")));
        ProgressDialog removing = pressActionButton("task-002");
        waitFor("the outcome", () -> removing.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(tab.getString(R.string.task_remove_from_list_success), shadowOf(removing).getMessage().toString());
        runStartedSyncs();
        // Removal leaves the task with no assignee on the back end, where the field is JSON null.
        assertTrue(backend.getTask("task-002").get("assignedTeamMemberUuid").isJsonNull());
    }

    private String assignee(String taskId) {
        int position = position(taskId);
        // Null both when the task is not shown and when it has no assignee.
        User user = position < 0 ? null : tab.getListAdapter().getItem(position).getAssignedTeamMember();
        return user != null ? user.getUuid() : null;
    }

    private ProgressDialog pressActionButton(String taskId) {
        int position = position(taskId);
        // The row view is built from the adapter rather than taken from the list's children, so
        // the task's row does not have to be laid out.
        View row = tab.getListAdapter().getView(position, null, tab.getListView());
        row.findViewById(R.id.img_action_button).performClick();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void assigningATaskThatOverlapsOneOfMineIsRefusedWithTheOverlap() throws Exception {
        openTasksTab("bram.jansen", "bram-welkom");
        // An unassigned task of Maria Peeters that ends while Bram visits Hendrik Visser (task-001).
        Task task001 = DBHelper.getTaskDao(app.getDbHelper()).queryForId("task-001");
        Client maria = DBHelper.getClientDao(app.getDbHelper()).queryForId("client-002");
        Task overlapping = new Task(maria, new User("anna.devries"), Task.Status.PLANNING,
                task001.getPlannedStartVisitTime() + 30 * 60_000, task001.getPlannedEndVisitTime() + 30 * 60_000);
        // Stored on a background thread; the unassigned toggle then makes the new task visible.
        new SaveTaskTask(main.get(), Operation.CREATE, overlapping).executeThreaded();
        toggle(R.id.toggle_tasks_filter_floating_tasks);
        waitFor("the new task", () -> position(overlapping.getUuid()) >= 0);

        ProgressDialog dialog = pressActionButton(overlapping.getUuid());
        waitFor("the outcome", () -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        String message = shadowOf(dialog).getMessage().toString();
        // The refusal message starts with the overlap intro and names the overlapping visit by its
        // client's first name; the new task stays unassigned locally.
        assertTrue(message, message.startsWith(tab.getString(R.string.task_has_overlap_intro)));
        assertTrue(message, message.contains("Hendrik: "));
        assertNull(DBHelper.getTaskDao(app.getDbHelper()).queryForId(overlapping.getUuid()).getAssignedTeamMember());
    }

    /**
     * Taps the task's row; returns the view of the details dialog.
     */
    private View openDetails(String taskId) throws Exception {
        // The position comes from shownTasks, so the task must be visible in the list before this
        // is called.
        tab.getListView().performItemClick(null, position(taskId), 0);
        // Waits for the view as well as the fragment, since the view is what gets returned.
        waitFor("the details", () -> fragment(main.get(), TaskDetailsDialogFragment.class) != null
                && fragment(main.get(), TaskDetailsDialogFragment.class).getView() != null);
        return fragment(main.get(), TaskDetailsDialogFragment.class).getView();
    }

    @Test
    public void detailsShowTheTaskAndCallTheClient() throws Exception {
        openTasksTab("dirk.bakker", "dirk-welkom");
        showAll();
        waitForTasks("[task-001, task-002]");

        View view = openDetails("task-001");
        // The assignee text is the wait condition; the other fields are checked only after it has
        // appeared.
        waitFor("the details", () -> text(view, R.id.txt_assigned_team_member).equals("Bram Jansen"));

        assertEquals(tab.getString(R.string.task_status_planning), text(view, R.id.txt_task_status));
        assertEquals("Ochtendzorg en medicatie", text(view, R.id.txt_description));
        assertEquals("Hendrik Visser", text(view, R.id.txt_client_name));
        assertEquals("Anna de Vries", text(view, R.id.txt_author));

        view.findViewById(R.id.btn_call).performClick();
        // The call button sends a call request for task-001's client, which the back end records.
        waitFor("the call request", () -> backend.getCallRequests().contains("callClient client-001"));

        // Back closes the details.
        ((TaskDetailsDialogFragment) fragment(main.get(), TaskDetailsDialogFragment.class)).getDialog().onBackPressed();
        // Null from fragment() shows the details dialog fragment is no longer attached.
        waitFor("the details to close", () -> fragment(main.get(), TaskDetailsDialogFragment.class) == null);
    }

    /**
     * Waits for the back end's refusal of the task, opens its details and presses the button of
     * the conflict panel (whose text is checked); returns the result dialog.
     */
    private AlertDialog removeRefusedChanges(String taskId, int buttonText) throws Exception {
        // Waits until the task's row has the blocking-changes state that the refused sync leaves
        // behind.
        waitFor("the refusal", () -> tab.getListAdapter().getItem(position(taskId)).getState() == ISynchronizable.State.HAS_BLOCKING_CHANGES);
        View details = openDetails(taskId);
        waitFor("the conflict", () -> details.findViewById(R.id.container_blocking_error).getVisibility() == View.VISIBLE);
        // The button's label differs by case: a task the back end never stored offers deletion,
        // while a stored task offers removal of the changes.
        assertEquals(tab.getString(buttonText), text(details, R.id.btn_rewind_conflicting_changes));
        details.findViewById(R.id.btn_rewind_conflicting_changes).performClick();
        // The rewind first shows a progress dialog; waiting until the latest dialog is something
        // else reaches the result alert.
        waitFor("the result", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewTaskTheBackendRefusedIsDeletedFromItsDetails() throws Exception {
        openTasksTab("dirk.bakker", "dirk-welkom");
        showAll();
        // Within Hendrik Visser's task-001: not an overlap by the app's rule (neither end of
        // task-001 lies within it), but the back end refuses it.
        Task task001 = DBHelper.getTaskDao(app.getDbHelper()).queryForId("task-001");
        Task refused = new Task(task001.getClient(), new User("dirk.bakker"), Task.Status.PLANNING,
                task001.getPlannedStartVisitTime() + 10 * 60_000, task001.getPlannedEndVisitTime() - 10 * 60_000);
        new SaveTaskTask(main.get(), Operation.CREATE, refused).executeThreaded();
        waitFor("the new task", () -> position(refused.getUuid()) >= 0);
        // The sync sends the creation, and the back end refuses it.
        runStartedSyncs();
        AlertDialog result = removeRefusedChanges(refused.getUuid(), R.string.delete_task);

        assertEquals(tab.getString(R.string.conflicting_updates_and_task_removed), shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the details to close", () -> fragment(main.get(), TaskDetailsDialogFragment.class) == null);
        assertFalse(DBHelper.getTaskDao(app.getDbHelper()).idExists(refused.getUuid()));
        // No queued task updates remain, and the back end never received the task.
        assertEquals(0, DBHelper.getTaskUpdateDao(app.getDbHelper()).countOf());
        assertNull(backend.getTask(refused.getUuid()));
    }

    @Test
    public void refusedChangesOfATaskTheBackendHasAreRemovedAndTheTaskStays() throws Exception {
        openTasksTab("dirk.bakker", "dirk-welkom");
        showAll();
        // Dirk's own visit to Hendrik Visser around all of Maria Peeters's task-002: assigning
        // task-002 to Dirk then passes the app's rule (neither end of the visit lies within
        // task-002), but the back end refuses it.
        Task task002 = DBHelper.getTaskDao(app.getDbHelper()).queryForId("task-002");
        Task visit = new Task(DBHelper.getClientDao(app.getDbHelper()).queryForId("client-001"), new User("dirk.bakker"),
                Task.Status.PLANNING, task002.getPlannedStartVisitTime() - 30 * 60_000, task002.getPlannedEndVisitTime() + 30 * 60_000);
        // Assigns the visit to the user explicitly, in addition to passing the user to the
        // constructor.
        visit.assignTeamMember(new User("dirk.bakker"));
        new SaveTaskTask(main.get(), Operation.CREATE, visit).executeThreaded();
        waitFor("the visit", () -> position(visit.getUuid()) >= 0);
        // Assigns task-002 to the user locally; the sync below sends that assignment, and the back
        // end refuses it.
        pressActionButton("task-002");
        runStartedSyncs();
        AlertDialog result = removeRefusedChanges("task-002", R.string.remove_conflicting_updates);

        assertEquals(tab.getString(R.string.conflicting_updates_removed), shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that the dismissal of the result dialog is processed before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The details stay open because the task itself remains.
        assertNotNull(fragment(main.get(), TaskDetailsDialogFragment.class));
        assertTrue(DBHelper.getTaskDao(app.getDbHelper()).idExists("task-002"));
        // Only the queued updates of task-002 are removed; the task row is kept.
        assertEquals(0, DBHelper.getTaskUpdateDao(app.getDbHelper()).queryForEq("uuid", "task-002").size());
    }

    @Test
    public void chooserOfTheNextTaskStaysOpenWhileAnotherTaskIsStoredAndStartsTheChosenTask() throws Exception {
        openTasksTab("bram.jansen", "bram-welkom");
        ChooseNextTaskDialogFragment chooser = new ChooseNextTaskDialogFragment();
        chooser.show(main.get().getSupportFragmentManager(), ChooseNextTaskDialogFragment.TAG);
        waitFor("the chooser", chooser::isResumed);

        // Before any task is started in the chooser, a change of task-002 is stored.
        Task task002 = DBHelper.getTaskDao(app.getDbHelper()).queryForId("task-002");
        task002.setDescription("Boodschappen en koken");
        // The chooser is shown first, so this save happens while it is open.
        new SaveTaskTask(main.get(), Operation.UPDATE, task002).executeThreaded();
        toggle(R.id.toggle_tasks_filter_floating_tasks);
        waitFor("the stored change", () -> position("task-002") >= 0
                && "Boodschappen en koken".equals(tab.getListAdapter().getItem(position("task-002")).getDescription()));
        // Storing the other task's change has not closed the chooser.
        assertTrue(chooser.isResumed());

        // Bram's own task-001 comes first; he starts it.
        ListView tasks = chooser.getDialog().findViewById(android.R.id.list);
        // The chooser lists two tasks, and its first row is the user's own task-001.
        waitFor("the chooser's tasks", () -> tasks.getAdapter().getCount() == 2);
        tasks.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the chooser to close", () -> fragment(main.get(), ChooseNextTaskDialogFragment.class) == null);
        assertEquals("task-001", app.getCurrentTaskLocalId());
        // Starting the task makes it the current task and stores it as active.
        assertEquals(Task.Status.ACTIVE, DBHelper.getTaskDao(app.getDbHelper()).queryForId("task-001").getStatus());
    }

    @Test
    public void logoutSendsTheFinishedActiveTask() throws Exception {
        startBackend();
        login("bram.jansen", "bram-welkom");
        // Marks task-001 as current before logout, so the logout has an active task to send.
        app.setCurrentTaskLocalId("task-001");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.menu_logout);
        // The logout is complete once the settings activity is finishing.
        waitFor("logout", settings::isFinishing);

        // After the logout, the back end holds task-001 with this status and with a realized end
        // time set.
        assertEquals(3, backend.getTask("task-001").get("status").getAsInt());
        assertTrue(backend.getTask("task-001").get("realizedEndVisitTime").getAsLong() > 0);
    }
}

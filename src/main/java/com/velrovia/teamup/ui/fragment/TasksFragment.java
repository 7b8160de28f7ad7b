/*
 * Shows the task list, filtered by three toggles (my tasks, others' tasks, floating tasks) and
 * sorted by a choice kept under PREFERENCE_TAG. The adapter's action button lets the user take an
 * unassigned task or release one assigned to them. That button saves the task, records its uuid
 * and direction in taskUuid and taskWasMine, and opens a progress dialog with OK disabled. The
 * Otto bus event carrying the same uuid then sets the outcome text, hides the spinner and enables
 * OK. Toggle changes build a Task.Filter, persist it, make it current and reload. Setting or
 * reading the current filter posts a resync of the toggles through the handler. The bus is
 * registered only between onResume and onPause, so events reach this page only while it is
 * resumed.
 */
package com.velrovia.teamup.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.loader.content.Loader;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.loader.BubbleUpdateLoader;
import com.velrovia.teamup.database.loader.ModelListLoader;
import com.velrovia.teamup.database.loader.TaskListLoader;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.database.task.SaveTaskTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.event.task.TaskPushScheduledEvent;
import com.velrovia.teamup.event.task.TasksUpdatedEvent;
import com.velrovia.teamup.model.AbsSynchronizable;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.ui.widget.ModelListAdapter;
import com.velrovia.teamup.ui.widget.TaskAdapter;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.util.DialogDismissOnClickListener;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.BubbleTabInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TasksFragment extends ModelListFragment<Task, String> implements TeamUpTabPage, TeamUpTabPage.OnSearchActionListener, TeamUpTabPage.OnSortActionListener, TeamUpTabPage.OnFilterRequestListener {

    /**
     * Preference key for the sort choice only; the filter is stored under the separate key
     * "tasks".
     */
    final public static String PREFERENCE_TAG = "all_tasks";
    /**
     * Returned by provideLoaderId; differs from the team page's loader id 22.
     */
    final public static int LOADER_ID_TASKS = 21;
    /**
     * Formats planned visit times in the overlap message as 24-hour hour:minute, in the device's
     * default time zone.
     */
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
    private final BubbleTabInfo mBubbleTabInfo = new BubbleTabInfo();
    private BubbleUpdateLoader<Task, String> bubbleUpdateLoader;
    // UI
    private ToggleButton filterMine;
    private ToggleButton filterOthers;
    private ToggleButton filterFloating;
    private LinearLayout filterBar;
    private TextView txtNoFilterActive;
    private LinearLayout listContainer;

    private ProgressDialog taskProgressDialog;
    private String taskUuid; // task currently being (un)assigned, matched against push events
    /**
     * True when the pending change releases the user's own task, false when it assigns an
     * unassigned one; when the push event arrives it selects between the success and failure texts
     * for that direction.
     */
    private boolean taskWasMine = false;

    /**
     * Created in the constructor, so it is bound to the looper of the thread that constructs the
     * fragment; all view updates below are posted through it.
     */
    private Handler handler;

    /**
     * One listener is shared by all three toggles, and every change rebuilds the whole filter from
     * all three current states, not just the one that changed.
     */
    private CompoundButton.OnCheckedChangeListener filterChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reading the current filter here also posts a toggle resync; the guards in
            // tryUpdateFilterToggles keep that from re-firing this listener when nothing differs.
            ModelListFragment.FilterOption filterOpt = getCurrentFilterOption();
            Task.Filter filter;
            if (filterOpt == null || !(filterOpt instanceof Task.Filter)) {
                filter = new Task.Filter();
            } else {
                // An existing Task.Filter is changed in place, so the object already held as the
                // current option sees the new flags even before it is set again.
                filter = (Task.Filter) filterOpt;
            }
            filter.showMyTasks = filterMine.isChecked();
            filter.showOthersTasks = filterOthers.isChecked();
            filter.showFloating = filterFloating.isChecked();

            L.v("Changing filter to {0}", filter);

            // Persisting lets onCreate restore the same filter on the next start; refresh then
            // reloads the list through onCreateLoader with it.
            persistFilterOption(filter);
            setCurrentFilterOption(filter);

            refresh();
        }
    };

    public TasksFragment() {
        handler = new Handler();
    }

    @Override
    public List<SortOption<Task>> getSortOptions() {
        // The order added here is the order offered in the sort dialog; START_TIME is also the
        // default when nothing is stored.
        List<SortOption<Task>> sortOptions = new ArrayList<>();
        sortOptions.add(Task.Sort.CLIENT);
        sortOptions.add(Task.Sort.MY_OR_FLOATING_TASKS);
        sortOptions.add(Task.Sort.START_TIME);

        return sortOptions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored filter, or a default one when none is stored or it cannot be parsed, becomes
        // current before any view exists; the toggle update it posts returns early if the toggles
        // are not bound yet when it runs.
        Task.Filter filter = retrieveFilterOptionFromSettings();
        if (filter != null) {
            setCurrentFilterOption(filter);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.frag_tasks, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(R.string.no_tasks_available);

        ((TaskAdapter) getListAdapter()).setActionButtonClickListener(new TaskAdapter.ActionButtonClickListener() {

            @Override
            public void onActionButtonClick(int position) {
                // A missing item shows a warning crouton, and no save or dialog follows.
                Task task = getListAdapter().getItem(position);

                if (task == null) {
                    BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.error_occurred));
                    return;
                }

                // Local id of the assignee, or null for an unassigned task; compared with the
                // logged-in user's id to choose release or assign.
                String taskAssignedUserLocalId = task.getAssignedTeamMember() != null ? task.getAssignedTeamMember().getUuid() : null;
                final String myUserLocalId = TeamUpApplication.get(getContext()).getLoggedInUserId();

                // if not assigned to logged-in user, assigning...
                String message;
                if (AbsSynchronizable.equals(taskAssignedUserLocalId, myUserLocalId)) {
                    task.removeAssignedTeamMember();
                    // After the change, the dialog waits for a TaskPushScheduledEvent whose
                    // localModelId equals this task's uuid.
                    new SaveTaskTask(getActivity(), Operation.UPDATE, task).executeThreaded();
                    message = getString(R.string.task_removing_from_list);
                    taskWasMine = true;
                } else if (task.getAssignedTeamMember() == null){


                    task.assignTeamMember(new User(myUserLocalId));
                    new SaveTaskTask(getActivity(), Operation.UPDATE, task).executeThreaded();
                    message = getString(R.string.task_assigning_to_you);
                    taskWasMine = false;

                }else{
                    // A task held by another member starts no save, but the dialog below still
                    // opens with the error text and taskUuid is still set.
                    message = getString(R.string.error_occurred);
                }

                // Set in every branch, replacing any earlier pending uuid, so only the latest
                // tapped task is matched by onTasksUpdateScheduledEvent.
                taskUuid = task.getUuid();

                String title = task.getClient().getFullName();

                taskProgressDialog = new ProgressDialog(getActivity());
                taskProgressDialog.setTitle(title);
                taskProgressDialog.setMessage(message);
                taskProgressDialog.setIndeterminate(true);
                // OK only dismisses. It starts disabled and is enabled by the push event handler.
                taskProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                taskProgressDialog.show();
                // Called after show() because an AlertDialog creates its buttons only when shown;
                // before that getButton returns null.
                taskProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_all_tasks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();

        // List styling is applied here, after the base class has created the list view.
        listView.setBackgroundResource(R.color.white);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        filterMine = view.findViewById(R.id.toggle_tasks_filter_mine);
        filterOthers = view.findViewById(R.id.toggle_tasks_filter_from_others);
        filterFloating = view.findViewById(R.id.toggle_tasks_filter_floating_tasks);

        // A setChecked that changes a toggle's state fires this listener, which in turn persists
        // the filter and reloads.
        filterMine.setOnCheckedChangeListener(filterChangedListener);
        filterOthers.setOnCheckedChangeListener(filterChangedListener);
        filterFloating.setOnCheckedChangeListener(filterChangedListener);

        filterBar = view.findViewById(R.id.tasks_filter_bar);
        listContainer = view.findViewById(R.id.list_container);
        txtNoFilterActive = view.findViewById(R.id.tasks_no_filter_active);


        // Margins are posted so they are set after the current message; onResume repeats this in
        // case the filter bar had not been measured yet.
        updateFilterBarMargins();
        refresh();
    }

    @Override
    public void onRefresh() {
        onRefreshRequest();
    }

    /**
     * When every filter is off, the label is shown and the list made INVISIBLE rather than GONE,
     * so it keeps its space in the layout.
     */
    private void setNoFilterActiveLabelVisible(final boolean isVisible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (txtNoFilterActive == null) {
                    L.d("txtNoFilterActive is null!");
                    return;
                }

                txtNoFilterActive.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                listContainer.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onSortRequest() {
        showSortDialog();
    }

    @Override
    public void onFilterRequest() {
        showFilterDialog();
    }

    /**
     * This page has no list of filter options: its dialog offers the three groups of the toggles,
     * and OK sets the toggles, which apply and keep the filter.
     */
    @Override
    protected void showFilterDialog() {
        // The dialog edits the copy in checked, not the toggles. OK copies each state into its
        // toggle, and each toggle whose state differs fires filterChangedListener once (two
        // changes mean two persists and two reloads). Cancel leaves the toggles unchanged.
        final ToggleButton[] toggles = {filterMine, filterOthers, filterFloating};
        final boolean[] checked = {filterMine.isChecked(), filterOthers.isChecked(), filterFloating.isChecked()};
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.model_list_filter_title)
                .setMultiChoiceItems(new CharSequence[]{getString(R.string.layout_filter_mine),
                                getString(R.string.layout_filter_others), getString(R.string.layout_filter_floating)},
                        checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    for (int i = 0; i < toggles.length; i++) {
                        toggles[i].setChecked(checked[i]);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogDismissOnClickListener())
                .show();
    }

    @Override
    public SortOption<Task> getCurrentSortOption() {
        // Loaded lazily. On the first call the base value is null, so the stored name (default
        // START_TIME) is parsed and set. Because null differs from it, setCurrentSortOption writes
        // it back to preferences.
        SortOption<Task> sortOption = super.getCurrentSortOption();
        if (sortOption == null) {
            sortOption = Task.Sort.tryValueOf(PreferenceManager.get(this).getSortPreference(PREFERENCE_TAG, Task.Sort.START_TIME.name()));
            setCurrentSortOption(sortOption);
        }
        return sortOption;
    }

    @Override
    public void setCurrentSortOption(SortOption<Task> sortOption) {
        // Preferences are written only when the option differs from the current one; the base
        // class is always updated.
        if (!sortOption.equals(super.getCurrentSortOption())) {
            PreferenceManager.get(this).setSortPreference(PREFERENCE_TAG, sortOption.name());
        }
        super.setCurrentSortOption(sortOption);
    }

    @Override
    public void setCurrentFilterOption(ModelListFragment.FilterOption filterOption) {
        super.setCurrentFilterOption(filterOption);
        L.v("{0}", filterOption);

        // Each set also posts a toggle resync, so a filter chosen anywhere shows on the toggles.
        tryUpdateFilterToggles(filterOption);
    }

    @Override
    public ModelListFragment.FilterOption getCurrentFilterOption() {
        ModelListFragment.FilterOption filterOption = super.getCurrentFilterOption();
        L.v("{0}", filterOption);

        // Even a plain read posts a resync, so callers such as onCreateLoader and the toggle
        // listener also trigger one.
        tryUpdateFilterToggles(filterOption);
        return filterOption;
    }

    @Override
    public List<ModelListFragment.FilterOption> getFilterOptions() {
        // No option list is offered; showFilterDialog is overridden to use the toggles instead.
        return null;
    }

    private void persistFilterOption(Task.Filter filter) {
        L.v("Persisting: {0}", filter);
        // retrieveFilterOptionFromSettings parses this string back with Gson into a Task.Filter,
        // so name() has to produce that parseable form.
        PreferenceManager.get(this).setFilterPreference("tasks", filter.name());
    }

    private Task.Filter retrieveFilterOptionFromSettings() {
        L.v("Retrieving filter option from shared prefs");
        String filterString = PreferenceManager.get(this).getFilterPreference("tasks", new Task.Filter().name());
        L.v("Got: {0}", filterString);

        Task.Filter filter;

        // An empty string and a Gson syntax error both give a default Task.Filter.
        if (Utils.isEmpty(filterString)) {
            filter = new Task.Filter();
        } else {
            try {
                filter = new Gson().fromJson(filterString, Task.Filter.class);
            } catch (JsonSyntaxException e) {
                L.w(e, "Could not convert String back to Task.Filter. Using default Task.Filter");
                filter = new Task.Filter();
            }
        }

        return filter;
    }

    private void updateFilterBarMargins() {
        L.v("..");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (filterBar == null || listContainer == null) {
                    L.d("filterBar or mainContent is null");
                    return;
                }

                // The list gets a bottom margin equal to the filter bar's measured height, e.g. a
                // 120 px bar gives bottomMargin 120. An unmeasured bar gives 0. The new params are
                // MATCH_PARENT both ways, with every other margin 0.
                int marginBottom = filterBar.getMeasuredHeight();
                L.v("bottomMargin of listContainer set to {0}", marginBottom);
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.bottomMargin = marginBottom;
                listContainer.setLayoutParams(layoutParams);
            }
        });
    }

    private void tryUpdateFilterToggles(final ModelListFragment.FilterOption filterOption) {
        // Null or non-task filters leave the toggles and the no-filter label untouched.
        if (filterOption == null) {
            L.d("Filter is null");
            return;
        }

        if (!(filterOption instanceof Task.Filter)) {
            L.d("FilterOption is not a Task.Filter!");
            return;
        }

        final Task.Filter filter = (Task.Filter) filterOption;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (filterMine == null || filterOthers == null || filterFloating == null) {
                    return;
                }

                // Set only when the state differs. setChecked fires filterChangedListener, which
                // reads the filter and posts back here, so unconditional sets would loop. That
                // listener also copies the toggles not yet set into this same filter, so the
                // states to set are read first.
                final boolean showMyTasks = filter.showMyTasks;
                final boolean showOthersTasks = filter.showOthersTasks;
                final boolean showFloating = filter.showFloating;

                if (filterMine.isChecked() != showMyTasks) {
                    filterMine.setChecked(showMyTasks);
                }

                if (filterOthers.isChecked() != showOthersTasks) {
                    filterOthers.setChecked(showOthersTasks);
                }

                if (filterFloating.isChecked() != showFloating) {
                    filterFloating.setChecked(showFloating);
                }

                // The label follows the filter itself, so an all-off filter hides the list even
                // before a reload.
                setNoFilterActiveLabelVisible(filter.allDisabled());
            }
        });
    }

    @Override
    public void onResume() {
        L.d("onResume");
        super.onResume();

        // Registered here and unregistered in onPause, so push and update events are handled only
        // while resumed.
        BusProvider.getBus().register(this);
        onRefreshRequest();
        // The toggles are resynced and the margins recomputed on every resume, since the views may
        // have been rebuilt.
        tryUpdateFilterToggles(getCurrentFilterOption());
        updateFilterBarMargins();
    }

    @Override
    public void onFilterOptionSelected(ModelListFragment.FilterOption filterOption) {
        super.onFilterOptionSelected(filterOption);

        // A chosen filter triggers a reload with it.
        refresh();
    }

    @Override
    public void onPause() {
        L.d("onPause");
        super.onPause();

        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onListItemClick(Task task, View v, int position, long id) {
        super.onListItemClick(task, v, position, id);

        // Tapping a row opens that task's details as a dialog; the action button is handled
        // separately in onActivityCreated.
        TaskDetailsDialogFragment taskDetailsFragment = TaskDetailsDialogFragment.newInstance(task);
        taskDetailsFragment.show(getFragmentManager(), "taskDetailsDialog");
    }

    @Override
    public ModelListLoader<Task, String> onCreateLoader(int id, Bundle args) {
        // The loader captures the sort, filter and search query as they are now;
        // getCurrentFilterOption also posts a toggle resync.
        return new TaskListLoader(getActivity(), getCurrentSortOption(), getCurrentFilterOption(), getCurrentSearchQuery(), true);
    }

    @Override
    public void onLoadFinished(Loader<List<Task>> loader, List<Task> data) {
        // For a TaskListLoader with a list view present, the empty-view TextView with id text is
        // given the no-tasks message before the base class shows the data.
        if (loader instanceof TaskListLoader) {
            TaskListLoader taskListLoader = (TaskListLoader) loader;
            if (taskListLoader.getTotalTaskCount() > 0) {
                if (getListView() != null) {
                    final View emptyView = getView().findViewById(R.id.text);
                    if (emptyView != null && emptyView instanceof TextView) {
                        ((TextView) emptyView).setText(getString(R.string.no_tasks_available));
                    }
                }
            } else {
                if (getListView() != null) {
                    final View emptyView = getView().findViewById(R.id.text);
                    if (emptyView != null && emptyView instanceof TextView) {
                        ((TextView) emptyView).setText(getString(R.string.no_tasks_available));
                    }
                }
            }
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    int provideLoaderId() {
        return LOADER_ID_TASKS;
    }

    @Override
    protected ModelListAdapter<Task> onCreateModelListAdapter(Context context) {
        // The adapter starts sorted by start time, matching the default sort option.
        return new TaskAdapter(context, Task.Sort.START_TIME, true);
    }


    @SuppressWarnings("unused")
    @Subscribe
    public void onTasksUpdateScheduledEvent(TaskPushScheduledEvent event) {
        L.v("{0}", event);
        // Only an event for the pending task updates the dialog; other events skip straight to the
        // reload at the end.
        if (Utils.isNotEmptyAndEquals(event.localModelId, taskUuid)) {
            if (event.success) {
                if (taskWasMine) {
                    taskProgressDialog.setMessage(getString(R.string.task_remove_from_list_success));
                } else {
                    taskProgressDialog.setMessage(getString(R.string.task_assigned_to_you_success));
                }

            } else {
                // On failure caused by overlaps, the message lists each overlapping task on its
                // own line as the client's first name followed by its planned start and end, e.g.
                // a visit planned from 09:00 to 10:30 reads ": 09:00 - 10:30" after the name.
                if (event.hasOverlappingTasksForAssignedTeamMember()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(R.string.task_has_overlap_intro));

                    sb.append(getString(R.string.task_overlap_for_assigned_team_member));
                    List<Task> overlapTasks = event.getOverlappingTasksForAssignedTeamMember();
                    for (Task task : overlapTasks) {
                        sb.append("\n");
                        sb.append(task.getClient().getFirstName()).append(": ").append(timeFormatter.format(new Date(task.getPlannedStartVisitTime()))).append(" - ").append(timeFormatter.format(new Date(task.getPlannedEndVisitTime())));
                    }
                    taskProgressDialog.setMessage(sb.toString());

                } else {
                    if (taskWasMine) {
                        taskProgressDialog.setMessage(getString(R.string.task_remove_from_list_failure));
                    } else {
                        taskProgressDialog.setMessage(getString(R.string.task_assigned_to_you_failure));
                    }
                }
            }

            // Cleared so later events for the same task no longer rewrite this dialog.
            taskUuid = null;

            // The spinner view is hidden and OK enabled, which leaves the outcome text with a way
            // to close.
            taskProgressDialog.findViewById(android.R.id.progress).setVisibility(View.GONE);
            taskProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }

        // Every push event, matching or not, reloads the list.
        onRefreshRequest();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onTasksUpdatedEvent(TasksUpdatedEvent event) {
        // A task update from the bus ends the refresh indicator.
        onRefreshDone();
    }
}

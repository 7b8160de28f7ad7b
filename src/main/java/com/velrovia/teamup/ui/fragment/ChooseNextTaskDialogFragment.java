/*
 * Shows a dialog listing tasks in PLANNING status that are assigned to the logged-in user or to
 * nobody, and starts the one the user picks. A loader fills the adapter. A click stores the task
 * in chosenTask and opens a confirmation dialog, whose yes button calls startTaskOnBackEnd to show
 * a progress dialog, mark the task ACTIVE and save it in the background. The outcome comes back as
 * a bus event, which the fragment only receives between onResume and onPause. A matching success
 * records the task as current and closes the dialog; a failure shows a retry dialog listing
 * overlapping tasks.
 */
package com.velrovia.teamup.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.loader.TaskListLoader;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.database.task.SaveTaskTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.StartTaskEvent;
import com.velrovia.teamup.event.task.TaskPushScheduledEvent;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.ui.widget.ModelListAdapter;
import com.velrovia.teamup.ui.widget.TaskAdapter;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Component that acts as a dialog to choose the next task.
 */
public class ChooseNextTaskDialogFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<List<Task>>,
		AdapterView.OnItemClickListener {

	public static final String TAG = "choose-next-task-dialog";
	public static final int LOADER_ID_TASK_LOADER = 1;

    /**
     * Renders the planned start and end times, taken as epoch milliseconds, as 24-hour hours and
     * minutes in the failure message, for example 09:05 - 10:30.
     */
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

	private ListView mListView;
	private ModelListAdapter<Task> adapter;
    private ProgressDialog startingTaskOnBackEndProgressDialog;

    /**
     * Set on every list click, even when the confirmation is then cancelled, and null until the
     * first click. startTaskOnBackEnd saves this task, and the event handler compares incoming
     * results against its UUID.
     */
    private Task chosenTask;

	public ChooseNextTaskDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The layout must provide android.R.id.list and android.R.id.empty, because both are
		// looked up and used right away; the empty view is shown while the adapter has no rows.
		View v = View.inflate(getActivity(), R.layout.dialog_select_next_client, null);
		mListView = v.findViewById(android.R.id.list);
		mListView.setBackgroundResource(R.color.white);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setEmptyView(v.findViewById(android.R.id.empty));

		builder.setView(v);
		builder.setTitle(R.string.choose_next_task);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		L.d("onActivityCreated");
		// This runs after onCreateDialog, so mListView already exists. initLoader reuses a loader
		// with this id if one is alive, and otherwise builds one through onCreateLoader.
		adapter = new TaskAdapter(getActivity(), Task.Sort.MY_OR_FLOATING_TASKS, false);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		LoaderManager.getInstance(this).initLoader(LOADER_ID_TASK_LOADER, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Results posted while the fragment is paused are not delivered here, so the progress
		// dialog is not dismissed by them.
		BusProvider.getBus().register(this);
		L.d("{0}#onResume", ChooseNextTaskDialogFragment.class.getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getBus().unregister(this);
	}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
        Task task = adapter.getItem(position);
        chosenTask = task;
        if(task != null) {

            // Did we already have a current task ID?
            TeamUpApplication application = (TeamUpApplication) getActivity().getApplication();

            // The current task is looked up only to choose the message text. A failed query is
            // logged and treated as if there were no current task.
            Task currentTask = null;
            if(null != application.getCurrentTaskLocalId()) {
                try {
                    currentTask = DBHelper.getTaskDao(application.getDbHelper()).queryForId(application.getCurrentTaskLocalId());
                } catch (SQLException e) {
                    L.e(e, "Could not retrieve the current task");
                }
            }

            String message;
            // With no current task, the message names only the picked task's client. Otherwise it
            // names the picked client first and the current task's client second, even when both
            // tasks are the same.
            if(currentTask == null) {
                message = getString(R.string.task_start_with_client, task.getClient().getFullName());
            } else {
                // If this is different, let's ask to override
                message = getString(R.string.task_start_with_client_stop_current_task, task.getClient().getFullName(), currentTask.getClient().getFullName());
            }

            AlertDialog confirmationDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirm_choice)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starting the task before closing the confirmation means the progress
                            // dialog is already showing when this dialog goes away.
                            startTaskOnBackEnd();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            confirmationDialog.show();
        } else {
            L.e("Adapter gave a null Task!");
        }
    }

    /**
     * Also called again by the retry button, so any earlier progress dialog is dismissed first to
     * keep only one on screen. setCanceledOnTouchOutside(false) stops a stray tap from closing it,
     * but setCancelable is not called.
     */
    protected void startTaskOnBackEnd() {

        // Cancel a prior dialog, if necessary
        if(null != startingTaskOnBackEndProgressDialog) {
            startingTaskOnBackEndProgressDialog.dismiss();
        }

        // Show a progress dialog
        startingTaskOnBackEndProgressDialog = new ProgressDialog(getActivity());
        startingTaskOnBackEndProgressDialog.setMessage(getString(R.string.task_starting));
        startingTaskOnBackEndProgressDialog.setIndeterminate(true);
        startingTaskOnBackEndProgressDialog.setCanceledOnTouchOutside(false);
        startingTaskOnBackEndProgressDialog.show();

        // Actually start it, change the status and store it; its push result comes back in
        // onTaskUpdateScheduledEvent.
        chosenTask.setStatus(Task.Status.ACTIVE);
        // The status is changed on the in-memory chosenTask. After a failed push it stays ACTIVE,
        // so a retry saves it again unchanged.
        new SaveTaskTask(getActivity(), Operation.UPDATE, chosenTask).executeThreaded();

    }

    @Subscribe
    public void onTaskUpdateScheduledEvent(TaskPushScheduledEvent event) {
        // Dismissed for every push result, including results for other tasks that are then ignored
        // below. Before the user started a task there is no progress dialog and no chosen task.
        if(null != startingTaskOnBackEndProgressDialog) {
            startingTaskOnBackEndProgressDialog.dismiss();
        }

        // A result without a local model id cannot be matched to any task. It is only logged, and
        // the chooser stays open.
        if(null == event.localModelId) {
            L.w("Could not start TaskUpdate with id {0}", event.updateId);
        } else {
            // Only results for the chosen task are acted on. Before any click chosenTask is null,
            // so every result falls to the else branch.
            if (chosenTask != null && Utils.isNotEmptyAndEquals(event.localModelId, chosenTask.getUuid())) {
                if(event.success) {
                    L.d("TaskSyncScheduledEvent received, waiting for sync with server");
                    BusProvider.getBus().post(new StartTaskEvent(chosenTask.getUuid()));

                    // Here localModelId equals the chosen task's UUID, so that UUID becomes the
                    // current task id that onItemClick later looks up.
                    TeamUpApplication.get(this).setCurrentTaskLocalId(event.localModelId);

                    dismiss();
                } else {
                    L.w("TaskSyncScheduledEvent received, but event.success was false");
                    // Each overlap section adds a header string, then one entry per task, each
                    // entry preceded by a blank line. For example, one client overlap gives the
                    // base text, the client-overlap header and "\n\n<first name>: 09:00 - 10:00".
                    String messageString = getString(R.string.task_not_started_for_client, chosenTask.getClient().getFullName());
                    if(event.hasOverlappingTasksForClient()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(R.string.task_overlap_for_client));

                        for(Task task : event.getOverlappingTasksForClient()) {
                            sb.append("\n\n");
                            sb.append(task.getClient().getFirstName());
                            sb.append(": ");
                            sb.append(timeFormatter.format(new Date(task.getPlannedStartVisitTime())));
                            sb.append(" - ");
                            sb.append(timeFormatter.format(new Date(task.getPlannedEndVisitTime())));
                        }

                        messageString += sb.toString();
                    }
                    if(event.hasOverlappingTasksForAssignedTeamMember()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(R.string.task_overlap_for_assigned_team_member));

                        for(Task task : event.getOverlappingTasksForAssignedTeamMember()) {
                            sb.append("\n\n");
                            sb.append(task.getClient().getFirstName());
                            sb.append(": ");
                            sb.append(timeFormatter.format(new Date(task.getPlannedStartVisitTime())));
                            sb.append(" - ");
                            sb.append(timeFormatter.format(new Date(task.getPlannedEndVisitTime())));
                        }

                        messageString += sb.toString();
                    }
                    // The alert cannot be cancelled, so the user must pick retry or OK. Retry
                    // reuses the same chosenTask and shows a fresh progress dialog.
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.task_not_started)
                            .setMessage(messageString)
                            .setCancelable(false)
                            .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startTaskOnBackEnd();
                                }
                            })
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Dismiss dialog
                                    ChooseNextTaskDialogFragment.this.dismiss();
                                }
                            }).create();
                    dialog.show();
                }
            } else {
                // Results for other tasks are only logged, even though the progress dialog above
                // has already been dismissed.
                L.d("TaskSyncScheduledEvent received, but event.taskUpdateId was different ({0})",
                        event.updateId);
            }
        }
    }

	/**
	 * Discards the current loader and queries again; the new rows arrive in onLoadFinished.
	 */
	public void refresh() {
		LoaderManager.getInstance(this).restartLoader(LOADER_ID_TASK_LOADER, null, this);
	}

	@Override
	public Loader<List<Task>> onCreateLoader(int id, Bundle args) {
		// The query override below replaces the loader's result with two separate queries joined
		// together.
		return new TaskListLoader(getActivity(), null, null, null, true) {

			@Override
			protected List<Task> query(QueryBuilder<Task, String> queryBuilder) throws SQLException {
				TeamUpApplication application = TeamUpApplication.get(ChooseNextTaskDialogFragment.this.getActivity());
				String currentUserId = application.getLoggedInUserId();

				L.d("query sql: {0}", queryBuilder.prepareStatementString());

				// First query: PLANNING tasks assigned to the logged-in user, earliest start_time
				// first.
				List<Task> tasksAssigned =
						queryBuilder.orderBy("start_time", true).where().eq("status", Task.Status.PLANNING)
								.and().eq("assigned_team_member_uuid", currentUserId).query();

				// Clears the first query's where clause and ordering, so the second query does not
				// add its conditions to them.
				queryBuilder.reset();
				List<Task> floatingTasks =
						queryBuilder.orderBy("start_time", true).where()
								.isNull("assigned_team_member_uuid").and()
								.eq("status", Task.Status.PLANNING).query();

				// Assigned tasks always come before floating ones, and each group keeps its
				// start-time order. For example, 3 assigned and 2 floating tasks give a capacity
				// of 5, with the assigned three at indexes 0 to 2.
				List<Task> allTasks = new ArrayList<>(Utils.count(tasksAssigned) + Utils.count(floatingTasks));

				if(tasksAssigned != null) {
					allTasks.addAll(tasksAssigned);
				}
				if(floatingTasks != null) {
					allTasks.addAll(floatingTasks);
				}

				return allTasks;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<Task>> listLoader, List<Task> tasks) {
		// Each reload replaces the adapter's data, using the same sort the adapter was created
		// with.
		adapter.setData(tasks, Task.Sort.MY_OR_FLOATING_TASKS);
	}

	/**
	 * Nothing is released, and the adapter keeps the last rows it was given.
	 */
	@Override
	public void onLoaderReset(Loader<List<Task>> listLoader) {
		// empty intentionally
	}
}

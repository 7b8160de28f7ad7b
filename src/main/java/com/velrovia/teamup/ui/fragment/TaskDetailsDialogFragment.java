/*
 * Shows one task in a dialog. The task passed in the arguments is drawn at once, and a task loader
 * keyed by its uuid then reloads it. Each result starts or destroys the loaders for the task's
 * client, author, assigned team member and blocking updates. Every loader callback stores its
 * result in a shared field and calls the matching update method, so each load redraws only its own
 * part of the dialog, with the unknown string wherever a value is null. While the task is in the
 * HAS_BLOCKING_CHANGES state, a panel offers a button that runs RemoveBlockingUpdatesTask in the
 * background; when it finishes, a TasksUpdatedEvent is posted and the task loader restarts.
 */
package com.velrovia.teamup.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.task.CallClientTask;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.loader.BlockingModelUpdatesLoader;
import com.velrovia.teamup.database.loader.ClientLoader;
import com.velrovia.teamup.database.loader.TaskLoader;
import com.velrovia.teamup.database.loader.UserLoader;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.database.task.DBTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.task.TasksUpdatedEvent;
import com.velrovia.teamup.model.Address;
import com.velrovia.teamup.model.Availability;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Reachability;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.TaskUpdate;
import com.velrovia.teamup.ui.widget.TeamUpAvatarView;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class TaskDetailsDialogFragment extends DialogFragment {

    /**
     * Formatters shared by all instances, built with the default locale and time zone.
     * dateFormatter renders start and end days that are not today, timeFormatter renders clock
     * times in 24-hour form (a visit at 14:05 shows "14:05"), and birthdayFormatter renders the
     * client's birth date as day-month-year.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d LLL yyyy");
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat birthdayFormatter = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * EXTRA_TASK carries the serialized task for the first draw, and EXTRA_TASK_LOCAL_ID carries
     * its uuid, which keys every task loader restart. STATE_TASK is the key under which
     * onSaveInstanceState writes the current task.
     */
    public static final String EXTRA_TASK = "extra_task";
    public static final String STATE_TASK = "state_task";
    public static final String EXTRA_TASK_LOCAL_ID = "extra_task_local_id";

    /**
     * LoaderManager looks loaders up by id in restartLoader, getLoader and destroyLoader, so ids 9
     * to 13 must stay distinct within this fragment. Each private key names the single argument
     * its loader's bundle carries.
     */
    public static final int TASK_LOADER_ID = 9;
    private static final String TASK_LOCAL_ID = "task_local_id";

    public static final int BLOCKING_TASK_UPDATE_LOADER_ID = 10;

    public static final int CLIENT_LOADER_ID = 11;
    private static final String CLIENT_LOCAL_ID = "client_local_id";

    public static final int AUTHOR_LOADER_ID = 12;
    private static final String AUTHOR_LOCAL_ID = "author_local_id";

    public static final int ASSIGNED_TEAM_MEMBER_LOADER_ID = 13;
    private static final String ASSIGNED_MEMBER_LOCAL_ID = "assigned_member_local_id";

    // imgs
    protected TeamUpAvatarView imgAvatar;
    protected ImageView imgLocationIcon;
    protected ImageView imgBirthdayIcon;

    protected TextView txtClientName;
    protected TextView txtAuthor;
    protected TextView txtClientAddress;
    protected TextView txtClientBirthday;
    protected TextView txtAssignedTeamMember;
    protected TextView txtDateStart;
    protected TextView txtDateEnd;
    protected TextView txtTimeStart;
    protected TextView txtTimeEnd;
    protected TextView txtStatus;
    protected TextView txtDescription;
    protected Button btnCallClient;

    /**
     * Blocking panel, visible only while the task has blocking changes and a blocking update has
     * been loaded; updateBlockingUpdateUI switches it.
     */
    protected LinearLayout containerBlockingErrorInfo;
    protected TextView txtBlockingErrorReason;
    protected Button btnRemoveConflictingUpdates;

    /**
     * Uuid from the arguments. Every task and blocking-update loader restart uses this value
     * rather than the uuid of the currently loaded task, so a reload after the task row is deleted
     * still targets the same id.
     */
    protected String initialTaskId = null;
    /**
     * Models are filled first from the arguments or the task object, then replaced by their
     * loaders. Any of them may be null, and the update methods then show the unknown string.
     */
    protected Task task = null;
    protected User author = null;
    protected User assignedTeamMember = null;
    protected Client client = null;

    /**
     * First element of the list delivered by the blocking-update loader. It is null when that list
     * is empty or the loader is reset, and its operation picks the wording of the blocking panel.
     */
    protected TaskUpdate lastBlockingUpdate = null;

    /**
     * A new progress dialog is created on each click of the remove button and dismissed once the
     * background task finishes.
     */
    private ProgressDialog progressDialog;



    /**
     * Both the uuid and the whole task go into the arguments, so onViewCreated can draw the task
     * before any loader delivers. task must not be null, since getUuid is called on it.
     */
    public static TaskDetailsDialogFragment newInstance(final Task task) {
        final TaskDetailsDialogFragment fragment = new TaskDetailsDialogFragment();

        final Bundle args = new Bundle(2);
        args.putString(EXTRA_TASK_LOCAL_ID, task.getUuid());
        args.putSerializable(EXTRA_TASK, task);
        fragment.setArguments(args);

        return fragment;
    }





    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With arguments, initialTaskId comes from them; a serializable that is not a Task is
        // ignored and task stays null. Without arguments initialTaskId stays null, and the task
        // loader is still started with a null id.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            this.initialTaskId = arguments.getString(EXTRA_TASK_LOCAL_ID);
            final Serializable extra = arguments.getSerializable(EXTRA_TASK);
            if ((extra != null) && (extra instanceof Task)) {
                task = (Task) extra;
            }
        } else {
            L.e("No task id given!");
        }
        // onResume restarts this loader again, so the task is queried once more on every resume.
        startOrRefreshTaskLoader(initialTaskId);
    }



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The title is set on the dialog window. The layout is inflated without a parent, so its
        // root gets no layout params from a container.
        getDialog().setTitle(R.string.task_details);
        return inflater.inflate(R.layout.task_details_layout, null);
    }



    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every view must be looked up before updateTaskUI runs, because the update methods write
        // to all of them without checking for null.
        this.imgAvatar = view.findViewById(R.id.img_avatar);

        this.txtClientName = view.findViewById(R.id.txt_client_name);
        this.txtClientAddress = view.findViewById(R.id.txt_address);
        this.txtClientBirthday = view.findViewById(R.id.txt_birthday);
        this.txtAuthor = view.findViewById(R.id.txt_author);
        this.txtAssignedTeamMember = view.findViewById(R.id.txt_assigned_team_member);
        this.txtStatus = view.findViewById(R.id.txt_task_status);
        this.txtDescription = view.findViewById(R.id.txt_description);
        this.txtDateStart = view.findViewById(R.id.txt_date_start);
        this.txtDateEnd = view.findViewById(R.id.txt_date_end);
        this.txtTimeStart = view.findViewById(R.id.txt_time_start);
        this.txtTimeEnd = view.findViewById(R.id.txt_time_end);
        this.txtBlockingErrorReason = view.findViewById(R.id.txt_blocking_error_reason);

        this.btnCallClient = view.findViewById(R.id.btn_call);
        this.btnRemoveConflictingUpdates = view.findViewById(R.id.btn_rewind_conflicting_changes);

        this.imgLocationIcon = view.findViewById(R.id.img_location);
        this.imgBirthdayIcon = view.findViewById(R.id.img_birthday);
        this.containerBlockingErrorInfo = view.findViewById(R.id.container_blocking_error);

        // Draws the task from the arguments right away. Client, author and member rows show the
        // unknown string until their loaders deliver, unless their fields are already set.
        if (task != null) {
            updateTaskUI();
        }

        this.btnCallClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The client field stays null until the task loader or the client loader supplies
                // one, and the call task receives only the client's uuid.
                if (client != null) {
                    new CallClientTask(getActivity(), client.getUuid()).executeThreaded();
                } else {
                    L.d("Client is null!");
                }
            }
        });

        this.btnRemoveConflictingUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                L.v("clicked!");
                // The progress dialog is configured here but shown only at the end of this
                // handler, after the background task has been launched.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.removing_conflicting_updates));

                // Remove blocking task updates
                new RemoveBlockingUpdatesTask(getActivity(), task) {
                    // Runs on the main thread after the work is done. super runs first, so the
                    // TasksUpdatedEvent is posted before the dialogs are handled and before the
                    // task loader restarts.
                    @Override
                    protected void onPostExecute(final Integer result) {
                        super.onPostExecute(result);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        
                        // Make sure we only show the dialog if the fragment is resumed
                        if (isResumed()) {
                            // shouldRemoveTask is a field of this task object, set in
                            // doInBackground only when the NEW task row was deleted; it chooses
                            // which message the alert shows.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.conflicting_updates)
                                    .setMessage(shouldRemoveTask ? getString(R.string.conflicting_updates_and_task_removed) : getString(R.string.conflicting_updates_removed))
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            dialog.dismiss();
                                            // Only when the task was removed does OK also close
                                            // this details dialog. Otherwise the user stays on the
                                            // reloaded details.
                                            if (shouldRemoveTask) {
                                                dismiss();
                                            }
                                        }
                                    })
                                    .show();
                        }

                        // Restart task loader, so the task gets removed from the screen when we removed it
                        startOrRefreshTaskLoader(initialTaskId);

                        // Remove the listener from the rewind button, we don't need it anymore
                        btnRemoveConflictingUpdates.setOnClickListener(null);
                    }
                }.executeThreaded();

                // Shown after executeThreaded has been called; onPostExecute dismisses it through
                // the progressDialog field.
                progressDialog.show();
            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();
        // Bus registration lasts only while the fragment is resumed and is paired with the
        // unregister call in onPause.
        BusProvider.getBus().register(this);
        // Restarting on every resume picks up database changes made while the dialog was paused.
        startOrRefreshTaskLoader(initialTaskId);
    }



    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }



    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the task held at this moment, which is null after a loader reset or once the
        // loader has delivered no task.
        outState.putSerializable(STATE_TASK, this.task);
    }



    /**
     * restartLoader, unlike initLoader, discards any existing loader with this id and creates a
     * new one with the new args, so the query runs again even when a loader already exists. The
     * four methods below follow the same pattern, each with its own id and key.
     */
    private void startOrRefreshTaskLoader(final String id) {
        L.v("id: {0}", id);
        final Bundle args = new Bundle(1);
        args.putString(TASK_LOCAL_ID, id);
        LoaderManager.getInstance(this).restartLoader(TASK_LOADER_ID, args, this.taskLoaderCallbacks);
    }



    /**
     * Called from the task callback with initialTaskId, only while no blocking-update loader
     * exists yet.
     */
    private void startOrRefreshBlockingTaskUpdateLoader(final String taskId) {
        L.v("id: {0}", taskId);
        final Bundle args = new Bundle(1);
        args.putString(TASK_LOCAL_ID, taskId);
        LoaderManager.getInstance(this).restartLoader(BLOCKING_TASK_UPDATE_LOADER_ID, args, this.blockingTaskUpdatesLoaderCallbacks);
    }



    /**
     * Started from the task callback only when the task has a client and no client loader exists.
     */
    private void startOrRefreshClientLoader(final String clientId) {
        L.v("id: {0}", clientId);
        final Bundle args = new Bundle(1);
        args.putString(CLIENT_LOCAL_ID, clientId);
        LoaderManager.getInstance(this).restartLoader(CLIENT_LOADER_ID, args, this.clientLoaderCallbacks);
    }



    /**
     * Started from the task callback only when the task has an author and no author loader exists.
     */
    private void startOrRefreshAuthorLoader(final String authorId) {
        L.v("id: {0}", authorId);
        final Bundle args = new Bundle(1);
        args.putString(AUTHOR_LOCAL_ID, authorId);
        LoaderManager.getInstance(this).restartLoader(AUTHOR_LOADER_ID, args, this.authorLoaderCallbacks);
    }



    /**
     * Started from the task callback only when the task has an assigned member and no loader with
     * that id exists.
     */
    private void startOrRefreshAssignedTeamMemberLoader(final String assignedMemberId) {
        L.v("id: {0}", assignedMemberId);
        final Bundle args = new Bundle(1);
        args.putString(ASSIGNED_MEMBER_LOCAL_ID, assignedMemberId);
        LoaderManager.getInstance(this).restartLoader(ASSIGNED_TEAM_MEMBER_LOADER_ID, args, this.assignedTeamMemberLoaderCallbacks);
    }



    private void updateTaskUI() {
        if (task != null) {
            // Any status outside these four cases throws a RuntimeException, so a new status value
            // needs its own case here before it can reach this dialog.
            switch (task.getStatus()) {
                case ACTIVE:
                    txtStatus.setText(R.string.task_status_active);
                    break;
                case PLANNING:
                    txtStatus.setText(R.string.task_status_planning);
                    break;
                case FINISHED:
                    txtStatus.setText(R.string.task_status_finished);
                    break;
                case CANCELLED:
                    txtStatus.setText(R.string.task_status_cancelled);
                    break;
                default:
                    throw new RuntimeException("Unhandled case: " + task.getStatus());
            }

            // Planned times are epoch milliseconds placed in a Calendar in the default time zone.
            // When Utils.isToday accepts the day, the date column shows the today string instead
            // of the formatted date, while the time column is formatted either way.
            final Calendar startDate = Calendar.getInstance();
            startDate.setTimeInMillis(task.getPlannedStartVisitTime());
            txtDateStart.setText((Utils.isToday(startDate) ? getString(R.string.today) : dateFormatter.format(startDate.getTime())));
            txtTimeStart.setText(timeFormatter.format(startDate.getTime()));

            final Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(task.getPlannedEndVisitTime());
            txtDateEnd.setText((Utils.isToday(endDate) ? getString(R.string.today) : dateFormatter.format(endDate.getTime())));
            txtTimeEnd.setText(timeFormatter.format(endDate.getTime()));

            // A null or empty description shows the unknown string.
            if (TextUtils.isEmpty(task.getDescription())) {
                txtDescription.setText(R.string.unknown);
            } else {
                txtDescription.setText(task.getDescription());
            }
        } else {
            txtStatus.setText(R.string.unknown);

            txtDateStart.setText(R.string.unknown);
            txtDateEnd.setText(R.string.unknown);
            txtTimeStart.setText(R.string.unknown);
            txtTimeEnd.setText(R.string.unknown);

            txtDescription.setText(R.string.unknown);
        }

        // These run whether or not task is null, so the client, author and member rows are redrawn
        // from their own fields, and the blocking panel is hidden when there is no task.
        updateClientUI();
        
        updateAuthorUI();
        
        updateAssignedTeamMemberUI();
        
        updateBlockingUpdateUI();
    }
    
    
    private void updateBlockingUpdateUI() {
        // Both conditions come from different loaders: the state from the task loader and
        // lastBlockingUpdate from the blocking loader. Both callbacks therefore call this method,
        // and the panel appears once the second of them has delivered.
        if (((task != null) && ISynchronizable.State.HAS_BLOCKING_CHANGES.equals(task.getState())) && (lastBlockingUpdate != null)) {
            containerBlockingErrorInfo.setVisibility(View.VISIBLE);

            // A refused create marks a task that exists only locally, so the button offers to
            // delete it rather than rewind updates.
            if (Operation.CREATE.equals(lastBlockingUpdate.getOperation())) {
                txtBlockingErrorReason.setText(R.string.could_not_create_task_other_task_overlaps);
                btnRemoveConflictingUpdates.setText(R.string.delete_task);
            } else {
                txtBlockingErrorReason.setText(R.string.could_not_save_task_other_task_overlaps);
                btnRemoveConflictingUpdates.setText(R.string.remove_conflicting_updates);
            }
        } else {
            containerBlockingErrorInfo.setVisibility(View.GONE);
        }
    }



    private void updateClientUI() {
        // The avatar is requested through the application by the client's uuid. Availability and
        // reachability are reset to UNKNOWN in both branches, so the avatar carries no status
        // marks.
        final TeamUpApplication app = TeamUpApplication.get(this);

        if (client != null) {
            app.getSmallAvatar(this.client.getUuid(), false, imgAvatar);

            imgAvatar.setAvailability(Availability.UNKNOWN, false);
            imgAvatar.setReachability(Reachability.UNKNOWN, false);

            txtClientName.setText(client.getFullName());

            final Address address = client.getAddress();
            if (address == null) {
                txtClientAddress.setText(R.string.unknown);
            } else {
                txtClientAddress.setText(address.toFormattedString(getResources()));
            }

            // The birth date is an optional Long of epoch milliseconds, formatted with zero-padded
            // day and month.
            final Long birthDate = client.getBirthDate();
            if (birthDate == null) {
                txtClientBirthday.setText(R.string.unknown);
            } else {
                txtClientBirthday.setText(birthdayFormatter.format(new Date(birthDate)));
            }

            // The call button label fills the call_name string with the client's full name, or
            // with the unknown string when there is no client.
            btnCallClient.setText(getString(R.string.call_name, client.getFullName()));
        } else {
            imgAvatar.setAvailability(Availability.UNKNOWN, false);
            imgAvatar.setReachability(Reachability.UNKNOWN, false);

            txtClientName.setText(R.string.unknown);
            txtClientAddress.setText(R.string.unknown);
            txtClientBirthday.setText(R.string.unknown);

            btnCallClient.setText(getString(R.string.call_name, getString(R.string.unknown)));
        }
    }



    private void updateAuthorUI() {
        if (author != null) {
            txtAuthor.setText(author.getFullName());
        } else {
            txtAuthor.setText(R.string.unknown);
        }
    }



    private void updateAssignedTeamMemberUI() {
        if (assignedTeamMember != null) {
            txtAssignedTeamMember.setText(assignedTeamMember.getFullName());
        } else {
            txtAssignedTeamMember.setText(R.string.unknown);
        }
    }

    /**
     * Callbacks of the task loader. A missing args bundle makes the loader query a null id.
     */
    private LoaderManager.LoaderCallbacks<Task> taskLoaderCallbacks = new LoaderManager.LoaderCallbacks<Task>() {
        @Override
        public Loader<Task> onCreateLoader(final int id, final Bundle args) {
            final String taskId;
            if (args != null) {
                taskId = args.getString(TASK_LOCAL_ID);
            } else {
                taskId = null;
            }
            return new TaskLoader(getActivity(), taskId);
        }

        @Override
        public void onLoadFinished(final Loader<Task> loader, final Task data) {
            L.v("data: {0}", data);
            // The loaded task replaces the one from the arguments. Each related model is first
            // taken from the task object itself and then reloaded by its own loader, which is
            // started only when no loader with that id exists yet.
            task = data;

            if (task != null) {

                // Store author
                author = task.getAuthor();
                // Check if we already have a loader for the current author. If the loader is already ran,
                // no need to restart it again, this can be time & memory intensive.
                final boolean hasAuthorLoader = !(LoaderManager.getInstance(TaskDetailsDialogFragment.this).getLoader(AUTHOR_LOADER_ID) == null);
                // A null author destroys the author loader; the author field itself was already
                // set to null one line above.
                if (author != null) {
                    if (!hasAuthorLoader) {
                        startOrRefreshAuthorLoader(author.getUuid());
                    }
                } else {
                    L.d("Killing author loader. Author is null");
                    LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(AUTHOR_LOADER_ID);
                }

                // Store assigned team member
                assignedTeamMember = task.getAssignedTeamMember();
                // Check if we already have a loader for the current assigned team member. If the loader is already ran,
                // no need to restart it again, this can be time & memory intensive.
                final boolean hasAssignedTeamMemberLoader = !(LoaderManager.getInstance(TaskDetailsDialogFragment.this).getLoader(ASSIGNED_TEAM_MEMBER_LOADER_ID) == null);
                // Same rule as for the author: start only when no loader exists, destroy when the
                // member is null.
                if (assignedTeamMember != null) {
                    if (!hasAssignedTeamMemberLoader) {
                        startOrRefreshAssignedTeamMemberLoader(assignedTeamMember.getUuid());
                    }
                } else {
                    L.d("Killing assigned team member loader. Assigned team member is null");
                    LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(ASSIGNED_TEAM_MEMBER_LOADER_ID);
                }

                // Check if the task has a state of HAS_BLOCKING_CHANGES
                final boolean hasBlockingUpdatesLoader = (LoaderManager.getInstance(TaskDetailsDialogFragment.this).<List<TaskUpdate>>getLoader(BLOCKING_TASK_UPDATE_LOADER_ID) != null); 
                // The blocking loader runs only while the task is in HAS_BLOCKING_CHANGES and is
                // keyed by initialTaskId. When the state leaves that value the loader is
                // destroyed, and its reset callback clears lastBlockingUpdate and hides the panel.
                if (ISynchronizable.State.HAS_BLOCKING_CHANGES.equals(task.getState())) {
                    if (!hasBlockingUpdatesLoader) {
                        startOrRefreshBlockingTaskUpdateLoader(initialTaskId);
                    }
                } else {
                    if (hasBlockingUpdatesLoader) {
                        L.d("Killing blocking task update loader. Task is null");
                        LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(BLOCKING_TASK_UPDATE_LOADER_ID);
                    }
                }

                // Check if we already have a loader for the current client. If the loader is already ran,
                // no need to restart it again, this can be time & memory intensive.
                client = task.getClient();
                // The client field already holds task.getClient() at this point; the client loader
                // later replaces it with the loaded copy.
                final boolean hasClientLoader = !(LoaderManager.getInstance(TaskDetailsDialogFragment.this).getLoader(CLIENT_LOADER_ID) == null);
                if (client != null) {
                    if (!hasClientLoader) {
                        startOrRefreshClientLoader(client.getUuid());
                    }
                } else {
                    L.d("Killing client loader. Client is null");
                    LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(CLIENT_LOADER_ID);
                }

            } else {
                // With no task, all four dependent loaders are destroyed, so their results no
                // longer arrive for a task that is not shown.
                LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(BLOCKING_TASK_UPDATE_LOADER_ID);
                LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(CLIENT_LOADER_ID);
                LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(AUTHOR_LOADER_ID);
                LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(ASSIGNED_TEAM_MEMBER_LOADER_ID);
            }

            // Redraws the whole dialog; with a null task every task row shows the unknown string.
            updateTaskUI();
        }

        @Override
        public void onLoaderReset(final Loader<Task> loader) {
            L.v("Called");
            task = null;
            // Without a view the fragment is going, and the loader manager is clearing all its
            // loaders itself; destroying them here would change its list while it runs through it.
            if (getView() != null) {
                LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(BLOCKING_TASK_UPDATE_LOADER_ID);
                LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(CLIENT_LOADER_ID);
                LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(AUTHOR_LOADER_ID);
                LoaderManager.getInstance(TaskDetailsDialogFragment.this).destroyLoader(ASSIGNED_TEAM_MEMBER_LOADER_ID);
            }
            // Redraws with task set to null, so the task rows show the unknown string and the
            // blocking panel is hidden.
            updateTaskUI();
        }
    };


    /**
     * Callbacks of the loader that fetches blocking TaskUpdate rows for the task uuid.
     */
    private LoaderManager.LoaderCallbacks<List<TaskUpdate>> blockingTaskUpdatesLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<TaskUpdate>>() {
        @Override
        public Loader<List<TaskUpdate>> onCreateLoader(final int id, final Bundle args) {
            final String taskId;
            if (args != null) {
                taskId = args.getString(TASK_LOCAL_ID);
            } else {
                taskId = null;
            }
            // The loader is typed with the TaskUpdate class and receives the task uuid, or null if
            // args were missing.
            return new BlockingModelUpdatesLoader<TaskUpdate>(getActivity(), TaskUpdate.class, taskId);
        }

        @Override
        public void onLoadFinished(final Loader<List<TaskUpdate>> loader, final List<TaskUpdate> data) {
            L.v("data: {0}", data);
            // Only the first element is used. A list that Utils.isNotEmpty rejects gives null,
            // which hides the panel; otherwise the element's operation chooses between the create
            // and save wording.
            lastBlockingUpdate = (Utils.isNotEmpty(data) ? data.get(0) : null);
            updateBlockingUpdateUI();
        }

        @Override
        public void onLoaderReset(final Loader<List<TaskUpdate>> loader) {
            L.v("Called");
            // Clearing the field hides the panel on the redraw that follows.
            lastBlockingUpdate = null;
            updateBlockingUpdateUI();
        }
    };
    
    /**
     * Callbacks for the assigned team member; the user id comes from the bundle under
     * ASSIGNED_MEMBER_LOCAL_ID.
     */
    private LoaderManager.LoaderCallbacks<User> assignedTeamMemberLoaderCallbacks = new LoaderManager.LoaderCallbacks<User>() {

        @Override
        public Loader<User> onCreateLoader(final int id, final Bundle args) {
            final String userId;
            if (args != null) {
                userId = args.getString(ASSIGNED_MEMBER_LOCAL_ID);
            } else {
                userId = null;
            }
            return new UserLoader(getActivity(), userId);
        }

        @Override
        public void onLoadFinished(final Loader<User> loader, final User data) {
            L.v("data: {0}", data);
            // The loaded user, which may be null, replaces the member taken from the task object;
            // only the member row is redrawn.
            assignedTeamMember = data;
            updateAssignedTeamMemberUI();
        }

        @Override
        public void onLoaderReset(final Loader<User> loader) {
            L.v("Called");
            assignedTeamMember = null;
            updateAssignedTeamMemberUI();
        }
    };

    /**
     * Callbacks for the author; same shape as the member callbacks, but with AUTHOR_LOCAL_ID and
     * the author field.
     */
    private LoaderManager.LoaderCallbacks<User> authorLoaderCallbacks = new LoaderManager.LoaderCallbacks<User>() {

        @Override
        public Loader<User> onCreateLoader(final int id, final Bundle args) {
            final String userId;
            if (args != null) {
                userId = args.getString(AUTHOR_LOCAL_ID);
            } else {
                userId = null;
            }
            return new UserLoader(getActivity(), userId);
        }

        @Override
        public void onLoadFinished(final Loader<User> loader, final User data) {
            L.v("data: {0}", data);
            // The loaded user, which may be null, replaces the author taken from the task object;
            // only the author row is redrawn.
            author = data;
            updateAuthorUI();
        }

        @Override
        public void onLoaderReset(final Loader<User> loader) {
            L.v("Called");
            author = null;
            updateAuthorUI();
        }
    };


    /**
     * Callbacks for the client; the id comes from the bundle under CLIENT_LOCAL_ID.
     */
    private LoaderManager.LoaderCallbacks<Client> clientLoaderCallbacks = new LoaderManager.LoaderCallbacks<Client>() {
        @Override
        public Loader<Client> onCreateLoader(final int id, final Bundle args) {
            final String clientId;
            if (args != null) {
                clientId = args.getString(CLIENT_LOCAL_ID);
            } else {
                clientId = null;
            }
            return new ClientLoader(getActivity(), clientId);
        }

        @Override
        public void onLoadFinished(final Loader<Client> loader, final Client data) {
            L.v("data: {0}", data);
            // The loaded client, which may be null, replaces task.getClient(). updateClientUI
            // redraws the avatar, name, address, birthday and call button, and the call button
            // uses the new value on its next click.
            client = data;
            updateClientUI();
        }

        @Override
        public void onLoaderReset(final Loader<Client> loader) {
            L.v("Called");
            client = null;
            updateClientUI();
        }
    };
    
    

    /**
     * Background database work behind the remove button. Both DAOs are obtained in the constructor
     * from the DBTask's helper. shouldRemoveTask is written in doInBackground and read in
     * onPostExecute; it is protected so the anonymous subclass in onViewCreated can read it too.
     */
    protected static class RemoveBlockingUpdatesTask extends DBTask<Void, Void, Integer> {

        private Task task;
        private Dao<TaskUpdate, Long> updateDao;
        private Dao<Task, String> dao;
        protected boolean shouldRemoveTask;



        public RemoveBlockingUpdatesTask(final Context context, final Task task) {
            super(context);
            this.task = task;
            updateDao = DBHelper.getTaskUpdateDao(getDbHelper());
            dao = DBHelper.getTaskDao(getDbHelper());
        }



        @Override
        protected Integer doInBackground(final Void... params) {
            // Without a task nothing is deleted and 2003 is returned, so onPostExecute then posts
            // an event whose id sets are all null.
            if (task == null) {
                L.e("updateDao is null or localModelId is <= 0!");
                return 2003;
            }

            try {
                // Deletes every TaskUpdate row whose uuid column equals the task's uuid; the
                // number of deleted rows is only logged.
                final DeleteBuilder<TaskUpdate, Long> deleteBuilder = updateDao.deleteBuilder();
                deleteBuilder.where().eq("uuid", task.getUuid());
                int rowsDeleted = deleteBuilder.delete();
                L.d("{0} updates deleted", rowsDeleted);

                // If the task was just created (not by the back-end, but by the front-end), we remove it by doing a 'rewind' / removal of all updates.
                if (dao.queryBuilder().where().eq(ISynchronizable.Column.STATE, ISynchronizable.State.NEW).and().idEq(task.getUuid()).countOf() == 1) {
                    // A stored task that is still NEW never reached the back-end. Any other task
                    // row stays in place, and 2000 is returned either way.
                    L.d("Removing task! The task is still NEW, we assume that is was never created at the back-end");
                    // The count must be exactly 1 to reach this line, meaning one task row with
                    // this id is still in the NEW state; shouldRemoveTask is set only after
                    // deleteById returns without an exception.
                    dao.deleteById(task.getUuid());
                    shouldRemoveTask = true;
                }

                return 2000;
            } catch (final SQLException e) {
                // A SQLException from the delete, the count or deleteById is logged and falls
                // through to return 2002. On this path shouldRemoveTask is still false, because
                // the only line that sets it comes after the last call that can throw.
                L.e(e, "Something went wrong while deleting updates");
            }

            return 2002;
        }



        @Override
        protected void onPostExecute(final Integer result) {
            // Posts one TasksUpdatedEvent carrying the result code. When the task row was deleted,
            // a one-element set holding the task uuid goes in the second argument; otherwise the
            // set goes in the fourth. Without a task all three sets are null.
            super.onPostExecute(result);

            if (task != null) {
                // The set holds a single uuid, so its initial capacity is 1.
                final HashSet<String> ids = new HashSet<String>(1);
                ids.add(task.getUuid());

                if (shouldRemoveTask) {
                    // Task was removed, post its removal
                    BusProvider.getBus().post(new TasksUpdatedEvent(result, ids, null, null));
                } else {
                    // Update instead
                    BusProvider.getBus().post(new TasksUpdatedEvent(result, null, null, ids));
                }
            } else {
                BusProvider.getBus().post(new TasksUpdatedEvent(result, null, null, null));
            }
        }
    }

}

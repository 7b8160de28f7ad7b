/*
 * A dialog that gathers the start and end date and time, a description and an "assign to me" flag
 * for a new task for one client, and shows that client's name, avatar, address and birth date. The
 * two Calendar fields are shared state: the picker fragments are handed the same objects, and
 * their callbacks change them in place and push the other bound forward or back when the order
 * breaks. updateUI copies all state into the views after each change. Saving checks the
 * constraints, registers this fragment on the Otto bus, shows a blocking progress dialog and
 * starts a CreateTaskTask. That task posts a CreatedTaskEvent, which onTaskCreated turns into a
 * success or overlap dialog.
 */
package com.velrovia.teamup.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.database.task.SaveTaskTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CreatedTaskEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.ui.widget.TeamUpAvatarView;
import com.velrovia.teamup.util.L;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("ValidFragment")
public class NewTaskDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Bundle keys used by onSaveInstanceState and onViewCreated to carry the form state across
	 * recreation.
	 */
	public static final String START_DATE = "start_date";
	public static final String END_DATE = "end_date";
	public static final String DESCRIPTION = "description";
	public static final String ASSIGN_TASK_TO_LOGGED_IN_USER = "assign_task_to_logged_in_user";

	/**
	 * Protected read-only labels, filled in updateUI from the logged-in user id and the fixed
	 * planning status.
	 */
	protected TextView txtAuthor;
	protected TextView txtAssignedTeamMember;
	protected TextView txtStatus;

	private TextView txtStartDate;
	private TextView txtStartTime;
	private TextView txtEndDate;
	private TextView txtEndTime;
	private EditText editDescription;
	private CheckBox checkBoxAssignTaskToMe;

	/**
	 * Static formatters shared by every instance: the date and time labels, the "dd-MM-yyyy"
	 * client birth date, and the "HH:mm" start and end times listed in the overlap message.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d LLL yyyy");
	private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat birthdayFormatter = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * The same Calendar objects are handed to the picker fragments through set(), so each picker
	 * opens on the current value that these fields hold.
	 */
	private Calendar startDateTime;
	private Calendar endDateTime;
	private String description;
	/**
	 * client, author and the flag are not written to the saved state; only the flag is read back
	 * from it.
	 */
	private Client client;
	private User author;
	private boolean assignTaskToLoggedInUser;

	private ProgressDialog creatingTaskDialog;

	/**
	 * The client and the flag are kept in fields; after recreation onViewCreated takes the flag
	 * from the saved state instead.
	 */
	public static NewTaskDialogFragment newInstance(Client client, boolean assignTaskToLoggedInUser) {
		NewTaskDialogFragment newFragment = new NewTaskDialogFragment();

		newFragment.client = client;
		newFragment.assignTaskToLoggedInUser = assignTaskToLoggedInUser;

		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The logged-in user is the author. Without a client this toast appears.
		author = new User(TeamUpApplication.get(getActivity()).getLoggedInUserId());
		if (client == null || author == null) {
			Toast.makeText(getActivity(), R.string.unknown_client, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(this.getString(R.string.create_task));
		return inflater.inflate(R.layout.create_task_layout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final TeamUpAvatarView avatarView = view.findViewById(R.id.img_avatar);
		final TextView nameText = view.findViewById(R.id.txt_name);
		final TextView addressText = view.findViewById(R.id.txt_address);
		final TextView birthdateText = view.findViewById(R.id.txt_date_birth);
		final ImageView locationImageView = view.findViewById(R.id.img_location);
		final ImageView birthdateImageView = view.findViewById(R.id.img_birthday);

		txtStartDate = view.findViewById(R.id.edit_date_start);
		txtStartDate.setOnClickListener(this);

		txtEndDate = view.findViewById(R.id.edit_date_end);
		txtEndDate.setOnClickListener(this);

		txtStartTime = view.findViewById(R.id.edit_time_start);
		txtStartTime.setOnClickListener(this);

		txtEndTime = view.findViewById(R.id.edit_time_end);
		txtEndTime.setOnClickListener(this);

		txtAuthor = view.findViewById(R.id.txt_author);

		txtAssignedTeamMember = view.findViewById(R.id.txt_assigned_team_member);

		txtStatus = view.findViewById(R.id.txt_task_status);

		ImageButton btnSave = view.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);

		ImageButton btnCancel = view.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);

		checkBoxAssignTaskToMe = view.findViewById(R.id.checkbox_assign_task_to_me);
		checkBoxAssignTaskToMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				assignTaskToLoggedInUser = isChecked;
				updateUI();
			}
		});

		// A saved flag overrides the value passed to newInstance.
		if (savedInstanceState != null) {
			assignTaskToLoggedInUser = savedInstanceState.getBoolean(ASSIGN_TASK_TO_LOGGED_IN_USER);
		}

		editDescription = view.findViewById(R.id.edit_description);
		// Keeps the typed text, which updateUI writes back into the field.
		editDescription.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				description = s.toString();
			}
		});

		// getString returns null when the key was never written (description was null); updateUI
		// then shows an empty field.
		if (savedInstanceState != null) {
			description = savedInstanceState.getString(DESCRIPTION);
		} else {
			description = "";
		}

		if (savedInstanceState != null) {
			assignTaskToLoggedInUser = savedInstanceState.getBoolean(ASSIGN_TASK_TO_LOGGED_IN_USER);
		}

		// With no client, the name, avatar and address views keep their layout defaults.
		if (client != null) {
			TeamUpApplication.get(getActivity()).getSmallAvatar(client.getUuid(), false, avatarView);
			nameText.setText(client.getFullName());

			// Birth date visibility follows the address: a client without an address also has the
			// birth date hidden.
			if (client.getAddress() != null) {
				addressText.setVisibility(View.VISIBLE);
				addressText.setText(client.getAddress().toFormattedString(getResources()));

				locationImageView.setVisibility(View.VISIBLE);

				birthdateText.setVisibility(View.VISIBLE);
				// getBirthDate is treated as epoch milliseconds for java.util.Date.
				birthdateText.setText(birthdayFormatter.format(new Date(client.getBirthDate())));

				birthdateImageView.setVisibility(View.VISIBLE);
			} else {
				// hide address info
				addressText.setVisibility(View.GONE);
				addressText.setText("");
				locationImageView.setVisibility(View.GONE);

				birthdateText.setVisibility(View.GONE);
				birthdateText.setText("");
				birthdateImageView.setVisibility(View.GONE);
			}
		}

		// The instanceof test also rejects null. Without a saved Calendar the start is the current
		// moment.
		final Serializable startDateTimeSerializable = (savedInstanceState != null) ? savedInstanceState.getSerializable(START_DATE) : null;
		if (startDateTimeSerializable != null && startDateTimeSerializable instanceof Calendar) {
			startDateTime = (Calendar) startDateTimeSerializable;
		} else {
			startDateTime = Calendar.getInstance();
		}

		final Serializable endDateTimeSerializable = (savedInstanceState != null) ? savedInstanceState.getSerializable(END_DATE) : null;
		// A new dialog defaults to a one-hour slot. Opened at 23:30, add() moves the end to 00:30
		// on the next day, because add carries into the date fields.
		if (endDateTimeSerializable != null && endDateTimeSerializable instanceof Calendar) {
			endDateTime = (Calendar) endDateTimeSerializable;
		} else {
			endDateTime = Calendar.getInstance();
			endDateTime.add(Calendar.HOUR_OF_DAY, 1);
		}

		// First render. If the flag is true, setChecked(true) fires the checkbox listener once,
		// which calls updateUI again; that second setChecked makes no change, so it does not
		// recurse.
		updateUI();
	}

	@Override
	public void onClick(View v) {
		// Only the four date/time labels and the two buttons register this listener, so the
		// exception branch is reached only if another view is wired to it.
		int id = v.getId();
		if (id == R.id.edit_date_start) {
			showStartDatePicker();
		} else if (id == R.id.edit_date_end) {
			showEndDatePicker();
		} else if (id == R.id.edit_time_start) {
			showStartTimePicker();
		} else if (id == R.id.edit_time_end) {
			showEndTimePicker();
		} else if (id == R.id.btn_save) {
			save();
		} else if (id == R.id.btn_cancel) {
			dismiss();
		} else {
			throw new RuntimeException("Unhandled case");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Null values are skipped, and onViewCreated falls back to its defaults for any missing
		// key.
		if (description != null) {
			outState.putString(DESCRIPTION, description);
		}

		if (startDateTime != null) {
			outState.putSerializable(START_DATE, startDateTime);
		}

		if (endDateTime != null) {
			outState.putSerializable(END_DATE, endDateTime);
		}

		outState.putBoolean(ASSIGN_TASK_TO_LOGGED_IN_USER, assignTaskToLoggedInUser);
	}

	/**
	 * Nothing is saved and no feedback is shown when checkConstraints fails; only a warning is
	 * logged.
	 */
	protected void save() {
		if (!checkConstraints()) {
			L.w("Constraints are not satisfied. Cannot save Task");
			return;
		}

		// Each new task starts in PLANNING with the client, the author and the two times as epoch
		// milliseconds.
		Task task = new Task(client, author, Task.Status.PLANNING, startDateTime.getTimeInMillis(), endDateTime.getTimeInMillis());

		task.setDescription(description);
		if (assignTaskToLoggedInUser) {
			task.assignTeamMember(author);
		}

		// Registration happens before the task starts so the CreatedTaskEvent is not missed;
		// onTaskCreated unregisters.
		BusProvider.getBus().register(this);

		creatingTaskDialog = new ProgressDialog(getActivity());
		creatingTaskDialog.setMessage(getString(R.string.creating_task));
		creatingTaskDialog.setIndeterminate(true);
		creatingTaskDialog.setCanceledOnTouchOutside(false);
		// Not cancellable, so the user cannot leave the progress state before the result event
		// arrives.
		creatingTaskDialog.setCancelable(false);
		creatingTaskDialog.show();

		new CreateTaskTask(getActivity(), task).executeThreaded();
	}

	@Subscribe
	public void onTaskCreated(CreatedTaskEvent event) {
		// Unregistering first means one event is handled per save() call.
		BusProvider.getBus().unregister(this);

		// If the progress dialog is no longer showing, no result dialog is shown for this event.
		if (creatingTaskDialog != null && creatingTaskDialog.isShowing()) {
			creatingTaskDialog.dismiss();
		} else {
			return;
		}

		if (event.success) {
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.task_created)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						// dismiss() commits a fragment transaction, which throws once the state
						// has been saved; after onPause the state-loss variant is used.
						if (isResumed()) {
							dismiss();
						} else {
							dismissAllowingStateLoss();
						}
					}
                })
				.create().show();
		} else {
			// The message is the intro, then a client section, a blank line, then a team member
			// section. Each section has one line per task, such as "Name: 09:00 - 10:00". A
			// section appears only when its list is non-empty.
			String overlappingTasksMessage = getString(R.string.task_has_overlap_intro);

			if (event.hasOverlappingTasksForClient()) {
				StringBuilder sb = new StringBuilder();

				sb.append(getString(R.string.task_overlap_for_client));

				for (Task task : event.getOverlappingTasksForClient()) {
					sb.append("\n")
							.append(task.getClient().getFirstName())
							.append(": ")
							.append(timeFormatter.format(new Date(task.getPlannedStartVisitTime())))
							.append(" - ")
							.append(timeFormatter.format(new Date(task.getPlannedEndVisitTime())));
				}

				sb.append("\n").append("\n");

				overlappingTasksMessage += sb.toString();
			}

			if (event.hasOverlappingTasksForAssignedTeamMember()) {
				StringBuilder sb = new StringBuilder();

				sb.append(getString(R.string.task_overlap_for_assigned_team_member));

				for (Task task : event.getOverlappingTasksForAssignedTeamMember()) {
					sb.append("\n")
							.append(task.getClient().getFirstName())
							.append(": ")
							.append(timeFormatter.format(new Date(task.getPlannedStartVisitTime())))
							.append(" - ")
							.append(timeFormatter.format(new Date(task.getPlannedEndVisitTime())));
				}

				overlappingTasksMessage += sb.toString();
			}

			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.task_not_created)
					.setMessage(overlappingTasksMessage)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					})
					.create().show();
		}
	}

	protected void showStartDatePicker() {
		DatePickerFragment picker = new DatePickerFragment();
		picker.listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only the date fields change, so the chosen time of day is kept.
				startDateTime.set(Calendar.YEAR, year);
				startDateTime.set(Calendar.MONTH, monthOfYear);
				startDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				// Moving the start past the end copies the new day onto the end and keeps the
				// end's time. Start day 5 10:00, end day 5 11:00, pick day 8: the start becomes
				// day 8 10:00 and the end becomes day 8 11:00.
				if (startDateTime.after(endDateTime)) {
					endDateTime.set(Calendar.YEAR, year);
					endDateTime.set(Calendar.MONTH, monthOfYear);
					endDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				}

				updateUI();
			}
		};
		picker.set(startDateTime);
		picker.show(getFragmentManager(), "startDatePicker");
	}

	protected void showEndDatePicker() {
		DatePickerFragment picker = new DatePickerFragment();
		picker.listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				endDateTime.set(Calendar.YEAR, year);
				endDateTime.set(Calendar.MONTH, monthOfYear);
				endDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				// Mirrors the start-date rule: an end before the start pulls the start onto the
				// same day, and the start keeps its time.
				if (endDateTime.before(startDateTime)) {
					startDateTime.set(Calendar.YEAR, year);
					startDateTime.set(Calendar.MONTH, monthOfYear);
					startDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				}

				updateUI();
			}
		};
		picker.set(endDateTime);
		picker.show(getFragmentManager(), "endDatePicker");
	}

	protected void showStartTimePicker() {

		TimePickerFragment picker = new TimePickerFragment();
		picker.listener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The hour and minute differences are taken before the start changes, so the old
				// duration can be added back on.
				final int hour = endDateTime.get(Calendar.HOUR_OF_DAY) - startDateTime.get(Calendar.HOUR_OF_DAY);
				final int min = endDateTime.get(Calendar.MINUTE) - startDateTime.get(Calendar.MINUTE);

				startDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				startDateTime.set(Calendar.MINUTE, minute);

				// Start 09:00, end 10:30 (hour=1, min=30), pick 11:15: the start is now after the
				// end, so the end becomes 12:45. The lenient default Calendar carries overflow:
				// start 09:00, end 09:50, pick 10:30 sets minute 80 on hour 10, which normalizes
				// to 11:20.
				if (startDateTime.after(endDateTime)) {
					endDateTime.set(Calendar.HOUR_OF_DAY, startDateTime.get(Calendar.HOUR_OF_DAY) + hour);
					endDateTime.set(Calendar.MINUTE, startDateTime.get(Calendar.MINUTE) + min);
				}

				updateUI();
			}
		};
		picker.set(startDateTime);
		picker.show(getFragmentManager(), "startTimePicker");
	}

	protected void showEndTimePicker() {
		TimePickerFragment picker = new TimePickerFragment();
		picker.listener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Same offset capture as the start picker, used here to move the start back by the
				// old duration.
				final int hour = endDateTime.get(Calendar.HOUR_OF_DAY) - startDateTime.get(Calendar.HOUR_OF_DAY);
				final int min = endDateTime.get(Calendar.MINUTE) - startDateTime.get(Calendar.MINUTE);

				endDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				endDateTime.set(Calendar.MINUTE, minute);

				if (endDateTime.before(startDateTime)) {
					// A negative minute borrows from the hour under lenient Calendar. End 10:10
					// with a start 0 h 50 min earlier gives hour 10, minute -40, which becomes
					// 09:30.
					startDateTime.set(Calendar.HOUR_OF_DAY, endDateTime.get(Calendar.HOUR_OF_DAY) - hour);
					startDateTime.set(Calendar.MINUTE, endDateTime.get(Calendar.MINUTE) - min);
				}

				updateUI();
			}
		};
		picker.set(endDateTime);
		picker.show(getFragmentManager(), "endTimePicker");
	}

	/**
	 * onTimeSet passes the time on to the listener that the show*TimePicker methods set.
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		/**
		 * Defaults to now; set() replaces it only with a non-null Calendar.
		 */
		private Calendar calendar;
		/**
		 * Private, yet assigned from the enclosing fragment, as Java allows inside one top-level
		 * class.
		 */
		private TimePickerDialog.OnTimeSetListener listener;

		public TimePickerFragment() {
			this.calendar = Calendar.getInstance();
		}

		public void set(Calendar calendar) {
			if (calendar != null) {
				this.calendar = calendar;
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final int hour = calendar.get(Calendar.HOUR_OF_DAY);
			final int minute = calendar.get(Calendar.MINUTE);

			// The 12/24-hour display follows the device setting.
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			listener.onTimeSet(view, hourOfDay, minute);
		}

	}

	/**
	 * onDateSet passes the date on to the listener that the show*DatePicker methods set.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		/**
		 * Same handoff as TimePickerFragment: the Calendar is read once when the dialog is built.
		 */
		private Calendar calendar;
		private DatePickerDialog.OnDateSetListener listener;

		public DatePickerFragment() {
			this.calendar = Calendar.getInstance();
		}

		public void set(Calendar calendar) {
			if (calendar != null) {
				this.calendar = calendar;
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so no
			// conversion is needed.
			final int month = calendar.get(Calendar.MONTH);
			final int day = calendar.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			listener.onDateSet(view, year, month, day);
		}
	}

	/**
	 * Returns false and logs the reason when client or author is null, when either Calendar is
	 * null, or when the start is strictly after the end. Equal start and end pass.
	 */
	protected boolean checkConstraints() {

		if (client == null || author == null) {
			L.w("Client or author is null! Client=null=={0}, author=null=={1}"
					, client == null
					, author == null);
			return false;
		}

		if (startDateTime == null || endDateTime == null) {
			L.w("startDateTime=null=={0}, endDateTime=null=={0}"
					, startDateTime == null
					, endDateTime == null);
			return false;
		}


		if (startDateTime.after(endDateTime)) {
			L.w("startDateTime is AFTER endDateTime!");
			L.w("startDateTime=={0}", startDateTime);
			L.w("endDateTime=={0}", endDateTime);
			return false;
		}

		return true;
	}

	private void updateUI() {
		// Called here only for its warning logs; the result is not used.
		checkConstraints();

		if (startDateTime != null) {
			txtStartDate.setText(dateFormatter.format(startDateTime.getTime()));
			txtStartTime.setText(timeFormatter.format(startDateTime.getTime()));
		} else {
			txtStartDate.setText("?");
			txtStartTime.setText("?");
		}

		if (endDateTime != null) {
			txtEndDate.setText(dateFormatter.format(endDateTime.getTime()));
			txtEndTime.setText(timeFormatter.format(endDateTime.getTime()));
		} else {
			txtEndDate.setText("?");
			txtEndTime.setText("?");
		}

		if (description != null) {
			// setText fires the TextWatcher, which writes the same string back into description.
			editDescription.setText(description);
		} else {
			editDescription.setText("");
		}

		// Both the author and the assignee labels show the raw logged-in user id, not a name.
		final String authorUserId = TeamUpApplication.get(getActivity()).getLoggedInUserId();

		txtAuthor.setText(authorUserId);

		if (assignTaskToLoggedInUser) {
			txtAssignedTeamMember.setText(authorUserId);
		} else {
			txtAssignedTeamMember.setText(R.string.unknown);
		}

		txtStatus.setText(R.string.task_status_planning);

		// Keeps the checkbox in step with the flag when it was restored from the saved state.
		checkBoxAssignTaskToMe.setChecked(assignTaskToLoggedInUser);
	}

	/**
	 * Stores the new task (unless it overlaps another planned task) and then posts the
	 * CreatedTaskEvent with the outcome and any overlapping tasks.
	 */
	private static class CreateTaskTask extends SaveTaskTask {
		CreateTaskTask(Context context, Task task) {
			super(context, Operation.CREATE, task);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Success is taken as a result equal to 2000. The overlap lists are the inherited
			// fields that SaveTaskTask filled, posted with the task's uuid.
			BusProvider.getBus().post(new CreatedTaskEvent(result == 2000, getUuid(), overlappingTasksForClient, overlappingTasksForAssignedTeamMember));
		}
	}
}

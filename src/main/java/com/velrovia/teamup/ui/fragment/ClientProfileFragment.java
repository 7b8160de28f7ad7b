package com.velrovia.teamup.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.task.CallClientTask;
import com.velrovia.teamup.database.loader.ClientLoader;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.database.task.SaveClientTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CreateAvatarEvent;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.event.client.ClientPushScheduledEvent;
import com.velrovia.teamup.event.client.ClientsUpdatedEvent;
import com.velrovia.teamup.model.Address;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.ui.activity.ClientDetailsActivity;
import com.velrovia.teamup.ui.widget.ConfirmDialog;
import com.velrovia.teamup.ui.widget.TeamUpAvatarView;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Profile tab for one client: loads the client through a loader, shows its details and lets the
 * user edit the "basic" extra info. Edit mode lasts until a matching push result arrives or the
 * user cancels.
 */
public class ClientProfileFragment extends Fragment implements TeamUpTabPage
		, TeamUpTabPage.OnRefreshRequestListener
		, TeamUpTabPage.OnCallRequestListener
		, TeamUpTabPage.OnEditRequestListener
		, TeamUpTabPage.OnSaveRequestListener
		, TeamUpTabPage.OnCancelRequestListener {

//--------------------------------------------------------------------------------------------------
//  Constants
//--------------------------------------------------------------------------------------------------

	/** The ID used for storing the client to load (initial) */
	public final static String EXTRA_CLIENT_LOCAL_ID = "clientLocalId";

	/** ID of the associated database loader */
	public static final int CLIENT_LOADER_ID = 2;

	/**
	 * Key in the loader's args bundle. It is separate from EXTRA_CLIENT_LOCAL_ID, which keys the
	 * fragment arguments.
	 */
	private final static String CLIENT_LOCAL_ID = "client_local_id";

	/**
	 * Edit mode is not re-entered directly on restore. It becomes a deferred edit, because the
	 * client is only known once the loader delivers.
	 */
	private static final String STATE_IS_EDITING = "state_is_editing";

	/** Saved text of the edit field while editing */
	private static final String STATE_EDITING_TEXT = "state_editing_text";

	/**
	 * Formats in the device's default time zone, e.g. epoch 0 shows as "01-01-1970" in UTC but
	 * "31-12-1969" west of UTC.
	 */
	private static SimpleDateFormat birthDateFormatter = new SimpleDateFormat("dd-MM-yyyy");

//--------------------------------------------------------------------------------------------------
//  Members
//--------------------------------------------------------------------------------------------------
	
	/** the ID of the client to show initially */
	private String initialClientId = null;

	/** The client model being displayed */
	private Client client = null;

	// UI
	/** The avatar to display */
	private TeamUpAvatarView imgAvatar = null;
	/** The name of the client */
	private TextView txtName = null;
	/** Thee home address of the client */
	private TextView txtAddress = null;
	/** The birth date of the client */
	private TextView txtDateBirth = null;
	/** The profile URL of the client */
	private TextView txtProfileUrl = null;
	/** The text view holding the basic extra info of the client */
	private TextView txtBasicExtraInfo = null;
	/** The edit field holding the basic extra info of the client */
	private EditText editBasicExtraInfo = null;
	/** The icon showing the profile url */
	private ImageView imgIconProfileUrl = null;
	/** The pull-to-refresh view switcher */
	private SwipeRefreshLayout swipeRefreshLayout;
	/** The dialog we show when saving extra info */
	private ProgressDialog saveDialog;

	// State
	/** True if our profile is turned into edit mode, otherwise false */
	private boolean editing = false;
	/** <code>true</code> while the refresh progress is shown */
	private boolean refreshing = false;
	/** Indicates if we should start edit mode after loading the client */
	private boolean startDeferredEdit = false;

	/** The extra basic info text if starting a deferred edit */
	private String basicExtraInfo;

//--------------------------------------------------------------------------------------------------
//  Loader callbacks
//--------------------------------------------------------------------------------------------------

	/** The callbacks for when we created/restarted the loader for a client */
	private LoaderManager.LoaderCallbacks<Client> clientLoaderCallbacks = new LoaderManager.LoaderCallbacks<Client>() {

		@Override
		public Loader<Client> onCreateLoader(int id, Bundle args) {
			String clientLocalId = null;
			if (args != null) {
				clientLocalId = args.getString(CLIENT_LOCAL_ID);
			}
			// clientLocalId is null when no args are passed, and the loader receives it as is.
			return new ClientLoader(getActivity(), clientLocalId);
		}

		@Override
		public void onLoadFinished(Loader<Client> loader, Client client) {
			L.v("Called");
			ClientProfileFragment.this.client = client;
			updateClientUI();

			// See if we have start editing
			if (ClientProfileFragment.this.client != null && startDeferredEdit) {
				// Cleared before editing so that later reloads of the same client do not re-enter
				// edit mode. While the loaded client is null, the flag stays set for the next
				// load.
				startDeferredEdit = false;
				L.v("Starting deferred edit! basicExtraInfo: {0}", basicExtraInfo);
				edit(basicExtraInfo);
			}
		}

		@Override
		public void onLoaderReset(Loader<Client> loader) {
			L.v("Called");
			// With no client the UI falls back to "unknown" placeholders.
			ClientProfileFragment.this.client = null;
			updateClientUI();
		}
	};

//--------------------------------------------------------------------------------------------------
//  Static accessors
//--------------------------------------------------------------------------------------------------

	public static ClientProfileFragment getInstance(String clientLocalId) {

		// Instantiate
		ClientProfileFragment instance = new ClientProfileFragment();

		// Set arguments
		Bundle args = new Bundle(1);
		// Read back in onCreate; a null id is stored and passed on unchanged.
		args.putString(EXTRA_CLIENT_LOCAL_ID, clientLocalId);
		instance.setArguments(args);

		// Return
		return instance;
	}

//--------------------------------------------------------------------------------------------------
//  (Android) Lifecycle methods
//--------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// May be null, in which case the loader is started with a null id.
			this.initialClientId = bundle.getString(EXTRA_CLIENT_LOCAL_ID);
		} else {
			L.e("No clientLocalId given!");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent the root's layout params from XML are not applied.
		return inflater.inflate(R.layout.client_profile_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set-up views
		imgAvatar = view.findViewById(R.id.img_avatar);
		txtName = view.findViewById(R.id.txt_name);
		txtAddress = view.findViewById(R.id.txt_address);
		txtDateBirth = view.findViewById(R.id.txt_date_birth);
		txtProfileUrl = view.findViewById(R.id.txt_profile_url);
		txtBasicExtraInfo = view.findViewById(R.id.txt_client_extra_info_basic);
		editBasicExtraInfo = view.findViewById(R.id.edit_client_extra_info_basic);
		imgIconProfileUrl = view.findViewById(R.id.img_location);
		swipeRefreshLayout = view.findViewById(R.id.refresh_bar);

		// Swipe to refresh
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onRefreshRequest();
			}
		});
		swipeRefreshLayout.setColorScheme(R.color.tu_java, R.color.tu_java_light, R.color.tu_copper_canyon, R.color.tu_sandy_brown);

		// Set-up interaction in views
		imgAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (client == null) {
					// Avatar changes need a loaded client.
					BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.cannot_change_profile_of_client));
				} else {
					final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), R.string.change_client_avatar, new CreateAvatarEvent());
					confirmDialog.show();
				}
			}
		});
		txtProfileUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = null;
				if (client != null) {
					url = client.getClientProfileUrl();
				}

				// Only URLs starting with "http" (any case, so also "https") are opened. Null or
				// other schemes show a warning instead of firing the intent.
				if (url != null && url.toLowerCase().startsWith("http")) {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(viewIntent);
				} else {
					Crouton.makeText(getActivity(), R.string.invalid_profile_url, TeamUpStyle.WARN).show();
				}
			}
		});

		// Restore saved state
		startDeferredEdit = savedInstanceState != null && savedInstanceState.getBoolean(STATE_IS_EDITING, false);
		// Consumed in onLoadFinished. When null, edit() falls back to the client's stored "basic"
		// value.
		basicExtraInfo = savedInstanceState != null ? savedInstanceState.getString(STATE_EDITING_TEXT) : null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Store current state
		outState.putBoolean(STATE_IS_EDITING, editing);
		// Without a view only the flag is saved, and the restored text is then null.
		if (editBasicExtraInfo != null) {
			outState.putString(STATE_EDITING_TEXT, editBasicExtraInfo.getText().toString());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register on bus, start loaders
		BusProvider.getBus().register(this);
		// restartLoader reloads the client on every resume. Each delivery may also trigger a
		// pending deferred edit.
		startOrRefreshClientLoader(initialClientId);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Reset refreshing indicator
		refreshing = false;
		// Cleared here because the ClientsUpdatedEvent that normally clears it cannot arrive while
		// unregistered.
		swipeRefreshLayout.setRefreshing(false);

		// Unregister on bus
		BusProvider.getBus().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The saving dialog belongs to this screen's window; a push result that arrives later
		// reaches the recreated fragment, which does not know it.
		if (saveDialog != null) {
			saveDialog.dismiss();
		}
	}

//--------------------------------------------------------------------------------------------------
//  Callback methods
//--------------------------------------------------------------------------------------------------

	@Override
	public void onRefreshRequest() {

		// Do nothing, yet, if already refreshing
		if (refreshing) {
			return;
		}

		// Only show - updates will be received by event bus
		refreshing = true;
		// No request is made here. The spinner is cleared only by onClientsUpdatedEvent or
		// onPause.
		swipeRefreshLayout.setRefreshing(true);
	}

	@Override
	public void onCallRequest() {
		callClient();
	}

	@Override
	public void onSaveRequest() {
		save();
	}

	@Override
	public void onCancelRequest() {
		// Ignored outside edit mode, so the activity's editing flag is not touched needlessly.
		if (editing) {
			doneEditing();
		}
	}

	@Override
	public void onEditRequest() {
		edit();
	}

//--------------------------------------------------------------------------------------------------
//  Other methods
//--------------------------------------------------------------------------------------------------

	/** Initiates a client call */
	private void callClient() {

		// Client should have a valid phone number
		if (client == null || TextUtils.isEmpty(client.getPhone())) {
			BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.no_phone_number));
			return;
		}

		// We need an installed call app
		if (!Utils.isIntentAvailable(getActivity(), Intent.ACTION_DIAL)) {
			BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.no_phone_dialer));
			return;
		}

		// Do start call
		new CallClientTask(getActivity(), client.getUuid()).executeThreaded();
	}

	/** Starts edit mode */
	private void edit() {
		// Null text means the field is filled from the client's stored value.
		edit(null);
	}

	/** Starts edit mode */
	private void edit(String text) {
		L.v("Called");

		// Nothing changes without a client. A deferred edit stays pending until a load yields one.
		if (client == null) {
			L.d("Client is null, cannot edit text");
			return;
		}

		// Block edit mode so we cannot change client
		((ClientDetailsActivity) getActivity()).setEditingClient(true);
		// The host must be a ClientDetailsActivity, or the cast above throws. The menu is rebuilt
		// so it reflects the editing state.
		getActivity().supportInvalidateOptionsMenu();

		// Update UI
		editing = true;
		txtBasicExtraInfo.setVisibility(View.GONE);
		editBasicExtraInfo.setVisibility(View.VISIBLE);

		// Show keyboard after layout update
		editBasicExtraInfo.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Runs 100 ms later so the field is visible and laid out before the keyboard is
				// requested.
				imm.showSoftInput(editBasicExtraInfo, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);

		// Set text in edit field
		if (text == null) {
			try {
				// A non-String value throws ClassCastException, which is logged, and text stays
				// null.
				text = client.getExtraInfo("basic", String.class);
			} catch (ClassCastException e) {
				L.d(e, "Could not cast client -> extraInfo -> basic to a String!");
			}
		}

		// Null or empty text leaves the field as it is, which is "" after doneEditing.
		if (!TextUtils.isEmpty(text)) {
			editBasicExtraInfo.setText(text);
		}
		editBasicExtraInfo.requestFocus();
	}

	/** Saves contents of edit field to client and remote */
	private void save() {
		// Updates the local model, shows a blocking dialog and stores the client with
		// SaveClientTask, which queues it for the push. The outcome arrives as
		// ClientPushScheduledEvent, which dismisses the dialog and ends or keeps edit mode.
		L.v("Called");

		// Drops a dialog left from an earlier save so only one is shown.
		if (saveDialog != null && saveDialog.isShowing()) {
			saveDialog.dismiss();
		}

		// Update model
		client.putExtraInfo("basic", editBasicExtraInfo.getText().toString());

		// Show progress dialog, disallow back button
		saveDialog = new ProgressDialog(getActivity());
		saveDialog.setMessage(getString(R.string.saving));
		saveDialog.setIndeterminate(true);
		saveDialog.setCanceledOnTouchOutside(false);
		// Cannot be dismissed by the user; only onClientPushScheduledEvent and onDestroy close it.
		saveDialog.setCancelable(false);
		saveDialog.show();

		new SaveClientTask(getActivity(), Operation.UPDATE, client).executeThreaded();
	}

	/** Done editing, restore state */
	private void doneEditing() {
		L.v("Called");

		// Unblock edit mode so we CAN change client
		((ClientDetailsActivity) getActivity()).setEditingClient(false);
		getActivity().supportInvalidateOptionsMenu();

		// Update UI
		txtBasicExtraInfo.setVisibility(View.VISIBLE);
		editBasicExtraInfo.setVisibility(View.GONE);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the edit field, which must still be attached.
		imm.hideSoftInputFromWindow(editBasicExtraInfo.getWindowToken(), 0);

		// Cleanup
		editBasicExtraInfo.setText("");
		// Reset last, after the field is cleared and hidden.
		editing = false;
	}


//--------------------------------------------------------------------------------------------------
//  Event bus callbacks
//--------------------------------------------------------------------------------------------------
	
	@Subscribe
	public void onClientPushScheduledEvent(ClientPushScheduledEvent event) {
		L.v("{0}", event);

		if (client == null) {
			L.d("Client is null");
			return;
		}

		// Events for other clients are ignored, as are all events while no client is loaded.
		if (Utils.isNotEmptyAndEquals(event.localModelId, client.getUuid())) {
			if (saveDialog != null) {
				saveDialog.dismiss();
			}

			// On failure edit mode stays on, keeping the typed text for another save.
			if (event.success) {
				doneEditing();
			} else {
				BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.client_details_not_saved));
			}
		} else {
			L.v("Got event, but local model id was not of this client.");
		}
	}
	
	@Subscribe
	public void onClientsUpdatedEvent(ClientsUpdatedEvent event) {
		L.v("{0}", event);

		// Only clears a spinner shown by onRefreshRequest.
		if (refreshing) {
			refreshing = false;
			swipeRefreshLayout.setRefreshing(false);
		}
	}

//--------------------------------------------------------------------------------------------------
//  GUI methods
//--------------------------------------------------------------------------------------------------

	/** Updates the UI according to the set client.
	 * Based on the displayed values, some views are shown or hidden as well.
	 */
	private void updateClientUI() {
		L.v("Called");

		if (client != null) {

			TeamUpApplication.get(getActivity()).getMediumAvatar(client.getUuid(), false, imgAvatar);

			// Name
			String name = client.getFullName();
			if (name == null) {
				txtName.setText(R.string.unknown_client);
			} else {
				txtName.setText(name);
			}

			// Birth date
			Long birthDateMillies = client.getBirthDate();
			if (birthDateMillies == null) {
				txtDateBirth.setText(R.string.unknown);
			} else {
				txtDateBirth.setText(birthDateFormatter.format(new Date(birthDateMillies)));
			}

			// Address
			Address address = client.getAddress();
			if (address == null) {
				txtAddress.setText(R.string.unknown);
			} else {
				txtAddress.setText(address.toFormattedString(getResources()));
			}

			// Profile URL
			String profileUrl = client.getClientProfileUrl();
			// Text and icon are hidden together when the URL is null or empty.
			if (TextUtils.isEmpty(profileUrl)) {
				txtProfileUrl.setVisibility(View.GONE);
				imgIconProfileUrl.setVisibility(View.GONE);
			} else {
				txtProfileUrl.setVisibility(View.VISIBLE);
				imgIconProfileUrl.setVisibility(View.VISIBLE);
				txtProfileUrl.setText(profileUrl);
			}

			// Basic extra info
			txtBasicExtraInfo.setVisibility(editing ? View.GONE : View.VISIBLE);
			editBasicExtraInfo.setVisibility(editing ? View.VISIBLE : View.GONE);
			// While editing, the edit field is left alone, so a reload does not overwrite what the
			// user typed.
			if (!editing) {
				String text = null;
				try {
					text = client.getExtraInfo("basic", String.class);
				} catch (ClassCastException e) {
					// Ignore, text will be empty
				}
				if (TextUtils.isEmpty(text)) {
					txtBasicExtraInfo.setText(R.string.unknown);
				} else {
					txtBasicExtraInfo.setText(text);
				}
			}

		} else {
			// Without a client every field shows a placeholder and only the read-only extra info
			// view is shown.
			txtName.setText(R.string.unknown_client);
			txtDateBirth.setText(R.string.unknown);
			txtAddress.setText(R.string.unknown);
			txtProfileUrl.setVisibility(View.GONE);
			imgIconProfileUrl.setVisibility(View.GONE);
			txtBasicExtraInfo.setText(R.string.unknown);
			txtBasicExtraInfo.setVisibility(View.VISIBLE);
			editBasicExtraInfo.setVisibility(View.GONE);
		}
	}

	/** Start a client loader and fill it with the given clientLocalId
	 *
	 * @param clientLocalId - the client's local id to load
	 */
	private void startOrRefreshClientLoader(String clientLocalId) {
		L.v("Called");

		Bundle args = new Bundle(1);
		args.putString(CLIENT_LOCAL_ID, clientLocalId);
		// restartLoader replaces any loader with this ID so the new args take effect. initLoader
		// would keep the old ones.
		LoaderManager.getInstance(this).restartLoader(CLIENT_LOADER_ID, args, clientLoaderCallbacks);
	}

}

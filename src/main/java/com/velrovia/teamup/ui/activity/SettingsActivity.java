/*
 * Hosts the app settings screen and wires each preference to its action. onCreate adds a toolbar,
 * sends users without a known id to LoginActivity, and attaches handlers to the profile,
 * update-table flush, notification sound, version, privacy and debug copy-database preferences;
 * any preference missing from R.xml.preferences is skipped. Logout runs in two halves: doLogout
 * shows a blocking dialog and starts LogoutTask, and the LogoutEvent it later posts on the Otto
 * bus reaches onLogoutEvent, which closes the dialog. That event only arrives while the activity
 * is between onResume and onPause, because the bus registration is tied to those two callbacks.
 */
package com.velrovia.teamup.ui.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.velrovia.teamup.BuildConfig;
import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.task.LogoutTask;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.task.DBTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.LogoutEvent;
import com.velrovia.teamup.model.updates.ClientUpdate;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.velrovia.teamup.model.updates.ReportMediaUpdate;
import com.velrovia.teamup.model.updates.ReportUpdate;
import com.velrovia.teamup.model.updates.TaskUpdate;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.velrovia.teamup.util.CopyDatabase;
import com.velrovia.teamup.util.DialogDismissOnClickListener;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.table.TableUtils;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.sql.SQLException;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Preference keys, which must match the android:key values in R.xml.preferences for
	 * findPreference to return the items.
	 */
	public static final String KEY_CLEAR_UPDATE_TABLES = "clear_update_tables";
	public static final String KEY_PROFILE = "profile";
	public static final String KEY_ABOUT = "about";
	public static final String KEY_DEBUG_COPY_DATABASE = "copy_database";
    public static final String KEY_APPVERSION = "appversion";
	public static final String KEY_SYNC_FREQUENCY = "sync_frequency";
	public static final String KEY_SYNC_NOW = "sync_now";
	public static final String KEY_CLEAR_ALL_TABLES = "clear_all_tables";
	public static final String KEY_LOCATION_TIME_INTERVAL = "pref_key_location_time_interval";
	public static final String KEY_LOCATION_DISTANCE_INTERVAL = "pref_key_location_distance_interval";
	public static final String KEY_ENABLE_CHAT_SYNC = "pref_key_enable_chat_sync";
    public static final String KEY_ENABLE_TEAM_TASKS_CLIENTS_SYNC = "pref_key_enable_sync_team_tasks_clients";

	private Preference profile;
    private Preference clearUpdateTables;
	/**
	 * Created in onCreate and shown by doLogout; non-cancelable, so it stays up until
	 * onLogoutEvent dismisses it.
	 */
	private ProgressDialog logoutProgressDialog;
	private Preference copyDatabase;
    private Preference appVersionPref;
	private Preference soundPref;
	
	/**
	 * Listener for changes to preferences. It currently does nothing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listenerForSummaryUpdate = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // getActionBar is only called on API 14 and above, and may still be null when the theme
        // has no action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setIcon(R.drawable.ic_logo_team_up);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        try {
            // The toolbar goes into the LinearLayout three levels above the framework list view;
            // if that layout is not a LinearLayout, the cast throws, the error is logged and the
            // screen carries on without a toolbar.
            LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            root.addView(bar, 0); // insert at top
            bar.inflateMenu(R.menu.settings_menu);
            // Toolbar menu clicks go through the same onOptionsItemSelected as the action bar, so
            // logout behaves the same from either one.
            bar.setOnMenuItemClickListener(this::onOptionsItemSelected);
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } catch (Exception e) {
            L.e(e, "Could not set up toolbar");
        }

		// finish() inside doLoginCheck does not return from onCreate, so the preference setup
		// below still runs for a user who is not logged in.
		doLoginCheck();
		
		this.logoutProgressDialog = new ProgressDialog(this);
		this.logoutProgressDialog.setMessage(this.getString(R.string.logging_out));
		this.logoutProgressDialog.setIndeterminate(true);
		this.logoutProgressDialog.setCancelable(false);
		
		addPreferencesFromResource(R.xml.preferences);

		// Settings related preferences
		this.profile = findPreference(KEY_PROFILE);
		
		// May be null; the title then shows "?", and the profile click still passes the null id to
		// UserDetailsActivity.
		final String loggedInUser = ((TeamUpApplication) getApplication()).getLoggedInUserId();
		if (this.profile != null) {
			this.profile.setTitle(getString(R.string.logged_in_as, Utils.valueOrDefault(loggedInUser, "?")));

			this.profile.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(SettingsActivity.this, UserDetailsActivity.class).putExtra(
							UserDetailsActivity.EXTRA_USER_LOCAL_ID,
							loggedInUser));
					return true;
				}
			});
		}
		
		// Network related preferences
		this.clearUpdateTables = findPreference(KEY_CLEAR_UPDATE_TABLES);
		if(this.clearUpdateTables != null) {
    		this.clearUpdateTables.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
                    // Empties the six update tables listed below off the main thread and shows a
                    // determinate progress bar with one step per table.
                    new DBTask<Void, Void, Void>(SettingsActivity.this) {
                        ProgressDialog dialog;
                        Class[] updateTableClasses = {
                                ClientUpdate.class,
                                MessageUpdate.class,
                                ReportUpdate.class,
                                ReportMediaUpdate.class,
                                UserUpdate.class,
                                TaskUpdate.class
                        };

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            dialog = new ProgressDialog(SettingsActivity.this);
                            dialog.setTitle(R.string.flush_update_tables);
                            dialog.setIndeterminate(false);
                            // Max equals the number of tables, e.g. 6, so the bar is full once
                            // every table has been handled.
                            dialog.setMax(updateTableClasses.length);
                            dialog.setProgress(0);
                            dialog.show();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            DBHelper dbHelper = SettingsActivity.this.getTeamUpApplication().getDbHelper();
                            for (Class tableClass : updateTableClasses) {
                                try {
                                    L.v("Clearing table {0}", tableClass.getSimpleName());
                                    // A table that fails to clear is logged and skipped, and the
                                    // loop moves on to the next table.
                                    TableUtils.clearTable(dbHelper.getConnectionSource(), tableClass);
                                } catch (SQLException e) {
                                    L.e(e, "Could not clear table {0}", tableClass.getSimpleName());
                                }

                                // Progress is published whether or not the clear succeeded, so the
                                // count always reaches the dialog max.
                                publishProgress();
                            }

                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Void... values) {
                            super.onProgressUpdate(values);
                            // The dialog is only updated while the activity is alive, so progress
                            // does not touch a window that is being torn down.
                            if( dialog != null && !SettingsActivity.this.isFinishing() ) {
                                dialog.incrementProgressBy(1);
                            }
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            if( dialog != null ) {
                                dialog.dismiss();
                            }
                            // The confirmation alert is skipped when the activity is finishing,
                            // because showing a dialog on a finishing activity would fail.
                            if( !SettingsActivity.this.isFinishing() ) {
                                new AlertDialog.Builder(SettingsActivity.this)
                                        .setTitle(R.string.flush_update_tables)
                                        .setMessage(R.string.flushed_update_tables)
                                        .setPositiveButton(R.string.ok, new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                dialogInterface.dismiss();

                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        }
                    }.executeThreaded();
    				return true;
    			}
    		});
        }
		
		// Notification related preferences
		this.soundPref = findPreference("pref_notification_sound");
		
		// The summary shows the title of the chosen ringtone, both when the value changes and once
		// at startup.
		if (this.soundPref != null) {
			this.soundPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newVal) {
					// A null value is treated the same as an empty string, which means silence.
					String val = "";
					
					if (newVal != null) {
						val = (String) newVal;
					}
					
					// If the value is empty, set the summary to silence
					if (val.equals("")) {
						// TODO: use string resource
						SettingsActivity.this.soundPref.setSummary("Stil");
					}
					
					// If the value is not empty, get the title to set the summary
					else {
						Uri uri = Uri.parse(val);
						Ringtone ringTone = RingtoneManager.getRingtone(
								SettingsActivity.this, uri);
						
						// A URI that RingtoneManager cannot resolve leaves the summary unchanged.
						if (ringTone != null) {
							SettingsActivity.this.soundPref.setSummary(
									ringTone.getTitle(SettingsActivity.this));
						}
					}
					// Returning true lets the preference save the new value.
					return true;
				}
			});
		
			// Set the title
			try {
				// Any exception here, such as a null stored value or a ringtone that cannot be
				// resolved, is caught below; the error is logged and the summary is left as it
				// was.
				Uri uri = Uri.parse(PreferenceManager.get(this).getNotificationRingtone());

                if (uri != null) {
                    if ("".equals(uri.getPath())) {
                        this.soundPref.setSummary(R.string.silent);
                    } else {
                        Ringtone ringTone = RingtoneManager.getRingtone(this, uri);
                        this.soundPref.setSummary(ringTone.getTitle(this));
                    }
                } else {
                    this.soundPref.setSummary(R.string.could_not_load_ringtone_details);
                }
			} catch (Exception e) {
				L.w(e, "Could not load ringtone title");
			}
		} else {
			L.w("Could not find pref {0}", "pref_notification_sound");
		}
		
		// About related preferences
    	this.appVersionPref = findPreference(KEY_APPVERSION);
		if (this.appVersionPref != null) {
			// The summary combines the version name and the numeric version code, e.g. name "2.1"
			// and code 42 passed into R.string.version_information.
			String version = String.valueOf( BuildConfig.VERSION_CODE );
			this.appVersionPref.setSummary(getString(R.string.version_information,
                    BuildConfig.VERSION_NAME, version));

            this.appVersionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Dumps the stored preferences; returning false leaves the click unhandled, so
                    // the preference's default behaviour still runs.
                    PreferenceManager.dump(SettingsActivity.this);
                    return false;
                }
            });
		}
		
		Preference privacyPref = findPreference("pref_privacy_statement");
		if (privacyPref != null) {
			privacyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// FLAG_ACTIVITY_NEW_TASK opens the page in a separate task, and the exception
					// catch covers devices where no app can handle the view intent.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/privacy"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
		}

		this.copyDatabase = findPreference(KEY_DEBUG_COPY_DATABASE);
		if (this.copyDatabase != null) {
			// Outside development builds, the copy-database preference is removed from the screen
			// altogether.
			if (!Utils.isInDevelopment(this)) {
				getPreferenceScreen().removePreference(this.copyDatabase);
			} else {
				this.copyDatabase.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						new AlertDialog.Builder(SettingsActivity.this)
							.setTitle("Copy database to /sdcard/")
							.setMessage(
									"File will be overwritten if needed. Original database file will not change, it is only copied.")
							.setPositiveButton(R.string.ok, new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The copy only starts after the user confirms; Cancel just
									// closes the dialog.
									new CopyDatabase(SettingsActivity.this).executeThreaded();
								}
							}).setNegativeButton(R.string.cancel, new DialogDismissOnClickListener()).show();
						return true;
					}
				});
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Register the listener for preference changes while this Activity
		// is in the foreground.
		android.preference.PreferenceManager.getDefaultSharedPreferences(this)
		.registerOnSharedPreferenceChangeListener(this.listenerForSummaryUpdate);
		// Registered only while in the foreground, so a LogoutEvent posted while the activity is
		// paused never reaches onLogoutEvent here.
		BusProvider.getBus().register(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Unregister this listener, this Activity is not in the foreground
		// anymore.
		android.preference.PreferenceManager.getDefaultSharedPreferences(this)
		.unregisterOnSharedPreferenceChangeListener(this.listenerForSummaryUpdate);
		BusProvider.getBus().unregister(this);
	}

	/**
	 * The end of the logout: a logout blocked by unsynced changes says so and stays; a completed
	 * one ends on LoginActivity with nothing behind it.
	 */
	@Subscribe
	public void onLogoutEvent(LogoutEvent event) {
		// Ends the blocking dialog shown by doLogout before TeamUpActivity.endLogout decides where
		// the user ends up.
		this.logoutProgressDialog.dismiss();
		TeamUpActivity.endLogout(this, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancel all croutons that may be showing
		L.d("* onDestroy");

		Crouton.cancelAllCroutons();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Called from both the action bar and the toolbar; returning true marks the item as
		// handled.
		switch (item.getItemId()) {
		case R.id.menu_logout:
			// true is passed on to LogoutTask as checkUnSyncedWork.
			this.doLogout(true);
			return true;
		case android.R.id.home:
			this.onBackPressed(); // clicks on the home button will finish this activity
			return true;
		default:
			break;
		}
		// Unknown items return false so that other handlers can still process them.
		return false;
	}
	

	/**
	 * Sends the user to LoginActivity and closes settings when no logged-in user id is known.
	 */
	protected void doLoginCheck() {
		if (!this.isLoggedIn()) {
			L.i("not logged in yet, starting LoginActivity");

			this.startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
			this.finish();
		}
	}	
	
	/**
	 * Check to see if a user id is known for the current user
	 */
	public boolean isLoggedIn() {
		L.d("* isLoggedIn");
		
		// Logged in simply means the application holds a non-null user id.
		return this.getTeamUpApplication().getLoggedInUserId() != null;
	}

	/**
	 * Casts getApplication(), so this only works when the manifest declares TeamUpApplication as
	 * the application class.
	 */
	public TeamUpApplication getTeamUpApplication() {
		return (TeamUpApplication) this.getApplication();
	}

	/**
	 * Shows the logout progress and starts the logout task
	 * 
	 * @param checkUnSyncedWork
	 *            passed on to the LogoutTask
	 */
	private void doLogout(boolean checkUnSyncedWork) {
		// Shown before the task starts so the user cannot interact while the logout is running;
		// onLogoutEvent dismisses it.
		this.logoutProgressDialog.show();
		
		L.i("Starting logout procedure");
		
		// The task runs off the main thread and reports back by posting a LogoutEvent on the bus.
		new LogoutTask(this, checkUnSyncedWork, false).executeThreaded();
	}

}

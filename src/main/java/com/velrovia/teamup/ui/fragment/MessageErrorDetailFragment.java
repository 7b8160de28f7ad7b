/*
 * Shows a dialog for one stored message and the blocking error recorded in its updates, with a
 * button that removes the message's pending updates. onCreate builds two loaders keyed by the
 * message id from the fragment arguments: one for the Message and one for its MessageUpdate rows.
 * Their results are posted to the main looper and fill the views made in onCreateDialog. Each
 * result also sets a flag, and the remove button is enabled only once both flags are set. Pressing
 * it runs RemoveMessageTask on a background thread, which posts a MessagesUpdatedEvent on the bus
 * and returns a code that picks the closing message shown to the user.
 */
package com.velrovia.teamup.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velrovia.teamup.R;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.loader.MessageLoader;
import com.velrovia.teamup.database.loader.ModelListLoader;
import com.velrovia.teamup.database.task.DBTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.message.MessagesUpdatedEvent;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Shows a dialog with a message that contains an error
 */

public class MessageErrorDetailFragment extends DialogFragment {

	/**
	 * Bundle key under which both factory methods store the message id as a String; onCreate reads
	 * it back.
	 */
	public static final String ARG_MESSAGE_LOCAL_ID = "message_local_id";

    /**
     * Ids under which the two loaders are registered with this fragment's LoaderManager; they must
     * differ so initLoader keeps the loaders apart.
     */
    private static final int LOADER_ID_MESSAGE = 3;
    private static final int LOADER_ID_MESSAGE_UPDATES = 4;

    /**
     * Id read from the arguments; it keys both the message lookup and the update query. It stays
     * null if the fragment was created without arguments.
     */
    protected String localMessageId;
    protected Message message;
    protected List<MessageUpdate> messageUpdates;

    protected MessageLoader messageLoader;
    protected Loader<List<MessageUpdate>> messageUpdateLoader;

    /**
     * Bound to the main looper, so posted loader results update the views on the UI thread after
     * the current loader callback has returned.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    private TextView txtAuthor;
    private TextView txtBlockingError;
    private TextView txtCreated;
    private TextView txtMessageBody;

    protected LoaderManager.LoaderCallbacks<Message> messageLoaderCallbacks = new LoaderManager.LoaderCallbacks<Message>() {
        @Override
        public Loader<Message> onCreateLoader(int id, Bundle args) {
            // Hands back the loader already built in onCreate rather than creating one, so
            // onCreate must build it before calling initLoader.
            return messageLoader;
        }

        @Override
        public void onLoadFinished(Loader<Message> loader, final Message data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onMessageLoaded(data);
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<Message> loader) {
        }
    };

    protected LoaderManager.LoaderCallbacks<List<MessageUpdate>> messageUpdateLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<MessageUpdate>>() {
        @Override
        public Loader<List<MessageUpdate>> onCreateLoader(int id, Bundle args) {
            return messageUpdateLoader;
        }

        @Override
        public void onLoadFinished(Loader<List<MessageUpdate>> loader, final List<MessageUpdate> data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onMessageUpdatesLoaded(data);
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<List<MessageUpdate>> loader) {
        }
    };


    /**
     * Keys the dialog by the message's uuid.
     */
    public static MessageErrorDetailFragment newInstance(Message message) {
		MessageErrorDetailFragment fragment = new MessageErrorDetailFragment();

		Bundle bundle = new Bundle(1);
		bundle.putString(ARG_MESSAGE_LOCAL_ID, message.getUuid());

		fragment.setArguments(bundle);

		return fragment;
	}

	public static MessageErrorDetailFragment newInstance(long messageId) {
		MessageErrorDetailFragment fragment = new MessageErrorDetailFragment();

		Bundle bundle = new Bundle(1);
		// Stores the numeric id as text, so 42 becomes "42", which is then matched against the
		// same uuid column as the other factory.
		bundle.putString(ARG_MESSAGE_LOCAL_ID, String.valueOf(messageId));

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Without arguments the id stays null, and both loaders are still built and started with a
        // null key.
        if(getArguments() != null) {
            localMessageId = getArguments().getString(ARG_MESSAGE_LOCAL_ID);
        } else {
            L.w("Cannot load a message! The argument ARG_MESSAGE_LOCAL_ID was not there");
        }

        messageLoader = new MessageLoader(getActivity(), localMessageId);
        messageUpdateLoader = new ModelListLoader<MessageUpdate, Long>(getActivity()) {
            @Override
            protected List<MessageUpdate> query(QueryBuilder<MessageUpdate, Long> qb) throws SQLException {
                // Selects every MessageUpdate whose uuid column equals the message id, so all
                // pending updates of that one message are loaded.
                return qb
                        .where()
                            .eq("uuid", localMessageId)
                        .query();
            }

            @Override
            protected Dao<MessageUpdate, Long> getDao(DBHelper helper) {
                return helper.getDao(MessageUpdate.class, Long.class);
            }
        };

        // Both loaders start here, and their results arrive later through the callbacks, each
        // posted through the handler.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_MESSAGE, null, messageLoaderCallbacks);
        LoaderManager.getInstance(this).initLoader(LOADER_ID_MESSAGE_UPDATES, null, messageUpdateLoaderCallbacks);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The text views are looked up here, so the loaded-data handlers depend on onCreateDialog
		// having run before they fill them.
		View contents = View.inflate(getActivity(), R.layout.message_error_detail_fragment, null);

        txtAuthor = contents.findViewById(R.id.txt_author);
        txtBlockingError = contents.findViewById(R.id.txt_blocking_error_reason);
        txtCreated = contents.findViewById(R.id.txt_created);
        txtMessageBody = contents.findViewById(R.id.txt_body);

		return new AlertDialog.Builder(getActivity())
				.setView(contents)
				.setNegativeButton(R.string.remove_message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						L.v("clicked!");

						final ProgressDialog progressDialog = new ProgressDialog(getActivity());
						progressDialog.setIndeterminate(true);
						progressDialog.setMessage(getString(R.string.removing_message));

						new RemoveMessageTask(getActivity(), message) {
							@Override
							protected void onPostExecute(Integer response) {
								super.onPostExecute(response);

								// Only code 2000 counts as success; a null result or 2002/2003
								// from doInBackground shows the error variant of the message.
								boolean resultOk = response != null && response == 2000;

								progressDialog.dismiss();

								// The button has already closed this dialog and so removed the
								// fragment from its activity; the progress dialog still knows it.
								new AlertDialog.Builder(progressDialog.getContext())
										.setMessage(resultOk ? R.string.message_removed : R.string.message_removed_got_error)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												MessageErrorDetailFragment.this.dismiss();
											}
										})
										.show();

							}
						}.executeThreaded();

						// The progress dialog is shown right after the background work is started.
						// It is dismissed in onPostExecute, which runs on the main thread.
						progressDialog.show();
					}
				})
				.create();
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateRemoveButton();
    }

    /**
     * Stores the message that the remove task will later act on. A null message leaves the views
     * empty but still counts as loaded.
     */
    protected void onMessageLoaded(Message message) {
        this.message = message;

        if(message != null) {
            txtMessageBody.setText(message.getBody());

            // Without a sender id the author falls back to the unknown-user string.
            if(message.getChatSenderId() != null) {
                txtAuthor.setText(message.getChatSenderId());
            } else {
                txtAuthor.setText(R.string.unknown_user);
            }

            // The pattern comes from a string resource. The creation time is taken as epoch
            // milliseconds, so 0 would show the start of 1970.
            SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_dd_MM_yyyy_HH_mm));
            txtCreated.setText(sdf.format(new Date(message.getCreationTime())));
        }

        messageLoadedCallbackInvoked = true;
        updateRemoveButton();
    }

    /**
     * Fills the blocking-error text from the loaded updates; a null or empty list leaves the text
     * unchanged.
     */
    protected void onMessageUpdatesLoaded(List<MessageUpdate> messageUpdates) {

        this.messageUpdates = messageUpdates;

        if(messageUpdates != null && messageUpdates.size() != 0) {
            // Only the first update with a blocking error in list order is shown; any later ones
            // are ignored.
            MessageUpdate blockingUpdate = null;
            for(MessageUpdate messageUpdate : messageUpdates) {
                if(messageUpdate.hasBlockingError()) {
                    blockingUpdate = messageUpdate;
                    break;
                }
            }

            if(blockingUpdate != null) {
                boolean hasBlockingReason = !TextUtils.isEmpty(blockingUpdate.getBlockingErrorReason());
                // A status code of 0 is treated as unknown. For example, reason "timeout" with
                // code 500 picks the format with both parts, while "timeout" with 0 picks the
                // reason-only format.
                boolean hasBlockingStatusCode = blockingUpdate.getBlockingErrorStatusCode() != 0;

                if(hasBlockingReason && hasBlockingStatusCode) {
                    txtBlockingError.setText(getString(R.string.blocking_error_known_with_status_code_known, blockingUpdate.getBlockingErrorReason(), blockingUpdate.getBlockingErrorStatusCode()));
                } else if(hasBlockingReason) {
                    txtBlockingError.setText(getString(R.string.blocking_error_known_with_status_code_unknown, blockingUpdate.getBlockingErrorReason()));
                } else if(hasBlockingStatusCode) {
                    txtBlockingError.setText(getString(R.string.blocking_error_unknown_with_status_code_known, blockingUpdate.getBlockingErrorStatusCode()));
                } else {
                    txtBlockingError.setText(getString(R.string.blocking_error_unknown_with_status_code_unknown));
                }
            } else {
                // Updates exist but none is blocking, so the fully-unknown text is shown.
                txtBlockingError.setText(getString(R.string.blocking_error_unknown_with_status_code_unknown));
            }
        }

        messageUpdatesLoadedCallbackInvoked = true;
        updateRemoveButton();
    }

    /**
     * Set by the two loaded handlers and never reset, so once both have run the remove button
     * stays enabled.
     */
    private boolean messageLoadedCallbackInvoked = false;
    private boolean messageUpdatesLoadedCallbackInvoked = false;

    /**
     * Enables the negative (remove) button only after both the message and its updates have been
     * delivered, so the task never starts before the message field has been set.
     */
    protected void updateRemoveButton() {
        L.v("messageLoadedCallbackInvoked={0}, messageUpdatesLoadedCallbackInvoked={1}", messageLoadedCallbackInvoked, messageUpdatesLoadedCallbackInvoked);
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(messageLoadedCallbackInvoked && messageUpdatesLoadedCallbackInvoked);
    }

    /**
     * Runs the removal off the main thread and returns a status code: 2000 done, 2002 database
     * error, 2003 no message.
     */
    protected static class RemoveMessageTask extends DBTask<Void, Void, Integer> {

        private Message message;
        private Dao<MessageUpdate, Long> updateDao;
        private Dao<Message, String> dao;
        /**
         * Decides which slot of the bus event carries the message id. It is true only when a
         * message is given whose uuid is null.
         */
        private boolean shouldRemoveMessage;


        public RemoveMessageTask(Context context, Message message) {
            super(context);
            this.message = message;
            // The DAOs are fetched in the constructor, which runs on the thread that creates the
            // task, before any background work starts.
            this.updateDao = DBHelper.getMessageUpdateDao(getDbHelper());
            this.dao = DBHelper.getMessageDao(getDbHelper());

            shouldRemoveMessage = message != null && message.getUuid() == null;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // A message that had not loaded yet or was not found ends the task with 2003 without
            // touching the database.
            if(message == null) {
                L.e("updateDao is null or localModelId is <= 0!");
                return 2003;
            }

            try {
                // Deletes every update row for this message uuid; deleting zero rows still counts
                // as success.
                DeleteBuilder<MessageUpdate, Long> deleteBuilder = updateDao.deleteBuilder();
                deleteBuilder.where().eq("uuid", message.getUuid());

                int deleted = deleteBuilder.delete();

                L.d("{0} updates deleted", deleted);

                // Counts rows that have this id and are still in state NEW, which is either 0 or 1
                // since the query also matches on the id.
                long count = dao.queryBuilder()
                                .where()
                                    .eq(ISynchronizable.Column.STATE, ISynchronizable.State.NEW)
                                .and()
                                    .idEq(message.getUuid())
                                .countOf();

                // Only a message still in NEW state is deleted itself; otherwise only its updates
                // were removed and the message row stays.
                if(count == 1L) {
                    L.d("Removing message! The message is still NEW, we assume that is was never created at the back-end");
                    dao.deleteById(message.getUuid());
                }
            } catch (SQLException e) {
                L.e(e, "Something went wrong while deleting updates");
                // Any database failure in either the update delete or the message delete returns
                // 2002. Rows already deleted before the failure stay deleted.
                return 2002;
            }

            return 2000;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The event always carries the result code; the id set goes in the second argument
            // when shouldRemoveMessage is true and in the fourth otherwise, and a missing message
            // sends no ids at all.
            if(message != null) {
                HashSet<String> ids = new HashSet<>(1);
                ids.add(message.getUuid());
                if(shouldRemoveMessage) {
                    BusProvider.getBus().post(new MessagesUpdatedEvent(result, ids, null, null));
                } else {
                    BusProvider.getBus().post(new MessagesUpdatedEvent(result, null, null, ids));
                }
            } else {
                BusProvider.getBus().post(new MessagesUpdatedEvent(result, null, null, null));
            }
        }
    }
}

/*
 * Shows the chat of the team picked in the MainViewModel as a list, sends typed text messages,
 * starts video chats, plays voice mails and marks missed calls or notifications as handled.
 * Picking a team sets teamId and restarts the message loader. Each local write goes through a
 * SaveMessageTask whose onPostExecute tells the loader its content changed and then calls refresh,
 * which queues a ChatSyncService run for that team. Voice mail bus events share one MediaPlayer,
 * and lastVoiceMailInteractionUuid tells the adapter which row's icon to switch. The bus and the
 * connectivity receiver are registered in onResume and unregistered in onPause, and the player is
 * released in onStop.
 */
package com.velrovia.teamup.ui.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.loader.MessageListLoader;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.database.task.DBTask;
import com.velrovia.teamup.database.task.SaveMessageTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.message.TeamChatMessage;
import com.velrovia.teamup.model.message.VideoChatMessage;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.velrovia.teamup.service.ChatSyncService;
import com.velrovia.teamup.ui.activity.UserDetailsActivity;
import com.velrovia.teamup.ui.viewmodel.MainViewModel;
import com.velrovia.teamup.ui.widget.CallEventTeamMessageView.StartVoiceMailPlayback;
import com.velrovia.teamup.ui.widget.CallEventTeamMessageView.StopVoiceMailPlayback;
import com.velrovia.teamup.ui.widget.CallEventTeamMessageView.ToggleMarkMissedCallAsHandled;
import com.velrovia.teamup.ui.widget.CallEventTeamMessageView.VoiceMailIconState;
import com.velrovia.teamup.ui.widget.MedidoNotificationMessageView;
import com.velrovia.teamup.ui.widget.MessageAdapter;
import com.velrovia.teamup.ui.widget.ModelListAdapter;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.util.ACL;
import com.velrovia.teamup.util.DialogDismissOnClickListener;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.NetworkConnectivityChangeReceiver;
import com.velrovia.teamup.util.PreferenceManager;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.squareup.otto.Subscribe;

import java.net.URI;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class MessagesListFragment
    extends ModelListFragment<Message, String>
    implements TeamUpTabPage, TeamUpTabPage.OnVideoChatRequestListener, NetworkConnectivityChangeReceiver.Listener
{
    /**
     * Loader id used by restartLoader, provideLoaderId and notifyLoaderContentChanged, so all
     * three reach the same loader; it must not clash with other loader ids in this fragment's
     * LoaderManager.
     */
    public static final int LOADER_ID_MESSAGES = 5;

    private TextView txtMessage;
    private String teamId;
    private String userId;
    /**
     * Null until the first playback and again after releaseMediaPlayer; every use checks for null
     * first, except playVoiceMail, which creates a new player before using it.
     */
    private MediaPlayer mediaPlayer  = null;
    /**
     * Uuid of the message whose voice mail icon last changed. The player listeners get no uuid of
     * their own, so they read this field when they fire and act on the latest value. It is reset
     * to null only by a stop event.
     */
    private String lastVoiceMailInteractionUuid;
    private Handler uiHandler;
    private NetworkConnectivityChangeReceiver networkConnectivityChangeReceiver;

    /**
     * The ordinal of each constant is both the context menu item id and its order, and
     * tryOrdinalOf maps an id back. Reordering or inserting constants changes the ids and the
     * order of the entries.
     */
    protected enum MessageContextMenu
    {
        COPY_TEXT(R.string.copy_text),
        RESEND(R.string.resend),
        VIEW_SENDER(R.string.view_sender),
        VIEW_ERROR(R.string.view_error);

        private int stringResId;

        MessageContextMenu(int stringResId)
        {
            this.stringResId = stringResId;
        }

        /**
         * Linear scan over the constants. Any id that is not an ordinal, such as 7 or an item id
         * from another menu, returns null, and onContextItemSelected then declines the item.
         */
        public static MessageContextMenu tryOrdinalOf(int ordinal)
        {
            for (MessageContextMenu type : MessageContextMenu.values())
            {
                if (type.ordinal() == ordinal)
                {
                    return type;
                }
            }

            return null;
        }

        public int getStringResId()
        {
            return stringResId;
        }

        public String getTitle(Context context)
        {
            return context.getString(stringResId);
        }

        /**
         * Passes senderName as the format argument of the string resource, so the VIEW_SENDER
         * title can include the sender.
         */
        public String getTitle(Context context, String senderName)
        {
            return context.getString(stringResId, senderName);
        }
    }

    /**
     * Fills the sort option lazily on first use. It reads the saved name under the "messages" key,
     * defaults to SEND_TIME, and stores the result through setCurrentSortOption, which persists it
     * only when it differs from the current value.
     */
    @Override
    public SortOption<Message> getCurrentSortOption()
    {
        SortOption<Message> currentSortOption = super.getCurrentSortOption();
        if (currentSortOption == null)
        {
            setCurrentSortOption(Message.Sort.tryValueOf(
                PreferenceManager.get(this).getSortPreference("messages", Message.Sort.SEND_TIME.name())));
            currentSortOption = super.getCurrentSortOption();
        }
        return currentSortOption;
    }

    @Override
    public void setCurrentSortOption(SortOption<Message> currentSortOption)
    {
        // equals is called on the argument, so the argument must not be null. The preference is
        // written only when the option changes, which avoids a write every time the same option is
        // set again.
        if (!currentSortOption.equals(super.getCurrentSortOption()))
        {
            PreferenceManager.get(this).setSortPreference("messages", currentSortOption.name());
        }
        super.setCurrentSortOption(currentSortOption);
    }

    @Override
    public List<FilterOption> getFilterOptions()
    {
        return null;
    }

    @Override
    public List<SortOption<Message>> getSortOptions()
    {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.messages_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        txtMessage = view.findViewById(R.id.edit_txt_message);

        ImageButton btnSend = view.findViewById(R.id.btn_send);

        btnSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage();
            }
        });

        // An empty list shows the "no messages" text instead.
        setEmptyText(R.string.no_messages_available);

        ListView listView = getListView();
        listView.setBackgroundResource(R.color.tu_albescent_white);
        listView.setDivider(null);
        // Stacking from the bottom with TRANSCRIPT_MODE_NORMAL keeps the newest messages at the
        // bottom, as in a chat. The list scrolls to new items only when the user is already at the
        // bottom.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // Without this call, a long press on a row would never reach onCreateContextMenu.
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Menus for views other than the list get only what the superclass adds.
        if (v.getId() != getListView().getId())
        {
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        Message message = getListAdapter().getItem(info.position);

        if (message != null)
        {
            // Only CHAT messages get entries. Any other type, or a null item at that position,
            // ends up with an empty menu from this fragment.
            if (Message.Type.CHAT.equals(message.getType()))
            {
                // The sender id serves as the sender name in the VIEW_SENDER title and as the user
                // id passed to UserDetailsActivity.
                String senderName = message.getChatSenderId();

                for (MessageContextMenu messageContextMenu : MessageContextMenu.values())
                {
                    switch (messageContextMenu)
                    {
                        case COPY_TEXT:
                        case RESEND:
                            menu.add(Menu.NONE, messageContextMenu.ordinal(), messageContextMenu.ordinal(),
                                     messageContextMenu.getTitle(getActivity()));
                            break;

                        case VIEW_ERROR:
                            // VIEW_ERROR is offered only while the message has blocking changes.
                            // onContextItemSelected checks the state again when the item is
                            // picked.
                            if (ISynchronizable.State.HAS_BLOCKING_CHANGES.equals(message.getState()))
                            {
                                menu.add(Menu.NONE, messageContextMenu.ordinal(), messageContextMenu.ordinal(),
                                         messageContextMenu.getTitle(getActivity()));
                            }
                            break;
                        case VIEW_SENDER:
                            // A message with no sender id gets no VIEW_SENDER entry, so
                            // UserDetailsActivity is never opened with a null id from this menu.
                            if (senderName != null)
                            {
                                menu.add(Menu.NONE, messageContextMenu.ordinal(), messageContextMenu.ordinal(),
                                         messageContextMenu.getTitle(getActivity(), senderName));
                            }
                            else
                            {
                                L.d("VIEW_SENDER menu item skipped, sender is null");
                            }
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected ModelListAdapter<Message> onCreateModelListAdapter(Context context)
    {
        // The adapter marks the logged-in user only when the application and its user id are both
        // available. Before login, no user id is set.
        MessageAdapter adapter = new MessageAdapter(context, Message.Sort.SEND_TIME);
        TeamUpApplication app = TeamUpApplication.get(this);
        if (app != null)
        {
            String userId = app.getLoggedInUserId();
            if (userId != null)
            {
                adapter.setLoggedInUserId(userId);
            }
        }
        return adapter;
    }

    @Override
    public MessageAdapter getListAdapter()
    {
        return (MessageAdapter)super.getListAdapter();
    }

    @Override
    public MessageListLoader onCreateLoader(int id, Bundle args)
    {
        // The loader captures teamId and the current sort, filter and search values when it is
        // created. A change of team takes effect only through the restartLoader call in the team
        // observer.
        return new MessageListLoader(
            getActivity(),
            teamId,
            getCurrentSortOption(),
            getCurrentFilterOption(),
            getCurrentSearchQuery());
    }

    /**
     * Plays the voice mail in the event. It records the row uuid, replaces any earlier player with
     * a new one and checks the URL syntax. It then sets the data source and prepares
     * asynchronously, and the prepared listener starts playback later. Finally it compares the
     * music stream volume with its maximum and warns when the volume is low.
     */
    public void playVoiceMail(StartVoiceMailPlayback event)
    {
        lastVoiceMailInteractionUuid = event.messageUuid;

        // reset anything that's still going on
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        createMediaPlayer();


        // validate uri first
        try
        {
            // URI.create checks only the syntax and throws IllegalArgumentException on a malformed
            // string. In that case the row goes back to IDLE, a crouton reports it, and the newly
            // created player stays unused until the next playback or onStop.
            URI.create(event.voiceMailUrl);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            BusProvider.getBus().post(new CroutonEvent(R.string.voice_mail_uri_invalid));
            getListAdapter().voiceMailInteraction(lastVoiceMailInteractionUuid, VoiceMailIconState.IDLE);
            return;
        }

        // reset puts the player in the idle state, which setDataSource requires.
        mediaPlayer.reset();
        try
        {
            mediaPlayer.setDataSource(event.voiceMailUrl);
            mediaPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            L.e(e, "Something went wrong setting the voice mail url as data source");
            e.printStackTrace();
        }

        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Example: volume 3 of 15 gives 20 percent, which triggers the warning, and 4 of 15 gives
        // about 26.7 percent, which does not. With a maximum of 0 the division yields NaN, but the
        // currentVolume == 0 test still posts the warning.
        float percentage = (float)currentVolume / (float)maxVolume * 100f;

        L.v("current volume: {0}, maxVolume: {1}, percentage: {2}", currentVolume, maxVolume, percentage);

        if (currentVolume == 0 || percentage <= 25)
        {
            BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.voice_mail_volume_too_low));
        }
    }

    /**
     * Creates the player and attaches listeners that map completion, preparation and errors onto
     * the adapter's icon state for lastVoiceMailInteractionUuid.
     */
    private void createMediaPlayer()
    {
        L.v("..");
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                L.v("completed!");
                getListAdapter().voiceMailInteraction(lastVoiceMailInteractionUuid, VoiceMailIconState.IDLE);
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // If preparation finishes after onPause, playback is not started. onPause has
                // already set the icon to IDLE, so nothing plays while the fragment is not
                // resumed.
                if (isResumed())
                {
                    L.v("prepared!");
                    mp.start();
                    getListAdapter().voiceMailInteraction(lastVoiceMailInteractionUuid, VoiceMailIconState.PLAYING);
                }
                else
                {
                    // no going on an adventure if we're paused
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                L.w("what: {0}, extra: {1}", what, extra);

                if (extra == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                {
                    releaseMediaPlayer();
                }

                // Returning false from an error listener makes MediaPlayer call the completion
                // listener too, which sets the row icon back to IDLE.
                return false;
            }
        });
    }

    /**
     * Calling it twice is fine: the null check makes the second call a no-op. Nulling the field
     * makes the later checks in onPause and the stop handler skip the released player.
     */
    private void releaseMediaPlayer()
    {
        if (mediaPlayer == null)
        {
            return;
        }

        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Asks for confirmation first. Only the positive button starts the video chat, and the
     * negative button just dismisses the dialog.
     */
    @Override
    public void onVideoChatRequest()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.video_chat)
            .setMessage(R.string.start_video_chat_explanation)
            .setPositiveButton(R.string.open_video_chat, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    startVideoChat();
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogDismissOnClickListener());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a video chat URI from a fresh random id and opens it in one fixed browser package.
     * Only when that activity starts does it save a VideoChatMessage for the team and then reload
     * and sync the list.
     */
    public void startVideoChat()
    {
        Uri uri = null;
        try
        {
            // Replacing each dash with '0' leaves a 36-character string of hex digits. For
            // example, "123e4567-e89b-..." becomes "123e45670e89b0...".
            String uuid = UUID.randomUUID().toString().replace('-', '0');
            uri = TeamUpApplication.get(this).buildVideoChatUri(uuid);
            L.v("video chat uri: " + uri.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.video_chat_no_valid_uri_in_config, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Restricting the intent to one package means startActivity throws
        // ActivityNotFoundException when that browser is not installed. The catch below then
        // offers its store page.
        intent.setPackage("com.android.chrome");

        try
        {
            startActivity(intent);

            // This sits after startActivity in the same try block, so a video chat message is
            // recorded only when the browser actually opened.
            VideoChatMessage videoChatMessage = new VideoChatMessage(TeamUpApplication.get(this).getLoggedInUserId(),
                uri, teamId);
            SaveMessageTask saveMessageTask = new SaveMessageTask(this.getContext(), Operation.CREATE,
                videoChatMessage)
            {
                @Override
                protected void onPostExecute(Integer result)
                {
                    super.onPostExecute(result);

                    notifyLoaderContentChanged();
                    refresh();
                }
            };
            saveMessageTask.executeThreaded();
        }
        catch (ActivityNotFoundException e)
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.video_chat_not_started)
                .setMessage(R.string.video_chat_not_started_explanation)
                .setPositiveButton(R.string.open_in_play_store, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Opens the browser's store page. If no app can open it, a toast appears,
                        // and the dialog is dismissed either way.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try
                        {
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(getActivity(), R.string.could_not_find_play_store, Toast.LENGTH_LONG)
                                .show();
                        }
                        dialog.dismiss();
                    }
                });
            builder.show();
        }
    }

    /**
     * When the page becomes visible, a chat sync starts. When it is hidden while its view is still
     * shown, the keyboard for the message field is closed. isVisible is true only once the view
     * exists, so txtMessage is set by then.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        L.v("Called isVisibleToUser={0}", isVisibleToUser);

        if (isVisibleToUser)
        {
            refresh();
        }
        else if (isVisible())
        {
            InputMethodManager inputMethodMgr = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodMgr.hideSoftInputFromWindow(txtMessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context item selections are offered to each fragment until one returns true. Declining
        // when this page is not the one the user sees lets the page that built the menu handle the
        // item.
        if (!getUserVisibleHint())
        {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // An item id that is not one of this enum's ordinals returns null here, and the method
        // returns false.
        MessageContextMenu messageContextMenu = MessageContextMenu.tryOrdinalOf(item.getItemId());
        Message message = getListAdapter().getItem(info.position);

        if (messageContextMenu == null)
        {
            L.d("Got null for context menu entry for menu item %s", item);
            return false;
        }
        else if (message == null)
        {
            L.d("Message is null");
            return false;
        }

        switch (messageContextMenu)
        {
            case COPY_TEXT:
                Utils.copyTextToClipboard(getActivity(), message.getBody());
                Toast.makeText(getActivity(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                return true;
            case RESEND:
                // Clearing the refusal lets the chat sync send the queued update again.
                try
                {
                    // Updates every queued MessageUpdate row with this message's uuid, with
                    // SelectArg binding the uuid as a query parameter. A SQLException is only
                    // logged, and the loader is still poked and a sync still queued.
                    UpdateBuilder<MessageUpdate, Long> resend = DBHelper.getMessageUpdateDao(TeamUpApplication.get(this).getDbHelper()).updateBuilder();
                    resend.updateColumnValue(MessageUpdate.Column.BLOCKING_ERROR_HTTP_STATUS_CODE, 0);
                    resend.updateColumnValue(MessageUpdate.Column.BLOCKING_ERROR_REASON, null);
                    resend.where().eq(MessageUpdate.Column.UUID, new SelectArg(message.getUuid()));
                    resend.update();
                }
                catch (SQLException e)
                {
                    L.e(e, "Could not clear the refusal of message {0}", message.getUuid());
                }
                notifyLoaderContentChanged();
                refresh();
                return true;
            case VIEW_ERROR:
                // The state is read again at selection time, so the error dialog opens only while
                // the message still has blocking changes.
                if (ISynchronizable.State.HAS_BLOCKING_CHANGES.equals(message.getState()))
                {
                    MessageErrorDetailFragment.newInstance(message)
                        .show(getChildFragmentManager(), "MessageErrorDetailsDialogFragment");
                    return true;
                }
                return false;
            case VIEW_SENDER:
                Intent userIntent = new Intent(getActivity(), UserDetailsActivity.class);
                // The chat sender id is passed as the local user id, together with the team, so
                // the details screen can show the sender within this team.
                userIntent.putExtra("user_local_id", message.getChatSenderId());
                userIntent.putExtra(UserDetailsActivity.EXTRA_TEAM_ID, teamId);
                startActivity(userIntent);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The video chat item can only be visible when the ACL allows it (see
        // onCreateOptionsMenu), so this is reached only in that case.
        if (item.getItemId() == R.id.menu_btn_video)
        {
            onVideoChatRequest();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu would not run and the video chat button would
        // never appear.
        setHasOptionsMenu(true);

        uiHandler = new Handler(Looper.getMainLooper());

        // The receiver is created once here but only listens between onResume and onPause.
        networkConnectivityChangeReceiver = new NetworkConnectivityChangeReceiver(getActivity(), this, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // ViewModelProviders.of(this) scopes the view model to this fragment rather than to its
        // activity.
        MainViewModel mainViewModel = ViewModelProviders.of(this).get(MainViewModel.class);

        mainViewModel.getSelectedTeam().observe(this, team ->
        {
            // Compares against the TEAM_EMPTY sentinel by reference. For the sentinel, teamId
            // becomes null, so refresh skips the sync and the loader is not restarted.
            if (team != MainViewModel.TEAM_EMPTY)
            {
                teamId = team.getUuid();

                // restartLoader discards the current loader and calls onCreateLoader again, which
                // picks up the new teamId.
                LoaderManager.getInstance(this).restartLoader(LOADER_ID_MESSAGES, null, this);
            }
            else
            {
                teamId = null;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.frag_chat, menu);

        MenuItem videoChatItem = menu.findItem(R.id.menu_btn_video);
        if (videoChatItem != null)
        {
            // The item stays hidden unless the application and its ACL both exist and the ACL
            // allows video chat.
            boolean visible = false;
            TeamUpApplication app = TeamUpApplication.get(this);
            if (app != null)
            {
                ACL acl = app.getAcl();
                if (acl != null)
                {
                    visible = acl.videoChat();
                }
                else
                {
                    L.d("App.getAcl() is null, set video chat menu item visibility to false");
                }
            }
            else
            {
                L.d("app is null, set video chat menu item visibility to false");
            }

            videoChatItem.setVisible(visible);
        }
        else
        {
            L.d("Could not find video chat menu item, set visibility to false");
        }
    }

    @Override
    public void onResume()
    {
        L.d("onResume");
        super.onResume();

        // The @Subscribe handlers receive bus events only between this registration and the
        // matching unregister in onPause.
        BusProvider.getBus().register(this);
        networkConnectivityChangeReceiver.register(getActivity());

        // Each resume queues a chat sync for the current team, or does nothing while no team is
        // set.
        refresh();
    }

    @Override
    public void onPause()
    {
        L.d("onPause");

        super.onPause();

        networkConnectivityChangeReceiver.unregister(getActivity());


        BusProvider.getBus().unregister(this);

        // pause media player
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
        }
        getListAdapter().voiceMailInteraction(lastVoiceMailInteractionUuid, VoiceMailIconState.IDLE);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // After this, mediaPlayer is null, and the next voice mail creates a new player in
        // playVoiceMail.
        releaseMediaPlayer();
    }

    @Override
    public void onRefresh()
    {
        onRefreshRequest();
    }

    private void sendMessage()
    {
        // Text that is empty after trimming, such as only spaces, is not sent, and the field keeps
        // its content.
        String body = txtMessage.getText().toString().trim();
        if (body.isEmpty())
        {
            L.i("no text entered, not sending a message");
        }
        else
        {
            String senderId = ((TeamUpApplication)getActivity().getApplication()).getLoggedInUserId();
            // Each message gets a fresh random uuid. Both timestamps are set to the current time
            // when the message is created.
            Message message = new TeamChatMessage(
                UUID.randomUUID().toString(),
                senderId,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                null,
                body,
                teamId);

            // The message is marked NEW before it is saved.
            message.setState(ISynchronizable.State.NEW);

            SaveMessageTask saveTask = new SaveMessageTask(getActivity(), Operation.CREATE, message)
            {
                @Override
                protected void onPostExecute(Integer result)
                {
                    super.onPostExecute(result);

                    // trigger a content change on the loader so it reloads the data
                    notifyLoaderContentChanged();

                    refresh();
                }
            };

            saveTask.executeThreaded();

            // The field is cleared right away, without waiting for the background save to finish.
            txtMessage.setText("");
        }
    }

    /**
     * Alerts the loader that the content behind the cursor has changed. The loader will do a background query and
     * deliver results whenever there was a change. This method is threadsafe and simply skips the request when the
     * loader or activity is gone.
     */
    private void notifyLoaderContentChanged()
    {
        if (getActivity() == null)
        {
            return;
        }

        // Posted to the UI thread so the LoaderManager is used from the main thread, whichever
        // thread the task's callback runs on.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Loader loader = LoaderManager.getInstance(MessagesListFragment.this).getLoader(MessagesListFragment.LOADER_ID_MESSAGES);
                if (loader != null)
                {
                    // this will do a background query and deliver results whenever there was a change
                    if (loader.isStarted())
                    {
                        L.d("Calling onContentChanged()");
                        loader.onContentChanged();
                    }
                    else
                    {
                        L.d("Could not call onContentChanged on MessageListLoader, loader not started");
                    }
                }
                else
                {
                    L.d("Could not call onContentChanged on MessageListLoader, loader null");
                }
            }
        });
    }

    @Override
    public void refresh()
    {
        L.v("called");

        // No team selected means there is no chat to sync, so nothing is queued.
        if (teamId == null)
        {
            L.d("Aborting chat sync");
            return;
        }

        ChatSyncService.enqueueWork(getContext(), teamId);
    }

    @Subscribe
    public void onStartVoiceMailPlaybackEvent(StartVoiceMailPlayback event)
    {
        L.v("event: {0}", event);

        // reset if there was something going on already
        if (lastVoiceMailInteractionUuid != null)
        {
            getListAdapter().voiceMailInteraction(lastVoiceMailInteractionUuid, VoiceMailIconState.IDLE);
        }

        // set state to loading
        getListAdapter().voiceMailInteraction(event.messageUuid, VoiceMailIconState.LOADING);

        playVoiceMail(event);
    }

    @Subscribe
    public void onStopVoiceMailPlaybackEvent(StopVoiceMailPlayback event)
    {
        L.v("event: {0}", event);
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            // Reset returns the player to its idle state, so it can take a new data source, and
            // ends a prepare still going on, whose prepared listener would start playback.
            mediaPlayer.reset();
        }
        // The icon of the row that was last touched goes back to IDLE before the uuid is cleared.
        // After that, a late listener callback acts on a null uuid.
        getListAdapter().voiceMailInteraction(lastVoiceMailInteractionUuid, VoiceMailIconState.IDLE);
        lastVoiceMailInteractionUuid = null;
    }

    @Override
    int provideLoaderId()
    {
        return LOADER_ID_MESSAGES;
    }

    @Subscribe
    public void onToggleMarkMissedCallAsHandled(ToggleMarkMissedCallAsHandled event)
    {
        L.v("event: {0}", event);

        // Setting the flag stores the logged-in user id, and clearing it stores null. The value is
        // saved as "user:" plus the id, for example "user:42", or just "user:" when cleared.
        String markedAsHandled = event.markedAsHandled ? TeamUpApplication.get(this).getLoggedInUserId() : null;
        String markedAsHandledPretty = markedAsHandled != null ? "user:" + markedAsHandled : "user:";

        // Saves that value in the message's "updating_marked_as_handled" field. When the save
        // finishes, the list reloads and a sync is queued.
        SaveMessageTask task = new SaveMessageTask(getActivity(),
            event.messageId,
            teamId,
            "updating_marked_as_handled",
            markedAsHandledPretty)
        {
            @Override
            protected void onPostExecute(Integer result)
            {
                super.onPostExecute(result);

                notifyLoaderContentChanged();
                refresh();
            }
        };

        task.execute();
    }

    @Subscribe
    public void onToggleMarkNotificationAsHandled(MedidoNotificationMessageView.ToggleMarkAsHandled event)
    {
        L.v("event: {0}", event);

        // Unlike missed calls, the raw user id or null is saved under "handled_by", with no
        // "user:" prefix.
        String markedAsHandled = event.getMarkHandledForLoggedInUser() ? TeamUpApplication.get(this).getLoggedInUserId() : null;

        SaveMessageTask task = new SaveMessageTask(getActivity(),
            event.getMessageId(),
            teamId,
            "handled_by",
            markedAsHandled)
        {
            @Override
            protected void onPostExecute(Integer result)
            {
                super.onPostExecute(result);

                notifyLoaderContentChanged();
                refresh();
            }
        };

        task.execute();
    }

    @Override
    public void onLoadFinished(Loader<List<Message>> loader, List<Message> data)
    {
        // Only delegates to the superclass, which fills the adapter with the loaded messages.
        super.onLoadFinished(loader, data);
    }

    /**
     * Background task that sets read to true on messages and then cancels a notification.
     */
    class MarkAllAsReadTask extends DBTask<Void, Void, Void>
    {
        public MarkAllAsReadTask(Context context)
        {
            super(context);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            L.v("Start to mark all unread messages as read");

            try
            {
                DBHelper helper = getDbHelper();

                Dao<Message, String> messageDao = DBHelper.getMessageDao(helper);
                UpdateBuilder<Message, String> builder = messageDao.updateBuilder();

                // The update has no where clause, so it sets read to true on every row of the
                // message table, whether it was read or not.
                builder.updateColumnValue("read", true);

                builder.update();
            }
            catch (SQLException e)
            {
                L.e(e, "Could not set all unread messages to read");
            }

            L.v("Done!");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // The task can finish after the fragment is detached, when getActivity would return
            // null, so it stops here.
            if (!isAdded())
            {
                return;
            }

            NotificationManager notificationMgr = (NotificationManager)getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE);

            // Only the notification posted with id 0 is cancelled. Any others stay visible.
            notificationMgr.cancel(0);
        }
    }

    @Override
    public void onConnectivityChange(boolean connected)
    {

    }
}

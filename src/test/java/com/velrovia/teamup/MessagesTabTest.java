/*
 * Tests the Messages tab end to end against the test back end. Other users store messages there
 * over HTTP; the app pulls them in through ChatSyncService work that the tests run themselves; and
 * the results are checked in the tab's adapter and row views. Work the app enqueues collects in
 * ShadowJobQueue.work, which is cleared before each test and drained by runChatSyncs, which also
 * returns the team each run was for. Tests that build MainActivity keep it in the shared field
 * main. Helpers open the last pager page, find a message's row by uuid, and open or pick from its
 * long-press menu. Local changes not yet synced are counted in the message-update table.
 */
package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.task.SaveMessageTask;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.message.MedidoNotificationTeamMessage;
import com.velrovia.teamup.model.message.NewReportMessage;
import com.velrovia.teamup.service.ChatSyncService;
import com.velrovia.teamup.service.FCMIntentService;
import com.velrovia.teamup.ui.activity.ClientDetailsActivity;
import com.velrovia.teamup.ui.activity.MainActivity;
import com.velrovia.teamup.ui.activity.UserDetailsActivity;
import com.velrovia.teamup.ui.fragment.MessagesListFragment;
import com.velrovia.teamup.ui.widget.CallEventTeamMessageView;
import com.velrovia.teamup.ui.widget.ForwardedSmsMessageView;
import com.velrovia.teamup.ui.widget.LeftChatBalloonView;
import com.velrovia.teamup.ui.widget.MedidoNotificationMessageView;
import com.velrovia.teamup.ui.widget.MessageAdapter;
import com.velrovia.teamup.ui.widget.NewReportMessageView;
import com.velrovia.teamup.ui.widget.RightChatBalloonView;
import com.velrovia.teamup.ui.widget.VideoChatMessageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Messages tab: the team chat, its message menu, call events, alarms, new-report and video
 * chat messages, and the push that announces a message. Messages from elsewhere are sent to the
 * back-end stand-in over HTTP as another user; the chat syncs the app enqueues are run as the host
 * runs them.
 */
public class MessagesTabTest extends TeamUpTestCase {

    @Before
    public void emptyJobQueue() {
        // The job queue is a static list, so work left by an earlier test would otherwise be run,
        // and counted, by this test's runChatSyncs.
        ShadowJobQueue.work.clear();
    }

    /**
     * Runs the chat syncs enqueued so far, one after another as the host runs a JobIntentService's
     * work, and lets the main thread take their results.
     */
    private List<String> runChatSyncs() throws Exception {
        // onHandleWork is not public, so it is reached by reflection and called directly on one
        // created service. This skips the scheduling JobIntentService would otherwise do.
        ChatSyncService service = Robolectric.buildService(ChatSyncService.class).create().get();
        Method onHandleWork = ChatSyncService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        List<String> teams = new ArrayList<>();
        // The list is rechecked on each pass, so work enqueued while a sync runs is run too.
        // Taking from index 0 keeps the order in which it was enqueued.
        while (!ShadowJobQueue.work.isEmpty()) {
            Intent intent = ShadowJobQueue.work.remove(0);
            // The team id is recorded before the run. For example, one enqueue for team-noord
            // makes the method return [team-noord], which tests compare to prove exactly one sync
            // ran and for which team.
            teams.add(intent.getStringExtra(ChatSyncService.TEAM_ID));
            onHandleWork.invoke(service, intent);
        }
        // Results the syncs post to the main looper reach the adapter only when the looper idles,
        // so they appear before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return teams;
    }

    /**
     * Assigned by each test that builds MainActivity. actionBarMenu, openMessagesTab and the
     * menu-string lookups read it, so they only work after that assignment.
     */
    private ActivityController<MainActivity> main;

    /**
     * Logs in, opens the main screen on team-noord and its Messages tab and waits for the team's
     * five messages.
     */
    private MessagesListFragment messagesTabAfterLogin(String user, String password) throws Exception {
        Intent mainIntent = login(user, password);
        // Selecting team-noord before the activity is built makes the main screen open on it. That
        // team's five stored messages are the baseline the tests count up from.
        app.setSelectedTeam("team-noord");
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        MessagesListFragment tab = openMessagesTab();
        waitFor("the team's messages", () -> tab.getListAdapter().getCount() == 5);
        return tab;
    }

    private Menu actionBarMenu() {
        // The support toolbar's own menu is used so that performIdentifierAction runs the
        // activity's handler for that item id.
        return ((Toolbar) main.get().findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Opens the main screen's Messages tab (the last tab), as the user does. */
    private MessagesListFragment openMessagesTab() {
        ViewPager pager = main.get().findViewById(R.id.activity_main_viewpager);
        // The Messages tab is the last page, at index count − 1. Passing false skips the scroll
        // animation, and idling lets the pager create and resume the fragment before the fragments
        // are searched.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessagesListFragment) {
                return (MessagesListFragment) fragment;
            }
        }
        // A missing fragment fails here with a clear message rather than as a null later.
        throw new AssertionError("no Messages tab");
    }

    /** Sends a request to the stand-in as another user does from another device. */
    private void sendFromElsewhere(String user, String password, String method, String path, JsonObject body) throws Exception {
        // The back end's login expects the password's SHA-256 digest as lowercase hex, two digits
        // per byte: 32 bytes give 64 characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        // Logging in separately gives that user's own session id. Sending it in X-SESSION_ID makes
        // the back end attribute the request to that user and not to the account the app is logged
        // in with.
        HttpURLConnection login = (HttpURLConnection) new URL(backend.getUrl() + "/login?uuid=" + user + "&pass=" + hex).openConnection();
        String session = JsonParser.parseReader(new InputStreamReader(login.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("X-SESSION_ID").getAsString();
        HttpURLConnection request = (HttpURLConnection) new URL(backend.getUrl() + path).openConnection();
        request.setRequestMethod(method);
        // Needed before getOutputStream so the JSON body can be written with the POST or PUT.
        request.setDoOutput(true);
        request.setRequestProperty("X-SESSION_ID", session);
        request.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = request.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails at once, so a refused setup request shows up here and
        // not as a missing message later.
        assertEquals(200, request.getResponseCode());
    }

    private void postFromElsewhere(String user, String password, String teamId, JsonObject message) throws Exception {
        // Team messages are posted to /team/teamMessage/ followed by the team id. Changes to an
        // existing message use the PUT path shown in a later test.
        sendFromElsewhere(user, password, "POST", "/team/teamMessage/" + teamId, message);
    }

    private static JsonObject chat(String body, long sendTime) {
        JsonObject message = new JsonObject();
        // A fresh random uuid per call keeps two chats with the same text distinct. The sendTime
        // decides their order in the list and whether a sync's time window includes them.
        message.addProperty("uuid", UUID.randomUUID().toString());
        message.addProperty("type", "CHAT");
        message.addProperty("body", body);
        message.addProperty("sendTime", sendTime);
        return message;
    }

    /** The row of a message, scrolled into view. */
    private static View rowOf(MessagesListFragment tab, String uuid) {
        ListView list = tab.getListView();
        for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
            if (uuid.equals(tab.getListAdapter().getItem(i).getUuid())) {
                // A ListView holds views only for visible rows, so setSelection scrolls the row in
                // and idling lays it out. The child index is the adapter position minus the first
                // visible one: position 5 with row 2 first visible is child 3.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // No adapter item has this uuid, for example because the message was never synced in.
        throw new AssertionError("no row for " + uuid);
    }

    /** Long-presses a message and returns the titles of its context menu. */
    private static List<String> contextMenuOf(MessagesListFragment tab, String uuid) {
        View row = rowOf(tab, uuid);
        // Returns true only if a menu was shown. Robolectric shows the context menu as an
        // AlertDialog, which is read back as the latest one.
        assertTrue(tab.getListView().showContextMenuForChild(row));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private static void chooseFromContextMenu(String title) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                // The shadow's clickOnItem runs the menu's item handler, and idling lets any work
                // it posts finish before the caller checks.
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private long pendingUpdates() {
        try {
            // The checked SQLException is wrapped so that this count can be used inside waitFor
            // lambdas, which cannot throw it.
            return DBHelper.getMessageUpdateDao(app.getDbHelper()).countOf();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps a view in a message's row, then runs the chat sync that the change starts. */
    private void tapAndSync(MessagesListFragment tab, String uuid, int viewId) throws Exception {
        rowOf(tab, uuid).findViewById(viewId).performClick();
        // The tap stores the change and enqueues a chat sync. Waiting until the queue is non-empty
        // ensures runChatSyncs has that work to run.
        waitFor("the change stored", () -> !ShadowJobQueue.work.isEmpty());
        runChatSyncs();
    }

    private static String textIn(MessagesListFragment tab, String uuid, int viewId) {
        return ((TextView) rowOf(tab, uuid).findViewById(viewId)).getText().toString();
    }

    @Test
    public void teamChatShowsNewestAtTheBottomWithSenderNamesAndFetchesNewOnesWhenTheTabShows() throws Exception {
        startBackend();
        MessagesListFragment tab = messagesTabAfterLogin("anna.devries", "anna-welkom");
        // Posted after the tab has loaded, so this message can reach the app only through the chat
        // sync that showing the tab enqueued.
        postFromElsewhere("bram.jansen", "bram-welkom", "team-noord", chat("Zijn er nog handschoenen?", System.currentTimeMillis()));

        // Showing the tab started the chat sync of the selected team.
        assertEquals(Collections.singletonList("team-noord"), runChatSyncs());
        waitFor("the message from elsewhere", () -> tab.getListAdapter().getCount() == 6);
        // The list is ordered by send time with the oldest first: position 1 is the second stored
        // message and position 5 the new one. The sender's full name is resolved from the id the
        // back end stored.
        assertEquals("Goedemorgen team, de planning staat klaar.", tab.getListAdapter().getItem(1).getBody());
        assertEquals("Zijn er nog handschoenen?", tab.getListAdapter().getItem(5).getBody());
        assertEquals("Bram Jansen", tab.getListAdapter().getItem(5).getChatSenderFullName());

        // The refresh action syncs everything, the team's messages among it.
        postFromElsewhere("bram.jansen", "bram-welkom", "team-noord", chat("Gevonden, dank je.", System.currentTimeMillis()));
        // The refresh item starts a SYNC_ALL service rather than a chat sync. Running it brings
        // the count to 7, with the newest message last.
        actionBarMenu().performIdentifierAction(R.id.menu_btn_refresh, 0);
        runService(nextSync());
        waitFor("the refresh", () -> tab.getListAdapter().getCount() == 7);
        assertEquals("Gevonden, dank je.", tab.getListAdapter().getItem(6).getBody());
    }

    @Test
    public void sentMessageShowsAtOnceAndIsMarkedSentOnceTheChatSyncPostedIt() throws Exception {
        startBackend();
        MessagesListFragment tab = messagesTabAfterLogin("dirk.bakker", "dirk-welkom");
        // Drains the sync enqueued when the tab opened, so the later runChatSyncs covers only the
        // sent message.
        runChatSyncs();
        EditText field = tab.getView().findViewById(R.id.edit_txt_message);

        // Text of spaces only must not be sent: no pending update row may appear.
        field.setText("  ");
        tab.getView().findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pendingUpdates());

        field.setText("Ik ben er om tien uur.");
        tab.getView().findViewById(R.id.btn_send).performClick();
        // The field is cleared as soon as send is pressed, before any sync.
        assertEquals("", field.getText().toString());
        waitFor("the sent message", () -> tab.getListAdapter().getCount() == 6);
        Message sent = tab.getListAdapter().getItem(5);
        assertEquals("Ik ben er om tien uur.", sent.getBody());
        // The message shows straight away but stays HAS_UN_SYNCED_CHANGES until a chat sync has
        // posted it.
        assertEquals(ISynchronizable.State.HAS_UN_SYNCED_CHANGES, sent.getState());

        assertEquals(Collections.singletonList("team-noord"), runChatSyncs());
        // The back end holds the message under the same uuid, with the logged-in account as
        // sender.
        assertEquals("Ik ben er om tien uur.", backend.getMessage(sent.getUuid()).get("body").getAsString());
        assertEquals("dirk.bakker", backend.getMessage(sent.getUuid()).get("senderUuid").getAsString());
        waitFor("the message marked sent", () -> tab.getListAdapter().getCount() == 6
                && tab.getListAdapter().getItem(5).getState() == ISynchronizable.State.UP_TO_DATE);
        // UP_TO_DATE is checked both in the adapter and in the stored row, so the sync's result
        // was saved as well as shown.
        assertEquals(ISynchronizable.State.UP_TO_DATE, DBHelper.getMessageDao(app.getDbHelper()).queryForId(sent.getUuid()).getState());
    }

    @Test
    public void messageMenuCopiesTheTextAndOpensTheSender() throws Exception {
        startBackend();
        MessagesListFragment tab = messagesTabAfterLogin("anna.devries", "anna-welkom");

        // For another user's message the menu offers copy, resend and view sender, in this order,
        // with the sender's id in the last title.
        assertEquals(Arrays.asList(main.get().getString(R.string.copy_text), main.get().getString(R.string.resend),
                main.get().getString(R.string.view_sender, "bram.jansen")), contextMenuOf(tab, "msg-noord-2"));
        chooseFromContextMenu(main.get().getString(R.string.copy_text));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the message body as the first item of the primary clip.
        assertEquals("Ik neem de ronde van vanochtend.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Choosing an item closed the menu, so it is opened again before the next choice.
        contextMenuOf(tab, "msg-noord-2");
        chooseFromContextMenu(main.get().getString(R.string.view_sender, "bram.jansen"));
        Intent sender = shadowOf(main.get()).getNextStartedActivity();
        // View sender opens the member details with the sender's id and the message's team, the
        // extras that screen reads.
        assertEquals(UserDetailsActivity.class.getName(), sender.getComponent().getClassName());
        assertEquals("bram.jansen", sender.getStringExtra(UserDetailsActivity.EXTRA_USER_LOCAL_ID));
        assertEquals("team-noord", sender.getStringExtra(UserDetailsActivity.EXTRA_TEAM_ID));
    }

    @Test
    public void refusedMessageOffersItsErrorOnceWhichShowsTheReasonAndRemovesIt() throws Exception {
        startBackend();
        MessagesListFragment tab = messagesTabAfterLogin("dirk.bakker", "dirk-welkom");
        runChatSyncs();
        // Removed after the open-tab sync, so the back end refuses the next post for this team.
        backend.removeFromTeam("dirk.bakker", "team-noord");

        EditText field = tab.getView().findViewById(R.id.edit_txt_message);
        field.setText("Wie heeft de sleutel?");
        tab.getView().findViewById(R.id.btn_send).performClick();
        waitFor("the sent message", () -> tab.getListAdapter().getCount() == 6);
        String uuid = tab.getListAdapter().getItem(5).getUuid();
        runChatSyncs();
        // A refused message stays in the list as HAS_BLOCKING_CHANGES, and the back end keeps no
        // copy.
        waitFor("the refusal", () -> tab.getListAdapter().getItem(5).getState() == ISynchronizable.State.HAS_BLOCKING_CHANGES);
        assertNull(backend.getMessage(uuid));

        // Compared with an accepted message's menu, the refused one gains a view-error entry at
        // the end.
        assertEquals(Arrays.asList(main.get().getString(R.string.copy_text), main.get().getString(R.string.resend),
                main.get().getString(R.string.view_sender, "dirk.bakker"), main.get().getString(R.string.view_error)),
                contextMenuOf(tab, uuid));
        // Sent again, it waits for the chat sync that this queues, which the back end refuses again.
        chooseFromContextMenu(main.get().getString(R.string.resend));
        // Resend clears the blocking state back to HAS_UN_SYNCED_CHANGES and queues one more chat
        // sync for the team.
        waitFor("the refusal cleared", () -> tab.getListAdapter().getItem(5).getState() == ISynchronizable.State.HAS_UN_SYNCED_CHANGES);
        assertEquals(Collections.singletonList("team-noord"), runChatSyncs());
        waitFor("the refusal", () -> tab.getListAdapter().getItem(5).getState() == ISynchronizable.State.HAS_BLOCKING_CHANGES);
        contextMenuOf(tab, uuid);
        chooseFromContextMenu(main.get().getString(R.string.view_error));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        TextView reason = error.findViewById(R.id.txt_blocking_error_reason);
        waitFor("the reason", () -> reason.getText().toString().contains("team not found: team-noord"));
        // The reason is the back end's response body together with its 404 status, formatted
        // through the string resource.
        assertEquals(main.get().getString(R.string.blocking_error_known_with_status_code_known,
                "{\"error\":\"team not found: team-noord\"}", 404), reason.getText().toString());

        // The negative button removes the message: the row, the stored message and its pending
        // update all go.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the removal", () -> tab.getListAdapter().getCount() == 5);
        assertNull(DBHelper.getMessageDao(app.getDbHelper()).queryForId(uuid));
        assertEquals(0, pendingUpdates());
        // A progress dialog shows while the message is removed. Waiting until the latest dialog is
        // no longer one lets the result dialog be read.
        waitFor("the result", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(main.get().getString(R.string.message_removed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void missedCallIsMarkedHandledAndUnhandledOnTheBackend() throws Exception {
        startBackend();
        MessagesListFragment tab = messagesTabAfterLogin("anna.devries", "anna-welkom");
        runChatSyncs();
        // The first sync leaves the missed call handled by nobody.
        assertEquals(main.get().getString(R.string.handled_by_nobody), textIn(tab, "msg-noord-3", R.id.text_handled_by));

        // The first tap marks the call handled: the back end stores the logged-in account as
        // callee and changes the event to ANSWERED.
        tapAndSync(tab, "msg-noord-3", R.id.img_mark_as_handled);
        assertEquals("anna.devries", backend.getMessage("msg-noord-3").get("calleeId").getAsString());
        assertEquals("ANSWERED", backend.getMessage("msg-noord-3").get("eventType").getAsString());
        // A call event shows the handler's account id, whereas the alarm test below expects a full
        // name.
        waitFor("handled shown", () -> textIn(tab, "msg-noord-3", R.id.text_handled_by)
                .equals(main.get().getString(R.string.handled_by_username, "anna.devries")));
        // Nothing is loading any more.
        assertEquals(View.GONE, rowOf(tab, "msg-noord-3").findViewById(R.id.progress_mark_as_handled).getVisibility());

        // A second tap by the same account undoes the mark: the callee becomes JSON null and the
        // event goes back to MISSED.
        tapAndSync(tab, "msg-noord-3", R.id.img_mark_as_handled);
        assertTrue(backend.getMessage("msg-noord-3").get("calleeId").isJsonNull());
        assertEquals("MISSED", backend.getMessage("msg-noord-3").get("eventType").getAsString());
        waitFor("unhandled shown", () -> textIn(tab, "msg-noord-3", R.id.text_handled_by)
                .equals(main.get().getString(R.string.handled_by_nobody)));
    }

    @Test
    public void voicemailOfAMissedCallPlaysAndStops() throws Exception {
        startBackend();
        MessagesListFragment tab = messagesTabAfterLogin("anna.devries", "anna-welkom");
        String url = "https://voicemail.example/team-noord/msg-noord-3.mp3";
        // Robolectric's media player needs info registered for a data source before it can play
        // it. Here the voicemail is 20 000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(20_000, 0));

        rowOf(tab, "msg-noord-3").findViewById(R.id.img_voice_mail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is fetched again because the list may rebuild its view once the playing state
        // changes.
        ImageView button = rowOf(tab, "msg-noord-3").findViewById(R.id.img_voice_mail);
        // While the voicemail plays, the button shows the stop icon; the second click turns it
        // back to play.
        assertEquals(R.drawable.ic_stop_voicemail, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        button = rowOf(tab, "msg-noord-3").findViewById(R.id.img_voice_mail);
        assertEquals(R.drawable.ic_play_voicemail, shadowOf(button.getDrawable()).getCreatedFromResId());

        // A voicemail address that is not a URI is not played; its icon goes back to play.
        JsonObject call = new JsonObject();
        call.addProperty("uuid", "call-bad-voicemail");
        call.addProperty("type", "CALL_EVENT");
        call.addProperty("eventType", "MISSED");
        // The space in the path makes this address an invalid URI.
        call.addProperty("voicemailUrl", "https://voicemail.example/geen uri.mp3");
        call.addProperty("sendTime", System.currentTimeMillis());
        postFromElsewhere("bram.jansen", "bram-welkom", "team-noord", call);
        runChatSyncs();
        waitFor("the call", () -> tab.getListAdapter().getCount() == 6);
        rowOf(tab, "call-bad-voicemail").findViewById(R.id.img_voice_mail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The voicemail button stays visible after a click that cannot play.
        assertEquals(View.VISIBLE, rowOf(tab, "call-bad-voicemail").findViewById(R.id.img_voice_mail).getVisibility());
    }

    @Test
    public void alarmIsMarkedHandledAndUnhandledOnTheBackend() throws Exception {
        startBackend();
        MessagesListFragment tab = messagesTabAfterLogin("anna.devries", "anna-welkom");
        runChatSyncs();

        // Marking an alarm stores the marking account in handledBy on the back end.
        tapAndSync(tab, "msg-noord-5", R.id.img_mark_as_handled);
        assertEquals("anna.devries", backend.getMessage("msg-noord-5").get("handledBy").getAsString());
        // An alarm shows the handler's full name, not the account id.
        waitFor("handled shown", () -> textIn(tab, "msg-noord-5", R.id.text_handled_by)
                .equals(main.get().getString(R.string.handled_by_username, "Anna de Vries")));
        // Nothing is loading any more.
        assertEquals(View.GONE, rowOf(tab, "msg-noord-5").findViewById(R.id.progress_mark_as_handled).getVisibility());

        tapAndSync(tab, "msg-noord-5", R.id.img_mark_as_handled);
        // The second tap clears handledBy to JSON null, and the row reads handled by nobody again.
        assertTrue(backend.getMessage("msg-noord-5").get("handledBy").isJsonNull());
        waitFor("unhandled shown", () -> textIn(tab, "msg-noord-5", R.id.text_handled_by)
                .equals(main.get().getString(R.string.handled_by_nobody)));
    }

    @Test
    public void newReportMessageNamesTheClientAndOpensItsReports() throws Exception {
        startBackend();
        Intent mainIntent = login("anna.devries", "anna-welkom");
        app.setSelectedTeam("team-noord");
        // The client as the client sync stores it.
        DBHelper.getClientDao(app.getDbHelper()).createOrUpdate(
                new Client("client-001", "Hendrik", "Visser", null, null, null, null, null, null, null, null));
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        MessagesListFragment tab = openMessagesTab();
        waitFor("the team's messages", () -> tab.getListAdapter().getCount() == 5);

        assertEquals(main.get().getString(R.string.new_report_for_client, "Hendrik Visser"), textIn(tab, "msg-noord-4", R.id.text_head));
        // Tapping the row opens the client details with the report tab requested by the
        // START_REPORT_TAB extra.
        rowOf(tab, "msg-noord-4").performClick();
        Intent reports = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ClientDetailsActivity.class.getName(), reports.getComponent().getClassName());
        assertEquals("client-001", reports.getStringExtra(ClientDetailsActivity.CLIENT_LOCAL_ID));
        assertTrue(reports.getBooleanExtra(ClientDetailsActivity.START_REPORT_TAB, false));
    }

    @Test
    public void videoChatOpensTheRoomAndPostsItToTheTeam() throws Exception {
        startBackend();
        MessagesListFragment tab = messagesTabAfterLogin("anna.devries", "anna-welkom");
        runChatSyncs();

        // Anna's ACL allows video chat.
        assertTrue(actionBarMenu().findItem(R.id.menu_btn_video).isVisible());
        actionBarMenu().performIdentifierAction(R.id.menu_btn_video, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The room opens only after the confirmation dialog's positive button is pressed.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent room = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, room.getAction());
        // The room id is the last path segment, and the whole address is
        // BuildConfig.VIDEO_CHAT_URL followed by that id.
        String roomId = room.getData().getLastPathSegment();
        assertEquals(BuildConfig.VIDEO_CHAT_URL + roomId, room.getDataString());

        // The video chat shows at once as the newest message, named after Anna, and its chat sync is queued.
        waitFor("the video chat message", () -> tab.getListAdapter().getCount() == 6);
        Message video = tab.getListAdapter().getItem(5);
        assertEquals(Message.Type.VIDEO_CHAT, video.getType());
        assertEquals(main.get().getString(R.string.video_chat_started_by, "Anna de Vries"), textIn(tab, video.getUuid(), R.id.text_head));
        // Its chat sync posts it as a VIDEO_CHAT whose body is the room id, and the stored message
        // becomes UP_TO_DATE.
        assertEquals(Collections.singletonList("team-noord"), runChatSyncs());
        assertEquals("VIDEO_CHAT", backend.getMessage(video.getUuid()).get("type").getAsString());
        assertEquals(roomId, backend.getMessage(video.getUuid()).get("body").getAsString());
        assertEquals(ISynchronizable.State.UP_TO_DATE, DBHelper.getMessageDao(app.getDbHelper()).queryForId(video.getUuid()).getState());
    }

    @Test
    public void pushShowsTheTeamsNotificationSyncsItsChatAndOpensItsMessagesTab() throws Exception {
        startBackend();
        login("anna.devries", "anna-welkom");
        app.setSelectedTeam("team-noord");
        // Posted to team-zuid while team-noord is selected, so the push below is for a team that
        // is not shown.
        postFromElsewhere("carla.smit", "carla-welkom", "team-zuid", chat("Koffie?", System.currentTimeMillis()));

        // The device delivers the push to the app's messaging service.
        Map<String, String> data = new HashMap<>();
        data.put("message", "CHAT");
        data.put("teamId", "team-zuid");
        data.put("teamName", "Team Zuid");
        data.put("localizedIdentifier", "TU_MSG");
        // localizeArgs is a JSON array of the sender's name and the text. The title is built from
        // the first argument, " @ " and teamName, and the text from the second.
        data.put("localizeArgs", "[\"Carla Smit\",\"Koffie?\"]");
        Robolectric.buildService(FCMIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("teamup@fcm").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Exactly one notification must be shown, on the teammessages channel.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("teammessages", notification.getChannelId());
        assertEquals("Carla Smit @ Team Zuid", shadowOf(notification).getContentTitle().toString());
        assertEquals("Koffie?", shadowOf(notification).getContentText().toString());
        // The push enqueues a chat sync for its own team, not for the selected one, and that sync
        // stores the message.
        assertEquals(Collections.singletonList("team-zuid"), runChatSyncs());
        assertNotNull(DBHelper.getMessageDao(app.getDbHelper()).queryForFirst(
                DBHelper.getMessageDao(app.getDbHelper()).queryBuilder().where().eq(Message.Column.BODY, "Koffie?").prepare()));

        // The notification's content intent opens MainActivity, which must start on the last page,
        // the Messages tab.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        ViewPager pager = main.get().findViewById(R.id.activity_main_viewpager);
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
        MessagesListFragment tab = openMessagesTab();
        // Three messages, not team-noord's five, show that opening from the notification switched
        // to the push's team.
        waitFor("the team's messages", () -> tab.getListAdapter().getCount() == 3);
        assertEquals("Koffie?", tab.getListAdapter().getItem(2).getBody());
    }

    @Test
    public void eachMessageTypeHasItsOwnView() {
        MessageAdapter adapter = new MessageAdapter(app, Message.Sort.SEND_TIME);
        adapter.setLoggedInUserId("anna.devries");
        Message.Type[] types = {Message.Type.CHAT, Message.Type.CHAT, Message.Type.REPORT_NEW, Message.Type.VIDEO_CHAT,
                Message.Type.CALL_EVENT, Message.Type.SMS, Message.Type.MEDIDO_NOTIFICATION, Message.Type.REPORT_SHARE};
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // REPORT_NEW needs the NewReportMessage subclass; the other types use a plain Message.
            // Send times 0 to 7 keep the list in array order under the SEND_TIME sort.
            Message message = types[i] == Message.Type.REPORT_NEW ? new NewReportMessage(
                    "m" + i, "bram.jansen", i, i, null, null, false, "team-noord") : new Message();
            message.setUuid("m" + i);
            message.setType(types[i]);
            message.setSendTime(i);
            // Only position 0 is sent by the logged-in account, so only it uses the right balloon.
            message.setChatSenderId(i == 0 ? "anna.devries" : "bram.jansen");
            messages.add(message);
        }
        adapter.setData(messages, Message.Sort.SEND_TIME);

        List<Class<?>> views = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            views.add(adapter.getView(i, null, new FrameLayout(app)).getClass());
        }
        // An own chat gets the right balloon and another user's chat the left one. REPORT_SHARE
        // also falls back to the left chat balloon.
        assertEquals(Arrays.asList(RightChatBalloonView.class,
                LeftChatBalloonView.class, NewReportMessageView.class,
                VideoChatMessageView.class, CallEventTeamMessageView.class,
                ForwardedSmsMessageView.class, MedidoNotificationMessageView.class,
                LeftChatBalloonView.class), views);
    }

    @Test
    public void chatSyncFetchesFromTheNewestStoredMessageOrTwoWeeksBack() throws Exception {
        startBackend();
        long now = System.currentTimeMillis();
        // One day is 24 × 60 × 60 × 1000 = 86 400 000 ms, so two weeks is 1 209 600 000 ms.
        long day = 86_400_000L;
        postFromElsewhere("carla.smit", "carla-welkom", "team-zuid", chat("Van vijftien dagen geleden", now - 15 * day));
        postFromElsewhere("carla.smit", "carla-welkom", "team-zuid", chat("Van dertien dagen geleden", now - 13 * day));
        login("anna.devries", "anna-welkom");
        // Posted after login with a send time a day ago. It arrives later but is older than
        // messages the app already stores.
        postFromElsewhere("carla.smit", "carla-welkom", "team-zuid", chat("Van gisteren, laat aangekomen", now - day));
        postFromElsewhere("carla.smit", "carla-welkom", "team-zuid", chat("Van zojuist", now));

        ChatSyncService.enqueueWork(app, "team-zuid");
        runChatSyncs();

        List<String> stored = new ArrayList<>();
        for (Message message : DBHelper.getMessageDao(app.getDbHelper()).queryForEq(Message.Column.TEAM_ID, "team-zuid")) {
            stored.add(message.getBody());
        }
        assertTrue(stored.contains("Van dertien dagen geleden"));
        assertTrue(stored.contains("Van zojuist"));
        // The message from 15 days ago lies outside the two-week window. Yesterday's late one is
        // older than the newest stored message, so a sync that fetches from that time skips it,
        // while the one sent now is fetched.
        assertFalse(stored.contains("Van vijftien dagen geleden"));
        assertFalse(stored.contains("Van gisteren, laat aangekomen"));
    }

    @Test
    public void onlyWhoMarkedACallOrAlarmHandledCanUndoIt() throws Exception {
        startBackend();
        JsonObject call = new JsonObject();
        call.addProperty("calleeId", "bram.jansen");
        call.addProperty("eventType", "ANSWERED");
        // Another account marks the call and the alarm handled directly on the back end before
        // this login, so the app receives both already handled by that account.
        sendFromElsewhere("bram.jansen", "bram-welkom", "PUT", "/team/team-noord/teamMessage/msg-noord-3", call);
        JsonObject alarm = new JsonObject();
        alarm.addProperty("handledBy", "bram.jansen");
        sendFromElsewhere("bram.jansen", "bram-welkom", "PUT", "/team/team-noord/teamMessage/msg-noord-5", alarm);
        MessagesListFragment tab = messagesTabAfterLogin("anna.devries", "anna-welkom");
        runChatSyncs();

        rowOf(tab, "msg-noord-3").findViewById(R.id.img_mark_as_handled).performClick();
        // Tapping something another account marked shows a toast naming that account's full name,
        // and changes nothing.
        assertEquals(main.get().getString(R.string.missed_call_already_handled_by_username, "Bram Jansen"),
                ShadowToast.getTextOfLatestToast());
        rowOf(tab, "msg-noord-5").findViewById(R.id.img_mark_as_handled).performClick();
        assertEquals(main.get().getString(R.string.medido_notification_already_handled_by_username, "Bram Jansen"),
                ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // After the taps, no pending update was stored and no chat sync was enqueued.
        assertEquals(0, pendingUpdates());
        assertTrue(ShadowJobQueue.work.isEmpty());

        // An alarm nobody handled yet is not marked handled.
        assertFalse(new MedidoNotificationTeamMessage(null, 0, 0, "alarm-001", "t", "x",
                null, null, null, null, "team-noord").isMarkedAsHandled());
    }

    @Test
    public void syncOfOneTeamKeepsThePendingMarkOfAnotherTeamsAlarm() throws Exception {
        startBackend();
        JsonObject alarm = new JsonObject();
        alarm.addProperty("uuid", "alarm-zuid-1");
        alarm.addProperty("type", "MEDIDO_NOTIFICATION");
        alarm.addProperty("alarmId", "alarm-002");
        alarm.addProperty("alarmTitle", "Val gedetecteerd");
        alarm.addProperty("clientId", "client-003");
        alarm.addProperty("clientName", "Johan de Boer");
        postFromElsewhere("carla.smit", "carla-welkom", "team-zuid", alarm);
        login("anna.devries", "anna-welkom");

        // Marked in both teams, as the Messages tab does for the team it shows.
        new SaveMessageTask(app, "alarm-zuid-1", "team-zuid", "handled_by", "anna.devries").execute();
        new SaveMessageTask(app, "msg-noord-5", "team-noord", "handled_by", "anna.devries").execute();
        waitFor("both marks stored", () -> pendingUpdates() == 2);
        // Only team-noord is synced. Its mark is sent and cleared, while team-zuid's mark stays
        // pending, leaving one update.
        ChatSyncService.enqueueWork(app, "team-noord");
        runChatSyncs();

        assertEquals("anna.devries", backend.getMessage("msg-noord-5").get("handledBy").getAsString());
        assertNull(DBHelper.getMessageDao(app.getDbHelper()).queryForId("msg-noord-5").getMarkedAsHandledUpdate());
        assertNotNull(DBHelper.getMessageDao(app.getDbHelper()).queryForId("alarm-zuid-1").getMarkedAsHandledUpdate());
        assertEquals(1, pendingUpdates());
    }
}

/*
 * Turns Firebase data messages into status-bar notifications and team chat syncs.
 * onMessageReceived passes a non-empty data map to handleIncomingMessage. That method picks a
 * title, text and ticker by the "message" type. Where a "localizedIdentifier" entry exists, it
 * fills a string template from the JSON array in "localizeArgs". Empty fields then get defaults.
 * If shouldNotify is still set, showNotification checks the user preference, builds the
 * notification and posts the notify call through the shared main-thread handler. After that,
 * whenever the data carried a teamId, ChatSyncService is queued for that team.
 */
package com.velrovia.teamup.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.message.ReportMessageBody;
import com.velrovia.teamup.ui.activity.MainActivity;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.velrovia.teamup.util.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FCMIntentService extends FirebaseMessagingService {

    /**
     * Bound to the main looper. showNotification builds the notification on the messaging
     * service's background thread and posts only the NotificationManager.notify call through this
     * handler.
     */
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is used. A message whose data map is empty produces neither a
        // notification nor a sync.
        if (message.getData() != null && message.getData().size() != 0) {
            handleIncomingMessage(message.getData());
        }
    }

    @SuppressLint("StringFormatInvalid")
    protected void handleIncomingMessage(Map<String, String> data) {
        L.v("handleIncomingMessage data: {0}", data);

        // Returns before anything else, so a push that arrives while nobody is logged in shows no
        // notification and also queues no ChatSyncService run.
        if (TeamUpApplication.get(this).getLoggedInUserId() == null) {
            L.i("Not showing notification, user is not logged in");
            return;
        }

        // Starts true. Only the CALL_EVENT, SMS and MEDIDO_NOTIFICATION branches clear it, and
        // only when the identifier or the argument count does not match. REPORT_NEW explicitly
        // keeps it true.
        boolean shouldNotify = true;
        Message.Type messageType = Message.Type.tryValueOf(data.get("message"));
        String teamId = data.get("teamId");

        // title, text and tickerText start empty on purpose. Any branch may leave them empty, and
        // the checks after the switch then fill in the team name, the generic new-message text and
        // "title: text".
        String title = "";
        String team = data.get("teamName");
        if (team == null) {
            team = getString(R.string.unknown_team);
        }

        String text = "";
        String tickerText = "";

        // create an intent that will identify what (notification) screen to view when the notification is clicked
        Bundle notificationScreenBundle = new Bundle();
        // This bundle goes to showNotification, which copies it into the launch intent's extras.
        // Tapping the notification therefore asks MainActivity for the chat tab of this team,
        // marked as coming from a push.
        notificationScreenBundle.putInt(MainActivity.EXTRA_TAB, MainActivity.TAB_CHAT);
        notificationScreenBundle.putString(MainActivity.EXTRA_TEAM_ID, teamId);
        notificationScreenBundle.putInt(MainActivity.EXTRA_WHAT, MainActivity.WHAT_PUSH_MESSAGE);

        // Each case follows the same pattern. With a "localizedIdentifier" entry, a template is
        // used only when the identifier's name and the number of parsed arguments both match.
        // Otherwise the branch clears or leaves its fields, and the defaults below apply.
        switch (messageType) {
            case CHAT:
                if (data.containsKey("localizedIdentifier")) {
                    L.i("Got localized chat message!");

                    final String localizedIdentifier = data.get("localizedIdentifier");
                    final String possibleLocalizeArgs = data.get("localizeArgs");
                    List localizeArgs = null;

                    try {
                        // The raw List type lets Gson produce a list of whatever the JSON array
                        // holds. The casts to String below rely on the elements being JSON
                        // strings. A missing "localizeArgs" entry makes fromJson return null,
                        // which fails the localizeArgs != null checks.
                        localizeArgs = new Gson().fromJson(possibleLocalizeArgs, new TypeToken<List>(){}.getType());

                    } catch (JsonSyntaxException e) {
                        L.w(e, "Could not deserialize localizeArgs, will fallback to default plain notification text");
                    }

                    // The TU_MSG and TU_VID checks are separate ifs, but one identifier can equal
                    // only one name. If neither matches, title and text stay empty and end up as
                    // the team name and the generic new-message string.
                    if (localizedIdentifier != null &&
                            Message.LocalizedNotificationTextIdentifier.TU_MSG.name().equals(localizedIdentifier) &&
                            localizeArgs != null &&
                            localizeArgs.size() == 2) {

                        // Example: args ["Alex","Hello"] for team "Red" give title "Alex @ Red",
                        // text "Hello" and ticker "Alex @ Red: Hello". An empty first argument
                        // leaves the title as just "Red".
                        String who = Utils.valueOrDefault((String)localizeArgs.get(0), "");

                        // construct title
                        title = who.length() > 0 ?
                                who + " @ " + team           :
                                team;

                        // construct message text
                        text = Utils.valueOrDefault((String)localizeArgs.get(1), "");
                        // An empty second argument still produces a readable notification by using
                        // the generic new-message string.
                        if (text.length() <= 0) {
                            text = getString(R.string.new_message);
                        }

                        // construct ticker text
                        tickerText = title + ": " + text;
                    }

                    if (localizedIdentifier != null &&
                            Message.LocalizedNotificationTextIdentifier.TU_VID.name().equals(localizedIdentifier) &&
                            localizeArgs != null &&
                            localizeArgs.size() == 1) {

                        // TU_VID takes exactly one argument, the person who started the video
                        // chat. The text uses the "started by" template when that name is
                        // non-empty and the plain "started" string otherwise.
                        String who = Utils.valueOrDefault((String)localizeArgs.get(0), "");

                        // construct title
                        title = who.length() > 0 ?
                                who + " @ " + team          :
                                team;

                        // construct the message text
                        text = who.length() > 0 ?
                                getString(R.string.video_chat_started_by, who) :
                                getString(R.string.video_chat_started);

                        // construct ticker text
                        tickerText = title + ": " + text;
                    }

                } else {
                    L.i("Got plain chat message!");

                    // Plain chat: the title is the team and the text comes from the "text" entry,
                    // with the new-message string as the fallback passed to Utils.valueOrDefault.
                    title = team;
                    text = Utils.valueOrDefault(data.get("text"), getString(R.string.new_message));
                    tickerText = title + ": " + text;
                }
                break;
            
            case REPORT_NEW:
                if (data.containsKey("localizedIdentifier")) {
                    L.v("Got notification for new Report. Has localized identifiers");

                    final String localizedIdentifier = data.get("localizedIdentifier");
                    final String possibleLocalizeArgs = data.get("localizeArgs");
                    List localizeArgs = null;

                    try {
                        localizeArgs = new Gson().fromJson(possibleLocalizeArgs, new TypeToken<List>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        L.w(e, "Could not deserialize localizeArgs, will fallback to default plain notification text");
                    }

                    if (localizedIdentifier != null &&
                        Message.LocalizedNotificationTextIdentifier.TU_RN.name().equals(localizedIdentifier) &&
                        localizeArgs != null &&
                        localizeArgs.size() == 1) {

                        // TU_RN takes one argument, which fills the template stored in the enum's
                        // stringResId, and the team becomes the title.
                        title = team;
                        text = getString(
                                Message.LocalizedNotificationTextIdentifier.TU_RN.stringResId,
                                Utils.valueOrDefault((String) localizeArgs.get(0), ""));
                    } else {
                        // A mismatched identifier or argument count clears both fields. Because
                        // shouldNotify stays true, a generic notification (team name, new-message
                        // text) is still shown.
                        title = text = "";
                    }

                } else {
                    L.v("Got notification for new Report. Has no localized identifiers");

                    // try to parse body
                    ReportMessageBody body;

                    try {
                        // Without localized identifiers, the "text" entry is expected to hold a
                        // ReportMessageBody as JSON. Malformed JSON leaves body null, and the
                        // generic report text is used.
                        body = new Gson().fromJson(data.get("text"), ReportMessageBody.class);
                    } catch (JsonSyntaxException e) {
                        L.e(e, "Could not deserialize a ReportMessageBody");
                        body = null;
                    }

                    // retrieve client from the database using the ClientUUID in the ReportMessageBody
                    Client client = null;

                    // The local database is queried only when the body carries a client UUID. The
                    // first Client whose "uuid" column equals it supplies the full name. A
                    // SQLException is logged and leaves client null.
                    if (body != null && !TextUtils.isEmpty(body.getClientUuid())) {
                        try {
                            client = TeamUpApplication.get(this)
                                    .getDbHelper()
                                    .getDao(Client.class, Long.class)
                                    .queryBuilder()
                                    .where()
                                    .eq("uuid", body.clientUuid)
                                    .queryForFirst();
                        } catch (SQLException e) {
                            L.e(e, "Something went wrong while retrieving the client from the local database");
                        }
                    }

                    // compose notification text
                    if (client == null) {
                        // Both outcomes notify. Only the text differs, by whether a client name
                        // could be resolved.
                        title = team;
                        text = getString(R.string.new_report);
                        shouldNotify = true;
                    } else {
                        title = team;
                        text = getString(R.string.new_report_for_client, client.getFullName());
                        shouldNotify = true;
                    }
                }


                break;

            case CLIENT_CALLED_IN:
                if (data.containsKey("localizedIdentifier")) {
                    L.i("Got localized client called in message!");

                    final String localizedIdentifier = data.get("localizedIdentifier");
                    final String possibleLocalizeArgs = data.get("localizeArgs");

                    List localizeArgs = null;

                    try {
                        localizeArgs = new Gson().fromJson(possibleLocalizeArgs, new TypeToken<List>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        L.w(e, "Could not deserialize localizeArgs, will fallback to default plain notification text");
                    }

                    if (localizedIdentifier != null &&
                            Message.LocalizedNotificationTextIdentifier.TU_CCI.name().equals(localizedIdentifier) &&
                            localizeArgs != null &&
                            localizeArgs.size() == 1) {
                        // TU_CCI takes one argument for its template, with the team as title. On a
                        // mismatch both fields are cleared and the defaults below apply, still
                        // with a notification.
                        title = team;
                        text = getString(
                                Message.LocalizedNotificationTextIdentifier.TU_CCI.stringResId,
                                Utils.valueOrDefault((String) localizeArgs.get(0), ""));

                    } else {
                        title = text = "";
                    }

                } else {
                    L.i("Got plain client called in message!");

                    title = team;
                    // Plain client-called-in text is taken as is. If the entry is missing, the
                    // text null check after the switch replaces it with the new-message string.
                    text = data.get("text");
                    tickerText = title + ": " + text;
                }
                break;
            case CALL_EVENT:
                if (data.containsKey("localizedIdentifier")) {
                    L.i("Got localized CALL EVENT message!");

                    // Unlike the other cases, the identifier is resolved to the enum here. Each
                    // comparison below uses equals on the enum constant, so an unrecognised
                    // identifier reaches the final else.
                    Message.LocalizedNotificationTextIdentifier identifier = Message.LocalizedNotificationTextIdentifier.tryValueOf(data.get("localizedIdentifier"));
                    final String possibleLocalizeArgs = data.get("localizeArgs");

                    List<String> localizeArgs;
                    try {
                        localizeArgs = new Gson().fromJson(possibleLocalizeArgs, new TypeToken<List>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        L.w(e, "Could not deserialize localizeArgs");
                        localizeArgs = new ArrayList<>(0);
                    }

                    // A missing "localizeArgs" entry makes Gson return null. Normalising to an
                    // empty list keeps the size checks below from throwing.
                    if (localizeArgs == null) {
                        localizeArgs = new ArrayList<>();
                    }

                    L.v("Got notification for call event. identifier: {0}, args: {1}", identifier, localizeArgs);

                    // Each identifier requires its exact argument count: none for TU_CE1 and
                    // TU_CE4, one for TU_CE2 and TU_CE5, and two for TU_CE3, TU_CE6 and TU_SMS.
                    // Any other combination suppresses the notification, but the team sync still
                    // runs.
                    if (Message.LocalizedNotificationTextIdentifier.TU_CE1.equals(identifier)) {
                        text = getString(Message.LocalizedNotificationTextIdentifier.TU_CE1.stringResId);

                    } else if (Message.LocalizedNotificationTextIdentifier.TU_CE2.equals(identifier) && localizeArgs.size() == 1) {
                        String client = localizeArgs.get(0);
                        text = getString(
                                Message.LocalizedNotificationTextIdentifier.TU_CE2.stringResId,
                                client);

                    } else if (Message.LocalizedNotificationTextIdentifier.TU_CE3.equals(identifier) && localizeArgs.size() == 2) {
                        String client = localizeArgs.get(0);
                        String who = localizeArgs.get(1);
                        // Argument order to the template differs from the list order. TU_CE3
                        // receives [client, who] and passes who first. TU_CE6 receives [who,
                        // client] and passes client first.
                        text = getString(
                                Message.LocalizedNotificationTextIdentifier.TU_CE3.stringResId,
                                who,
                                client);

                    } else if (Message.LocalizedNotificationTextIdentifier.TU_CE4.equals(identifier)) {
                        text = getString(Message.LocalizedNotificationTextIdentifier.TU_CE4.stringResId);

                    } else if (Message.LocalizedNotificationTextIdentifier.TU_CE5.equals(identifier) && localizeArgs.size() == 1) {
                        String who = localizeArgs.get(0);
                        text = getString(Message.LocalizedNotificationTextIdentifier.TU_CE5.stringResId, who);

                    } else if (Message.LocalizedNotificationTextIdentifier.TU_CE6.equals(identifier) && localizeArgs.size() == 2) {
                        String who = localizeArgs.get(0);
                        String client = localizeArgs.get(1);
                        text = getString(
                                Message.LocalizedNotificationTextIdentifier.TU_CE6.stringResId,
                                client,
                                who);

                    } else if (Message.LocalizedNotificationTextIdentifier.TU_SMS.equals(identifier) && localizeArgs.size() == 2) {
                        String who = localizeArgs.get(0);
                        String recipient = localizeArgs.get(1);
                        text = getString(Message.LocalizedNotificationTextIdentifier.TU_SMS.stringResId, who, recipient);

                    } else {
                        shouldNotify = false;
                        text = "";
                    }

                    // no matter what: set these
                    title = team;
                    // Left empty so the default "title: text" ticker is built after the switch.
                    tickerText = "";

                } else {
                    // A call event without a localized identifier never shows a notification,
                    // though a present teamId still triggers the sync.
                    shouldNotify = false;
                    title = team;
                    text = tickerText = "";
                }
                break;
            case SMS:
                if (data.containsKey("localizedIdentifier")) {
                    L.i("Got localized SMS message!");

                    final String localizedIdentifier = data.get("localizedIdentifier");
                    final String possibleLocalizeArgs = data.get("localizeArgs");
                    List localizeArgs = null;

                    try {
                        localizeArgs = new Gson().fromJson(possibleLocalizeArgs, new TypeToken<List>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        L.w(e, "Could not deserialize localizeArgs, will fallback to default plain notification text");
                    }

                    if (localizedIdentifier != null &&
                            Message.LocalizedNotificationTextIdentifier.TU_SMS.name().equals(localizedIdentifier) &&
                            localizeArgs != null &&
                            localizeArgs.size() == 2) {
                        // TU_SMS needs two arguments, both passed into the template in list order.
                        // A mismatch suppresses the notification.
                        title = team;
                        text = getString(
                                Message.LocalizedNotificationTextIdentifier.TU_SMS.stringResId,
                                Utils.valueOrDefault((String) localizeArgs.get(0), ""),
                                Utils.valueOrDefault((String) localizeArgs.get(1), ""));

                        // construct ticker text
                        tickerText = title + ": " + text;

                    } else {
                        shouldNotify = false;
                        title = text = "";
                    }

                } else {
                    // A plain SMS push clears everything but leaves shouldNotify true. It is shown
                    // with the team as title and the new-message text.
                    title = "";
                    text = "";
                    tickerText = "";
                }
                break;

            case MEDIDO_NOTIFICATION:
                if (data.containsKey("localizedIdentifier")) {
                    L.i("Got localized Medido Notification message!");

                    final String localizedIdentifier = data.get("localizedIdentifier");
                    final String possibleLocalizeArgs = data.get("localizeArgs");
                    List localizeArgs = null;

                    try {
                        localizeArgs = new Gson().fromJson(possibleLocalizeArgs, new TypeToken<List>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        L.w(e, "Could not deserialize localizeArgs, will fallback to default plain notification text");
                    }

                    if (localizedIdentifier != null &&
                            Message.LocalizedNotificationTextIdentifier.TU_MDD.name().equals(localizedIdentifier) &&
                            localizeArgs != null &&
                            localizeArgs.size() == 2) {

                        // the team will be the title of the notification
                        title = team;
                        // TU_MDD needs two arguments, passed to its template in list order. The
                        // ticker is left empty, so the default after the switch builds it from
                        // title and text.
                        text = getString(
                                Message.LocalizedNotificationTextIdentifier.TU_MDD.stringResId,
                                Utils.valueOrDefault((String) localizeArgs.get(0), ""),
                                Utils.valueOrDefault((String) localizeArgs.get(1), ""));

                        // ignore ticker: the default is built from title and text
                    } else {
                        shouldNotify = false;
                        title = text = "";
                    }

                } else {
                    L.i("Got plain medido notification message!");

                    title = "";
                    // Plain Medido text may be null. The empty title becomes the team name, and a
                    // null or empty text becomes the new-message string.
                    text = data.get("text");
                }
                break;

            default:
                // ignore message
                L.w("Type is not a known type in Message.Type: " + messageType);
                // Returns before the defaults and the sync, so an unrecognised type queues no
                // ChatSyncService run.
                return;
        } // end of switch

        // populate title if not already set, use team as default
        if (title.isEmpty()) {
            title = team;
        }

        // populate message if not already set
        if (text == null || text.isEmpty()) {
            text = getString(R.string.new_message);
        }

        // populate ticker if not already set
        if (tickerText.isEmpty()) {
            tickerText = title + ": " + text;
        }

        // The notification id is the team id's hash, and notify also uses teamId as the tag. A
        // second push for the same team therefore replaces the first notification instead of
        // stacking. Example: two chat pushes for team "t1" both use tag "t1" and id
        // "t1".hashCode(). Without a teamId, the id is 0 and the tag is null.
        final int idForNotification = teamId != null ? teamId.hashCode() : 0;

        if (shouldNotify) {
            showNotification(this, idForNotification, title, text, tickerText, notificationScreenBundle, teamId);
        } else {
            L.d("Skipping notification! If teamId is set, ChatSyncService will run");
        }

        /* Now have ChatSyncService download new messages.
         * Use enqueueWork so the syncs run one after another */
        if (teamId != null) {
            // Queued whether or not a notification was shown. ChatSyncService's fixed JOB_ID makes
            // successive syncs run one at a time.
            ChatSyncService.enqueueWork(this, teamId);
        } else {
            L.d("Not syncing team messages, team id is null");
        }
    }

    protected void showNotification(Context context, int id, String title, String message, String ticker, Bundle openActivityWith, String teamId) {

        // check if notifications are enabled by user
        if (!com.velrovia.teamup.util.PreferenceManager.get(context).isNotificationsEnabled()) {
            L.d("Showing notification skipped, disabled by user setting");
            return;
        }

        // apply default values if needed
        if (title == null) {
            // A null title falls back to the app name, and null message and ticker become empty
            // strings, so the builder below never receives null text.
            title = context.getString(R.string.app_name);
        }
        if (message == null) {
            message = "";
        }
        if (ticker == null) {
            ticker = "";
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (openActivityWith != null) {
            // The screen bundle's extras are copied first. The team id is then put again under the
            // same key with the same value.
            intent.putExtras(openActivityWith);
        }

        intent.putExtra("random", System.currentTimeMillis()); // to get a "unique" intent
        intent.putExtra(MainActivity.EXTRA_TEAM_ID, teamId);

        // Using the per-team notification id as the request code keeps the PendingIntents of
        // different teams from sharing one request code.
        final PendingIntent activity = PendingIntent.getActivity(context, id, intent, 0);

        // "teammessages" is the channel id. On Android O and later, sound and vibration come from
        // that channel's settings, which is why they are set below only for older versions.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "teammessages")
                .setAutoCancel(true)
                .setContentIntent(activity)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_ic_logo_team_telephone)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(System.currentTimeMillis());

        String ringtone = PreferenceManager.get(context).getNotificationRingtone();

        // sound and vibration are only set per notification before Android O
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // An empty ringtone preference means no custom sound is set on the notification.
            if (ringtone.length() > 0) {
                builder.setSound(Uri.parse(ringtone), AudioManager.STREAM_NOTIFICATION);
            }

            if (PreferenceManager.get(context).isNotificationVibrationEnabled()) {
                builder.setVibrate(new long[] {2});
            }
        }

        final Notification notification = builder.build();

        L.v("Final notification: id {0}", id);

        // notify on the UI thread
        Runnable notifyToStatusBar = () -> notificationManager.notify(teamId, id, notification);

        // The notify call runs later on the main thread, after this method has already returned.
        uiThreadHandler.post(notifyToStatusBar);
    }
}

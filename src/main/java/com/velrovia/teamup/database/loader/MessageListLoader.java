package com.velrovia.teamup.database.loader;

import android.content.Context;
import android.text.TextUtils;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.ChatSyncDoneEvent;
import com.velrovia.teamup.event.SyncDoneEvent;
import com.velrovia.teamup.event.message.MessageGCMTriggerEvent;
import com.velrovia.teamup.event.message.MessagesUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.message.NewReportMessage;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.velrovia.teamup.teammembership.TeamUser;
import com.velrovia.teamup.ui.fragment.ModelListFragment;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads one team's newest messages and fills in sender and handler names from that team's members.
 */
public class MessageListLoader extends SynchronizableModelListLoader<Message, MessageUpdate> {

    private String teamId;
    /**
     * Both daos are created on first use in processResult and reused across later loads.
     */
    private Dao<User, String> userDao;
    private Dao<TeamUser, Long> teamUserDao;

    public MessageListLoader(Context context, String teamId) {
        super(context);

        this.teamId = teamId;
    }

    public MessageListLoader(Context context, String teamId, SortOption<Message> sortOption, ModelListFragment.FilterOption filterOption, String searchQuery) {
        super(context, sortOption, filterOption, searchQuery);

        this.teamId = teamId;
    }

    /**
     * Builds a query based on the given query builder
     *
     * @param qb The query builder used to do the query
     * @return a list of the newest (at most 200) models retrieved from the dao
     */
    @Override
    protected List<Message> query(QueryBuilder<Message, String> qb) throws SQLException {
        List<Message> fromDatabase;

        if(TextUtils.isEmpty(searchQuery)) {
            // LIMIT applies after ORDER BY send_time DESC, so this yields the team's newest 200
            // messages, newest first.
            fromDatabase = qb.orderBy("send_time", false).limit(200L).where().eq("team_id", teamId).query();
        }
        else {
            // The search term is bound through SelectArg and matches anywhere in body. The team
            // filter still applies.
            fromDatabase = qb.orderBy("send_time", false).limit(200L).where().like("body", new SelectArg("%" + searchQuery + "%")).and().eq("team_id", teamId).query();
        }

        L.v("Done loading messages. Loader: {0}, query was: {1}", toString(), qb.prepareStatementString());

        return fromDatabase;
    }

    @Override
    protected List<Message> processResult(List<Message> fromDatabase) {

        if(userDao == null) {
            userDao = DBHelper.getUserDao(getDbHelper());
        }

        if(teamUserDao == null) {
            teamUserDao = DBHelper.getTeamUserDao(getDbHelper());
        }

        List<Message> messages = null;

        // Null input yields null, not an empty list.
        if(fromDatabase != null) {

            messages = new ArrayList<Message>(fromDatabase.size());

            Dao<Client, String> clientDao = DBHelper.getClientDao(getDbHelper());

            //Build a map of team members by uuid to fill in full names
            Map<String, User> users = new HashMap<>();

            try {
                // Subquery on the user_id of this team's TeamUser rows. Users are then fetched
                // with uuid IN it, so the map holds only members of this team.
                QueryBuilder<TeamUser, Long> teamMemberQueryBuilder = teamUserDao.queryBuilder();

                teamMemberQueryBuilder.selectColumns("user_id");
                teamMemberQueryBuilder.where().eq("team_id", teamId);

                List<User> dbUsers = userDao.queryBuilder().where().in("uuid", teamMemberQueryBuilder).query();

                if(dbUsers != null) {
                    for(User model : dbUsers) {
                        users.put(model.getUuid(), model);
                    }
                }
            } catch (SQLException e) {
                // On failure the map stays empty. Messages still load and every name falls back to
                // the raw id.
                L.w("Could not load team members for displaying user info with messages");
                e.printStackTrace();
            }

            for(Message message : fromDatabase) {
                if(Message.Type.REPORT_NEW.equals(message.getType())) {
                    // REPORT_NEW messages are replaced by a NewReportMessage wrapper and get none
                    // of the name filling below.
                    NewReportMessage m = new NewReportMessage(message);

                    //Fill the report with the required data
                    m.extract(clientDao);

                    messages.add(m);
                }
                else {
                    // Added before its names are set; later setters change the same object already
                    // in the list.
                    messages.add(message);

                    // Reassigned before each of the three lookups, so no earlier result carries
                    // over.
                    User model = null;

                    //Set the sender's full name for sms forwarder senders
                    if(message.getSmsForwarderSenderId() != null) {
                        //If there is a full name, use it
                        model = users.get(message.getSmsForwarderSenderId());

                        if(model != null) {
                            message.setSmsForwarderSenderFullName(model.getFullName());
                        }
                        //If the sender could not be found (this could happen if the sender is not from this team)
                        //just use the sender's uuid
                        else {
                            message.setSmsForwarderSenderFullName(message.getSmsForwarderSenderId());
                        }
                    }

                    //Set the sender's full name for chat senders
                    if(message.getChatSenderId() != null) {
                        //If there is a full name, use it
                        model = users.get(message.getChatSenderId());

                        if(model != null) {
                            message.setChatSenderFullName(model.getFullName());
                            // Reachability is set only when the chat sender is a known team
                            // member, and only for this team.
                            message.setSenderReachability(model.getReachabilityForTeam(teamId));
                        }
                        //If the sender could not be found (this could happen if the sender is not from this team)
                        //just use the sender's uuid
                        else {
                            message.setChatSenderFullName(message.getChatSenderId());
                        }
                    }

                    //Set the handler's full name for handled by
                    if(message.getHandledBy() != null) {
                        //If there is a full name, use it
                        model = users.get(message.getHandledBy());

                        if(model != null) {
                            message.setHandledByFullName(model.getFullName());
                        }
                        //If the handler could not be found (this could happen if the handler is not from this team)
                        //just use the handler's uuid
                        else {
                            message.setHandledByFullName(message.getHandledBy());
                        }
                    }
                }

            }
        }

        return messages;
    }

    @Override
    protected Dao<Message, String> getDao(DBHelper dbHelper) {
        return DBHelper.getMessageDao(dbHelper);
    }

    @Override
    protected Dao<MessageUpdate, Long> getUpdateDao(DBHelper dbHelper) {
        return DBHelper.getMessageUpdateDao(dbHelper);
    }

    @Subscribe
    public void onMessageGCMTriggerEvent(MessageGCMTriggerEvent event) {
        L.v("{0}", event);

        // GCM triggers, chat sync and sync done all reload without checking which team they
        // concern.
        onContentChanged();
    }

    // Reload when messages were changed or removed on this device
    @Subscribe
    public void onMessagesUpdatedEvent(MessagesUpdatedEvent event) {
        checkForContentChanged(event);
    }

    @Subscribe
    public void chatSyncDoneEvent(ChatSyncDoneEvent event) {
        L.v("{0}", event);

        onContentChanged();
    }

    //Reload the messages when a sync has ended
    @Subscribe
    public void onSyncDoneEvent(SyncDoneEvent event) {
        L.v("{0}", event);

        onContentChanged();
    }


}

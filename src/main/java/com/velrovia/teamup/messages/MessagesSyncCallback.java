/*
 * Applies the sync engine's outcomes to the local message table for one team. New backend messages
 * are converted, given this callback's team id and marked UP_TO_DATE before being written.
 * Existing messages are rewritten only when applyChangesFromBackend reports a difference, and
 * removals delete the local row. Conflicts and already-current messages are left as they are.
 */
package com.velrovia.teamup.messages;

import android.text.TextUtils;

import com.velrovia.teamup.connection.client.MessageDTO;
import com.velrovia.teamup.connection.synchronization.Conflict;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.sync.ISyncCallback;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class MessagesSyncCallback implements ISyncCallback<Message, MessageDTO> {

    private final Dao<User, String> userDao;
    private final Dao<Message, String> messageDao;
    private final String teamId;

    public MessagesSyncCallback(String teamId, Dao<Message, String> messageDao, Dao<User, String> userDao) {
        this.teamId = teamId;
        this.messageDao = messageDao;
        this.userDao = userDao;
    }

    @Override
    public void onConflict(String remoteId, MessageDTO backendItem, Message localItem, Conflict conflict) {
        // we do not handle this conflicts
    }

    @Override
    public void onAdd(String remoteId, MessageDTO messageDTO) throws SQLException {
        // A null DTO throws before any conversion or write, so nothing is stored.
        if (messageDTO == null)
            throw new NullPointerException("Parameter messageDTO should not be null");

        Message message = messageDTO.toModel();
        // Team id and UP_TO_DATE are set here because deleteForTeam and the fetch timestamp query
        // filter on team_id and state.
        message.setTeamId(teamId);
        message.setState(ISynchronizable.State.UP_TO_DATE);

        // createOrUpdate overwrites a row that already has the same id instead of failing on it.
        messageDao.createOrUpdate(message);
    }
    @Override
    public void onUpdate(String remoteId, MessageDTO backendItem, Message localItem) throws SQLException {
        if (!TextUtils.isEmpty(backendItem.getSenderUuid())) {
            User sender = userDao.queryForId(backendItem.getSenderUuid());
        }

        // The state is reset and the row written only when the backend changed something, so
        // unchanged messages cost no database write.
        if (localItem.applyChangesFromBackend(backendItem)) {
            localItem.setState(ISynchronizable.State.UP_TO_DATE);
            messageDao.update(localItem);
        }
    }

    @Override
    public void onUpToDate(String remoteId, MessageDTO backendItem, Message localItem) {
    }

    @Override
    public void onRemove(String remoteId, Message localObject) throws SQLException {
        messageDao.delete(localObject);
    }

}

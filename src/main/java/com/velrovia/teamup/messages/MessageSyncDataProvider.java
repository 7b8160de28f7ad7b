/*
 * Answers the sync engine's per-id questions about messages from three snapshots built once:
 * backend DTOs keyed by id, local messages whose uuid matches a backend id, and the uuids that
 * still have pending local updates. fromQuery fills them with two database queries limited to the
 * backend ids, and the constructor only stores them, so every later lookup is a plain map or list
 * check with no database access. Both local queries filter on backend ids, so a local message
 * missing from the backend response is not loaded here.
 */
package com.velrovia.teamup.messages;

import androidx.annotation.NonNull;

import com.velrovia.teamup.connection.client.MessageDTO;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.model.updates.MessageUpdate;
import com.velrovia.teamup.sync.ISyncDataProvider;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageSyncDataProvider implements ISyncDataProvider<Message, MessageDTO, MessageUpdate> {

    private @NonNull Map<String, MessageDTO> backendItems;
    private Map<String, Message> localItems;
    /**
     * Uuids that have at least one row in the update table; because this is a List, each contains
     * check scans it from the start.
     */
    private List<String> localItemsHavingUpdates;

    public static MessageSyncDataProvider fromQuery(Dao<Message, String> messageDao, Dao<MessageUpdate, Long> messageUpdateDao, List<MessageDTO> dtos) throws SQLException {
        // The DTO ids become the keys, and this key set limits both local queries below.
        Map<String, MessageDTO> backendItems = Utils.dtoIdMap(dtos);
        Set<String> ids = backendItems.keySet();
        // If a query fails, the helpers log it and rethrow, so the sync fails instead of taking
        // local messages or their pending updates for missing.
        Map<String, Message> localItems = queryLocalItemsUsingRemoteIds(messageDao, ids);
        List<String> localItemsHavingUpdates = queryLocalItemsHavingUpdatesUsingRemoteIds(messageUpdateDao, ids);
        return new MessageSyncDataProvider(localItems, localItemsHavingUpdates, backendItems);
    }

    public MessageSyncDataProvider(@NonNull Map<String, Message> localItems, @NonNull List<String> localItemsHavingUpdates, @NonNull Map<String, MessageDTO> backendItems) {
        this.backendItems = backendItems;
        this.localItems = localItems;
        this.localItemsHavingUpdates = localItemsHavingUpdates;
    }


    @Override
    public Set<String> getAllIds() {
        // Returns a new set, so callers can change it without affecting backendItems; only backend
        // ids are listed, so local-only messages are never visited.
        Set<String> ids = new HashSet<>();
        if (!backendItems.isEmpty())
            ids.addAll(backendItems.keySet());
        return ids;
    }

    @Override
    public Message getLocalItem(String id) {
        return localItems.get(id);
    }

    @Override
    public MessageDTO getBackendItem(String id) {
        return backendItems.get(id);
    }
    
    @Override
    public boolean hasLocalUpdatesLeft(String id) {
        return localItemsHavingUpdates.contains(id);
    }

    @Override
    public boolean hasLocalItem(String id) {
        return localItems.containsKey(id);
    }

    @Override
    public boolean hasBackendItem(String id) {
        return backendItems.containsKey(id);
    }

    private static Map<String, Message> queryLocalItemsUsingRemoteIds(Dao<Message, String> messageDao, Set<String> ids) throws SQLException {
        Map<String, Message> localItems = new HashMap<>();
        try {
            // Matches on the uuid column and keys the result by getUuid, so getLocalItem and
            // hasLocalItem can be called with a backend id.
            List<Message> messages = messageDao.queryBuilder().where().in("uuid", ids).query();
            if (messages != null) {
                for (Message message : messages) {
                    localItems.put(message.getUuid(), message);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
        return localItems;
    }

    private static List<String> queryLocalItemsHavingUpdatesUsingRemoteIds(Dao<MessageUpdate, Long> messageUpdateDao, Set<String> ids) throws SQLException {
        List<String> localRemoteIds = new ArrayList<>();
        try {
            // Grouping by uuid gives one row per message that has pending updates, and only uuid
            // and timestamp are selected, so just the uuid of each returned object is used.
            List<MessageUpdate> messageUpdates = messageUpdateDao.queryBuilder().selectColumns("uuid", "timestamp").groupBy("uuid").where().in("uuid", ids).query();
            if (messageUpdates != null) {
                for (MessageUpdate messageUpdate : messageUpdates) {
                    localRemoteIds.add(messageUpdate.getUuid());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
        return localRemoteIds;
    }
}

/*
 * Indexes local and backend items by uuid so sync code can look each one up and test its presence
 * with a single map call. The constructors copy the given collections into maps and the id set
 * into a private HashSet once, and every later query reads only those copies. getAllIds rebuilds
 * the union of both key sets on each call.
 */
package com.velrovia.teamup.sync;

import androidx.annotation.NonNull;

import com.velrovia.teamup.connection.client.ModelDTO;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.model.ISynchronizable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SyncDataProvider<ModelDB extends ISynchronizable,
        ModelBackend extends ModelDTO<ModelDB>,
        ModelUpdate extends IModelUpdate<ModelDB>> implements ISyncDataProvider<ModelDB,
        ModelBackend,
        ModelUpdate> {

    private final Map<String, ModelDB> localItems;

    private final Map<String, ModelBackend> remoteItems;

    private final Set<String> localItemsHavingUpdates;

    /**
     * Rebuilt by each getAllIds call, so it carries no state from one call to the next.
     */
    private Set<String> allIds;

    public SyncDataProvider(@NonNull Collection<ModelDB> localItems,
                            @NonNull Collection<ModelBackend> remoteItems) {
        // Passes an empty set, so hasLocalUpdatesLeft returns false for every id.
        this(localItems, remoteItems, Collections.<String>emptySet());
    }

    public SyncDataProvider(@NonNull Collection<ModelDB> localItems,
                            @NonNull Collection<ModelBackend> remoteItems,
                            @NonNull Set<String> localIdsWithUpdates) {
        this.localItems = localToIdMap(localItems);
        this.remoteItems = remoteToIdMap(remoteItems);
        // Copied, so later changes to the caller's set have no effect here; a null set throws
        // NullPointerException in this copy.
        this.localItemsHavingUpdates = new HashSet<>(localIdsWithUpdates);
    }

    private void collectAllIds() {
        // Example: local ids {a, b} and backend ids {b, c} give {a, b, c}, with b held once
        // because the set ignores the duplicate.
        allIds = new HashSet<>();

        allIds.addAll(localItems.keySet());
        allIds.addAll(remoteItems.keySet());
    }

    @Override
    public Set<String> getAllIds() {
        collectAllIds();
        return allIds;
    }

    @Override
    public ModelDB getLocalItem(String uuid) {
        return localItems.get(uuid);
    }

    @Override
    public ModelBackend getBackendItem(String uuid) {
        return remoteItems.get(uuid);
    }

    @Override
    public boolean hasLocalUpdatesLeft(String uuid) {
        return localItemsHavingUpdates.contains(uuid);
    }

    @Override
    public boolean hasLocalItem(String uuid) {
        return localItems.containsKey(uuid);
    }

    @Override
    public boolean hasBackendItem(String uuid) {
        return remoteItems.containsKey(uuid);
    }

    private Map<String, ModelDB> localToIdMap(Collection<ModelDB> items) {
        // Null or empty input yields an immutable empty map, which works because these maps are
        // only read after construction.
        if (items == null || items.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, ModelDB> newItems = new HashMap<>(items.size());
        for (ModelDB item : items) {
            if (item == null) {
                continue;
            }
            // When two items share a uuid, the one met later in iteration replaces the earlier
            // one.
            newItems.put(item.getUuid(), item);
        }
        return newItems;
    }

    private Map<String, ModelBackend> remoteToIdMap(Collection<ModelBackend> items) {
        if (items == null || items.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, ModelBackend> newItems = new HashMap<>(items.size());
        for (ModelBackend item : items) {
            if (item == null) {
                continue;
            }
            newItems.put(item.getUuid(), item);
        }
        return newItems;
    }

}

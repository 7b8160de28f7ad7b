/*
 * Walks every id from a data provider, picks an operation from where the item exists, and passes
 * the items to the matching callback method. performSync asks decideOperation about each id and
 * then dispatches on the answer. An UPDATE becomes a conflict callback when the provider reports
 * local updates left. The returned SyncResult maps each id to the operation that was decided.
 */
package com.velrovia.teamup.sync;

import androidx.annotation.NonNull;

import com.velrovia.teamup.connection.client.ModelDTO;
import com.velrovia.teamup.connection.synchronization.Conflict;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.updates.AbsModelUpdate;
import com.velrovia.teamup.service.SyncFailedException;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SyncOperationHelper<ModelDB extends ISynchronizable,
        ModelBackend extends ModelDTO,
        ModelUpdate extends AbsModelUpdate<ModelDB>> {

    @NonNull
    private ISyncDataProvider<ModelDB, ModelBackend, ModelUpdate> dataProvider;

    @NonNull
    private ISyncCallback<ModelDB, ModelBackend> syncCallback;

    public SyncOperationHelper(@NonNull ISyncDataProvider<ModelDB, ModelBackend, ModelUpdate> dataProvider,
                               @NonNull ISyncCallback<ModelDB, ModelBackend> syncCallback) {
        this.dataProvider = dataProvider;
        this.syncCallback = syncCallback;
    }

    public SyncResult performSync() throws SyncFailedException, SQLException {
        Collection<String> uuids = getDataProvider().getAllIds();

        // With no ids there is nothing to dispatch, so an empty result is returned and the
        // callback is never called.
        if (uuids.isEmpty()) {
            return new SyncResult();
        }

        ModelDB dbItem;
        ModelBackend backendItem;
        SyncOperation operation;
        Map<String, SyncOperation> uuidsToOperation = new HashMap<>(uuids.size());

        for (String uuid : uuids) {

            dbItem = dataProvider.getLocalItem(uuid);
            backendItem = dataProvider.getBackendItem(uuid);
            // Either item may be null here; the callback chosen depends on the presence checks,
            // not on these values.
            operation = decideOperation(uuid);

            // The map keeps UPDATE for an id even when the callback below gets onConflict instead.
            uuidsToOperation.put(uuid, operation);

            switch (operation) {
                case ADD:
                    getSyncCallback().onAdd(uuid, backendItem);
                    break;

                case UPDATE:
                    // When the provider reports local updates left for this id, the callback gets
                    // onConflict with LOCAL_UPDATES_LEFT and onUpdate is not called.
                    if (dataProvider.hasLocalUpdatesLeft(uuid)) {
                        getSyncCallback().onConflict(uuid, backendItem, dbItem, Conflict.LOCAL_UPDATES_LEFT);
                    } else {
                        getSyncCallback().onUpdate(uuid, backendItem, dbItem);
                    }
                    break;

                case DELETE:
                    getSyncCallback().onRemove(uuid, dbItem);
                    break;

                // decideOperation yields NONE only for an id that neither side holds.
                case NONE:
                    getSyncCallback().onUpToDate(uuid, backendItem, dbItem);
                    break;
            }

        }

        return new SyncResult(uuidsToOperation);
    }

    @NonNull
    protected ISyncDataProvider<ModelDB, ModelBackend, ModelUpdate> getDataProvider() {
        return dataProvider;
    }

    @NonNull
    protected ISyncCallback<ModelDB, ModelBackend> getSyncCallback() {
        return syncCallback;
    }

    @NonNull
    protected SyncOperation decideOperation(String uuid) {
        boolean hasBackendItem = dataProvider.hasBackendItem(uuid);
        boolean hasLocalItem = dataProvider.hasLocalItem(uuid);

        // Example: an id held only by the backend gives ADD, one held only locally gives DELETE,
        // and one held on both sides gives UPDATE.
        if (hasBackendItem && hasLocalItem) {
            return SyncOperation.UPDATE;
        } else if (hasBackendItem) {
            return SyncOperation.ADD;
        } else if (hasLocalItem) {
            return SyncOperation.DELETE;
        } else {
            return SyncOperation.NONE;
        }
    }

}

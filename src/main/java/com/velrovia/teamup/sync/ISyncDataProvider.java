package com.velrovia.teamup.sync;

import com.velrovia.teamup.connection.client.ModelDTO;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.model.ISynchronizable;

import java.util.Set;

/**
 * Supplies the local and remote snapshots a sync pass compares by uuid. getAllIds is the union of
 * both sides, so every id reaches exactly one decision.
 */
public interface ISyncDataProvider<ModelDB extends ISynchronizable,
        ModelBackend extends ModelDTO,
        ModelUpdate extends IModelUpdate<ModelDB>> {

    /** @return Set of unique ids of all local and remote objects */
    Set<String> getAllIds();

    /**
     * @return Corresponding item from local db, or null if not existing
     * @param uuid
     */
    ModelDB getLocalItem(String uuid);

    /**
     * @return Corresponding item from backend, or null if not existing
     * @param uuid
     */
    ModelBackend getBackendItem(String uuid);

    /** @return true if there are local updates left to sync for item with id uuid */
    boolean hasLocalUpdatesLeft(String uuid);

    /** @return true if local data contains item with id uuid */
    boolean hasLocalItem(String uuid);

    /** @return true if backend data contains item with id uuid */
    boolean hasBackendItem(String uuid);

}

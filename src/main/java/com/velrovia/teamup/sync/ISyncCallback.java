package com.velrovia.teamup.sync;

import com.velrovia.teamup.connection.synchronization.Conflict;

import java.sql.SQLException;

/**
 * Receives one call per id from a sync pass, chosen by the operation decided for that id.
 * Implementations may write to the local database and so may throw SQLException.
 */
public interface ISyncCallback<Model, DTO> {

    void onAdd(String uuid, DTO backendItem) throws SQLException;

    void onUpdate(String uuid, DTO backendItem, Model dbItem) throws SQLException;

    void onRemove(String uuid, Model dbItem) throws SQLException;

    /**
     * SyncOperation could not be performed due to conflicts
     *
     * @param uuid the id of the item sync failed on
     * @param backendItem the backend item, or null
     * @param dbItem the dbItem, or null
     * @param conflict the reason it failed
     */
    void onConflict(String uuid, DTO backendItem, Model dbItem, Conflict conflict) throws SQLException;

    /**
     * SyncOperation was not necessary, as the item was not found to be changed
     *
     * @param uuid the id of the item that is up-to-date
     * @param backendItem the backend version of the item, or null
     * @param dbItem the local version of the item, or null
     */
    void onUpToDate(String uuid, DTO backendItem, Model dbItem) throws SQLException;
}

/*
 * Names the outcome chosen for each id during a sync.
 */
package com.velrovia.teamup.sync;

public enum SyncOperation {
    ADD, UPDATE, DELETE, CONFLICT, NONE
}

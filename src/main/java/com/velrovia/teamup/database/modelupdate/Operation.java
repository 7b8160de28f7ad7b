/*
 * The kinds of change an update applies. UPDATE_FIELD goes with a single field and value.
 */
package com.velrovia.teamup.database.modelupdate;

public enum Operation {
    CREATE,
    UPDATE,
    UPDATE_FIELD,
    DELETE
}

/*
 * Holds the sync operation recorded per id and picks out the ids whose operation matches any of
 * the given ones.
 */
package com.velrovia.teamup.sync

class SyncResult(val syncOperations: Map<String, SyncOperation> = mapOf()) {

    fun getIdsHavingOperation(vararg operations: SyncOperation): Set<String> {
        val map = mutableMapOf<String, SyncOperation>()
        syncOperations.forEach { (key, value) ->
            if (operations.contains(value)) {
                map[key] = value
            }
        }
        return map.keys
    }
}

/*
 * Fixes the generic sync data provider to stored users, backend user DTOs and UserUpdate rows;
 * mirroredUserUuids holds the uuids with pending local changes and goes unchanged to the
 * superclass.
 */
package com.velrovia.teamup.user;

import androidx.annotation.NonNull;

import com.velrovia.teamup.connection.client.UserDTO;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.UserUpdate;
import com.velrovia.teamup.sync.SyncDataProvider;

import java.util.Collection;
import java.util.Set;

public class UserSyncDataProvider extends SyncDataProvider<User, UserDTO, UserUpdate> {
    public UserSyncDataProvider(@NonNull Collection<User> database, @NonNull Collection<UserDTO> fromBackend, @NonNull Set<String> mirroredUserUuids) {
        super(database, fromBackend, mirroredUserUuids);
    }
}

package com.velrovia.teamup.connection.synchronization;

public enum  Conflict {

    // Local only, there are unsynced updates
    LOCAL_UPDATES_LEFT;
}

package com.velrovia.teamup.service;

/**
 * Carried by SyncFailedException.syncFailureCause.
 */
public enum SyncFailureCause {

    /** Cause was that the session is invalid, maybe re-log in */
    SESSION_INVALID,

    /** Cause not (yet) indicated */
    OTHER
}

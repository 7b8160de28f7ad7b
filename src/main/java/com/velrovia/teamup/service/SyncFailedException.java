/*
 * Checked exception for sync failures that carries a SyncFailureCause. The no-argument constructor
 * sets OTHER, the others store the given cause, and only the last one also sets a message.
 */
package com.velrovia.teamup.service;

/**
 * General exception for sync services
 */

public class SyncFailedException extends Exception {

    public final SyncFailureCause syncFailureCause;

    public SyncFailedException() {
        super();
        this.syncFailureCause = SyncFailureCause.OTHER;
    }

    public SyncFailedException(SyncFailureCause syncFailureCause) {
        super();
        this.syncFailureCause = syncFailureCause;
    }

    public SyncFailedException(SyncFailureCause syncFailureCause, String message) {
        super(message);
        this.syncFailureCause = syncFailureCause;
    }
}

package com.velrovia.teamup.event;

/**
 * The backend connection error changed. backendErrorStatus is null when the error is cleared.
 */
public class BackendConnectionErrorStatusChangedEvent {

    public final String backendErrorStatus;

    public BackendConnectionErrorStatusChangedEvent(String backendErrorStatus) {
        this.backendErrorStatus = backendErrorStatus;
    }
}

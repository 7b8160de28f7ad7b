package com.velrovia.teamup.event;

/**
 * A sync has finished.
 */
public class SyncDoneEvent {
}

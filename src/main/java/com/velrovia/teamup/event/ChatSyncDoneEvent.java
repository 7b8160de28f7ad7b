package com.velrovia.teamup.event;

/**
 * A chat sync has finished.
 */
public class ChatSyncDoneEvent {
}

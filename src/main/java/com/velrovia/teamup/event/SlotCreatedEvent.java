package com.velrovia.teamup.event;

/**
 * A reachability slot was stored in the local database.
 */
public class SlotCreatedEvent {
}

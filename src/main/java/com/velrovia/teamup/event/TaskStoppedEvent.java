package com.velrovia.teamup.event;

/**
 * The active task has been stopped.
 */
public class TaskStoppedEvent {
}

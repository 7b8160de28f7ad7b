package com.velrovia.teamup.event;

/**
 * A task has been started.
 */
public class TaskStartedEvent {

    public final String taskLocalId;

    public TaskStartedEvent(String taskLocalId) {
        this.taskLocalId = taskLocalId;
    }
}

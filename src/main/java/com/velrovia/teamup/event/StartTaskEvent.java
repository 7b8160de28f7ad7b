package com.velrovia.teamup.event;

/**
 * The user chose the task to start.
 */
public class StartTaskEvent {

    public final String taskLocalId;

    public StartTaskEvent(String taskLocalId) {
        this.taskLocalId = taskLocalId;
    }
}

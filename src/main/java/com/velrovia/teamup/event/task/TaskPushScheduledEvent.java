/*
 * Signals that a task push was scheduled and may carry two lists of tasks that overlap it, one for
 * the client and one for the assigned team member. Each short constructor calls the matching full
 * one with null for both lists. The has methods let callers test for conflicts without checking
 * for null themselves.
 */
package com.velrovia.teamup.event.task;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushScheduledEvent;
import com.velrovia.teamup.model.Task;

import java.util.List;

/**
 * This event means that pushing the task is scheduled.
 */
public class TaskPushScheduledEvent extends PushScheduledEvent {

    /**
     * Both lists are final and public, set once in a full constructor, and may be null.
     */
    public final List<Task> overlappingTasksForClient;

    public final List<Task> overlappingTasksForAssignedTeamMember;

    /**
     * Delegates with both overlap lists null, so both has methods return false.
     */
    public TaskPushScheduledEvent(long taskId, String taskLocalId, boolean success) {
        this(taskId, taskLocalId, success, null, null);
    }

    public TaskPushScheduledEvent(IModelUpdate modelUpdate, boolean success) {
        this(modelUpdate, success, null, null);
    }

    public TaskPushScheduledEvent(long taskId, String taskLocalId, boolean success, List<Task> overlappingTasksForClient,
            List<Task> overlappingTasksForAssignedTeamMember) {
        super(taskId, taskLocalId, success);
        this.overlappingTasksForAssignedTeamMember = overlappingTasksForAssignedTeamMember;
        this.overlappingTasksForClient = overlappingTasksForClient;
    }

    public TaskPushScheduledEvent(IModelUpdate modelUpdate, boolean success, List<Task> overlappingTasksForClient,
            List<Task> overlappingTasksForAssignedTeamMember) {
        super(modelUpdate, success);
        this.overlappingTasksForAssignedTeamMember = overlappingTasksForAssignedTeamMember;
        this.overlappingTasksForClient = overlappingTasksForClient;
    }

    public boolean hasOverlappingTasksForAssignedTeamMember() {
        // Returns false for a null list and for an empty one. A list of two tasks gives true.
        return overlappingTasksForAssignedTeamMember != null && overlappingTasksForAssignedTeamMember.size() != 0;
    }

    /**
     * Returns the stored reference as is, which may be null. Check
     * hasOverlappingTasksForAssignedTeamMember first.
     */
    public List<Task> getOverlappingTasksForAssignedTeamMember() {
        return overlappingTasksForAssignedTeamMember;
    }

    public boolean hasOverlappingTasksForClient() {
        return overlappingTasksForClient != null && overlappingTasksForClient.size() != 0;
    }

    /**
     * Returns the stored reference as is, which may be null when no overlap was given.
     */
    public List<Task> getOverlappingTasksForClient() {
        return overlappingTasksForClient;
    }
}

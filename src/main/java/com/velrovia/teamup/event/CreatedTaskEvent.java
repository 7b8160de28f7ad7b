package com.velrovia.teamup.event;

import com.velrovia.teamup.model.Task;

import java.util.List;

/**
 * Result of creating a task. Without success the overlap lists tell why; either may be null.
 */
public class CreatedTaskEvent {

    public final boolean success;

    public final String localTaskId;

    public final List<Task> overlappingTasksForClient;

    public final List<Task> overlappingTasksForAssignedTeamMember;

    public CreatedTaskEvent(boolean success, String localTaskId) {
        this(success, localTaskId, null, null);
    }

    public CreatedTaskEvent(boolean success, String localTaskId, List<Task> overlappingTasksForClient,
            List<Task> overlappingTasksForAssignedTeamMember) {
        this.success = success;
        this.localTaskId = localTaskId;
        this.overlappingTasksForClient = overlappingTasksForClient;
        this.overlappingTasksForAssignedTeamMember = overlappingTasksForAssignedTeamMember;
    }

    /**
     * Null and empty both count as no overlap.
     */
    public boolean hasOverlappingTasksForClient() {
        return overlappingTasksForClient != null && !overlappingTasksForClient.isEmpty();
    }

    /**
     * May be null; check hasOverlappingTasksForClient first.
     */
    public List<Task> getOverlappingTasksForClient() {
        return overlappingTasksForClient;
    }

    public boolean hasOverlappingTasksForAssignedTeamMember() {
        return overlappingTasksForAssignedTeamMember != null && !overlappingTasksForAssignedTeamMember.isEmpty();
    }

    /**
     * May be null; check hasOverlappingTasksForAssignedTeamMember first.
     */
    public List<Task> getOverlappingTasksForAssignedTeamMember() {
        return overlappingTasksForAssignedTeamMember;
    }
}

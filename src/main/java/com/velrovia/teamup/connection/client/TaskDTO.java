package com.velrovia.teamup.connection.client;

import android.text.TextUtils;

import com.velrovia.teamup.model.Position;
import com.velrovia.teamup.model.Task;

import java.util.HashMap;

/**
 *
 * Data Transfer Object used for communicating with the api. Hence it's format has to align with the API back-end
 */
public class TaskDTO implements ModelDTO<Task> {

    public static final HashMap<String, String> fieldMapping;

    static {
        fieldMapping = new HashMap<>();
        fieldMapping.put("uuid", "uuid");
        fieldMapping.put("status", "status");
        fieldMapping.put("description", "description");
        fieldMapping.put("start_time", "plannedStartVisitTime");
        fieldMapping.put("end_time", "plannedEndVisitTime");
        fieldMapping.put("author_uuid", "authorUuid");
        fieldMapping.put("related_client_uuid", "relatedClientUuid");
        fieldMapping.put("assigned_team_member_uuid", "assignedTeamMemberUuid");
        fieldMapping.put("assigned_team_uuid", "assignedTeamUuid");
        fieldMapping.put("realized_start_travel_location", "realizedStartTravelLocation");
        fieldMapping.put("realized_start_travel_time", "realizedStartTravelTime");
        fieldMapping.put("realized_start_visit_time", "realizedStartVisitTime");
        fieldMapping.put("realized_end_visit_time", "realizedEndVisitTime");
        fieldMapping.put("realized_visit_location", "realizedVisitLocation");
    }

    public String uuid;
    public int status;
    public String description;
    public long plannedStartVisitTime;
    public long plannedEndVisitTime;
    public String authorUuid;
    public String relatedClientUuid;
    public String assignedTeamMemberUuid;
    public String assignedTeamUuid;
    public Position realizedStartTravelLocation;
    public long realizedStartTravelTime;
    public long realizedStartVisitTime;
    public long realizedEndVisitTime;
    public Position realizedVisitLocation;

    /**
     * Data Transfer Object used for communicating with the api. Hence it's format has to align with the API back-end
     *
     * @param uuid 			 		The task's UUID
     * @param authorUuid 	 		Uuid of the Askataar set the task
     * @param status 		 		Task creating status as Integer
     * @param relatedClientUuid 	Uuid of the Client that has this task
     * @param description	 		Task description
     * @param plannedEndVisitTime 	End of the task as planned, milliseconds from epoch.
     * @param realizedEndVisitTime 	Return the end time of the visit part of the Task. Milliseconds since epoch
     * @param realizedStartTravelLocation 	return the start location of the travel part of the Task.
     * @param realizedStartTravelTime 	return the start time  of the travel part of the Task. Milliseconds since epoch
     * @param realizedStartVisitTime 	return the start time of the visit part of the Task. Milliseconds since epoch
     * @param plannedStartVisitTime Start of the task as planned, milliseconds from epoch.
     * @param assignedTeamMemberUuid Uuid of the Askataar assigned to do the task
     * @param assignedTeamUuid Uuid of the team that was assigned this task
     * @param realizedVisitLocation return the GPS location of the visit part of the Task.
     */
    public TaskDTO(String uuid, int status, String description, long plannedStartVisitTime, long plannedEndVisitTime, String authorUuid, String relatedClientUuid, String assignedTeamMemberUuid, String assignedTeamUuid,
                   Position realizedStartTravelLocation, long realizedStartTravelTime, long realizedStartVisitTime,
                   long realizedEndVisitTime, Position realizedVisitLocation) {

        this.uuid = uuid;
        this.status = status;
        this.description = description;
        this.plannedStartVisitTime = plannedStartVisitTime;
        this.plannedEndVisitTime = plannedEndVisitTime;
        this.authorUuid = authorUuid;
        this.relatedClientUuid = relatedClientUuid;
        this.assignedTeamMemberUuid = assignedTeamMemberUuid;
        this.assignedTeamUuid = assignedTeamUuid;

        this.realizedStartTravelLocation = realizedStartTravelLocation;
        this.realizedStartTravelTime = realizedStartTravelTime;
        this.realizedStartVisitTime = realizedStartVisitTime;
        this.realizedEndVisitTime = realizedEndVisitTime;
        this.realizedVisitLocation = realizedVisitLocation;

    }

    /**
     * Create an empty TaskDTO object.
     */
    public TaskDTO() {
        this(null, 0, null, 0, 0, null, null, null, null, null, 0, 0, 0, null);
    }

    public TaskDTO(Task task) {
        this.uuid = task.getUuid();
        this.status = task.getStatus().getAskId();
        this.description = task.getDescription();
        this.plannedStartVisitTime = task.getPlannedStartVisitTime();
        this.plannedEndVisitTime = task.getPlannedEndVisitTime();

        if (task.getAuthor() != null) {
            this.authorUuid = task.getAuthor().getUuid();
        }
        if (task.getClient() != null) {
            this.relatedClientUuid = task.getClient().getUuid();
        }
        if (task.getAssignedTeamMember() != null) {
            this.assignedTeamMemberUuid = task.getAssignedTeamMember().getUuid();
        }
        if (task.getAssignedTeam() != null) {
            this.assignedTeamUuid = task.getAssignedTeam().getUuid();
        }

        this.realizedStartTravelLocation = task.getRealizedStartTravelLocation();
        this.realizedVisitLocation = task.getRealizedVisitLocation();
        this.realizedStartTravelTime = task.getRealizedStartTravelTime();
        this.realizedStartVisitTime = task.getRealizedStartVisitTime();
        this.realizedEndVisitTime = task.getRealizedEndVisitTime();
    }

    @Override
    public Task toModel() {
        return new Task(
                uuid,
                null,
                null,
                description,
                realizedEndVisitTime,
                realizedStartTravelLocation,
                realizedStartTravelTime,
                realizedStartVisitTime,
                realizedVisitLocation,
                plannedStartVisitTime,
                Task.Status.tryValueOf(status),
                plannedEndVisitTime,
                null,
                null
        );
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(uuid) &&
                null != Task.Status.tryValueOf(status) &&
                plannedStartVisitTime > 0 &&
                plannedEndVisitTime > 0 &&
                !TextUtils.isEmpty(authorUuid) &&
                !TextUtils.isEmpty(relatedClientUuid);
    }

    @Override
    public String toString() {
        return "TaskDTO (" +
                "valid=" + Boolean.toString(isValid()) + ")" +
                "{uuid='" + uuid + '\'' +
                ", status=" + status +
                ", description='" + description + '\'' +
                ", plannedStartVisitTime=" + plannedStartVisitTime +
                ", plannedEndVisitTime=" + plannedEndVisitTime +
                ", authorUuid='" + authorUuid + '\'' +
                ", relatedClientUuid='" + relatedClientUuid + '\'' +
                ", assignedTeamMemberUuid='" + assignedTeamMemberUuid + '\'' +
                ", assignedTeamUuid='" + assignedTeamUuid + '\'' +
                ", realizedStartTravelLocation=" + realizedStartTravelLocation +
                ", realizedStartTravelTime=" + realizedStartTravelTime +
                ", realizedStartVisitTime=" + realizedStartVisitTime +
                ", realizedEndVisitTime=" + realizedEndVisitTime +
                ", realizedVisitLocation=" + realizedVisitLocation +
                '}';
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public long getPlannedStartVisitTime() {
        return plannedStartVisitTime;
    }

    public long getPlannedEndVisitTime() {
        return plannedEndVisitTime;
    }

    public String getAuthorUuid() {
        return authorUuid;
    }

    public String getRelatedClientUuid() {
        return relatedClientUuid;
    }

    public String getAssignedTeamMemberUuid() {
        return assignedTeamMemberUuid;
    }

    public String getAssignedTeamUuid() {
        return assignedTeamUuid;
    }

    public Position getRealizedStartTravelLocation() {
        return realizedStartTravelLocation;
    }

    public long getRealizedStartTravelTime() {
        return realizedStartTravelTime;
    }

    public long getRealizedStartVisitTime() {
        return realizedStartVisitTime;
    }

    public long getRealizedEndVisitTime() {
        return realizedEndVisitTime;
    }

    public Position getRealizedVisitLocation() {
        return realizedVisitLocation;
    }
}

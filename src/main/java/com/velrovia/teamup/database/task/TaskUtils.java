package com.velrovia.teamup.database.task;

import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * Overlap queries for tasks that are still in planning. Callers get back the conflicting rows, and
 * an empty list means there is no conflict.
 */
public class TaskUtils {

    /**
     * Creates a query for tasks based on a client and return all overlapping tasks.
     */
    public static List<Task> getOverLappingTasksForClient(Dao<Task, String> taskDao, Task task) throws SQLException {
        // The task's own uuid is passed on, so a saved task is never reported as overlapping
        // itself.
        return getOverLappingTasksForClient(taskDao, task.getClient(), task.getPlannedStartVisitTime(), task.getPlannedEndVisitTime(), task.getUuid());
    }

    /**
     * Returns the planning tasks of this client whose start or end time lies within the given range,
     * excluding the task with the given uuid (if any).
     */
    public static List<Task> getOverLappingTasksForClient(Dao<Task, String> taskDao, Client client, long startTime, long endTime, String taskUuid) throws SQLException {
        QueryBuilder<Task, String> taskQb = taskDao.queryBuilder();
        Where<Task, String> where = taskQb.where();
        where.and(
                where.eq("status", Task.Status.PLANNING),
                where.eq("related_client_uuid", client),
                where.between("start_time", startTime, endTime).or().between("end_time", startTime, endTime)
        );
        // A null uuid means the task has no row yet, so there is nothing to exclude.
        if(taskUuid != null) {
            where.and().rawComparison("uuid", "IS NOT", taskUuid);
        }

        L.v("query for client overlap: {0}", taskQb.prepareStatementString());
        return taskQb.query();
    }


    /**
     * Creates a query for tasks based on the assigned team-member and return all overlapping tasks.
     */
    public static List<Task> getOverLappingTasksForTeamMember(Dao<Task, String> taskDao, Task task) throws SQLException {
        // The task's own uuid is passed on, so a saved task is never reported as overlapping
        // itself.
        return getOverLappingTasksForTeamMember(taskDao, task.getAssignedTeamMember(), task.getPlannedStartVisitTime(), task.getPlannedEndVisitTime(), task.getUuid());
    }

    /**
     * Returns the planning tasks assigned to this team-member whose start or end time lies within the given range,
     * excluding the task with the given uuid (if any).
     */
    public static List<Task> getOverLappingTasksForTeamMember(Dao<Task, String> taskDao, User user, long startTime, long endTime, String taskUuid) throws SQLException {
        QueryBuilder<Task, String> taskQb = taskDao.queryBuilder();
        Where<Task, String> where = taskQb.where();
        where.and(
                where.eq("status", Task.Status.PLANNING),
                where.eq("assigned_team_member_uuid", user),
                where.between("start_time", startTime, endTime).or().between("end_time", startTime, endTime)
        );
        // A null uuid means the task has no row yet, so there is nothing to exclude.
        if(taskUuid != null) {
            where.and().rawComparison("uuid", "IS NOT", taskUuid);
        }

        L.v("query for member overlap: {0}", taskQb.prepareStatementString());
        return taskQb.query();
    }
}

package com.velrovia.teamup.database.task;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.Operation;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.task.TaskPushScheduledEvent;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.updates.TaskUpdate;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Stores a task and queues a TaskUpdate for it, then posts a TaskPushScheduledEvent. A created or
 * updated task that overlaps a planned task of its client or of its assigned member (see
 * TaskUtils) is not stored: the result is then 2004 and the failed event lists those tasks.
 */
public class SaveTaskTask extends ModelCUDTask<Task, TaskUpdate> {

    private final Operation operation;

    /**
     * The overlapping tasks found before a CREATE or UPDATE; null when not looked for.
     */
    protected List<Task> overlappingTasksForClient;
    protected List<Task> overlappingTasksForAssignedTeamMember;

    public SaveTaskTask(Context context, Operation operation, Task task) {
        super(context, operation, task);
        this.operation = operation;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (Operation.CREATE.equals(operation) || Operation.UPDATE.equals(operation)) {
            Task task = getModel();
            Integer refused = null;
            try {
                overlappingTasksForClient = TaskUtils.getOverLappingTasksForClient(getModelDao(), task);
                if (task.hasAssignedTeamMember()) {
                    overlappingTasksForAssignedTeamMember = TaskUtils.getOverLappingTasksForTeamMember(getModelDao(), task);
                }
                if (!overlappingTasksForClient.isEmpty()
                        || (overlappingTasksForAssignedTeamMember != null && !overlappingTasksForAssignedTeamMember.isEmpty())) {
                    L.w("Task {0} overlaps other planned tasks, not saved", task.getUuid());
                    refused = 2004;
                }
            } catch (SQLException e) {
                L.e(e, "Could not look for tasks overlapping {0}", task.getUuid());
                refused = 2002;
            }

            if (refused != null) {
                // Nothing was queued. This update is not stored; it only names the task.
                TaskUpdate update = generateModelUpdate(operation, task);
                update.setOperation(operation);
                BusProvider.getBus().post(getPushScheduledEvent(update, false));
                return refused;
            }
        }

        return super.doInBackground(params);
    }

    @Override
    protected Dao<Task, String> getModelDao() {
        return DBHelper.getTaskDao(getDbHelper());
    }

    @Override
    protected Dao<TaskUpdate, Long> getModelUpdateDao() {
        return DBHelper.getTaskUpdateDao(getDbHelper());
    }

    @Override
    protected TaskUpdate generateModelUpdate(Operation operation, Task task) {
        return new TaskUpdate(task);
    }

    @Override
    protected TaskPushScheduledEvent getPushScheduledEvent(TaskUpdate update, boolean success) {
        return new TaskPushScheduledEvent(update, success, overlappingTasksForClient, overlappingTasksForAssignedTeamMember);
    }

    @Override
    protected boolean isPushedBySync() {
        return true;
    }
}

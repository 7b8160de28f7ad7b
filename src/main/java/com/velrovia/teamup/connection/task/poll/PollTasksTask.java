/*
 * Supplies the task-specific hooks of ModelPollTask: fetching every task of one team, converting
 * each DTO to a task whose links are placeholder objects built from the DTO's uuids, building the
 * update event, and returning the DAOs for the task table and its pending-update table.
 */
package com.velrovia.teamup.connection.task.poll;

import android.content.Context;

import com.velrovia.teamup.connection.client.TaskDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.synchronization.AbsModelManager;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.task.TasksUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.model.Team;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.model.updates.TaskUpdate;
import com.j256.ormlite.dao.Dao;

import java.util.HashSet;
import java.util.List;

/**
 * Polls the tasks of the given teams and merges them into the local table. The task's author,
 * client, assigned member and team are linked by their uuids.
 */
public class PollTasksTask extends ModelPollTask<Task, TaskUpdate, TaskDTO> {
	public PollTasksTask(Context context, AbsModelManager modelManager) {
		super(context, modelManager);
	}

	@Override
	protected List<TaskDTO> doPoll(TeamTelephoneClient service, String teamId) {
		// The string passed in is used as a team id.
		return service.getTeamTasks(teamId);
	}

	@Override
	protected Task dtoToModel(TaskDTO taskDTO) {
		Task task = super.dtoToModel(taskDTO);
		if (task != null) {
			// Each link is built only when the DTO has its uuid; a missing uuid sets that link to
			// null rather than to an object with a null id.
			task.setAuthor(taskDTO.getAuthorUuid() != null ? new User(taskDTO.getAuthorUuid()) : null);
			task.setClient(taskDTO.getRelatedClientUuid() != null ? client(taskDTO.getRelatedClientUuid()) : null);
			task.assignTeamMember(taskDTO.getAssignedTeamMemberUuid() != null ? new User(taskDTO.getAssignedTeamMemberUuid()) : null);
			// The team is built from its uuid alone, with null for the second constructor
			// argument.
			task.assignTeam(taskDTO.getAssignedTeamUuid() != null ? new Team(taskDTO.getAssignedTeamUuid(), null) : null);
		}
		return task;
	}

	/**
	 * Builds a client holding only the uuid, set through the setter since Client is made with the
	 * no-argument constructor.
	 */
	private static Client client(String uuid) {
		Client client = new Client();
		client.setUuid(uuid);
		return client;
	}

	@Override
	protected TasksUpdatedEvent getUpdatedEvent(Integer numberOfItems, HashSet<String> newDataIds, HashSet<String> updateDataIds, HashSet<String> deleteDataIds) {
		return new TasksUpdatedEvent(numberOfItems, newDataIds, updateDataIds, deleteDataIds);
	}

	@Override
	protected Dao<Task, String> getModelDao() {
		return DBHelper.getTaskDao(getDbHelper());
	}

	@Override
	protected Dao<TaskUpdate, Long> getModelUpdateDao() {
		return DBHelper.getTaskUpdateDao(getDbHelper());
	}
}

/*
 * Supplies the client-specific hooks that ModelPollTask needs: the service call that lists one
 * team's clients, the event that carries the ids of new, updated and deleted clients, and the
 * ORMLite DAOs for the client table and its pending-update table. The rest of the poll is
 * inherited from ModelPollTask.
 */
package com.velrovia.teamup.connection.task.poll;

import android.content.Context;

import com.velrovia.teamup.connection.client.ClientDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.connection.synchronization.AbsModelManager;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.event.client.ClientsUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.updates.ClientUpdate;
import com.j256.ormlite.dao.Dao;

import java.util.HashSet;
import java.util.List;

/**
 * Polls the clients of the given teams and merges them into the local table.
 */
public class PollClientsTask extends ModelPollTask<Client, ClientUpdate, ClientDTO> {
	public PollClientsTask(Context context, AbsModelManager modelManager) {
		super(context, modelManager);
	}

	@Override
	protected List<ClientDTO> doPoll(TeamTelephoneClient service, String teamId) {
		// The string passed in is used as a team id, so one call fetches the clients of one team.
		return service.getClients(teamId);
	}

	@Override
	protected ClientsUpdatedEvent getUpdatedEvent(Integer numberOfItems, HashSet<String> newDataIds, HashSet<String> updateDataIds, HashSet<String> deleteDataIds) {
		return new ClientsUpdatedEvent(numberOfItems, newDataIds, updateDataIds, deleteDataIds);
	}

	@Override
	protected Dao<Client, String> getModelDao() {
		return DBHelper.getClientDao(getDbHelper());
	}

	@Override
	protected Dao<ClientUpdate, Long> getModelUpdateDao() {
		return DBHelper.getClientUpdateDao(getDbHelper());
	}
}

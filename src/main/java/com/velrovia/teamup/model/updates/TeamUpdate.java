/*
 * Holds a queued change to a Team, but sync throws for every operation and nothing reaches the
 * back-end. The four known operations throw a RuntimeException, and any other throws a checked
 * Exception.
 */
package com.velrovia.teamup.model.updates;

import android.content.Context;

import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.Team;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

import retrofit.client.Response;

@DatabaseTable
public class TeamUpdate extends AbsModelUpdate<Team> implements Serializable {

	public TeamUpdate() {

	}

	public TeamUpdate(String modelUuid, Team model) {
		super(modelUuid, model);
	}

	@Override
	public Response sync(Context context, DBHelper dbHelper, TeamTelephoneClient client) throws Exception {
		switch (getOperation()) {
		case CREATE:
			throw new RuntimeException("Not implemented");

		case UPDATE:
			throw new RuntimeException("Not implemented");

		case UPDATE_FIELD:
			throw new RuntimeException("Not implemented");

		case DELETE:
			throw new RuntimeException("Not implemented");

		default:
			throw new Exception("Operation not recognized: " + getOperation());
		}

	}

	@Override
	public Team getModelFromDb(DBHelper dbhelper) throws SQLException {
		return null;
	}
}

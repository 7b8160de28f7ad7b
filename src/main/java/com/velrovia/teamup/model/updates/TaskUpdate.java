/*
 * Holds one queued change to a Task and pushes it to the back-end through sync, picking the
 * request by the change's operation. CREATE posts the model and then writes the uuid the server
 * returns onto the stored task row that has this update's uuid. UPDATE sends the whole model.
 * UPDATE_FIELD sends a single field under its back-end name. DELETE sends nothing, and only UPDATE
 * and UPDATE_FIELD return the client's Response.
 */
package com.velrovia.teamup.model.updates;

import android.content.Context;
import android.text.TextUtils;

import com.velrovia.teamup.connection.client.TaskDTO;
import com.velrovia.teamup.connection.client.TeamTelephoneClient;
import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.model.ISynchronizable;
import com.velrovia.teamup.model.Task;
import com.velrovia.teamup.util.L;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

import retrofit.client.Response;

@DatabaseTable
public class TaskUpdate extends AbsModelUpdate<Task> {

	public TaskUpdate() {

	}

	public TaskUpdate(Task model) {
		super(model);
	}

	public TaskUpdate(String modelUuid, Task model) {
		super(modelUuid, model);
	}

	public TaskUpdate(String modelUuid, String field, Serializable value) {
		super(modelUuid, field, value);
	}

	@Override
	public Response sync(Context context, DBHelper dbHelper, TeamTelephoneClient client) throws Exception {
		Response response = null;

		switch (getOperation()) {
		case CREATE:
			TeamTelephoneClient.CreateResult result = client.createTask(getModel().toTaskResponse());

			// Without a uuid, the result's error is thrown and the stored task keeps its local
			// uuid.
			if (!result.hasUuid()) {
				L.e("Could not get the uuid: {0}", result.result);
				throw new Exception(result.error);
			}

			L.v("Got the uuid {0}", result.result);

			Dao<Task, String> taskDao = DBHelper.getTaskDao(dbHelper);
			// The row is found by this update's uuid before its uuid is replaced with the
			// server's.
			Task task = taskDao.queryForId(getUuid());

			task.setUuid(result.result);
			taskDao.update(task);

			L.v("Applied uuid to task: {0}", task.getUuid());

			break;

		case UPDATE:
			response = client.updateTask(getUuid(), getModel().toTaskResponse());
			break;

		case DELETE:
			break;

		case UPDATE_FIELD:
			if (TextUtils.isEmpty(getField()))
				throw new Exception("Field cannot be null!");

			Serializable value = getValue();

			// A status is sent as its ask id rather than as the enum.
			if (getField().equals("status") && value instanceof Task.Status) {
				Task.Status status = (Task.Status) value;

				value = status.getAskId();
			}

			// A linked model is sent as its uuid, so the back-end gets a reference.
			if (value != null && value instanceof ISynchronizable) {
				L.v("Got a {0}, taking uuid as value", value.getClass().getSimpleName());

				ISynchronizable model = (ISynchronizable) value;
				value = model.getUuid();
			}

			L.v("Using value: {0}", (value == null) ? "null" : value.toString());

			// A null value uses the overload that takes no value argument.
			response = (value == null) ? client.updateTask(getUuid(), resolveFieldName()) : client.updateTask(getUuid(), resolveFieldName(), value);

			break;

		default:
			throw new Exception("Operation not recognized: " + getOperation());
		}

		return response;
	}

	/**
	 * Maps the local field name through TaskDTO.fieldMapping, so a field missing from the map
	 * gives null.
	 */
	protected String resolveFieldName() {
		return TaskDTO.fieldMapping.get(getField());
	}

	@Override
	public Task getModelFromDb(DBHelper dbhelper) throws SQLException {
		return DBHelper.getTaskDao(dbhelper).queryForId(getUuid());
	}
}

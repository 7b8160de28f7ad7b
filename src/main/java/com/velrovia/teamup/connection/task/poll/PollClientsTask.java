package com.velrovia.teamup.connection.task.poll;

import android.content.Context;

import com.velrovia.teamup.connection.synchronization.AbsModelManager;

/**
 * The constructor keeps neither argument.
 */
public class PollClientsTask {
	public PollClientsTask(Context context, AbsModelManager modelManager) {
	}
}

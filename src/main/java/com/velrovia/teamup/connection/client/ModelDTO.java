/*
 * Contract for transfer objects: convert to a model, expose an identifier, report validity.
 */
package com.velrovia.teamup.connection.client;

public interface ModelDTO<Model> {
	public Model toModel();

	public String getUuid();

	public boolean isValid();
}

package com.velrovia.teamup.connection.client;

import com.velrovia.teamup.model.ApiEndpoint;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Used without a session, through ClientFactory.backendBootstrapClient, to look up the backends
 * for a frontend and build number.
 */
public interface BackendBootstrapClient {

	/**
	 * Get a list of possible backends for specific frontend.
	 *
	 * @param frontend    Frontend for which we want the endpoint
	 * @param buildnumber The build number of our app
	 * @return List of ApiEndpoint objects.
	 */
	@GET("/backends.php")
	public List<ApiEndpoint> getEndpoints(@Query("frontend") String frontend,
										  @Query("buildnumber") int buildnumber);
}

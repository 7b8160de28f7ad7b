/*
 * Retrofit interface that uploads an avatar image as a multipart POST to the endpoint root,
 * sending the file in the part named by PHOTO_KEY.
 */
package com.velrovia.teamup.connection.client;

import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public interface AskPhotoClient {

	public final static String PHOTO_KEY = "file";

	// as file
	@Multipart
	@POST("/")
	Response changeAvatarPhoto(@Part(PHOTO_KEY) TypedFile imageFile);
}

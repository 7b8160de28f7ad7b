/*
 * Report media DTO whose toModel builds a ReportMedia from the inherited type, path, uuid and
 * creation time, passing null as the first argument.
 */
package com.velrovia.teamup.connection.client;

import com.velrovia.teamup.model.Media;
import com.velrovia.teamup.model.ReportMedia;

public class ReportMediaDTO extends MediaDTO {

	public ReportMediaDTO(String uuid, long creationTime, Media.Type type, String path) {
		super(uuid, creationTime, type, path);
	}

	@Override
	public ReportMedia toModel() {
		return new ReportMedia(null, getType(), getPath(), uuid, creationTime);
	}
}

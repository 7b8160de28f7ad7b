/*
 * Shared fields and validation for media transfer objects; subclasses supply toModel to turn them
 * into a concrete Media model.
 */
package com.velrovia.teamup.connection.client;

import android.text.TextUtils;

import com.velrovia.teamup.model.Media;
import com.velrovia.teamup.util.L;

public abstract class MediaDTO implements ModelDTO<Media> {

	protected String uuid;
	protected long creationTime;
	protected Media.Type type;
	protected String path;

	protected MediaDTO() {
	}

	public MediaDTO(String uuid, long creationTime, Media.Type type, String path) {
		this.uuid = uuid;
		this.creationTime = creationTime;
		this.type = type;
		this.path = path;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public Media.Type getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean isValid() {
		// Valid only with a non-empty uuid and path, a non-null type and a creationTime above
		// zero, so an unset time of 0 fails; the warning lists one boolean per check, e.g. uuid
		// "m1", time 0, a set type and path "x" log true, false, true, true.
		boolean valid = !TextUtils.isEmpty(uuid) && creationTime > 0 && type != null && !TextUtils.isEmpty(path);

		if(!valid) {
			L.w("MediaDTO is not valid! False indicates a problem: uuid={0}, creationTime={1}, type={2}, path={3}",
					!TextUtils.isEmpty(uuid), creationTime > 0, type != null, !TextUtils.isEmpty(path));
			L.w("MediaDTO: {0}", this);
		}

		return valid;
	}

	@Override
	public String toString() {
		return "MediaDTO{" +
				"uuid='" + uuid + '\'' +
				", creationTime=" + creationTime +
				", type=" + type +
				", path='" + path + '\'' +
				'}';
	}
}

/*
 * Abstract media item, whose only type is PICTURE, that exists first as a local file and later as
 * an uploaded copy. It starts with a localPath and no uuid. After uploadSucceeded it takes the
 * uuid and backend path from the DTO and drops the local path. getPath prefers the backend path,
 * which the subclass resolves against an ApiEndpoint, and falls back to the local file.
 */
package com.velrovia.teamup.model;

import android.text.TextUtils;

import com.velrovia.teamup.connection.client.MediaDTO;
import com.velrovia.teamup.util.L;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public abstract class Media extends AbsSynchronizable implements Serializable {

    public static class Column extends ISynchronizable.Column {
        public static final String CREATION_TIME = "creation_time";
        public static final String LOCAL_PATH = "local_path";
        public static final String BACK_END_PATH = "back_end_path";
        public static final String TYPE = "type";
    }

    @SuppressWarnings({ "UnusedDeclaration" })
    public static enum Type {

        // Gson writes and reads PICTURE as the JSON string pic.
        @SerializedName("pic") PICTURE;

    }

    @SerializedName("creationTime")
    @DatabaseField(columnName = Column.CREATION_TIME)
    protected long creationTime = 0;

    @DatabaseField(columnName = Column.LOCAL_PATH)
    protected String localPath = null;

    @DatabaseField(columnName = Column.BACK_END_PATH)
    protected String backendPath = null;

    @DatabaseField(columnName = Column.TYPE)
    protected Type type = null;

    protected Media() {
    }

    /**
     * Constructor for media that exists only at a local path: uuid stays null and backendPath is
     * unset.
     */
    protected Media(final Type type, final String localPath, final long creationTime) {
        this.creationTime = creationTime;
        this.localPath = localPath;
        this.type = type;
    }

    /**
     * Constructor for media already known to the backend, with its uuid and backend path but no
     * local path.
     */
    protected Media(final String uuid, final Type type, final String backendPath, final long creationTime) {
        super(uuid);
        this.type = type;
        this.backendPath = backendPath;
        this.creationTime = creationTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getBackendPath() {
        return backendPath;
    }

    public String getPath(final ApiEndpoint apiEndpoint) {
        // TextUtils.isEmpty treats null and empty alike, so an empty backendPath falls through to
        // the local path. Null comes back when neither path is set.
        if (!TextUtils.isEmpty(backendPath)) {
            return getResolvedBackendPath(apiEndpoint);
        } else if (!TextUtils.isEmpty(localPath)) {
            return getLocalPath();
        }
        return null;
    }

    public Type getType() {
        return type;
    }

    public void setCreationTime(final long creationTime) {
        this.creationTime = creationTime;
    }

    public void setLocalPath(final String localPath) {
        this.localPath = localPath;
    }

    public void setType(final Type type) {
        this.type = type;
    }

    public void uploadSucceeded(final MediaDTO mediaDTO) {
        L.v("Upload succeeded dto: {0}", mediaDTO);
        // The DTO's uuid replaces the current one, which changes equals and hashCode because both
        // rest on uuid. isUploaded turns true only if the DTO path is non-empty.
        this.uuid = mediaDTO.getUuid();
        localPath = null;
        backendPath = mediaDTO.getPath();
    }

    public boolean isUploaded() {
        return !TextUtils.isEmpty(backendPath);
    }

    public abstract String getResolvedBackendPath(ApiEndpoint apiEndpoint);

    public abstract String getResolvedBackendPath(ApiEndpoint apiEndpoint, int width, int height);

    @Override
    public boolean contentEquals(final Object o) {
        boolean retVal = false;
        if (o != null && o instanceof Media) {
            final Media m = (Media) o;

            // Compares type, both paths and creation time; creationTime is boxed to Long for the
            // null-safe static equals.
            retVal = equals(this.type, m.type) &&
                    equals(this.backendPath, m.backendPath) &&
                    equals(this.localPath, m.localPath) &&
                    equals(this.creationTime, m.creationTime);
        }
        return retVal;
    }

    @Override
    public String toString() {
        return "Media{" +
                "creationTime=" + creationTime +
                ", localPath='" + localPath + '\'' +
                ", backendPath='" + backendPath + '\'' +
                ", type=" + type +
                "} " + super.toString();
    }

}

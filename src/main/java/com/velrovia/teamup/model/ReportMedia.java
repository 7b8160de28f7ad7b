/*
 * Media item belonging to a report, stored in its own ORMLite table with a foreign "report" column
 * pointing back to the parent Report, which lists these rows through its mediaUris collection.
 * Constructors chain down to those of Media and add only the parent. Backend paths are the
 * endpoint URL plus "/images/" and the backend path, e.g. "<url>/images/abc?width=100&height=80"
 * for the sized form.
 */
package com.velrovia.teamup.model;

import com.velrovia.teamup.connection.client.ReportMediaDTO;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ReportMedia extends Media {

    public static class Column extends Media.Column {

        public static final String REPORT = "report";
    }

    /**
     * Without foreignAutoRefresh, ORMLite fills only the parent's id when loading this row.
     */
    @DatabaseField(columnName = Column.REPORT, foreign = true)
    private Report parent = null;

    /**
     * ORMLite's no-argument constructor: passes a null parent, type, path and uuid, and creation
     * time 0.
     */
    public ReportMedia() {
        this(null, null, null, null, 0);
    }

    public ReportMedia(Type type, String localPath) {
        this(null, type, localPath);
    }

    public ReportMedia(Report parent, Type type, String localPath) {
        this(parent, type, localPath, System.currentTimeMillis());
    }

    public ReportMedia(Report parent, Type type, String localPath, long creationTime) {
        super(type, localPath, creationTime);
        this.parent = parent;
    }

    public ReportMedia(Report parent, Type type, String localPath, String uuid, long creationTime) {
        super(uuid, type, localPath, creationTime);
        this.parent = parent;
    }

    public Report getParent() {
        return parent;
    }

    public void setParent(Report parent) {
        this.parent = parent;
    }

    @Override
    public String getResolvedBackendPath(ApiEndpoint endpoint) {
        return endpoint.getUrl() + "/images/" + backendPath;
    }

    @Override
    public String getResolvedBackendPath(ApiEndpoint endpoint, int width, int height) {
        return endpoint.getUrl() + "/images/" + backendPath + "?width=" + width + "&height=" + height;
    }

    /**
     * The DTO carries uuid, creation time, type and local path; parent and backend path are not
     * passed.
     */
    public ReportMediaDTO toMediaDTO() {
        return new ReportMediaDTO(uuid, creationTime, type, localPath);
    }

    @Override
    public boolean contentEquals(Object o) {
        if (o == null || !(o instanceof ReportMedia)) return false;

        ReportMedia media = (ReportMedia) o;

        boolean contentEquals = true;

        contentEquals &= super.contentEquals(o);
        contentEquals &= equals(parent, media.parent);

        return contentEquals;
    }

    @Override
    public String toString() {
        return "ReportMedia{" +
                "parent.uuid=" + (parent != null ? parent.uuid : "parent is null") + "} " +
                super.toString();
    }
}

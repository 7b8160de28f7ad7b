/*
 * Transfers a report's text fields and its links to a client and an author, holding those links
 * only as uuids. Built from a Report, it takes the uuids of the related objects; converted back,
 * it leaves client and author null. The nested subclass adds a list of media DTOs.
 */
package com.velrovia.teamup.connection.client;

import android.text.TextUtils;

import com.velrovia.teamup.model.Report;

import java.util.List;

public class ReportDTO implements ModelDTO<Report> {

    private String uuid = null;
    private String title = null;
    private String body = null;
    private Long creationTime = null;
    private String clientUuid = null;
    private String authorUuid = null;

    public ReportDTO() {
    }

    public ReportDTO(String uuid, String title, String body, Long creationTime, String clientUuid, String authorUuid) {
        this.uuid = uuid;
        this.title = title;
        this.body = body;
        this.creationTime = creationTime;
        this.clientUuid = clientUuid;
        this.authorUuid = authorUuid;
    }

    /**
     * Client and author are optional on the model; when either is null the matching uuid stays
     * null, which later makes isValid return false.
     */
    public ReportDTO(Report model) {
        uuid = model.getUuid();
        title = model.getTitle();
        body = model.getBody();
        creationTime = model.getCreationTime();
        if (model.getClient() != null) {
            clientUuid = model.getClient().getUuid();
        }
        if (model.getAuthor() != null) {
            authorUuid = model.getAuthor().getUuid();
        }
    }


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public String getAuthorUuid() {
        return authorUuid;
    }

    public void setAuthorUuid(String authorUuid) {
        this.authorUuid = authorUuid;
    }


    @Override
    public Report toModel() {
        // The last two arguments are null, so clientUuid and authorUuid are not carried into the
        // model.
        return new Report(uuid, title, body, creationTime, null, null);
    }

    @Override
    public boolean isValid() {
        // Every field must be present and non-empty; creationTime is checked for null before the
        // comparison, because unboxing a null Long for > 0 would throw. A report with creationTime
        // 0 or without authorUuid is invalid, and unlike the other DTOs no warning is logged.
        return !TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(body) &&
                creationTime != null && creationTime > 0 && !TextUtils.isEmpty(authorUuid) && !TextUtils.isEmpty(clientUuid);
    }

    @Override
    public String toString() {
        return "ReportDTO{" +
                "uuid='" + uuid + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", creationTime=" + creationTime +
                ", clientUuid='" + clientUuid + '\'' +
                ", authorUuid='" + authorUuid + '\'' +
                '}';
    }

    /**
     * Report DTO that also carries a list of ReportMediaDTO; it has no no-argument constructor and
     * inherits toModel, so the media are not part of the returned Report.
     */
    public static class ReportWithMediaDTO extends ReportDTO {


        private List<ReportMediaDTO> media;

        public ReportWithMediaDTO(String uuid, String title, String body, Long creationTime, String clientUuid,
                                  String authorUuid, List<ReportMediaDTO> media) {
            super(uuid, title, body, creationTime, clientUuid, authorUuid);
            this.media = media;
        }

        public List<ReportMediaDTO> getMedia() {
            return media;
        }

        public void setMedia(List<ReportMediaDTO> media) {
            this.media = media;
        }

        @Override
        public String toString() {
            // Prints the media first and then appends the parent's fields.
            return "ReportWithMediaDTO{" +
                    "media=" + media +
                    "} " + super.toString();
        }
    }
}

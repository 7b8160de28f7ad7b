/*
 * Holds the JSON payload of a report message, which Gson maps to and from keys named like the
 * fields. The fields are public and are also reachable through getters and setters.
 */
package com.velrovia.teamup.model.message;

public class ReportMessageBody {

    public String reportUuid;
    public String clientUuid;
    public String reportTitle;
    public String authorUuid;
    public Long creationTime;

    /**
     * Gson uses this no-argument constructor when deserializing, and setClient uses it to build a
     * body with only the client uuid.
     */
    public ReportMessageBody() {
    }

    /**
     * Leaves reportUuid null; creationTime is a boxed Long, so it can also be absent.
     */
    public ReportMessageBody(String clientUuid, String reportTitle, String authorUuid, Long creationTime) {
        this.clientUuid = clientUuid;
        this.reportTitle = reportTitle;
        this.authorUuid = authorUuid;
        this.creationTime = creationTime;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getAuthorUuid() {
        return authorUuid;
    }

    public void setAuthorUuid(String authorUuid) {
        this.authorUuid = authorUuid;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public String getReportUuid() {
        return reportUuid;
    }

    public void setReportUuid(String reportUuid) {
        this.reportUuid = reportUuid;
    }

}

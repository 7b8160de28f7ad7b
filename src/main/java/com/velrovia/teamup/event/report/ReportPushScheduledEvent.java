/*
 * Signals that a report push was scheduled, with a success flag. The report is named by id and
 * local id, or by a ReportUpdate.
 */
package com.velrovia.teamup.event.report;

import com.velrovia.teamup.event.PushScheduledEvent;
import com.velrovia.teamup.model.updates.ReportUpdate;

/**
 * This event means that pushing the report is scheduled.
 */
public class ReportPushScheduledEvent extends PushScheduledEvent {

    public ReportPushScheduledEvent(long reportId, String reportLocalId, boolean success) {
        super(reportId, reportLocalId, success);
    }

    public ReportPushScheduledEvent(ReportUpdate reportUpdate, boolean success) {
        super(reportUpdate, success);
    }
}

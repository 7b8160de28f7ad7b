package com.velrovia.teamup.event.report;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushScheduledEvent;

/**
 * This event means that pushing the report media is scheduled.
 */
public class ReportMediaPushScheduledEvent extends PushScheduledEvent {

    /**
     * Both forms pass the success flag unchanged to PushScheduledEvent. One identifies the
     * report media by its id and local id, the other by a model update.
     */
    public ReportMediaPushScheduledEvent(long reportMediaId, String reportMediaLocalId, boolean success) {
        super(reportMediaId, reportMediaLocalId, success);
    }

    public ReportMediaPushScheduledEvent(IModelUpdate modelUpdate, boolean success) {
        super(modelUpdate, success);
    }
}

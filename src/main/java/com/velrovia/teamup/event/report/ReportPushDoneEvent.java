package com.velrovia.teamup.event.report;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushDoneEvent;

/**
 * This event means that the push of a report has been done.
 */
public class ReportPushDoneEvent extends PushDoneEvent {

    /**
     * Built either from the pushed model update or from the report's id and local id.
     */
    public ReportPushDoneEvent(IModelUpdate modelUpdate) {
        super(modelUpdate);
    }

    public ReportPushDoneEvent(long reportId, String reportLocalId) {
        super(reportId, reportLocalId);
    }
}

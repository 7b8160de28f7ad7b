/*
 * Marks a finished report media push for PushDoneEvent, naming the media either by a model update
 * or by its numeric id and local id.
 */
package com.velrovia.teamup.event.report;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushDoneEvent;

public class ReportMediaPushDoneEvent extends PushDoneEvent {

    public ReportMediaPushDoneEvent(IModelUpdate modelUpdate) {
        super(modelUpdate);
    }

    public ReportMediaPushDoneEvent(long reportMediaId, String reportMediaLocalId) {
        super(reportMediaId, reportMediaLocalId);
    }
}

package com.velrovia.teamup.event.report;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushTaskDoneEvent;

import retrofit.client.Response;

/**
 * This event means that pushing the report is done.
 */
public class ReportPushTaskDoneEvent extends PushTaskDoneEvent {

    /**
     * Every overload passes its arguments straight to PushTaskDoneEvent. The status code, model
     * update and retrofit Response are left out of the shorter overloads.
     */
    public ReportPushTaskDoneEvent(String reportLocalId, boolean onlyPushModelUpdate) {
        super(reportLocalId, onlyPushModelUpdate);
    }

    public ReportPushTaskDoneEvent(String reportLocalId, boolean onlyPushModelUpdate, int statusCode) {
        super(reportLocalId, onlyPushModelUpdate, statusCode);
    }

    public ReportPushTaskDoneEvent(String reportLocalId, boolean onlyPushModelUpdate, int statusCode, IModelUpdate modelUpdate,
            Response response) {
        super(reportLocalId, onlyPushModelUpdate, statusCode, modelUpdate, response);
    }
}

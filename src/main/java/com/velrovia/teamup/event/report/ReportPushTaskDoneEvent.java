/*
 * Reports the end of a report push task through PushTaskDoneEvent. It always carries the report's
 * local id and a success flag. The longer forms add a status code, and then the model update and
 * Retrofit response.
 */
package com.velrovia.teamup.event.report;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushTaskDoneEvent;

import retrofit.client.Response;

/**
 * This event means that pushing the report is done.
 */
public class ReportPushTaskDoneEvent extends PushTaskDoneEvent {

    public ReportPushTaskDoneEvent(String reportLocalId, boolean success) {
        super(reportLocalId, success);
    }

    public ReportPushTaskDoneEvent(String reportLocalId, boolean success, int statusCode) {
        super(reportLocalId, success, statusCode);
    }

    public ReportPushTaskDoneEvent(String reportLocalId, boolean success, int statusCode, IModelUpdate modelUpdate,
            Response response) {
        super(reportLocalId, success, statusCode, modelUpdate, response);
    }
}

/*
 * Reports the end of a report media push task through PushTaskDoneEvent. It always carries the
 * media's local id and a success flag. The longer constructors add a status code, and then the
 * model update and Retrofit response.
 */
package com.velrovia.teamup.event.report;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushTaskDoneEvent;

import retrofit.client.Response;

/**
 * This event means that pushing the report media is done.
 */
public class ReportMediaPushTaskDoneEvent extends PushTaskDoneEvent {

    public ReportMediaPushTaskDoneEvent(String reportMediaLocalId, boolean success) {
        super(reportMediaLocalId, success);
    }

    public ReportMediaPushTaskDoneEvent(String reportMediaLocalId, boolean success, int statusCode) {
        super(reportMediaLocalId, success, statusCode);
    }

    /**
     * All five values go straight to PushTaskDoneEvent in the order given.
     */
    public ReportMediaPushTaskDoneEvent(String reportMediaLocalId, boolean success, int statusCode, IModelUpdate modelUpdate, Response response) {
        super(reportMediaLocalId, success, statusCode, modelUpdate, response);
    }
}

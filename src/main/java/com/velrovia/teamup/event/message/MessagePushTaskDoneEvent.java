/*
 * Reports the end of a message push task through PushTaskDoneEvent, with a success flag and
 * optionally a status code, model update and Retrofit response. The first argument, named
 * messageId, is a String in every constructor.
 */
package com.velrovia.teamup.event.message;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushTaskDoneEvent;

import retrofit.client.Response;

public class MessagePushTaskDoneEvent extends PushTaskDoneEvent {

    public MessagePushTaskDoneEvent(String messageId, boolean success) {
        super(messageId, success);
    }

    public MessagePushTaskDoneEvent(String messageId, boolean success, int statusCode) {
        super(messageId, success, statusCode);
    }

    public MessagePushTaskDoneEvent(String messageId, boolean success, int statusCode, IModelUpdate modelUpdate, Response response) {
        super(messageId, success, statusCode, modelUpdate, response);
    }
}

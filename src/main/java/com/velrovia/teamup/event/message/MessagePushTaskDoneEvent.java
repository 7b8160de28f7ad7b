package com.velrovia.teamup.event.message;

import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.velrovia.teamup.event.PushTaskDoneEvent;

import retrofit.client.Response;

public class MessagePushTaskDoneEvent extends PushTaskDoneEvent {

    /**
     * messageId is a String here and goes in the first PushTaskDoneEvent slot, where the sibling
     * task-done events pass a local id.
     */
    public MessagePushTaskDoneEvent(String messageId, boolean onlyPushedModelUpdate) {
        super(messageId, onlyPushedModelUpdate);
    }

    public MessagePushTaskDoneEvent(String messageId, boolean onlyPushedModelUpdate, int statusCode) {
        super(messageId, onlyPushedModelUpdate, statusCode);
    }

    public MessagePushTaskDoneEvent(String messageId, boolean onlyPushedModelUpdate, int statusCode, IModelUpdate modelUpdate, Response response) {
        super(messageId, onlyPushedModelUpdate, statusCode, modelUpdate, response);
    }
}

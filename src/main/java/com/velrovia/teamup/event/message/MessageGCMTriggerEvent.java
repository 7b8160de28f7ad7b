package com.velrovia.teamup.event.message;

/**
 * This event signals a message trigger from Google Cloud Messaging (GCM).
 */
public class MessageGCMTriggerEvent {
}

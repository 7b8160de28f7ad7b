package com.velrovia.teamup.event;

/**
 * The active task is to be stopped.
 */
public class StopTaskEvent {
}

package com.velrovia.teamup.event;

/**
 * The stored alarm numbers have been replaced.
 */
public class AlarmNumbersUpdatedEvent {
}

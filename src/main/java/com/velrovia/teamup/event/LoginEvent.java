package com.velrovia.teamup.event;

/**
 * Result of a login attempt, with a message for the user and the result code.
 */
public class LoginEvent {

    public final boolean success;

    public final String message;

    public final int httpStatus;

    public LoginEvent(boolean success, String message, int httpStatus) {
        this.success = success;
        this.message = message;
        this.httpStatus = httpStatus;
    }
}

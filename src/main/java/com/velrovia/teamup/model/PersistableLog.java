/*
 * Holds one log entry (tag, message, stack trace text and numeric level), set once by the
 * constructor and exposed only through getters, with no setters.
 */
package com.velrovia.teamup.model;

public class PersistableLog {
    private String tag;
    private String msg;
    private String stacktrace;
    /**
     * Stored as a plain int; nothing here checks its range.
     */
    private int logLevel;

    public PersistableLog(String tag, String msg, String stacktrace, int logLevel) {
        this.tag = tag;
        this.msg = msg;
        this.stacktrace = stacktrace;
        this.logLevel = logLevel;
    }

    public String getTag() {
        return tag;
    }

    public String getMsg() {
        return msg;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public int getLogLevel() {
        return logLevel;
    }
}

package com.velrovia.teamup.database.task;

/**
 * Has no members, so instances carry no state or behaviour.
 */
public class SaveReportTask {
}

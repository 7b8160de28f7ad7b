/*
 * Declares an empty public class with no fields or methods at all.
 */
package com.velrovia.teamup.connection.synchronization;

public class ReportManager {
}

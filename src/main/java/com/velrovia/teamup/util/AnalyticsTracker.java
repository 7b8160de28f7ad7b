package com.velrovia.teamup.util;

/**
 * Only used to determine which type of tracker should be used.
 */
public enum AnalyticsTracker {
    /**
     * Declaration order fixes the ordinal values: APP 0, GLOBAL 1, E_COMMERCE 2.
     */
    APP, GLOBAL, E_COMMERCE
}

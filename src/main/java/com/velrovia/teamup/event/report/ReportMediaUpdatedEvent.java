/*
 * Announces a change to stored report media. The count and id sets go to
 * SynchronizableModelUpdatedEvent, and the event can also carry the local id of the parent report,
 * set separately after construction.
 */
package com.velrovia.teamup.event.report;

import com.velrovia.teamup.event.SynchronizableModelUpdatedEvent;

import java.util.HashSet;

public class ReportMediaUpdatedEvent extends SynchronizableModelUpdatedEvent {

    /**
     * Stays null until setParentReportLocalId is called, because the constructor never sets it.
     */
    private String parentReportLocalId;

    public ReportMediaUpdatedEvent(Integer numberOfObjectsInStorage, HashSet<String> createdLocalIds, HashSet<String> updatedLocalIds,
            HashSet<String> removedLocalIds) {
        super(numberOfObjectsInStorage, createdLocalIds, updatedLocalIds, removedLocalIds);
    }

    @SuppressWarnings("unused")
    public String getParentReportLocalId() {
        return parentReportLocalId;
    }

    public void setParentReportLocalId(String parentReportLocalId) {
        this.parentReportLocalId = parentReportLocalId;
    }

    @Override
    public String toString() {
        // Puts the parent report local id in front of the base class's text, so an unset parent
        // prints as parentReportLocalId=null.
        return "ReportMediaUpdatedEvent{" + "parentReportLocalId=" + parentReportLocalId + "} " + super.toString();
    }
}

package com.velrovia.teamup.reachabilityslots;

import com.velrovia.teamup.model.Slot;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Interval;

/**
 * Provides utilities for ReachabilitySlots
 */
public class ReachabilitySlotSyncHelper {

    /**
     * Clips all slots to specified timespan and returns them
     * @param slots the slots to clip
     * @param from start of the timespan in millis
     * @param to end of the timespan in millis
     * @return the clipped slots without those wholly outside the timespan, or the given list when
     * it is null or empty
     */
    public static List<Slot> clipSlots(List<Slot> slots, long from, long to) {
        if (slots == null || slots.size() == 0) return slots;

        // The slots are changed in place and keep their order. from must not be after to, or
        // Joda's Interval constructor throws.
        List<Slot> out = new ArrayList<>(slots.size());

        Interval requestedInterval = new Interval(from, to);

        for (Slot slot : slots) {
            // A slot wholly before or after the timespan is dropped, not stretched over it.
            if (slot != null && (slot.getEnd() <= from || slot.getStart() >= to)) continue;
            out.add(clipWhenExceedingRange(slot, requestedInterval));
        }

        return out;
    }

    /**
     * A null slot yields null. Example: for interval [100, 200), slot 50–150 becomes 100–150.
     */
    public static Slot clipWhenExceedingRange(Slot slot, Interval interval) {
        if (slot == null) return null;

        if (!interval.contains(slot.getStart())) {
            slot.setStart(interval.getStart().getMillis());
        }

        // Joda's contains() excludes the interval end, so an end equal to it is set to the same
        // value.
        if (!interval.contains(slot.getEnd())) {
            slot.setEnd(interval.getEnd().getMillis());
        }

        return slot;
    }
}

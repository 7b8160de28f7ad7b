/*
 * Sorts a timestamp into a day-relative header such as yesterday, earlier this week or later this
 * month, and each constant carries the string resource id of its label. getHeader compares the
 * timestamp's date with reference dates that setupCalendars keeps in static fields shared by every
 * call. These dates are rebuilt on the first call and whenever the day of year has changed, and
 * are then checked from nearest to farthest.
 */
package com.velrovia.teamup.util;

import android.content.Context;
import android.content.res.Resources;

import com.velrovia.teamup.R;

import org.joda.time.LocalDate;

public enum TimeHeader {
    UNKNOWN(R.string.unknown),

    EARLIER(R.string.earlier),
    EARLIER_THIS_MONTH(R.string.earlier_this_month),
    EARLIER_THIS_WEEK(R.string.earlier_this_week),
    YESTERDAY(R.string.yesterday),

    TODAY(R.string.today),

    TOMORROW(R.string.tomorrow),
    LATER_THIS_WEEK(R.string.later_this_week),
    LATER_THIS_MONTH(R.string.later_this_month),
    LATER(R.string.later);

    private static LocalDate now;
    private static LocalDate endThisMonth;
    private static LocalDate beginThisMonth;
    private static LocalDate endThisWeek;
    private static LocalDate beginThisWeek;
    private static LocalDate tomorrow;
    private static LocalDate today;
    private static LocalDate yesterday;

    private static boolean initialized = false;

    public static TimeHeader getHeader(long timeToCheck) {
        // The epoch-millisecond value is turned into a calendar date in the default time zone, so
        // the time of day plays no part in the comparisons.
        LocalDate dueTime = new LocalDate(timeToCheck);

        // Recompute the reference dates once the day has changed since the last call
        if(!initialized || now == null || now.getDayOfYear() != new LocalDate().getDayOfYear()) {
            setupCalendars();
            initialized = true;
        }

        // Setting now on every call means the next day-change check compares against the date of
        // the latest call.
        now = new LocalDate();

        if(dueTime.isEqual(today)) {
            return TODAY;
        } else if(dueTime.isBefore(today)) {
            if(dueTime.isEqual(yesterday)) {
                return YESTERDAY;
            } else if(dueTime.isBefore(yesterday) && (dueTime.isAfter(beginThisWeek) || dueTime.isEqual(beginThisWeek))) {
                return EARLIER_THIS_WEEK;
            } else if(dueTime.isBefore(beginThisWeek) && (dueTime.isAfter(beginThisMonth) || dueTime.isEqual(beginThisMonth))) {
                return EARLIER_THIS_MONTH;
            } else if(dueTime.isBefore(beginThisMonth)) {
                return EARLIER;
            }
        } else if(dueTime.isEqual(tomorrow)) {
            return TOMORROW;
        } else if(dueTime.isAfter(tomorrow) && (dueTime.isBefore(endThisWeek) || dueTime.isEqual(endThisWeek))) {
            return LATER_THIS_WEEK;
        } else if(dueTime.isAfter(endThisWeek) && (dueTime.isBefore(endThisMonth) || dueTime.isEqual(endThisMonth))) {
            return LATER_THIS_MONTH;
        } else if(dueTime.isAfter(endThisMonth)) {
            return LATER;
        }

        // Returned only when no range above matched the date.
        return UNKNOWN;
    }

    private static void setupCalendars() {
        now = new LocalDate();

        // Uses the last and first day of the current month and ISO week, taken from today's date.
        endThisMonth = new LocalDate().dayOfMonth().withMaximumValue();
        endThisWeek = new LocalDate().dayOfWeek().withMaximumValue();

        tomorrow = new LocalDate().plusDays(1);
        today = new LocalDate();
        yesterday = new LocalDate().minusDays(1);

        beginThisWeek = new LocalDate().dayOfWeek().withMinimumValue();
        beginThisMonth = new LocalDate().dayOfMonth().withMinimumValue();

        L.v("endThisMonth set to {0}", endThisMonth);
        L.v("endThisWeek set to {0}", endThisWeek);

        L.v("tomorrow set to {0}", tomorrow);
        L.v("today set to {0}", today);
        L.v("yesterday set to {0}", yesterday);

        L.v("beginThisWeek set to {0}", beginThisWeek);
        L.v("beginThisMonth set to {0}", beginThisMonth);
    }

    public final int labelResId;

    TimeHeader(int labelResId) {
        this.labelResId = labelResId;
    }

    /**
     * Resolves the label in the context's current locale.
     */
    public String getString(Context context) {
        return context.getString(labelResId);
    }

    public String getString(Resources res) {
        return res.getString(labelResId);
    }

    public int getI18nLabelResId() {
        return labelResId;
    }

}

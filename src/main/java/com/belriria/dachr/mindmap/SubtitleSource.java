/*
 * Supplies section headers for the map list. DateSubtitle buckets each map's created or modified
 * date into a relative-day group or a year-and-month number and reports when the bucket changes
 * from the previous map; NoSubtitle never reports a change.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Splits the map list into date sections while MenuItems walks it in sort order. One instance is
 * used per list build: appliesTo remembers the group of the map it was last given, and buildText
 * gives the header of that group.
 */
public abstract class SubtitleSource {

    /**
     * Returns true when this map should be preceded by a header.
     */
    public abstract boolean appliesTo(MapInfo info);

    public abstract String buildText(Context context);

    /**
     * Sorting by name has no date sections.
     */
    public static class NoSubtitle extends SubtitleSource {

        @Override
        public boolean appliesTo(MapInfo info) {
            return false;
        }

        @Override
        public String buildText(Context context) {
            return null;
        }
    }

    public static class CreatedSubtitle extends DateSubtitle {

        @Override
        protected Date dateOf(MapInfo info) {
            return info.getCreatedDate();
        }
    }

    public static class LastEditedSubtitle extends DateSubtitle {

        @Override
        protected Date dateOf(MapInfo info) {
            return info.getModifiedDate();
        }
    }

    /**
     * Groups, newest first: today, yesterday, earlier this week, then one group per month. Each
     * group covers one time range, so in a list sorted by the date the group's maps are adjacent.
     */
    private abstract static class DateSubtitle extends SubtitleSource {
        /**
         * These are negative, so they can never equal a month group, which is year * 12 + month
         * and therefore positive.
         */
        private static final int TODAY = -1;
        private static final int YESTERDAY = -2;
        private static final int THIS_WEEK = -3;

        /**
         * Fixed at construction, so a list built across midnight keeps the earlier day boundaries.
         */
        private final long todayStart, yesterdayStart, weekStart;
        /**
         * Null until the first appliesTo call, so the first map always starts a group.
         */
        private Integer group;
        private Date date;

        DateSubtitle() {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            todayStart = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            yesterdayStart = calendar.getTimeInMillis();
            // Returns to today, because the week offset needs today's DAY_OF_WEEK, not
            // yesterday's.
            calendar.setTimeInMillis(todayStart);
            // Steps back to the first day of the week. With Monday first (2) and today a Wednesday
            // (4), (4 - 2 + 7) % 7 = 2 days back; on the first day itself the offset is 0, so the
            // week range starts today.
            calendar.add(Calendar.DAY_OF_MONTH,
                    -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
            weekStart = calendar.getTimeInMillis();
        }

        protected abstract Date dateOf(MapInfo info);

        private int groupOf(Date date) {
            long time = date.getTime();
            // Checked newest first: a date from yesterday that is also on or after weekStart is
            // still YESTERDAY, and future dates count as TODAY.
            if (time >= todayStart) {
                return TODAY;
            } else if (time >= yesterdayStart) {
                return YESTERDAY;
            } else if (time >= weekStart) {
                return THIS_WEEK;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Consecutive months give consecutive numbers, including December (11) to the
            // following January (0), so equal numbers mean the same month of the same year.
            return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        }

        @Override
        public boolean appliesTo(MapInfo info) {
            date = dateOf(info);
            int newGroup = groupOf(date);
            // group is unboxed for the comparison, so values are compared, not Integer identity.
            boolean startsGroup = group == null || group != newGroup;
            group = newGroup;
            return startsGroup;
        }

        @Override
        public String buildText(Context context) {
            // appliesTo must have run first; a null group throws on unboxing here.
            switch (group) {
                case TODAY:
                    return context.getString(R.string.subtitle_today);
                case YESTERDAY:
                    return context.getString(R.string.subtitle_yesterday);
                case THIS_WEEK:
                    return context.getString(R.string.subtitle_this_week);
                default:
                    // The month name; the year is added when it is not the current year.
                    return DateUtils.formatDateTime(context, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
            }
        }
    }
}

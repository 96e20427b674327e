package net.bradalin.android.timeago;

import android.content.Context;
import android.content.res.Resources;

/**
 * Tells how long ago a time in milliseconds was, in words ("5 minutes ago").
 */
public class TimeAgo {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /**
     * A month counts as 30 days and a year as 365. Both 45 and 59 days fall below 2 × MONTH and
     * read as one month.
     */
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    private final Resources res;

    public TimeAgo(Context context) {
        res = context.getResources();
    }

    public String timeAgo(long millis) {
        // Times in the future count as zero, which reads as seconds ago.
        long d = Math.max(0, System.currentTimeMillis() - millis);
        String words;

        if (d < MINUTE) {
            words = res.getString(R.string.time_ago_seconds);
        } else if (d < 2 * MINUTE) {
            words = res.getString(R.string.time_ago_minute);
        } else if (d < HOUR) {
            // Counts round down: 3 hours 59 minutes reads as 3 hours.
            words = quantity(R.plurals.time_ago_minutes, d / MINUTE);
        } else if (d < 2 * HOUR) {
            words = res.getString(R.string.time_ago_hour);
        } else if (d < DAY) {
            words = quantity(R.plurals.time_ago_hours, d / HOUR);
        } else if (d < 2 * DAY) {
            words = res.getString(R.string.time_ago_day);
        } else if (d < MONTH) {
            words = quantity(R.plurals.time_ago_days, d / DAY);
        } else if (d < 2 * MONTH) {
            words = res.getString(R.string.time_ago_month);
        } else if (d < YEAR) {
            words = quantity(R.plurals.time_ago_months, d / MONTH);
        } else if (d < 2 * YEAR) {
            words = res.getString(R.string.time_ago_year);
        } else {
            words = quantity(R.plurals.time_ago_years, d / YEAR);
        }

        // The prefix and suffix wrap the words, so a language can put its word for "ago" before or
        // after them.
        return res.getString(R.string.time_ago_prefix) + words + res.getString(R.string.time_ago_suffix);
    }

    private String quantity(int id, long n) {
        // The count is passed twice: once to pick the plural form, once to fill the number into
        // the text.
        return res.getQuantityString(id, (int) n, (int) n);
    }
}

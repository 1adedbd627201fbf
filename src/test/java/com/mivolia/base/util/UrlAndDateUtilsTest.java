/*
 * Checks how UrlUtils.QueryBuilder builds a query string and how DateUtils turns a UTC time string
 * into a relative time. Times from 40 days back fall back to a formatted date.
 */
package com.mivolia.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

/** The query strings that requests carry and the times that lists show. */
public class UrlAndDateUtilsTest {

    @Test
    public void queryBuilderEncodesPairsAndLeavesABareSeparatorForNull() {
        UrlUtils.QueryBuilder builder = new UrlUtils.QueryBuilder();
        assertTrue(builder.appendParam("name", "张 三&"));
        assertTrue(builder.appendParam("skipped", null));
        builder.appendObjectParam("page", 2);
        // Each pair gets a leading '&'. The value is percent-encoded as UTF-8 with the space as
        // '+' and '&' as %26. The null value leaves a bare '&', which gives the "&&".
        assertEquals("&name=%E5%BC%A0+%E4%B8%89%26&&page=2", builder.toQueryString());
    }

    /**
     * Formats the moment that lies the given milliseconds back from now, in UTC, in the pattern
     * that DateUtils parses.
     */
    private static String utcAgo(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(DateUtils.UTC_TIMEZONE);
        return format.format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void relativeTimeCountsMinutesHoursAndDaysThenShowsTheDate() {
        // The extra 10 s (and 60 s below) keeps each value clear of a unit boundary while the test
        // runs.
        assertEquals("5分钟前", DateUtils.formatRelativeTime(utcAgo(5 * 60_000L + 10_000L)));
        assertEquals("3小时前", DateUtils.formatRelativeTime(utcAgo(3 * 3_600_000L + 60_000L)));
        assertEquals("2天前", DateUtils.formatRelativeTime(utcAgo(2 * 86_400_000L + 60_000L)));
        String old = utcAgo(40 * 86_400_000L);
        // At 40 days the result is expected to be the minute-precision date of the same time.
        assertEquals(DateUtils.formatMinute(DateUtils.parseUtcDefault(old)), DateUtils.formatRelativeTime(old));
        // A string that does not parse yields an empty result.
        assertEquals("", DateUtils.formatRelativeTime("not a date"));
    }
}

/*
 * Converts between Date values and text in a fixed pattern, reading text either as UTC or as the
 * device's default zone, and builds Chinese relative-time labels for UTC timestamps. Each method
 * makes its own SimpleDateFormat with an explicit zone. Parsing helpers swallow errors and signal
 * failure by null, an empty string or 0. The relative and recent formatters parse through
 * parseUtcDefault and fall back to formatMinute for older times.
 */
package com.mivolia.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * The GMT zone has no offset and no daylight time, so it serves as UTC for every formatter
     * here.
     */
    public static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("GMT");
    /**
     * Captured once when the class loads, so a zone change made later while the process runs is
     * not picked up.
     */
    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getDefault();
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 按格式format转换当前日期为字符串形式.
     * <p>
     * 示例：formatNow(yyyy-MM-dd HH:mm:ss)
     */
    public static String formatNow(String format) {
        // A null or empty pattern falls back to the default pattern rather than failing.
        if (StringUtils.isEmpty(format))
            format = DEFAULT_FORMAT;

        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat formater = new SimpleDateFormat(format);
        return formater.format(new Date());
    }

    /**
     * 按格式format转换当前日期为UTC字符串形式.
     * <p>
     * 示例：formatNowUtc(yyyy-MM-dd HH:mm:ss)
     */
    public static String formatNowUtc(String format) {
        if (StringUtils.isEmpty(format))
            format = DEFAULT_FORMAT;

        SimpleDateFormat formater = new SimpleDateFormat(format);
        // Without this zone the formatter would print the device's local wall-clock time.
        formater.setTimeZone(UTC_TIMEZONE);
        return formater.format(new Date());
    }

    /**
     * 按默认格式(yyyy-MM-dd HH:mm:ss)转换当前日期为UTC字符串形式.
     * <p>
     * 示例：formatNowUtcDefault()
     */
    public static String formatNowUtcDefault() {
        return formatNowUtc(DEFAULT_FORMAT);
    }

    /**
     * 按格式format将字符串形式UTC日期转换为UTC日期.
     * 
     * @param value
     *            表示日期的字符串，为UTC日期
     * @param format
     *            字符串的格式
     * @return 字符串对应的日期
     */
    public static Date parseUtc(String value, String format) {
        SimpleDateFormat formater = new SimpleDateFormat(format);
        formater.setTimeZone(UTC_TIMEZONE);

        Date parseDate = null;
        // Unparseable text leaves the result null instead of throwing.
        try {
            parseDate = formater.parse(value);
        } catch (Exception e) {
            // no op
        }
        return parseDate;
    }

    /**
     * 按默认格式(yyyy-MM-dd HH:mm:ss)将字符串形式UTC日期转换为UTC日期.
     * 
     * @param value
     *            表示日期的字符串，为UTC日期
     * @return 字符串对应的日期
     */
    public static Date parseUtcDefault(String value) {
        return parseUtc(value, DEFAULT_FORMAT);
    }

    /**
     * 按格式format转换字符串形式的UTC日期字符串为本地日期字符串.
     * 
     * @param value
     *            表示日期的字符串，为UTC日期字符串
     * @param format
     *            字符串的格式
     * @return 字符串对应的本地日期字符串
     */
    public static String convertUtcToLocal(String value, String format) {
        String dateStr = "";
        SimpleDateFormat localFormater = new SimpleDateFormat(format);
        localFormater.setTimeZone(DEFAULT_TIMEZONE);

        SimpleDateFormat utcFormater = new SimpleDateFormat(format);
        utcFormater.setTimeZone(UTC_TIMEZONE);

        // The same text is read as UTC and rewritten in the local zone, for example 08:00:00 UTC
        // becomes 16:00:00 in a UTC+8 zone; on any failure the empty string is returned.
        try {
            final Date parseDate = utcFormater.parse(value);
            dateStr = localFormater.format(parseDate);
        } catch (Exception e) {
            // no op
        }
        return dateStr;
    }

    /**
     * 按默认格式(yyyy-MM-dd HH:mm:ss)转换字符串形式UTC日期为本地日期.
     * 
     * @param value
     *            表示日期的字符串，为UTC日期字符串
     * @return 字符串对应的本地日期字符串
     */
    public static String convertUtcToLocalDefault(String value) {
        return convertUtcToLocal(value, DEFAULT_FORMAT);
    }

    /**
     * 按格式format将字符串形式本地日期转换为日期.
     * 
     * @param value
     *            表示日期的字符串，为本地日期字符串
     * @param format
     *            字符串的格式
     * @return 字符串对应的日期
     */
    public static Date parseLocal(String value, String format) {
        SimpleDateFormat formater = new SimpleDateFormat(format);
        formater.setTimeZone(DEFAULT_TIMEZONE);

        Date parseDate = null;
        try {
            parseDate = formater.parse(value);
        } catch (Exception e) {
            // no op
        }
        return parseDate;
    }

    /**
     * 按格式format将字符串形式本地日期转换为日期毫秒数.
     * 
     * @param value
     *            表示日期的字符串，为本地日期字符串
     * @param format
     *            字符串的格式
     * @return 字符串对应的日期毫秒数，解析失败时为0
     */
    public static long parseLocalToMillis(String value, String format) {
        final Date date = parseLocal(value, format);
        return date == null ? 0 : date.getTime();
    }

    /**
     * 按【yyyy-MM-dd HH:mm】将日期转换为本地时间字符串
     */
    public static String formatMinute(Date date) {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        formatter.setTimeZone(DEFAULT_TIMEZONE);
        return formatter.format(date);
    }

    /**
     * 将字符串形式UTC日期格式化为相对时间的格式
     * 
     * @param utcTime
     *            时间(UTC)
     * @return ①一分钟内，显示多少秒前；②一小时内，显示多少分钟前；③一天内，显示多少小时前；
     *         ④30天内，显示多少天前；⑤其他显示yyyy-MM-dd HH:mm
     */
    public static String formatRelativeTime(String utcTime) {
        String time = null;
        try {
            time = "";
            final Date now = new Date();
            // A timestamp that cannot be parsed leaves the empty string as the result.
            final Date checkTime = parseUtcDefault(utcTime);
            if (checkTime != null) {
                // 秒
                final long secondsAgo = Math.abs((checkTime.getTime() - now.getTime()) / 1000);
                if (secondsAgo < 60) {
                    time = secondsAgo + "秒前";
                    // 分钟
                } else if (secondsAgo < 3600) {
                    // Integer division truncates, so 3599 seconds gives 59分钟前.
                    time = secondsAgo / 60 + "分钟前";
                    // 小时
                } else if (secondsAgo < 86400) {
                    time = secondsAgo / 3600 + "小时前";
                    // 天
                } else if (secondsAgo < 2592000) {
                    time = secondsAgo / 86400 + "天前";
                    // 年月日
                } else {
                    time = formatMinute(checkTime);
                }

            }
        } catch (Exception e) {
            // no op
        }
        return time;
    }

    /**
     * 【HH:mm】
     */
    public static String formatTime(Date date) {
        // Shows hours and minutes only, in the local zone, for use after the 今天/昨天/前天 prefixes.
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        formatter.setTimeZone(DEFAULT_TIMEZONE);
        return formatter.format(date);
    }

    /**
     * 将字符串形式UTC日期格式化（最近3天）
     * 
     * @param utcTime
     *            字符串形式UTC日期
     * @return ①三天内，显示时间前缀+time如：今天 09:09、昨天 09:09、前天 09:09；
     *         ②其他显示yyyy-MM-dd HH:mm
     */
    public static String formatRecentDate(String utcTime) {
        String recentDate = "";

        final SimpleDateFormat formatter = new SimpleDateFormat("dd");
        formatter.setTimeZone(DEFAULT_TIMEZONE);

        final Date now = new Date();// 现在时间
        final Date checkTime = parseUtcDefault(utcTime);// 校验时间,utc

        if (checkTime != null) {
            // Times in the future give a negative difference and so pass the three-day check.
            final long time = now.getTime() - checkTime.getTime();
            // 三天，单位毫秒
            if (time < 259200000L) {
                // Only local day-of-month numbers are compared, so labels follow calendar days
                // rather than elapsed hours: at 09:00 on the 15th, a time at 23:00 on the 13th is
                // 34 hours back and is labelled 前天 23:00.
                final int nowDate = Integer.parseInt(formatter.format(now));// 获取当前天号
                final int lastDate = Integer.parseInt(formatter.format(checkTime));
                final int datesAgo = nowDate - lastDate;

                switch (datesAgo) {
                case 0:
                    recentDate = "今天 " + formatTime(checkTime);
                    break;
                case 1:
                    recentDate = "昨天 " + formatTime(checkTime);
                    break;
                case 2:
                    recentDate = "前天 " + formatTime(checkTime);
                    break;
                // Any other day difference, such as 3 for 10:00 on the 12th seen at 09:00 on the
                // 15th, uses the full minute format.
                default:
                    recentDate = formatMinute(checkTime);
                    break;
                }
            } else {
                recentDate = formatMinute(checkTime);
            }
        }

        return recentDate;
    }
}

/*
 * Date helpers built on Calendar and SimpleDateFormat, using the JVM's default time zone and
 * locale, with a new formatter created on each call. Day shifts go through addDays, and parsing
 * wraps ParseException in KDBizException.
 */
package kd.fi.cas.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期工具
 */
public class DateUtils {

    public static Date getCurrentDate() {
        return new Date();
    }

    // isStart 为 true 取当天 00:00:00，否则取当天 23:59:59
    public static Date getDataFormat(Date date, boolean isStart) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Example: any time on a given day becomes 00:00:00.000 of that day for the start, or
        // 23:59:59.999 for the end, which together bound an inclusive whole-day range.
        c.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        c.set(Calendar.MINUTE, isStart ? 0 : 59);
        c.set(Calendar.SECOND, isStart ? 0 : 59);
        c.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return c.getTime();
    }

    // 两个日期中较早的一个
    public static Date getBeforeDate(Date date, Date other) {
        // When the two dates are equal, other is returned.
        return date.before(other) ? date : other;
    }

    public static Date getNextDay(Date date, int days) {
        return addDays(date, days);
    }

    // 往前推若干天
    public static Date getFrontDay(Date date, int days) {
        // Subtracts days through addDays; a negative count moves the date forward.
        return addDays(date, -days);
    }

    // 往前推若干天，如启用期间开始日期的前一天
    public static Date getLastDay(Date date, int days) {
        // Same arithmetic as getFrontDay: days are subtracted, and a negative count moves the date
        // forward.
        return addDays(date, -days);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        // Compares only the calendar day, by formatting both dates as yyyy-MM-dd; if either is
        // null the result is false.
        return date1 != null && date2 != null && formatString(date1, "yyyy-MM-dd").equals(formatString(date2, "yyyy-MM-dd"));
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String getMonthDay(Date date) {
        return formatString(date, "yyyy-MM-dd");
    }

    public static Date stringToDate(String str, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(str);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add rolls over months and years, so adding one day to the last day of a month
        // gives the first day of the next month.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
}

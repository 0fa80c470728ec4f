/*
 * Converts between epoch-millisecond timestamps, Date objects and date strings in fixed patterns,
 * and most methods read and print the wall-clock fields in GMT+8 rather than the device zone. Each
 * method builds its own SimpleDateFormat, so no formatter state is shared between calls or
 * threads. The parse methods print the stack trace and return 0, or null in date2day, when the
 * text does not match. A day-only value is made by printing a timestamp as a date string and
 * parsing it back at midnight GMT+8. getIntDay and getHour work on string positions and
 * millisecond spans instead of zones.
 */
package com.velraria.sdk.utils;

import com.solraren.blesdk.base.utils.WWZLCommonFunc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CommonBLEFunc {

    /**
     * 获取指定时间的日期
     *
     * @return 返回long类型的日期  只要年月日
     */
    public static long getDay(long time) {
        // Truncates time to its day by printing it with the SDK's long2yy and parsing that text
        // back through date2long; if the text does not parse, the result is 0.
        long utctime = date2long(WWZLCommonFunc.long2yy(time));
        return utctime;
    }

    /**
     *  long类型转换为Str  年月日时分秒
     * @param ss
     * @return
     */
    public static String long2date(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Fixing the zone makes the printed fields independent of the device's zone setting:
        // timestamp 0 prints with hour 08.
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    /**
     *  String类型转换为long类型
     * @param ss
     * @return
     */
    public static long date2long(String ss) {
        // Returned unchanged when parsing fails.
        long time = 0;
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            Date date = dformat.parse(ss);

            // The result is midnight of that day in GMT+8, 8 hours before midnight UTC; for the
            // epoch day it is -28800000.
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Date 转时间 年月日时分
     *
     * @return
     */
    public static String datehm2Str(Date date) {
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    /**
     *  Date 转换为String  只有时分
     * @param date
     * @return
     */
    public static String date2hmStr(Date date) {
        // getHHmm uses this to keep only the hour and minute of the current time.
        SimpleDateFormat dformat = new SimpleDateFormat("HH:mm");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    public static String date2ymd(Date date) {
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    /**
     *  Date转换为String  MM/dd
     * @param date
     * @return  MM/dd格式
     */
    public static String date2mdStr(Date date) {
        SimpleDateFormat dformat = new SimpleDateFormat("MM/dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    public static long date2hm(String ss) {
        long time = 0;
        // Only hour and minute are parsed, so the other fields fall back to the epoch day: "08:00"
        // gives 0 and "09:30" gives 5400000.
        SimpleDateFormat dformat = new SimpleDateFormat("HH:mm");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            Date date = dformat.parse(ss);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String long2ye(long ss) {
        Date date = new Date(ss);
        // EEE prints the weekday name in the default locale, while the year, month and day markers
        // are fixed characters.
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy年MM月dd日  EEE");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    public static String long2MMdd(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("MM月dd日");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    public static String long2EEE(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("EEE");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }


    public static long ym2long(String ss) {

        long time = 0;
        // The result is the first day of the month at midnight GMT+8.
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            Date date = dformat.parse(ss);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static long date2sec(String ss) {
        long time = 0;
        // Seconds are not in the pattern, so parsed results are always whole minutes in
        // milliseconds.
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            Date date = dformat.parse(ss);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static long str2long(String ss) {
        long time = 0;
        // Reads the same pattern that long2date and long2yyhh print, so those strings parse back
        // to their timestamp with the milliseconds dropped.
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            Date date = dformat.parse(ss);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static long date2mdhm(String ss) {
        long time = 0;
        // The pattern has no year, so the year falls back to 1970.
        SimpleDateFormat dformat = new SimpleDateFormat("MM-dd HH:mm");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            Date date = dformat.parse(ss);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String sec2date(long ss) {

        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    /**
     * 时间戳转时间 只要年月日
     * @param birthDay
     * @return  yyy-MM-dd格式时间串
     */
    public static String str2BirthDay(String birthDay) {
        // Long.parseLong throws NumberFormatException for text that is not a decimal integer, and
        // this method does not catch it.
        long ss = Long.parseLong(birthDay);
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    public static String long2Mm(long ss) {

        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("MM-dd HH:mm");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    /**
     * Date转String
     *
     * @param date
     * @return yyyy-MM-dd
     */
    public static String date2Str(Date date) {
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    public static Date date2day(String ss) {

        // Stays null if the text does not match yyyy-MM-dd HH:mm.
        Date date = null;

        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            date = dformat.parse(ss);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 将long类型转换为只含年月日的long  不要时分秒
     *
     * @param ss
     * @return
     */
    public static long long2ymdlong(long ss) {
        // For input 0, long2yy gives the GMT+8 day of the epoch and date2long turns it back into
        // -28800000, that day's midnight in GMT+8.
        long time = date2long(long2yy(ss));
        return time;
    }


    /**
     * long转String 年月日
     *
     * @param ss
     * @return
     */
    public static String long2yy(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    /**
     * long 转年月
     * @param ss
     * @return
     */
    public static String long2ym(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy年MM月");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }


    public static String long2md(long ss) {
        Date date = new Date(ss);
        // Month and day are joined by a dot, e.g. 01.01 for timestamp 0.
        SimpleDateFormat dformat = new SimpleDateFormat("MM.dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    /**
     * long2String
     *
     * @param ss
     * @return
     */
    public static String long2yyhh(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    public static String long2yyeehh(long ss) {
        Date date = new Date(ss);
        // Parts are separated by two spaces, and EEE uses the default locale's weekday name.
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd  EEE  HH:mm:ss");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    public static String long2yehm(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy年MM月dd日  EEE  HH:mm");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    /**
     * long转换Str
     * @param ss
     * @return 年月日  星期  时分秒格式
     */
    public static String long2time(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        SimpleDateFormat tformat = new SimpleDateFormat("HH:mm:ss");
        tformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        String dString = dformat.format(date);
        String tString = tformat.format(date);
        // The weekday comes from getWeekOfDate, so it is a name from its weekDays table, not the
        // locale's EEE name used by long2yyeehh.
        String weekString = getWeekOfDate(date);

        String time = dString + "  " + weekString + "  " + tString;
        return time;
    }

    public static String long2hm(long ss) {

        Date date = new Date(ss);
        // Prints month and day only, e.g. 01-01 for timestamp 0.
        SimpleDateFormat dformat = new SimpleDateFormat("MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }

    /**
     * Gives the same text as long2yy(long) for the Date's time value.
     */
    public static String long2yy(Date date) {
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);
        return time;
    }


    public static long getHHmm() {
        // Keeps only the GMT+8 hour and minute of now and parses them onto the epoch day, so the
        // result counts milliseconds from 08:00: at 09:30 it is 5400000, and before 08:00 it is
        // negative.
        return CommonBLEFunc.date2hm(CommonBLEFunc.date2hmStr(new Date(System.currentTimeMillis())));
    }


    public static String getNowTime() {
        return WWZLCommonFunc.sec2date(System.currentTimeMillis());
    }

    public static Date transformTime(Date date, TimeZone oldZone, TimeZone newZone) {
        Date finalDate = null;
        // A null date returns null.
        if (date != null) {
            // Both offsets are taken at the date's own instant, so each zone's daylight-saving
            // rule at that moment applies. From GMT+8 to UTC the difference is 28800000, so the
            // result is 8 hours earlier.
            int timeOffset = oldZone.getOffset(date.getTime()) - newZone.getOffset(date.getTime());
            finalDate = new Date(date.getTime() - timeOffset);
        }
        return finalDate;
    }

    /**
     * 根据日期获取当前星期几
     */
    public static String getWeekOfDate(Date date) {
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // Like the formatters, this reads the weekday in GMT+8, so it matches the date printed
        // beside it in long2time.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        cal.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes weekDays
        // from 0; the check keeps the index from going negative.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekDays[w];
    }

    /**
     * 根据日期获取当前星期几
     */
    public static String getWeekOfDate(long time) {
        Date date = new Date(time);
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // This overload reads the weekday in the device's default zone, not GMT+8, so near
        // midnight it can name a different day than getWeekOfDate(Date).
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekDays[w];
    }


    /**
     * 算两个日期相差天数
     * @param start
     * @param end
     * @return
     */
    public static int getday(Date start, Date end) {
        // The SDK's day gap: days counted from 1970 in the device zone, so from Dec 31 to Jan 1
        // this gives 1. A same-day pair returns 1, not 0.
        return WWZLCommonFunc.getday(start, end);
    }

    /**
     * 算两个日期相差几小时
     * @param start
     * @param end
     * @return
     */
    public static int getHour(Date start, Date end) {
        // A null on either side returns -1.
        if (start == null || end == null)
            return -1;
        // Integer division truncates toward zero: 90 minutes gives 1, 59 minutes gives 0, and an
        // end before start gives a negative count.
        return (int) ((end.getTime() - start.getTime()) / (60 * 60 * 1000));
    }

    /**
     * 截取int 日期
     * @param strday
     * @return
     */
    public static int[] getIntDay(String strday) {
        // The result holds year, month, day, hour and minute in that order.
        int[] day = new int[5];
        // Expects at least 16 characters laid out as yyyy-MM-dd HH:mm; index 10 is skipped as the
        // separator, and a shorter string throws StringIndexOutOfBoundsException.
        String str1 = strday.substring(0, 10);
        String str2 = strday.substring(11, 16);
        String[] split = str1.split("-");
        String[] split2 = str2.split(":");
        for (int i = 0; i < 3; i++) {
            // A leading zero is dropped by keeping the second character, so "03" becomes "3" and
            // then 3.
            if (split[i].startsWith("0"))
                split[i] = split[i].substring(1, 2);
            day[i] = str2int(split[i]);
        }
        for (int i = 0; i < 2; i++) {
            if (split2[i].startsWith("0"))
                split2[i] = split2[i].substring(1, 2);
            day[i + 3] = str2int(split2[i]);
        }
        return day;
    }

    private static int str2int(String str) {

        // Null or empty text counts as 0.
        if (str == null || str.equals(""))
            return 0;
        return Integer.parseInt(str);
    }
}

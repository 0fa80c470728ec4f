/*
 * Converts between epoch milliseconds, Date objects and fixed-pattern date strings, mostly read
 * and written in GMT+8 through a new SimpleDateFormat made on each call. Some helpers chain a
 * format and a parse to cut a time down: getDay and long2ymdlong keep the day, getHHmm keeps the
 * minute of the day. Parsers that return long give 0 when the text does not match, so 0 doubles as
 * the failure value; date2day gives null instead. A few helpers measure gaps between dates or
 * split a date-time string into integers.
 */
package com.solraren.blesdk.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WWZLCommonFunc {

    /**
     * 只保留年月日
     */
    public static long getDay(long time) {
        // Formatting to yyyy-MM-dd and parsing that text back in the same zone gives midnight
        // GMT+8 of the calendar day that holds time.
        String date = long2yy(time);
        return date2long(date);
    }




    public static String long2date(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);

        return time;
    }

    /**
     * The text is read as midnight GMT+8 of that day; text that fails to parse gives 0.
     */
    public static long date2long(String ss) {
        long time;
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            Date date = dformat.parse(ss);

            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            time = 0;
        }
        return time;
    }

    public static String datehm2Str(Date date) {
        String time;
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        time = dformat.format(date);

        return time;

    }

    public static String date2hmStr(Date date) {
        String time;
        SimpleDateFormat dformat = new SimpleDateFormat("HH:mm");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        time = dformat.format(date);

        return time;

    }

    public static String date2ymd(Date date) {
        String time;
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        time = dformat.format(date);

        return time;

    }

    public static String date2mdStr(Date date) {
        String time;
        SimpleDateFormat dformat = new SimpleDateFormat("MM/dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        time = dformat.format(date);

        return time;

    }

    /**
     * With no date in the pattern, the parse lands on the epoch day in GMT+8, so the result is the
     * time of day in milliseconds minus eight hours: 08:00 gives 0 and 09:30 gives 5400000.
     */
    public static long date2hm(String ss) {
        long time = 0;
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

    /**
     * EEE prints the weekday in the device's default locale, unlike the fixed Chinese names from
     * getWeekOfDate.
     */
    public static String long2ye(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy年MM月dd日  EEE");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);

        return time;
    }

    /**
     * The result is midnight GMT+8 on the first day of the given month; 0 on failure.
     */
    public static long ym2long(String ss) {
        long time;
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            Date date = dformat.parse(ss);

            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            time = 0;
        }
        return time;
    }

    public static long date2sec(String ss) {
        long time = 0;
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

    /**
     * Reads the same pattern that long2date and long2yyhh write, so a round trip keeps whole
     * seconds; 0 on failure.
     */
    public static long str2long(String ss)
    {
        long time = 0;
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

    /**
     * With no year in the pattern, the parsed year is always 1970, whatever the input.
     */
    public static long date2mdhm(String ss) {
        long time = 0;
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
     * The text must be epoch milliseconds in decimal; Long.parseLong throws NumberFormatException
     * otherwise, and nothing here catches it.
     */
    public static String str2BirthDay(String birthDay) {
        long i = Long.parseLong(birthDay);
        Date date = new Date(i);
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

    public static String date2Str(Date date) {
        String time;
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        time = dformat.format(date);

        return time;

    }

    /**
     * Unlike the long-returning parsers, a bad string gives null, so callers must check before
     * use.
     */
    public static Date date2day(String ss) {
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
     * The same format-then-parse as getDay: the result is midnight GMT+8 of the day that holds ss.
     */
    public static long long2ymdlong(long ss) {
        String temp = long2yy(ss);
        return date2long(temp);
    }

    public static String long2yy(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);

        return time;
    }

    public static String long2ym(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy年MM月");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);

        return time;
    }

    public static String long2md(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("MM.dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);

        return time;
    }

    public static String long2yyhh(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);

        return time;
    }

    public static String long2yyeehh(long ss) {
        Date date = new Date(ss);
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
     * Gives the same layout as long2yyeehh, but the weekday comes from getWeekOfDate, so it is
     * always one of that method's Chinese names whatever the locale.
     */
    public static String long2time(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        SimpleDateFormat tformat = new SimpleDateFormat("HH:mm:ss");
        tformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String dString = dformat.format(date);
        String tString = tformat.format(date);
        String weekString = getWeekOfDate(date);

        String time = dString + "  " + weekString + "  " + tString;

        return time;
    }

    /**
     * Subtracts the difference of the two zones' offsets taken at that instant; going from GMT+8
     * to GMT moves the instant 8 hours earlier. A null date gives null.
     */
    public static Date transformTime(Date date, TimeZone oldZone, TimeZone newZone) {
        Date finalDate = null;
        if (date != null) {
            int timeOffset = oldZone.getOffset(date.getTime()) - newZone.getOffset(date.getTime());
            finalDate = new Date(date.getTime() - timeOffset);
        }
        return finalDate;
    }

    /**
     * Prints only month and day as MM-dd, with no hours or minutes.
     */
    public static String long2hm(long ss) {
        Date date = new Date(ss);
        SimpleDateFormat dformat = new SimpleDateFormat("MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String time = dformat.format(date);

        return time;
    }

    public static String long2yy(Date date) {
        String time;
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        time = dformat.format(date);

        return time;

    }

    /**
     * Formats now as HH:mm in GMT+8 and parses it back through date2hm, so seconds are dropped and
     * the result is on date2hm's scale; at 09:30 it gives 5400000.
     */
    public static long getHHmm() {
        String time = date2hmStr(new Date(System.currentTimeMillis()));
        return date2hm(time);
    }

    public static String getNowTime() {
        return sec2date(System.currentTimeMillis());
    }

    public static String getWeekOfDate(Date date) {
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // Like the formatters, the weekday is read in GMT+8, so it matches the date shown beside
        // it.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        cal.setTime(date);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes weekDays
        // directly.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekDays[w];
    }

    /**
     * Unlike the Date overload, this one reads the weekday in the device's default zone, so near
     * midnight it can name a different day than the GMT+8 formatters show.
     */
    public static String getWeekOfDate(long time) {
        Date date = new Date(time);
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekDays[w];
    }

    /**
     * 获取2个时间的时间戳的日期差
     */
    public static int getday(Date date1, Date date2) {
        int day1;
        int day2;

        // Uses the device default zone and compares the days counted from 1970, so dates in
        // different years give the right gap.
        Calendar aCalendar = Calendar.getInstance();

        aCalendar.setTime(date1);

        // Adding the zone and DST offsets to the UTC millis before dividing by 86400000 ms per day
        // counts local days, so the division falls on local midnight boundaries.
        day1 = (int) ((aCalendar.getTimeInMillis() + aCalendar.get(Calendar.ZONE_OFFSET) + aCalendar.get(Calendar.DST_OFFSET)) / 86400000L);

        aCalendar.setTime(date2);

        day2 = (int) ((aCalendar.getTimeInMillis() + aCalendar.get(Calendar.ZONE_OFFSET) + aCalendar.get(Calendar.DST_OFFSET)) / 86400000L);
        int day = day2 - day1;
        // Both dates on the same local day give 1, so the result is never 0; a date2 earlier than
        // date1 gives a negative count.
        if (day == 0) day = 1;
        return day;
    }

    /**
     * 获取2个时间的时间戳的小时差
     */
    public static int getHour(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return -1;
        }
        // Integer division truncates toward zero: 90 minutes gives 1, and minus 90 minutes gives
        // -1, the same value the null check returns.
        long hour = (date2.getTime() - date1.getTime()) / (60 * 60 * 1000);
        return (int) hour;
    }

    /**
     * Expects at least 16 characters shaped like yyyy-MM-dd HH:mm, with the character at index 10
     * skipped as the separator. Returns year, month, day, hour and minute in that order; shorter
     * input throws StringIndexOutOfBoundsException.
     */
    public static int[] getIntDay(final String strday) {
        String str1;
        int[] day = new int[5];
        str1 = strday.substring(0, 10);
        String str2;
        str2 = strday.substring(11, 16);
        String[] split = str1.split("-");
        String[] split2 = str2.split(":");
        for (int i = 0; i < 3; i++) {
            // Keeps only the second character when the first is 0, so "05" becomes "5" and "00"
            // becomes "0"; a part that starts with 0 must therefore be two characters long.
            if (split[i].startsWith("0")) {
                split[i] = split[i].substring(1, 2);
            }
            day[i] = str2int(split[i]);
        }
        for (int i = 0; i < 2; i++) {
            if (split2[i].startsWith("0")) {
                split2[i] = split2[i].substring(1, 2);
            }
            day[i + 3] = str2int(split2[i]);
        }

        return day;
    }


    private static int str2int(String str) {
        // Null or empty text maps to 0; any other non-numeric text still throws
        // NumberFormatException.
        if (str == null || str.equals("")) return 0;
        return Integer.parseInt(str);
    }
}

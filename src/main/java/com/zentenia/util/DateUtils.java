package com.zentenia.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private DateUtils() {

    }

    /**
     * 显示时分秒
     *
     * @param time
     * @param format
     * @return
     */
    public static String format(long time, String... format) {
        // Only the first pattern is used. Without one, a long Chinese date with weekday is
        // produced. The default locale is used.
        SimpleDateFormat format1 = format == null || format.length < 1 ? new SimpleDateFormat(
                "yyyy年MM月dd日 HH:mm:ss E", Locale.getDefault())
                : new SimpleDateFormat(format[0], Locale.getDefault());
        return format1.format(time);
    }

    public static Date toDate(String date, String... format) {
        Date date1 = null;
        SimpleDateFormat format1 = null;
        try {
            // Returns null when parsing fails. The default pattern is yyyy-MM-dd HH:mm:ss.
            format1 = format == null || format.length < 1 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault())
                    : new SimpleDateFormat(format[0], Locale.getDefault());
            date1 = format1.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date1;
    }

    /**
     * 两个日期之间,相隔n天
     *
     * @param now
     * @param date
     * @return
     */
    public static int diffDay(Date now, Date date) {
        int day = -1;
        try {
            // Whole days, truncated toward zero: 36 hours gives 1 and -36 hours gives -1. -1 is
            // also returned when either date is null.
            day = (int) ((now.getTime() - date.getTime()) / 1000 / (24 * 60 * 60));
        } catch (Exception e) {
        }
        return day;
    }

    /**
     * 将一个日期转换为星期 返回-1表示日期格式转换出错
     *
     * @param date
     * @return 1-星期一, 7-星期日
     */
    public static int getWeek(String date) {
        int week = -1;
        try {
            java.util.Date now = DateUtils.toDate(date);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now.getTime());

            // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday. The result is shifted so Monday
            // is 1 and Sunday is 7.
            int day = cal.get(Calendar.DAY_OF_WEEK);
            if (day != 0 && day != 1) {
                week = day - 1;
            } else {
                week = 7;
            }
        } catch (Exception e) {
        }
        return week;
    }
}

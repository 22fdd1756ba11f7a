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
        SimpleDateFormat dateFormat = format == null || format.length < 1 ? new SimpleDateFormat(
                "yyyy年MM月dd日 HH:mm:ss E", Locale.getDefault())
                : new SimpleDateFormat(format[0], Locale.getDefault());
        return dateFormat.format(time);
    }

    public static Date toDate(String date, String... format) {
        Date parsed = null;
        SimpleDateFormat dateFormat = null;
        try {
            // Returns null when parsing fails. The default pattern is yyyy-MM-dd HH:mm:ss.
            dateFormat = format == null || format.length < 1 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault())
                    : new SimpleDateFormat(format[0], Locale.getDefault());
            parsed = dateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsed;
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
            java.util.Date parsed = DateUtils.toDate(date);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(parsed.getTime());

            // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday. The result is shifted so Monday
            // is 1 and Sunday is 7.
            int day = cal.get(Calendar.DAY_OF_WEEK);
            if (day != 0 && day != Calendar.SUNDAY) {
                week = day - 1;
            } else {
                week = 7;
            }
        } catch (Exception e) {
        }
        return week;
    }
}

/*
 * Turns two dates into either a whole-year age or a short Chinese "time ago" label.
 */
package Utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * 两个日期之间的整年数(年龄)
     */
    public static int yearBetween(Date start, Date end) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(start);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(end);
        int years = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
        //今年的生日还没到
        if (c2.get(Calendar.MONTH) * 100 + c2.get(Calendar.DAY_OF_MONTH) < c1.get(Calendar.MONTH) * 100 + c1.get(Calendar.DAY_OF_MONTH))
            years--;
        return years;
    }

    /**
     * 两个时间之间的间隔, 如"刚刚"、"5分钟前"、"3天前"
     */
    public static String daysBetween(Date start, Date end) {
        // Integer division truncates, so 119 minutes gives "1小时前". A negative gap also falls into
        // "刚刚".
        long minutes = (end.getTime() - start.getTime()) / 60000;
        if (minutes < 1)
            return "刚刚";
        if (minutes < 60)
            return minutes + "分钟前";
        if (minutes < 60 * 24)
            return minutes / 60 + "小时前";
        return minutes / (60 * 24) + "天前";
    }
}

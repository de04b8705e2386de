// Stand-in for the HR base's HRDateTimeUtils, written from this project's calls; not the real thing.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Date helpers. */
public final class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    /** The calendar year of a date. */
    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /** The date as text in the pattern; null gives null. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}

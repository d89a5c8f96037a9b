package com.evlemex.android.swhj.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    public static String formatTime(String pattern, Long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    public static String getCurrentTime(String pattern) {
        return formatTime(pattern, System.currentTimeMillis());
    }

    /** True when date-time a ("yyyy-MM-dd ...") falls on a later day than b. */
    public static boolean isAfter(String a, String b) {
        return a.substring(0, 10).compareTo(b.substring(0, 10)) > 0;
    }
}

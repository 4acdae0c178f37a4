package com.dorlanex.calendar;

import android.os.Build;

/**
 * Helpers shared by the calendar screens.
 */
public class Utils {

    /**
     * Whether the running platform has CalendarContract and its column names (API 14 and higher).
     */
    public static boolean isApiLevel14OrHigher() {
        return Build.VERSION.SDK_INT >= 14;
    }
}

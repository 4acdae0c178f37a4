/*
 * Stand-in for android.provider.Calendar, the framework's old hidden calendar class, which the
 * android-all jar of API 35 lacks. Only the member that EventManager uses.
 */
package android.provider;

import android.net.Uri;

public final class Calendar {

    public static final class Events {
        /** The calendar provider's events, the same authority that CalendarContract names. */
        public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/events");
    }
}

/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which can't be had
 * here: content://com.android.calendar/events and .../events/<id>, and .../calendars, with the
 * columns that the app reads and writes.
 */
package phone;

import android.net.Uri;

public class CalendarProvider extends SqliteProvider {

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                        + " description TEXT, eventLocation TEXT, allDay INTEGER DEFAULT 0,"
                        + " hasAlarm INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER,"
                        + " duration TEXT, eventTimezone TEXT, rrule TEXT, exdate TEXT,"
                        + " _sync_id TEXT, transparency INTEGER DEFAULT 0,"
                        + " access_level INTEGER DEFAULT 0, ownerAccount TEXT,"
                        + " hasAttendeeData INTEGER DEFAULT 0, organizer TEXT)",
        };
    }

    @Override
    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }
}

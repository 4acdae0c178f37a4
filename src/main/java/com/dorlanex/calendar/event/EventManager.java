/*
 * Static helpers that open the event editor for a new or existing event, pass one event's row to a
 * DeleteEventHelper for deletion, and read one event row into an Event object. The editor is
 * reached through explicit intents that carry "beginTime" and "endTime" extras in milliseconds.
 * Deletion and lookup both query the events table with EVENT_PROJECTION, whose column order must
 * match the EVENT_PROJECTION_*_INDEX constants. Column names and the lookup URI switch between
 * CalendarContract and the older Calendar provider depending on Utils.isApiLevel14OrHigher().
 */
package com.dorlanex.calendar.event;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Calendar;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.dorlanex.calendar.Utils;
import com.dorlanex.handyNote.appPackage.pim.general.R;

public class EventManager {

    public static final int RESULT_DELETE_EVENT_NORMAL = 1001;
    public static final int RESULT_DELETE_REPEATING_EVENT_SELECT = 1002;
    public static final int RESULT_DELETE_REPEATING_EVENT_ALL = 1003;
    public static final int RESULT_DELETE_REPEATING_EVENT_ALL_FOLLOWING = 1004;

    public static void doEdit(Activity mActivity, long mEventId, long mStartMillis,
            long mEndMillis) {
        // The edit intent names the event through its id appended to the events content URI and
        // pins the target to EditEvent, so no other app can take it.
        Intent intent = new Intent(Intent.ACTION_EDIT,
                ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, mEventId));
        intent.putExtra("beginTime", mStartMillis);
        intent.putExtra("endTime", mEndMillis);
        intent.setClass(mActivity, EditEvent.class);
        mActivity.startActivity(intent);
        // Finishing right after starting the editor removes the caller from the back stack, so
        // leaving the editor does not return to it.
        mActivity.finish();
    }

    public static void doDelete(Activity mActivity, long mEventId, long mStartMillis,
            long mEndMillis) {
        DeleteEventHelper mDeleteEventHelper = new DeleteEventHelper(mActivity, true);
        Uri mUri = ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, mEventId);
        // managedQuery ties the cursor to the activity's lifecycle, so the cursor is not closed
        // here, unlike in getEventById.
        Cursor mEventCursor = mActivity.managedQuery(mUri, EVENT_PROJECTION, null, null, null);
        // If the event row is missing, nothing is deleted and the caller gets no signal.
        if (mEventCursor != null && mEventCursor.getCount() != 0) {
            mDeleteEventHelper.delete(mStartMillis, mEndMillis, mEventCursor, -1);
        }
    }

    /**
     * Each EVENT_PROJECTION_*_INDEX value is a position in EVENT_PROJECTION; they are declared out
     * of order, but each value matches the column comments in the array.
     */
    private static final int EVENT_PROJECTION_ID_INDEX = 0;

    private static final int EVENT_PROJECTION_TITLE_INDEX = 1;

    private static final int EVENT_PROJECTION_DESCRIPTION_INDEX = 2;

    private static final int EVENT_PROJECTION_LOCATION_INDEX = 3;

    private static final int EVENT_PROJECTION_ALL_DAY_INDEX = 4;

    private static final int EVENT_PROJECTION_HAS_ALARM_INDEX = 5;

    private static final int EVENT_PROJECTION_CALENDAR_ID_INDEX = 6;

    private static final int EVENT_PROJECTION_RRULE_INDEX = 10;

    private static final int EVENT_PROJECTION_TRANSPARENCY_INDEX = 12;

    private static final int EVENT_PROJECTION_VISIBILITY_INDEX = 13;

    private static final int EVENT_PROJECTION_OWNER_ACCOUNT_INDEX = 14;

    private static final int EVENT_PROJECTION_DTSTART_INDEX = 7;

    private static final int EVENT_PROJECTION_EVENT_TIMEZONE_INDEX = 9;

    private static final int EVENT_PROJECTION_HAS_ATTENDEE_DATA_INDEX = 15;

    private static final int EVENT_PROJECTION_DURATION_INDEX = 8;

    private static final int EVENT_PROJECTION__SYNC_ID_INDEX = 11;

    private static final int EVENT_PROJECTION_ORGANIZER_INDEX = 16;

    /**
     * The PROJECTION_*_INDEX values are positions in PROJECTION, not in EVENT_PROJECTION.
     */
    private static final int PROJECTION_TITLE_INDEX = 0;

    private static final int PROJECTION_LOCATION_INDEX = 1;

    private static final int PROJECTION_ALL_DAY_INDEX = 2;

    private static final int PROJECTION_COLOR_INDEX = 3;

    private static final int PROJECTION_TIMEZONE_INDEX = 4;

    private static final int PROJECTION_EVENT_ID_INDEX = 5;

    private static final int PROJECTION_BEGIN_INDEX = 6;

    private static final int PROJECTION_END_INDEX = 7;

    private static final int PROJECTION_START_DAY_INDEX = 9;

    private static final int PROJECTION_END_DAY_INDEX = 10;

    private static final int PROJECTION_START_MINUTE_INDEX = 11;

    private static final int PROJECTION_END_MINUTE_INDEX = 12;

    private static final int PROJECTION_HAS_ALARM_INDEX = 13;

    private static final int PROJECTION_RRULE_INDEX = 14;

    private static final int PROJECTION_RDATE_INDEX = 15;

    private static final int PROJECTION_SELF_ATTENDEE_STATUS_INDEX = 16;

    private static final int PROJECTION_ORGANIZER_INDEX = 17;

    private static final int PROJECTION_GUESTS_CAN_INVITE_OTHERS_INDEX = 18;

    /**
     * Both arrays list the same seventeen columns in the same order except column 13, which is
     * "access_level" on API 14+ and "visibility" before it, so one set of indices serves both.
     */
    private static final String[] EVENT_PROJECTION = Utils.isApiLevel14OrHigher() ?

    new String[] {

        "_id" // 0
        , "title" // 1
        , "description" // 2
        , "eventLocation" // 3
        , "allDay" // 4
        , "hasAlarm" // 5
        , "calendar_id" // 6
        , "dtstart" // 7
        , "duration" // 8
        , "eventTimezone" // 9
        , "rrule" // 10
        , "_sync_id" // 11
        , "transparency" // 12
        , "access_level" // 13
        , "ownerAccount" // 14
        , "hasAttendeeData" // 15
        , "organizer" // 16

    } :

    new String[] {

        "_id" // 0
        , "title" // 1
        , "description" // 2
        , "eventLocation" // 3
        , "allDay" // 4
        , "hasAlarm" // 5
        , "calendar_id" // 6
        , "dtstart" // 7
        , "duration" // 8
        , "eventTimezone" // 9
        , "rrule" // 10
        , "_sync_id" // 11
        , "transparency" // 12
        , "visibility" // 13
        , "ownerAccount" // 14
        , "hasAttendeeData" // 15
        , "organizer" // 16

    };

    /**
     * The API 14+ array has only nine columns, with "_id" at both 5 and 8 and "dtstart"/"dtend"
     * where the older array has "begin"/"end".
     */
    private static final String[] PROJECTION = Utils.isApiLevel14OrHigher() ?

    new String[] {

        "title" // 0
        , "eventLocation" // 1
        , "allDay" // 2
        , "eventColor" // 3
        , "eventTimezone" // 4
        , "_id", // 5
        "dtstart", // 6
        "dtend", // 7
        "_id" // 8

    }

    :

    new String[] {

        "title" // 0
        , "eventLocation" // 1
        , "allDay" // 2
        , "color" // 3
        , "eventTimezone" // 4
        , "event_id" // 5
        , "begin" // 6
        , "end" // 7
        , "_id" // 8
        , "startDay" // 9
        , "endDay" // 10
        , "startMinute" // 11
        , "endMinute" // 12
        , "hasAlarm" // 13
        , "rrule" // 14
        , "rdate" // 15

        , "selfAttendeeStatus" // 16
        , "organizer" // 17
        , "guestsCanModify" // 18

    };

    /**
     * Opens the event editor for a one-hour event starting at the current hour.
     */
    public static void doInsert(Activity mActivity) {
        // The start is the current hour today with minutes and seconds zeroed, and the end is one
        // hour later; at 14:37 this gives 14:00 to 15:00.
        long startMillis = getSelectedTimeInMillis();
        long endMillis = startMillis + DateUtils.HOUR_IN_MILLIS;
        // Unlike doEdit, no event URI is attached and the calling activity stays open.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(mActivity, EditEvent.class.getName());
        intent.putExtra("beginTime", startMillis);
        intent.putExtra("endTime", endMillis);
        mActivity.startActivity(intent);
    }

    public static long getSelectedTimeInMillis() {
        Time mBaseDate = new Time();
        long millis = System.currentTimeMillis();
        mBaseDate.set(millis);

        // Converts the current moment into a Julian day number in the local zone, using gmtoff so
        // the day boundary follows local midnight.
        int mSelectionDay = Time.getJulianDay(mBaseDate.toMillis(false), mBaseDate.gmtoff);
        int mSelectionHour = mBaseDate.hour;

        // The copy keeps the zone; setJulianDay sets the date at midnight, so restoring only the
        // hour leaves minutes and seconds at zero.
        Time time = new Time(mBaseDate);
        time.setJulianDay(mSelectionDay);
        time.hour = mSelectionHour;
        // normalize(true) ignores the daylight-saving flag, recomputes it from the fields and
        // returns the UTC milliseconds, for example 14:00:00 today for a call at 14:37:12.
        return time.normalize(true);
    }

    public static Event getEventById(Context context, long eventId) {
        ContentResolver cr = context.getContentResolver();
        Uri uri;
        // The lookup URI is built from CalendarContract on API 14+ and from the older Calendar
        // provider below it.
        if (Utils.isApiLevel14OrHigher()) {
            uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        } else {
            uri = ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, eventId);
        }
        Cursor c = cr.query(uri, EVENT_PROJECTION, null, null, null);

        Event e = null;

        // Only the first row is read; a null cursor or an empty result makes the method return
        // null.
        if (c != null && c.moveToFirst()) {
            e = new Event();
            e.id = c.getLong(EVENT_PROJECTION_ID_INDEX);
            e.title = c.getString(EVENT_PROJECTION_TITLE_INDEX);
            e.location = c.getString(EVENT_PROJECTION_LOCATION_INDEX);
            // The all-day column is stored as an integer, and any nonzero value counts as all-day.
            e.allDay = c.getInt(EVENT_PROJECTION_ALL_DAY_INDEX) != 0;
            e.organizer = c.getString(EVENT_PROJECTION_ORGANIZER_INDEX);
            c.getString(EVENT_PROJECTION_ALL_DAY_INDEX);
            // A null or empty title is replaced with the localized no-title label, so callers
            // always get text to show.
            if (e.title == null || e.title.length() == 0) {
                e.title = context.getResources().getString(R.string.no_title_label);
            }
            // The color always comes from a fixed app resource and is not read from the event row.
            e.color = context.getResources().getColor(R.color.event_center);

            c.getString(EVENT_PROJECTION_EVENT_TIMEZONE_INDEX);
        }
        // This cursor comes from a plain ContentResolver query, so it must be closed here on both
        // the found and not-found paths.
        if (c != null) {
            c.close();
        }
        return e;
    }
}

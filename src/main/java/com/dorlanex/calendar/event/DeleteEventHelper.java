/*
 * Confirms and carries out the deletion of one calendar event through the content resolver. A
 * one-off event is deleted outright. A repeating event is deleted whole, cut short by a new UNTIL,
 * or given one more EXDATE, depending on the chosen item. delete() copies the event's id, DTSTART
 * and RRULE from the cursor into fields that the dialog callbacks read later, so it must run
 * before any button is tapped. done() sets a result code and finishes the parent only when
 * exitWhenDone was given.
 */
package com.dorlanex.calendar.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dorlanex.handyNote.appPackage.pim.general.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Asks the user to confirm deleting an event and deletes it. For a repeating event the user picks
 * one of delete_repeating_labels: only this instance, this and all following, or all events.
 */
public class DeleteEventHelper {

    /** The positions in delete_repeating_labels. */
    private static final int DELETE_SELECTED = 0;
    private static final int DELETE_ALL_FOLLOWING = 1;
    private static final int DELETE_ALL = 2;

    private final Activity mParent;
    private final boolean mExitWhenDone;

    private long mStartMillis;
    private long mEventId;
    private long mDtstart;
    private String mRrule;
    /**
     * Starts as the caller's which and is replaced on each tap of a choice; at -1 the switch in
     * deleteRepeatingEvent matches no case, so OK changes nothing and the parent is not finished.
     */
    private int mWhichDelete;

    public DeleteEventHelper(Activity parent, boolean exitWhenDone) {
        mParent = parent;
        mExitWhenDone = exitWhenDone;
    }

    /**
     * Shows the confirmation for the event in the cursor's first row; the instance runs from begin
     * to end. which preselects a choice for a repeating event, -1 for none.
     */
    public void delete(long begin, long end, Cursor cursor, int which) {
        // Only the first row is read; getColumnIndexOrThrow throws unless the cursor holds the
        // _ID, DTSTART and RRULE columns.
        cursor.moveToFirst();
        mStartMillis = begin;
        mWhichDelete = which;
        mEventId = cursor.getLong(cursor.getColumnIndexOrThrow(Events._ID));
        mDtstart = cursor.getLong(cursor.getColumnIndexOrThrow(Events.DTSTART));
        mRrule = cursor.getString(cursor.getColumnIndexOrThrow(Events.RRULE));

        AlertDialog.Builder builder = new AlertDialog.Builder(mParent)
                .setTitle(R.string.delete_label)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(android.R.string.cancel, null);
        // A null or empty RRULE marks a one-off event, which gets a plain message and is deleted
        // straight away on OK.
        if (TextUtils.isEmpty(mRrule)) {
            builder.setMessage(R.string.delete_this_event_title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            deleteEvent();
                            done(EventManager.RESULT_DELETE_EVENT_NORMAL);
                        }
                    });
        } else {
            // which becomes the preselected radio item; the list positions match DELETE_SELECTED,
            // DELETE_ALL_FOLLOWING and DELETE_ALL.
            builder.setSingleChoiceItems(R.array.delete_repeating_labels, which,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            mWhichDelete = item;
                        }
                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            deleteRepeatingEvent();
                        }
                    });
        }
        builder.show();
    }

    private void deleteRepeatingEvent() {
        switch (mWhichDelete) {
        case DELETE_SELECTED: {
            // Excludes this instance by adding its start to the event's exception dates.
            String exdate = null;
            // The current EXDATE is read first so the new date is appended, not written over: an
            // existing value A becomes "A,B", where B is this instance's UTC form.
            Cursor c = mParent.getContentResolver().query(eventUri(),
                    new String[] { Events.EXDATE }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    exdate = c.getString(0);
                }
                c.close();
            }
            String instance = formatUtc(mStartMillis);
            ContentValues values = new ContentValues();
            values.put(Events.EXDATE, TextUtils.isEmpty(exdate) ? instance : exdate + ","
                    + instance);
            updateEvent(values);
            done(EventManager.RESULT_DELETE_REPEATING_EVENT_SELECT);
            break;
        }
        case DELETE_ALL_FOLLOWING: {
            if (mStartMillis == mDtstart) {
                // From the first instance on is the whole event.
                deleteEvent();
            } else {
                // Ends the rule just before this instance.
                StringBuilder rule = new StringBuilder();
                // A rule may hold only one of COUNT and UNTIL, so both are dropped, and the other
                // parts are kept in order, each followed by ';'.
                for (String part : mRrule.split(";")) {
                    if (!part.startsWith("COUNT=") && !part.startsWith("UNTIL=")) {
                        rule.append(part).append(';');
                    }
                }
                // Ending one second before the instance keeps it out of the rule. For example,
                // FREQ=WEEKLY;UNTIL=…;BYDAY=MO with an instance at 09:00:00 UTC becomes
                // FREQ=WEEKLY;BYDAY=MO;UNTIL=<that day>T085959Z.
                rule.append("UNTIL=").append(formatUtc(mStartMillis - DateUtils.SECOND_IN_MILLIS));
                ContentValues values = new ContentValues();
                values.put(Events.RRULE, rule.toString());
                updateEvent(values);
            }
            done(EventManager.RESULT_DELETE_REPEATING_EVENT_ALL_FOLLOWING);
            break;
        }
        case DELETE_ALL:
            deleteEvent();
            done(EventManager.RESULT_DELETE_REPEATING_EVENT_ALL);
            break;
        }
    }

    /**
     * The event's own row URI; every delete and update in this class goes through it.
     */
    private Uri eventUri() {
        return ContentUris.withAppendedId(Events.CONTENT_URI, mEventId);
    }

    private void deleteEvent() {
        mParent.getContentResolver().delete(eventUri(), null, null);
    }

    private void updateEvent(ContentValues values) {
        mParent.getContentResolver().update(eventUri(), values, null, null);
    }

    /** The RFC 5545 UTC form, e.g. 20260101T120000Z. */
    private static String formatUtc(long millis) {
        // Locale.US keeps the digits ASCII whatever the device locale, and the UTC zone makes the
        // literal trailing Z correct.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private void done(int resultCode) {
        // With exitWhenDone false, no result is set and the parent stays open.
        if (mExitWhenDone) {
            mParent.setResult(resultCode);
            mParent.finish();
        }
    }
}

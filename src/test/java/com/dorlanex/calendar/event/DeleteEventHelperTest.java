/*
 * Checks the delete dialog end to end against a CalendarProvider registered under
 * com.android.calendar. Each test inserts an event, opens the dialog through EventManager.doDelete
 * from a bare Activity, and taps its items and buttons. It then reads the event's RRULE and EXDATE
 * back from the provider. Repeating events start with one EXDATE already set, which shows that a
 * new exception is appended rather than written over.
 */
package com.dorlanex.calendar.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Events;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import phone.CalendarProvider;

/**
 * Deletes through EventManager.doDelete, pressing the dialog's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteEventHelperTest {

    /** 2026-01-05 09:00 UTC, the first instance of the repeating event. */
    private static final long DTSTART = 1767603600000L;
    /**
     * One day in milliseconds, used to pick instances after DTSTART.
     */
    private static final long DAY = 86400000L;

    private ContentResolver mResolver;
    private Activity mActivity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private long insertEvent(String rrule) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, "Standup");
        values.put(Events.DTSTART, DTSTART);
        values.put(Events.RRULE, rrule);
        // A one-off event gets no EXDATE, so row() reads "null null" for it while it exists.
        values.put(Events.EXDATE, rrule == null ? null : "20260106T090000Z");
        return ContentUris.parseId(mResolver.insert(Events.CONTENT_URI, values));
    }

    /** The event's rrule and exdate, or null when it is gone. */
    private String row(long id) {
        Cursor c = mResolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, id),
                new String[] { Events.RRULE, Events.EXDATE }, null, null, null);
        // Null columns concatenate as the word null; a missing row gives a null result instead.
        String row = c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : null;
        c.close();
        return row;
    }

    private AlertDialog delete(long id, long begin) {
        // Each instance is given as one hour long; DeleteEventHelper keeps only the begin value.
        EventManager.doDelete(mActivity, id, begin, begin + 3600000L);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Dialog buttons post their clicks to the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the posted click, so the provider has been written before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(long id, long begin, int choice, int resultCode) {
        AlertDialog dialog = delete(id, begin);
        // Choices 0, 1 and 2 select this instance only, this and all following, and all events.
        shadowOf(dialog).clickOnItem(choice);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(mActivity.isFinishing());
        assertEquals(resultCode, shadowOf(mActivity).getResultCode());
    }

    @Test
    public void singleEvent_okDeletes_cancelKeeps() {
        long id = insertEvent(null);
        // Cancel leaves both the row and the activity untouched; a fresh dialog's OK then deletes
        // the row.
        press(delete(id, DTSTART), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("null null", row(id));
        assertFalse(mActivity.isFinishing());

        press(delete(id, DTSTART), DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, row(id));
        assertTrue(mActivity.isFinishing());
        assertEquals(EventManager.RESULT_DELETE_EVENT_NORMAL, shadowOf(mActivity).getResultCode());
    }

    @Test
    public void repeating_okWithNoChoice_deletesNothing() {
        long id = insertEvent("FREQ=DAILY;COUNT=10");
        press(delete(id, DTSTART), DialogInterface.BUTTON_POSITIVE);
        // With no item picked, OK leaves the rule, the exceptions and the activity as they were.
        assertEquals("FREQ=DAILY;COUNT=10 20260106T090000Z", row(id));
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void repeating_onlyThisEvent_addsExdate() {
        long id = insertEvent("FREQ=DAILY;COUNT=10");
        // The instance two days after DTSTART is appended after the existing exception, separated
        // by a comma.
        pick(id, DTSTART + 2 * DAY, 0, EventManager.RESULT_DELETE_REPEATING_EVENT_SELECT);
        assertEquals("FREQ=DAILY;COUNT=10 20260106T090000Z,20260107T090000Z", row(id));
    }

    @Test
    public void repeating_allFollowing_endsRuleBeforeInstance() {
        long id = insertEvent("FREQ=WEEKLY;UNTIL=20261231T000000Z;BYDAY=MO");
        pick(id, DTSTART + 7 * DAY, 1, EventManager.RESULT_DELETE_REPEATING_EVENT_ALL_FOLLOWING);
        // The old UNTIL is removed from the middle and a new one is added last, one second before
        // the 09:00 instance a week later.
        assertEquals("FREQ=WEEKLY;BYDAY=MO;UNTIL=20260112T085959Z 20260106T090000Z", row(id));
    }

    @Test
    public void repeating_allFollowingFromFirstInstance_deletesEvent() {
        long id = insertEvent("FREQ=DAILY;COUNT=10");
        // Cutting from the first instance would leave no instances, so the whole row is deleted.
        pick(id, DTSTART, 1, EventManager.RESULT_DELETE_REPEATING_EVENT_ALL_FOLLOWING);
        assertEquals(null, row(id));
    }

    @Test
    public void repeating_allEvents_deletesEvent() {
        long id = insertEvent("FREQ=DAILY;COUNT=10");
        pick(id, DTSTART + DAY, 2, EventManager.RESULT_DELETE_REPEATING_EVENT_ALL);
        assertEquals(null, row(id));
    }
}

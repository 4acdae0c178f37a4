/*
 * Tests EventManager's lookups and the EditEvent screen it opens, all against a CalendarProvider
 * registered under com.android.calendar. getEventById is checked for each column, for an empty
 * title, for a missing id, and for closing its cursor. doInsert and doEdit are checked for the
 * intent they start. The editor is then built from that intent and saved or discarded to see what
 * reaches the provider. A calendar is inserted only where a save must create an event, since the
 * editor needs one to insert into.
 */
package com.dorlanex.calendar.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.EditText;

import com.dorlanex.handyNote.appPackage.pim.general.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import phone.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    /** The calendar stand-in, keeping each cursor that it hands out. */
    public static class CursorKeepingProvider extends CalendarProvider {
        /**
         * Holds every cursor the provider returned, in query order, so a test can check afterwards
         * that each one was closed.
         */
        final List<Cursor> mCursors = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
            mCursors.add(c);
            return c;
        }
    }

    private ContentResolver mResolver;
    private Activity mActivity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Fills every column getEventById reads except color, with ALL_DAY set to 1 so the
     * int-to-boolean mapping is exercised.
     */
    private long insertEvent(String title) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, title);
        values.put(Events.EVENT_LOCATION, "Room 1");
        values.put(Events.DESCRIPTION, "Agenda");
        values.put(Events.ALL_DAY, 1);
        values.put(Events.ORGANIZER, "boss@example.com");
        return ContentUris.parseId(mResolver.insert(Events.CONTENT_URI, values));
    }

    /**
     * Only NAME is set; the provider assigns the id, which the insert test expects to be 1.
     */
    private void insertCalendar() {
        ContentValues values = new ContentValues();
        values.put(Calendars.NAME, "Home");
        mResolver.insert(Calendars.CONTENT_URI, values);
    }

    /**
     * Builds the editor from the intent, types a title and taps save; every other field keeps what
     * onCreate put there.
     */
    private Activity editor(Intent intent, String title) {
        Activity editor = Robolectric.buildActivity(EditEvent.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText(title);
        editor.findViewById(R.id.save).performClick();
        return editor;
    }

    private int countEvents() {
        Cursor c = mResolver.query(Events.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void getEventById_readsEachColumn_untitledAndMissing() {
        long id = insertEvent("Review");

        Event e = EventManager.getEventById(mActivity, id);
        assertEquals(id, e.id);
        assertEquals("Review", e.title);
        assertEquals("Room 1", e.location);
        assertTrue(e.allDay);
        assertEquals("boss@example.com", e.organizer);
        // No color is stored on the event; the expected value is the event_center resource color.
        assertEquals(mActivity.getResources().getColor(R.color.event_center), e.color);

        // An empty title comes back as the no_title_label text; id 999 matches no row and gives
        // null.
        assertEquals(mActivity.getString(R.string.no_title_label),
                EventManager.getEventById(mActivity, insertEvent("")).title);
        assertNull(EventManager.getEventById(mActivity, 999));
    }

    @Test
    public void getEventById_closesItsCursor_foundOrNot() {
        // This provider answers the inserts and queries that follow, so its list counts only this
        // test's cursors.
        CursorKeepingProvider provider = Robolectric.setupContentProvider(
                CursorKeepingProvider.class, "com.android.calendar");
        long id = insertEvent("Review");

        assertEquals("Review", EventManager.getEventById(mActivity, id).title);
        assertNull(EventManager.getEventById(mActivity, 999));
        // One query per lookup, found or not, so exactly two cursors, both of which must be
        // closed.
        assertEquals(2, provider.mCursors.size());
        for (Cursor c : provider.mCursors) {
            assertTrue(c.isClosed());
        }
    }

    @Test
    public void getSelectedTimeInMillis_isStartOfCurrentHour() {
        // Reading the clock before and after covers a call that crosses an hour boundary; either
        // hour's start passes.
        Calendar before = Calendar.getInstance();
        long selected = EventManager.getSelectedTimeInMillis();
        Calendar after = Calendar.getInstance();
        for (Calendar c : new Calendar[] { before, after }) {
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        assertTrue(selected == before.getTimeInMillis() || selected == after.getTimeInMillis());
    }

    @Test
    public void doInsert_opensEditorOnThisHour_saveInsertsEvent() {
        insertCalendar();
        EventManager.doInsert(mActivity);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(EditEvent.class.getName(), intent.getComponent().getClassName());
        // The editor's times travel as extras, with the end one hour (3600000 ms) after the begin.
        long begin = intent.getLongExtra("beginTime", 0);
        assertEquals(EventManager.getSelectedTimeInMillis(), begin);
        assertEquals(begin + 3600000L, intent.getLongExtra("endTime", 0));

        Activity editor = editor(intent, "Standup");
        assertTrue(editor.isFinishing());
        Cursor c = mResolver.query(Events.CONTENT_URI, new String[] { Events._ID,
                Events.CALENDAR_ID, Events.DTSTART, Events.DTEND }, null, null, null);
        assertTrue(c.moveToFirst());
        // 1 is the id of the only calendar, which EditEvent takes as the first row.
        assertEquals(1, c.getLong(1));
        assertEquals(begin, c.getLong(2));
        assertEquals(begin + 3600000L, c.getLong(3));
        assertEquals("Standup", EventManager.getEventById(mActivity, c.getLong(0)).title);
        c.close();
    }

    @Test
    public void editor_withNoCalendar_showsTipAndWritesNothing() {
        EventManager.doInsert(mActivity);
        // No calendar exists, so save shows the toast, inserts nothing and does not finish.
        Activity editor = editor(shadowOf(mActivity).getNextStartedActivity(), "Standup");

        assertFalse(editor.isFinishing());
        assertEquals(mActivity.getString(R.string.no_calendars_found),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, countEvents());
    }

    @Test
    public void editor_datePickerMovesTheStart() {
        insertCalendar();
        EventManager.doInsert(mActivity);
        Activity editor = Robolectric.buildActivity(EditEvent.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        editor.findViewById(R.id.start_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so day 2 is the second day of the year, as the DAY_OF_YEAR check
        // expects.
        dialog.updateDate(2030, 0, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog posts its callback to the main looper; idling runs onDateSet before save is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.save).performClick();

        Cursor c = mResolver.query(Events.CONTENT_URI, new String[] { Events.DTSTART }, null,
                null, null);
        assertTrue(c.moveToFirst());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(c.getLong(0));
        c.close();
        assertEquals(2030, start.get(Calendar.YEAR));
        // The date is read in the default zone, the same zone EditEvent builds its Time objects
        // in.
        assertEquals(2, start.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void doEdit_opensEditorOnEvent_saveUpdatesIt_discardWritesNothing() {
        long id = insertEvent("Review");
        // doEdit finishes the calling activity as well as starting the editor.
        EventManager.doEdit(mActivity, id, 5000L, 9000L);
        assertTrue(mActivity.isFinishing());
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals(id, ContentUris.parseId(intent.getData()));
        assertEquals(5000L, intent.getLongExtra("beginTime", 0));
        assertEquals(9000L, intent.getLongExtra("endTime", 0));

        // The editor loads the row's fields; discard finishes without writing, so the typed title
        // is dropped.
        Activity discarded = Robolectric.buildActivity(EditEvent.class, intent).setup().get();
        assertEquals("Room 1",
                ((EditText) discarded.findViewById(R.id.location)).getText().toString());
        ((EditText) discarded.findViewById(R.id.title)).setText("Lost");
        discarded.findViewById(R.id.discard).performClick();
        assertTrue(discarded.isFinishing());
        assertEquals("Review", EventManager.getEventById(mActivity, id).title);

        assertTrue(editor(intent, "Review 2").isFinishing());
        Event e = EventManager.getEventById(mActivity, id);
        assertEquals("Review 2", e.title);
        assertEquals("Room 1", e.location);
        // Saving an edit updates the row in place: untouched fields keep their values and no
        // second event appears.
        assertEquals(1, countEvents());
    }
}

/*
 * Edits an existing calendar event or creates a new one from a single form. onCreate reads the
 * start and end millis from the intent into two Time objects. When the intent carries a data URI,
 * onCreate also fills the text fields and the all-day box from that event's row. The date and time
 * buttons open pickers that change those Time objects in place and refresh the button labels.
 * save() writes every field back, either updating the URI's row or inserting into the first
 * calendar the provider lists, and then closes the screen.
 */
package com.dorlanex.calendar.event;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorlanex.handyNote.appPackage.pim.general.R;

import java.util.TimeZone;

/**
 * The event editor. With an event URI as data (EventManager.doEdit) it edits that event, otherwise
 * (EventManager.doInsert) it creates one in the first calendar. The start and end come from the
 * extras "beginTime" and "endTime".
 */
public class EditEvent extends Activity implements View.OnClickListener {

    /**
     * onCreate reads these columns by position, so the order here must match the index comments.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
            Events.TITLE, // 0
            Events.EVENT_LOCATION, // 1
            Events.DESCRIPTION, // 2
            Events.ALL_DAY, // 3
    };

    private Uri mUri;
    private Time mStartTime;
    private Time mEndTime;

    private EditText mTitleText;
    private EditText mLocationText;
    private EditText mDescriptionText;
    private CheckBox mAllDayCheckBox;
    private Button mStartDateButton;
    private Button mStartTimeButton;
    private Button mEndDateButton;
    private Button mEndTimeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_event);

        mUri = getIntent().getData();
        mStartTime = new Time();
        // A missing extra gives 0, the epoch; set() reads the millis in the Time's zone, which is
        // the device default.
        mStartTime.set(getIntent().getLongExtra("beginTime", 0));
        mEndTime = new Time();
        mEndTime.set(getIntent().getLongExtra("endTime", 0));

        mTitleText = (EditText) findViewById(R.id.title);
        mLocationText = (EditText) findViewById(R.id.location);
        mDescriptionText = (EditText) findViewById(R.id.description);
        mAllDayCheckBox = (CheckBox) findViewById(R.id.is_all_day);
        mStartDateButton = (Button) findViewById(R.id.start_date);
        mStartTimeButton = (Button) findViewById(R.id.start_time);
        mEndDateButton = (Button) findViewById(R.id.end_date);
        mEndTimeButton = (Button) findViewById(R.id.end_time);

        // Only an existing event is read; if its row is missing, the fields stay blank and save
        // still updates that URI.
        if (mUri != null) {
            Cursor c = getContentResolver().query(mUri, EVENT_PROJECTION, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    mTitleText.setText(c.getString(0));
                    mLocationText.setText(c.getString(1));
                    mDescriptionText.setText(c.getString(2));
                    mAllDayCheckBox.setChecked(c.getInt(3) != 0);
                }
                c.close();
            }
        }
        // Runs after the buttons are looked up, since it writes their labels.
        updateTimeViews();

        mStartDateButton.setOnClickListener(this);
        mStartTimeButton.setOnClickListener(this);
        mEndDateButton.setOnClickListener(this);
        mEndTimeButton.setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.discard).setOnClickListener(this);
    }

    private void updateTimeViews() {
        // false makes toMillis use the isDst value that set() or normalize() left in the Time.
        long start = mStartTime.toMillis(false);
        long end = mEndTime.toMillis(false);
        // Date buttons show day, month and year; time buttons show only the clock time.
        int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        mStartDateButton.setText(DateUtils.formatDateTime(this, start, dateFlags));
        mStartTimeButton.setText(DateUtils.formatDateTime(this, start, DateUtils.FORMAT_SHOW_TIME));
        mEndDateButton.setText(DateUtils.formatDateTime(this, end, dateFlags));
        mEndTimeButton.setText(DateUtils.formatDateTime(this, end, DateUtils.FORMAT_SHOW_TIME));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start_date) {
            showDatePicker(mStartTime);
        } else if (id == R.id.start_time) {
            showTimePicker(mStartTime);
        } else if (id == R.id.end_date) {
            showDatePicker(mEndTime);
        } else if (id == R.id.end_time) {
            showTimePicker(mEndTime);
        } else if (id == R.id.save) {
            save();
        } else if (id == R.id.discard) {
            finish();
        }
    }

    /**
     * Changes the given Time in place, so the same object later feeds both the labels and save().
     */
    private void showDatePicker(final Time time) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int monthDay) {
                time.year = year;
                time.month = month;
                time.monthDay = monthDay;
                time.normalize(true);
                updateTimeViews();
            }
        }, time.year, time.month, time.monthDay).show();
    }

    private void showTimePicker(final Time time) {
        // The last argument asks for a 24-hour picker; the Time's seconds keep whatever value they
        // had.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                time.hour = hour;
                time.minute = minute;
                time.normalize(true);
                updateTimeViews();
            }
        }, time.hour, time.minute, true).show();
    }

    /**
     * Updates the edited event, or inserts a new one into the first calendar. With no calendar it
     * shows no_calendars_found, writes nothing and stays open.
     */
    private void save() {
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, mTitleText.getText().toString());
        values.put(Events.EVENT_LOCATION, mLocationText.getText().toString());
        values.put(Events.DESCRIPTION, mDescriptionText.getText().toString());
        // The provider stores ALL_DAY as the integer 1 or 0.
        values.put(Events.ALL_DAY, mAllDayCheckBox.isChecked() ? 1 : 0);
        values.put(Events.DTSTART, mStartTime.toMillis(false));
        values.put(Events.DTEND, mEndTime.toMillis(false));

        if (mUri != null) {
            // An update leaves CALENDAR_ID and EVENT_TIMEZONE as they already are in the row.
            cr.update(mUri, values, null, null);
        } else {
            // -1 means no calendar was found, covering both a null cursor and an empty one.
            long calendarId = -1;
            Cursor c = cr.query(Calendars.CONTENT_URI, new String[] { Calendars._ID }, null,
                    null, null);
            if (c != null) {
                // The first row returned is used; the query gives no sort order, so which calendar
                // that is depends on the provider.
                if (c.moveToFirst()) {
                    calendarId = c.getLong(0);
                }
                c.close();
            }
            if (calendarId == -1) {
                Toast.makeText(this, R.string.no_calendars_found, Toast.LENGTH_SHORT).show();
                return;
            }
            values.put(Events.CALENDAR_ID, calendarId);
            // The calendar provider requires a time zone on insert; the default zone is also the
            // one the Time objects were built in.
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            cr.insert(Events.CONTENT_URI, values);
        }
        // Reached after either write; the no-calendar path returned earlier and keeps the editor
        // open.
        finish();
    }
}

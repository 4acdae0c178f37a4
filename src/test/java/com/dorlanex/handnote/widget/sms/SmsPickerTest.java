/*
 * Drives the SMS thread list, the message picker and SystemSmsManager against SMS and contacts
 * providers registered in setUp, with one contact: Alice at 5551234. threeMessages puts two
 * messages in Alice's thread and one from an unknown number, dated one, two and three hours after
 * the epoch. It keeps the thread ids that the SMS provider assigns. The default zone is UTC during
 * each test and is restored afterwards, because the picker's result text prints message times in
 * the default zone.
 */
package com.dorlanex.handnote.widget.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlanex.handnote.widget.sms.utils.SystemSmsManager;
import com.dorlanex.handyNote.appPackage.pim.general.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import phone.ContactsProvider;
import phone.SmsProvider;

@RunWith(RobolectricTestRunner.class)
public class SmsPickerTest {
	/**
	 * One hour in milliseconds; messages are dated in whole hours after the epoch, so their
	 * formatted times are known.
	 */
	private static final long HOUR = 3600000L;
	private TimeZone savedZone;
	private long aliceThread;
	private long strangerThread;
	private CursorKeepingContactsProvider contacts;

	/** The contacts stand-in, keeping each cursor that it hands out. */
	public static class CursorKeepingContactsProvider extends ContactsProvider {
		final List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(c);
			return c;
		}
	}

	@Before
	public void setUp() {
		// Kept so tearDown can restore the JVM-wide default zone, which would otherwise carry into
		// later tests.
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// One SmsProvider answers both the sms and mms-sms authorities.
		Robolectric.setupContentProvider(SmsProvider.class, "sms;mms-sms");
		contacts = Robolectric.setupContentProvider(CursorKeepingContactsProvider.class,
				"com.android.contacts");
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Alice");
		contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "5551234");
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(savedZone);
	}

	private long sms(String address, String body, int type, long date) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, address);
		values.put(Telephony.Sms.BODY, body);
		values.put(Telephony.Sms.TYPE, type);
		values.put(Telephony.Sms.DATE, date);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Telephony.Sms.CONTENT_URI, values);
		// The thread id is not chosen here; it is read back from the stored message.
		return threadOf(uri);
	}

	private long threadOf(Uri message) {
		Cursor c = RuntimeEnvironment.getApplication()
				.getContentResolver().query(message, null, null, null, null);
		c.moveToFirst();
		long thread = c.getLong(c.getColumnIndex(Telephony.Sms.THREAD_ID));
		c.close();
		return thread;
	}

	private void threeMessages() {
		// Alice's sent "first" is older than the received "hi", so it comes first in the picker;
		// the unknown number's message is the newest.
		aliceThread = sms("5551234", "hi", 1, 2 * HOUR);
		sms("5551234", "first", 2, HOUR);
		strangerThread = sms("5559999", "who?", 1, 3 * HOUR);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.list_smsThreads);
		// With no layout pass the ListView has no child rows; populateItems builds them so
		// getChildAt can return them.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private ActivityController<SmsThreadsBodyActivity> picker(long threadId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				SmsThreadsBodyActivity.class).putExtra("id", threadId);
		return Robolectric.buildActivity(SmsThreadsBodyActivity.class, intent).setup();
	}

	@Test
	public void threadList_showsNameAddressAndCount_backFinishes() {
		threeMessages();
		SmsThreadsListActivity activity = Robolectric.buildActivity(
				SmsThreadsListActivity.class).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.list_smsThreads);
		// One thread per distinct address, so two rows.
		assertEquals(2, list.getAdapter().getCount());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			View row = row(activity, i);
			rows.add(text(row, R.id.text_name) + "|" + text(row, R.id.text_address)
					+ "|" + text(row, R.id.text_msgcount));
		}
		assertTrue(rows.toString(), rows.contains("Alice|5551234|2"));
		// The unknown number has no contact, so its name cell is empty and the row reads
		// "|5559999|1".
		assertTrue(rows.toString(), rows.contains("|5559999|1"));

		activity.findViewById(R.id.button_back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void threadList_withNoThreads_showsTip() {
		SmsThreadsListActivity activity = Robolectric.buildActivity(
				SmsThreadsListActivity.class).setup().get();

		// With no messages at all, the title shows sms_tip_nocontact and the list stays empty.
		assertEquals(activity.getString(R.string.sms_tip_nocontact),
				((TextView) activity.findViewById(R.id.text_title)).getText().toString());
		assertEquals(0, ((ListView) activity.findViewById(R.id.list_smsThreads))
				.getAdapter().getCount());
	}

	@Test
	public void picker_togglesRowsAndCheckAll_doneReturnsCheckedMessages() {
		threeMessages();
		SmsThreadsBodyActivity activity = picker(aliceThread).get();
		TextView count = (TextView) activity.findViewById(R.id.text_count);
		CheckBox checkAll = (CheckBox) activity.findViewById(R.id.check_all);

		// Rows run oldest first; sent messages are labeled "Me :" and received ones with the
		// contact name followed by " :".
		assertEquals("Me :", text(row(activity, 0), R.id.text_name));
		assertEquals("first", text(row(activity, 0), R.id.text_body));
		assertEquals("Alice :", text(row(activity, 1), R.id.text_name));
		// Every message starts checked, so the count starts at the thread's two.
		assertEquals("2", count.getText().toString());

		// A tap toggles that row's box and the count; check_all stays checked only while every row
		// is checked.
		row(activity, 0).performClick();
		assertEquals("1", count.getText().toString());
		assertFalse(checkAll.isChecked());
		assertFalse(((CheckBox) row(activity, 0).findViewById(R.id.check_sms)).isChecked());
		assertTrue(((CheckBox) row(activity, 1).findViewById(R.id.check_sms)).isChecked());
		row(activity, 0).performClick();
		assertEquals("2", count.getText().toString());
		assertTrue(checkAll.isChecked());

		// With all rows checked, check_all unchecks them all, and the next tap checks them all
		// again.
		checkAll.performClick();
		assertEquals("0", count.getText().toString());
		assertFalse(((CheckBox) row(activity, 1).findViewById(R.id.check_sms)).isChecked());
		checkAll.performClick();
		assertEquals("2", count.getText().toString());
		// Unchecks "hi", leaving only "first" for done to return.
		row(activity, 1).performClick();

		activity.findViewById(R.id.button_done).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Each checked message becomes the name, the date as MM-dd HH:mm in the default zone, a
		// newline, the body indented by two spaces, and a blank line. "first", one hour after the
		// epoch in UTC, gives 01-01 01:00.
		assertEquals("Me : 01-01 01:00\n  first\n\n",
				shadowOf(activity).getResultIntent().getStringExtra("msg"));
	}

	@Test
	public void threadListAndPicker_closeEachContactsCursor() {
		threeMessages();
		Robolectric.buildActivity(SmsThreadsListActivity.class).setup();
		picker(aliceThread);

		// The list and the picker together query the contacts provider three times, and each
		// cursor must be closed.
		assertEquals(3, contacts.cursors.size());
		for (Cursor c : contacts.cursors) {
			assertTrue(c.isClosed());
		}
	}

	@Test
	public void picker_labelsUnknownAddress_cancelGivesCanceled() {
		threeMessages();
		SmsThreadsBodyActivity activity = picker(strangerThread).get();

		// An address with no contact is labeled with the number itself.
		assertEquals("5559999 :", text(row(activity, 0), R.id.text_name));
		activity.findViewById(R.id.button_cancel).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void threadTap_opensPicker_pickedMessagesGoToCaller() {
		threeMessages();
		SmsThreadsListActivity list = Robolectric.buildActivity(
				SmsThreadsListActivity.class).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.list_smsThreads);
		// The adapter's row order is not fixed, so the row holding 5559999 is found first.
		int position = text(row(list, 0), R.id.text_address).equals("5559999") ? 0 : 1;

		listView.performItemClick(row(list, position), position, position);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(SmsThreadsBodyActivity.class.getName(),
				started.getComponent().getClassName());
		assertEquals(strangerThread, started.getLongExtra("id", -1));

		SmsThreadsBodyActivity picker = Robolectric.buildActivity(
				SmsThreadsBodyActivity.class, started).setup().get();
		// A canceled pick leaves the list open for another choice.
		shadowOf(list).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertFalse(list.isFinishing());

		picker.findViewById(R.id.button_done).performClick();
		shadowOf(list).receiveResult(started, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The list finishes with RESULT_OK and the picker's text as its own "msg"; "who?", three
		// hours after the epoch, shows as 01-01 03:00.
		assertEquals("5559999 : 01-01 03:00\n  who?\n\n",
				shadowOf(list).getResultIntent().getStringExtra("msg"));
	}

	@Test
	public void systemSmsManager_logsEveryMessage_formatsInDefaultZone() {
		threeMessages();
		SystemSmsManager.init(RuntimeEnvironment.getApplication());
		// The log is cleared after init, so only lines written by test() are counted.
		ShadowLog.clear();
		SystemSmsManager.getInstance().test();

		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SystemSmsManager")) {
			if (item.msg.startsWith("_id:")) {
				lines.add(item.msg);
			}
		}
		// One log line per stored message; the unknown number's message was inserted third and
		// carries _id 3.
		assertEquals(3, lines.size());
		assertTrue(lines.toString(), lines.contains("_id:3___thread_id:" + strangerThread
				+ "___address:5559999___body:who?"));

		// With the zone at UTC+8, time 0 formats as 08:00 on the epoch's day, both in
		// convertDate's two-part array and in the backup format.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		assertArrayEquals(new String[] { "01-01", "08:00" }, SystemSmsManager.convertDate(0));
		assertEquals("1970-01-01 08:00:00", SystemSmsManager.FormatDateForBackup(0));
	}
}

/*
 * Runs the app's launch activity under Robolectric with SMS and contacts providers, seeds one
 * contact and three messages, and prints what each screen shows. It prints the thread list, taps
 * the first thread, prints the picker's message rows and checked count, then presses done. The
 * picker's result is fed back to the list by hand, and the list's "msg" extra is printed. The
 * steps must run in this order, because each screen is built from the intent the previous one
 * started.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlanex.handyNote.appPackage.pim.general.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.StringJoiner;

import phone.ContactsProvider;
import phone.SmsProvider;

/**
 * The start: the phone's part (its providers, a few messages, the launcher and the taps) around
 * the SMS picker, printing what the screens show. Robolectric is the host.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsPickerExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The semicolon-separated authority string registers one SmsProvider for both sms and
		// mms-sms, so either URI the activities query reaches the same messages.
		Robolectric.setupContentProvider(SmsProvider.class, "sms;mms-sms");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");

		// The number matches the first two messages, so their thread shows the name Alice; 5559999
		// has no contact and shows only its address.
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Alice");
		contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "5551234");
		app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				contact);
		long now = System.currentTimeMillis();
		// Type 1 is a received message and 2 a sent one; dates of two hours ago, one hour ago and
		// now give each thread a fixed message order.
		sms(app, "5551234", "Lunch at noon?", 1, now - 7200000L);
		sms(app, "5551234", "Yes, see you there.", 2, now - 3600000L);
		sms(app, "5559999", "Your parcel has arrived.", 1, now);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity list = start(launch);
		System.out.println("Threads (" + list.getClass().getSimpleName() + "):");
		ListView threads = printRows(list, " | ", R.id.text_name, R.id.text_address,
				R.id.text_msgcount);

		// Taps whichever thread the adapter lists first; that order is not fixed, so the printed
		// thread may be either one.
		threads.performItemClick(threads.getChildAt(0), 0, 0);
		Intent pick = shadowOf(list).getNextStartedActivity();
		Activity picker = start(pick);
		System.out.println("Messages of the first thread:");
		printRows(picker, " ", R.id.text_name, R.id.text_date, R.id.text_body);
		System.out.println("Checked: " + text(picker.getWindow().getDecorView(), R.id.text_count));

		picker.findViewById(R.id.button_done).performClick();
		// The shadow only records the started intent, so the picker's result code and data are
		// handed back by hand; the list answers by setting its own result, printed next.
		shadowOf(list).receiveResult(pick, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		System.out.println("The list hands its caller:");
		System.out.print(shadowOf(list).getResultIntent().getStringExtra("msg"));
	}

	private static void sms(Application app, String address, String body, int type, long date) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, address);
		values.put(Telephony.Sms.BODY, body);
		values.put(Telephony.Sms.TYPE, type);
		values.put(Telephony.Sms.DATE, date);
		app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
	}

	/** Starts the activity that the intent names, as the system would. */
	private static Activity start(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component; setup() drives the activity through create,
		// start and resume, so its views and list are ready.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** Prints each row of the activity's list, the given views' texts joined by separator. */
	private static ListView printRows(Activity activity, String separator, int... ids) {
		ListView list = (ListView) activity.findViewById(R.id.list_smsThreads);
		// With no layout pass the ListView has no child rows; populateItems builds them so
		// getChildAt can return them.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			StringJoiner line = new StringJoiner(separator, "  ", "");
			for (int id : ids) {
				line.add(text(list.getChildAt(i), id));
			}
			System.out.println(line);
		}
		return list;
	}

	private static String text(View view, int id) {
		// Throws if the row has no view with this id or the view is not a TextView.
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}

/*
 * Lists the device's SMS conversations and, when the user picks one, opens SmsThreadsBodyActivity
 * for it. The text that activity returns on RESULT_OK is passed straight back to this activity's
 * caller before this screen closes. Rows come from SystemSmsManager.getSmsThreadsInfo and are
 * bound to the item layout by a SimpleAdapter keyed on "name", "address" and "msgcount".
 */
package com.dorlanex.handnote.widget.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorlanex.handnote.widget.sms.utils.SystemSmsManager;
import com.dorlanex.handyNote.appPackage.pim.general.R;

import java.util.List;
import java.util.Map;

public class SmsThreadsListActivity extends Activity {
	private ListView listView;
	private ImageButton button_back;
	private List<Map<String, Object>> dataList;
	private TextView text_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		this.setContentView(R.layout.layout_threads_list);

		SystemSmsManager.init(this);
		SystemSmsManager sm = SystemSmsManager.getInstance();
		dataList = sm.getSmsThreadsInfo();

		text_title = (TextView) findViewById(R.id.text_title);
		// With no conversations, the title shows a no-contact tip and the list stays empty.
		if (dataList.size() == 0) {
			text_title.setText(this.getResources().getString(
					R.string.sms_tip_nocontact));
		}

		listView = (ListView) findViewById(R.id.list_smsThreads);
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, dataList,
				R.layout.item_threads_list, new String[] { "name", "address",
						"msgcount" }, new int[] { R.id.text_name,
						R.id.text_address, R.id.text_msgcount });
		listView.setAdapter(listItemAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent intent = new Intent(SmsThreadsListActivity.this,
						SmsThreadsBodyActivity.class);
				// The map holds the thread id as a Long, which is turned back into a long through
				// its string form.
				intent.putExtra("id", Long.parseLong(dataList.get(position)
						.get("id").toString()));
				startActivityForResult(intent, SMS_REQUESTCODE);
			}
		});

		button_back = (ImageButton) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SmsThreadsListActivity.this.finish();
			}
		});
	}

	/**
	 * Identifies the body-screen request when its result comes back in onActivityResult.
	 */
	private static final int SMS_REQUESTCODE = 2028;

	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the body request forwards its Intent (whose "msg" extra holds the
		// chosen messages) and closes this screen. Cancelling the body screen returns the user to
		// this list.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case SMS_REQUESTCODE:
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		}
	}
}

/*
 * Shows every SMS of one conversation as a checklist and returns the selected ones as one text
 * block to the activity that started it. onCreate loads the messages for the thread id in the "id"
 * extra through SystemSmsManager, and each message map starts with "checked" set to true. The
 * activity and its adapter share dataList, count and checkAllFlag. Row clicks and the select-all
 * box both rewrite "checked" and keep count in step with it. The done button reads "checked" to
 * build the "msg" result extra.
 */
package com.dorlanex.handnote.widget.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlanex.handnote.widget.sms.utils.SystemSmsManager;
import com.dorlanex.handyNote.appPackage.pim.general.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmsThreadsBodyActivity extends Activity {
	private ListView listView;
	private MyAdapter adapter = null;
	/**
	 * Message maps from getThreadSms, passed by reference to the adapter, so a "checked" value
	 * written by either side is seen by both.
	 */
	private List<Map<String, Object>> dataList;
	private TextView text_count;
	/**
	 * Number of maps whose "checked" is true; it is what text_count shows.
	 */
	private int count;
	/**
	 * Tells the select-all listener whether an unchecked state should clear every row (true) or
	 * came from a single row being tapped off (false).
	 */
	private boolean checkAllFlag = true;

	private ImageButton button_cancel;
	private Button button_done;
	private CheckBox checkAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_threads_body);

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means the extra is missing; then no messages are loaded and no adapter is built.
			final long threadId = intent.getLongExtra("id", -1);
			if (threadId != -1) {
				SystemSmsManager.init(this);
				SystemSmsManager sm = SystemSmsManager.getInstance();
				dataList = sm.getThreadSms(threadId);

				listView = (ListView) findViewById(R.id.list_smsThreads);
				adapter = new MyAdapter(this, dataList);
				listView.setAdapter(adapter);
			}
		}

		button_cancel = (ImageButton) findViewById(R.id.button_cancel);
		button_cancel.setOnClickListener(new MySmsListener());
		button_done = (Button) findViewById(R.id.button_done);
		button_done.setOnClickListener(new MySmsListener());

		text_count = (TextView) findViewById(R.id.text_count);
		// Every message starts checked, so the selected count begins at the list size; with no
		// messages the count text keeps its layout value.
		if (dataList.size() != 0) {
			count = dataList.size();
			text_count.setText(String.valueOf(count));
		}

		checkAll = (CheckBox) findViewById(R.id.check_all);
		checkAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					for (Map<String, Object> map : dataList) {
						boolean checked = (Boolean) map.get("checked");
						if (!checked) {
							map.put("checked", true);
						}
					}
					checkAllFlag = true;// 无论全选与否，都要获取锁
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					count = dataList.size();
				} else if (!isChecked && checkAllFlag) {// check为false
					for (Map<String, Object> map : dataList) {
						boolean checked = (Boolean) map.get("checked");
						if (checked) {// 如果短信是选中的，则把CHECKED设为FALSE
							map.put("checked", false);
						}
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();// 从新绘制一次，以取消般全选后造成的状况
					}
					count = 0;
				} // isChecked为false且checkAllFlag为false时，是由单条短信取消选中引起的，不用管
				text_count.setText(String.valueOf(count));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Map<String, Object>> dataList;

		public MyAdapter(Context context, List<Map<String, Object>> dataList) {
			this.inflater = LayoutInflater.from(context);
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null
					|| convertView.getTag() != Integer.valueOf(position)) {
				convertView = inflater.inflate(
						R.layout.item_threads_body, null);
				convertView.setTag(Integer.valueOf(position));
			}
			TextView textName = (TextView) convertView
					.findViewById(R.id.text_name);
			TextView textBody = (TextView) convertView
					.findViewById(R.id.text_body);
			TextView textdate = (TextView) convertView
					.findViewById(R.id.text_date);
			final CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.check_sms);

			/** 如果发件人姓名为空格，则显示发件人的电话号码 */
			String name = dataList.get(position).get("name").toString();
			// For a message with no contact name, the row shows "<address> :" instead of a bare "
			// :".
			if (" :".equals(name)) {
				name = dataList.get(position).get("address").toString() + " :";
			}
			textName.setText(name);

			textBody.setText(dataList.get(position).get("body").toString());
			textdate.setText(dataList.get(position).get("date").toString());
			final View view = convertView;
			// This listener only recolours the row and never touches the map or count, so the
			// setChecked calls below change no selection state.
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						view.setBackgroundResource(R.color.sms_selected);
					} else {
						view.setBackgroundResource(R.color.sms_no_selected);
					}
				}
			});

			// setChecked fires the listener only when the state actually changes, so the
			// background is also set here for rows whose box already matched the map.
			boolean checked = (Boolean) dataList.get(position).get("checked");
			if (checked) {
				if (!checkBox.isChecked())
					checkBox.setChecked(true);
				convertView.setBackgroundResource(R.color.sms_selected);
			} else {
				if (checkBox.isChecked())
					checkBox.setChecked(false);
				convertView.setBackgroundResource(R.color.sms_no_selected);
			}

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the row toggles the box, and then count and the map's "checked"
					// follow the box's new state.
					checkBox.setChecked(!checkBox.isChecked());
					if (checkBox.isChecked()) {
						count++;
					} else {
						count--;
					}
					dataList.get(position).put("checked", checkBox.isChecked());
					text_count.setText(String.valueOf(count));
					// checkAllFlag is set before checkAll.setChecked because that call runs the
					// select-all listener at once. With the flag false, unchecking select-all
					// leaves the other rows alone. For example, with 5 messages all checked,
					// tapping one off gives count 4 and flag false, select-all goes unchecked, and
					// the other four stay selected.
					if (count == dataList.size()) {
						checkAllFlag = true;
						checkAll.setChecked(true);
					} else {
						checkAllFlag = false;
						checkAll.setChecked(false);
					}
				}

			});

			return convertView;
		}
	}

	/**
	 * Handles both buttons. Cancel finishes without setResult, so the caller receives
	 * RESULT_CANCELED. Done returns the checked messages.
	 */
	class MySmsListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.button_cancel) {
				SmsThreadsBodyActivity.this.finish();
			} else if (v.getId() == R.id.button_done) {
				// Keeps list order, which is ascending by date as getThreadSms delivers it.
				List<Map<String, Object>> completeList = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> map : dataList) {
					if ((Boolean) map.get("checked"))
						completeList.add(map);
				}
				StringBuilder builder = new StringBuilder();
				for (Map<String, Object> map : completeList) {
					String name = map.get("name").toString();
					String address = map.get("address").toString();
					if (" :".equals(name)) {
						name = address + " :";
					}

					String body = map.get("body").toString();
					String date = map.get("date").toString();
					// Each selected message becomes a header line "<name> : MM-dd HH:mm", then its
					// body indented by two spaces, then a blank line.
					builder.append(name + " " + date + "\n");
					builder.append("  " + body + "\n\n");
				}
				Intent intent = new Intent();
				intent.putExtra("msg", builder.toString());
				SmsThreadsBodyActivity.this.setResult(RESULT_OK, intent);
				SmsThreadsBodyActivity.this.finish();
				return;
			}
		}
	}
}

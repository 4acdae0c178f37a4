/*
 * Reads SMS data from the system telephony and contacts providers and turns it into lists of
 * string-keyed maps for the SMS screens. init creates the single instance and getInstance fetches
 * it; init must run first or getInstance throws. getSmsThreadsInfo builds one map per
 * conversation, resolving its recipient to a number through the canonical-addresses table and then
 * to a contact name. getThreadSms builds one map per message of a thread, holding a display name,
 * a formatted date and a "checked" flag. convertDate and FormatDateForBackup turn millisecond
 * timestamps into text.
 */
package com.dorlanex.handnote.widget.sms.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.Log;

import com.dorlanex.handyNote.appPackage.pim.general.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemSmsManager {
    private static final String TAG = SystemSmsManager.class.getSimpleName();
    
    private Context mContext;
    /**
     * Created once by init and kept in this static field for the life of the process.
     */
    private static SystemSmsManager sInstance;
    
    private static Uri sSingleCanonicalAddressUri =
            Uri.parse("content://mms-sms/canonical-addresses");
    
    private SystemSmsManager(Context c){
        // Only the application context is kept, so the singleton does not hold on to the activity
        // that called init.
        mContext = c.getApplicationContext();
    }
    /**
     * Must First call SystemSmsManager.init(c)
     * @param c
     */
    public static void init(Context c){
        // Later calls do nothing, so the context from the first call is the one used.
        if(sInstance == null)
            sInstance = new SystemSmsManager(c);
    }
    /**
     * first call SystemSmsManager.init(c)
     * @return
     */
    public static SystemSmsManager getInstance(){
        if(sInstance == null)
            throw new RuntimeException("please first call init(c)");
        return sInstance;
    }
    
    /**
     * Debug helper that logs the id, thread id, address and body of every message in the SMS
     * provider.
     */
    public void test(){
        Log.i(TAG, "Just a Test, Print All System Sms");
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(    
                Telephony.Sms.CONTENT_URI,
                null,
                null,
                null,
                null);    
        if (cursor != null){
            while (cursor.moveToNext()) {    
            	
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));//得到短信ID
                int thread_id = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.THREAD_ID));//得到短信线程ID
                String address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));//得到短信的发送地址(手机号码)
                String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));//得到短信内容的文本
                
                Log.i(TAG, "_id:" + id +
                		"___thread_id:" + thread_id + 
                		"___address:" + address + 
                		"___body:" + body);
            }    
            cursor.close();
        }    
    }
    
    /** 
     * 获得所有会话列表
     * @return
     */
    public List<Map<String,Object>> getSmsThreadsInfo() {
        long id;//会话ID
		int msgcount;//短信条数int 
		long ids;//联系人ID
		String address ="";//联系人电话
		String name = "";
        List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
        Map<String, Object> map;
        ContentResolver contentResolver = mContext.getContentResolver();
        // The threads URI is queried with simple=true, and the columns read below are taken from
        // that result.
        Uri sAllThreadsUri = Telephony.Threads.CONTENT_URI.buildUpon()
                .appendQueryParameter("simple", "true").build();
        Cursor cursor = contentResolver.query(    
                sAllThreadsUri,
                null,
                null,
                null,
                null);    
        if (cursor != null){
            while (cursor.moveToNext()) {    
            	map = new HashMap<String,Object>();
                id = cursor.getLong(cursor.getColumnIndex(Telephony.Threads._ID));//得到会话ID
                msgcount = cursor.getInt(cursor.getColumnIndex(Telephony.Threads.MESSAGE_COUNT));//得到短信条数
                // The recipient ids column is read as a single long and used as the _id key into
                // the canonical-addresses table.
                ids = cursor.getLong(cursor.getColumnIndex(Telephony.Threads.RECIPIENT_IDS));//得到联系人ID
                Log.i(TAG, "会话ID:"+id+ "有"+msgcount+"条短信");
                // When no address or contact is found, the map holds empty strings for these
                // fields.
                address = getNumberByIds(ids);
                name = getNameByNumber(address);
                // These keys must match the from-array of the list screen's SimpleAdapter and the
                // "id" key it parses on click.
                map.put("id", id);
                map.put("name", name);
                map.put("address", address);
                map.put("msgcount", msgcount);
                dataList.add(map);
            }  
            cursor.close();
        }
        return dataList;  
    }
	
	private String getNumberByIds(long ids) {
		String address = "";  
		ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(    
                sSingleCanonicalAddressUri,
                null,
                Telephony.CanonicalAddressesColumns._ID+"="+ids,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
				// Column index 1 of the matching canonical-addresses row is taken as the address;
				// if no row matches, the empty string is returned.
				address =  cursor.getString(1);
				Log.w(TAG, "会话列表显示号码为：" + address);
			}
            cursor.close();
        }
		return address;
	}
	
	private String getNameByNumber(String address){
		String name = "";
		// Spaces are removed and only the last 11 characters are kept, so a number written with a
		// country prefix can match a contact stored without it. For example, "+cc" followed by 11
		// digits (14 characters) becomes just the 11 digits. Shorter numbers are used as they are.
		String phone_number = address.replaceAll(" ", "");
		if(phone_number.length() > 11)
			phone_number = phone_number.substring(phone_number.length() - 11, phone_number.length());
		ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(    
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.Phone.NUMBER+"=?",
                new String[] {phone_number},
                null);
        
        if (cursor != null && cursor.moveToFirst()) {
        	 name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        	 Log.i(TAG, "会话联系人姓名为：" + name);
        }
        if (cursor != null) {
            cursor.close();
        }
        
        return name;		
	}
	
	/** 
     * 获得某个会话中的所有短信
     * @return
     */
	public List<Map<String,Object>> getThreadSms(long threadId){
		String address ="";//联系人电话
        List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
        Map<String, Object> map;
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(    
                Telephony.Sms.CONTENT_URI,
                null,
                "thread_id = " + threadId,
                null,
                "date asc");
        
        if (cursor != null){
            while (cursor.moveToNext()) {
            	map = new HashMap<String,Object>();
                address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));//得到短信的发送地址(手机号码)
                String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));//得到短信内容的文本
                int type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
                long dateInSys = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
                String[] mdate = convertDate(dateInSys);

                map.put("address", address);
                map.put("body", body);
                map.put("type", type);
                // An inbox message is labelled with the contact name; other types use the
                // own-name resource. The name always ends in " :", so " :" alone means no contact
                // was found.
                map.put("name", type==Telephony.Sms.MESSAGE_TYPE_INBOX?
                		getNameByNumber(address) + " :":
                			mContext.getResources().getString(R.string.sms_name_for_self) + " :");
                // Joins convertDate's two parts with a space, giving the form "MM-dd HH:mm".
                map.put("date", mdate[0] + " " + mdate[1]);
                // Every message starts selected, and the body screen's initial count and
                // select-all logic rely on this.
                map.put("checked", true);
                dataList.add(map);
            }
            cursor.close();
        }	
        return dataList;        
	}
	
	/** 
	   * 时间戳转换成日期和时间两个字符串
	   * 
	   * @param dateInSys
	   * @return 
	   */

	  public static final String[] convertDate(long dateInSys){
	    // Formats in the device's default time zone and locale, and drops the year. New formatters
	    // are created on each call, so calls never share a SimpleDateFormat instance.
	    Date dt = new Date(dateInSys);
	    SimpleDateFormat formatDate = new SimpleDateFormat("MM-dd");
	    SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
	    String date = formatDate.format(dt);
	    String time = formatTime.format(dt);
	 return new String[]{date,time};
	  } 

	/**
	 * Same conversion, but with the full year and seconds, using the pattern yyyy-MM-dd HH:mm:ss.
	 */
	public static final String FormatDateForBackup(long date) {
		    Date dt = new Date(date);
		    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 return format.format(dt);
	  }
}

/*
 * Stand-in for the phone's SMS and MMS-SMS providers (authorities "sms" and "mms-sms"), which
 * can't be had here. Register it under both: Robolectric.setupContentProvider(SmsProvider.class,
 * "sms;mms-sms").
 * content://sms: messages, with insert. content://mms-sms/conversations: one thread per address,
 * with message_count counted from the messages. content://mms-sms/canonical-addresses: _id, address.
 */
package phone;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class SmsProvider extends SqliteProvider {

    private static final String THREADS = "(SELECT _id, (SELECT COUNT(*) FROM sms"
            + " WHERE sms.thread_id = threads._id) AS message_count, recipient_ids FROM threads)";

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                        + " body TEXT, type INTEGER, date INTEGER)",
                "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
                "CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
        };
    }

    @Override
    protected String table(Uri uri) {
        if ("sms".equals(uri.getAuthority())) {
            return "sms";
        }
        return "conversations".equals(uri.getPathSegments().get(0)) ? THREADS
                : "canonical_addresses";
    }

    /** Puts the message into the thread of its address, as the phone does. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long recipientId = findOrInsert("canonical_addresses", "address",
                values.getAsString("address"));
        long threadId = findOrInsert("threads", "recipient_ids", String.valueOf(recipientId));
        ContentValues message = new ContentValues(values);
        message.put("thread_id", threadId);
        return super.insert(uri, message);
    }

    private long findOrInsert(String table, String column, String value) {
        Cursor c = mDb.query(table, new String[] { "_id" }, column + " = ?",
                new String[] { value }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return mDb.insert(table, null, values);
    }
}

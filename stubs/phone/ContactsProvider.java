/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which can't be had
 * here: content://com.android.contacts/data/phones, with the columns display_name and data1 (the
 * number), serves insert and query.
 */
package phone;

import android.net.Uri;

public class ContactsProvider extends SqliteProvider {

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)",
        };
    }

    @Override
    protected String table(Uri uri) {
        return "phones";
    }
}

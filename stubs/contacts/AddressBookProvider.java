/*
 * Stands in for the device's contacts provider (authority ContactsContract.AUTHORITY), the
 * address book that a JVM host lacks. It keeps raw contacts and their data rows (the columns
 * data1-data3 and data15, which hold names, organisation, numbers, SIP addresses and the photo) in
 * an in-memory SQLite database, one contact per raw contact with the same id. It answers queries
 * on RawContacts and Data (with each row's contact_id), inserts into both, updates and deletes
 * Data rows, deletes a contact with its rows, and tells the observers of Contacts.CONTENT_URI of
 * each change. Register it for the authority before the app reads contacts; the start and the
 * tests do: Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY).
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class AddressBookProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int CONTACT = 3;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1, data2, data3, data15)");
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, contact_id FROM data"
                + " JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        int match = URIS.match(uri);
        if (match != RAW_CONTACTS && match != DATA) {
            return null;
        }
        return db.query(match == DATA ? "data_view" : "raw_contacts", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        if (URIS.match(uri) == RAW_CONTACTS) {
            id = db.insert("raw_contacts", "contact_id", values);
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
        } else if (URIS.match(uri) == DATA) {
            id = db.insert("data", null, values);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (URIS.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return changed(db.update("data", values, selection, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (URIS.match(uri) == DATA) {
            return changed(db.delete("data", selection, args));
        } else if (URIS.match(uri) == CONTACT) {
            String[] id = {uri.getLastPathSegment()};
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id);
            return changed(db.delete("raw_contacts", "contact_id = ?", id));
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private int changed(int count) {
        if (count > 0) {
            changed();
        }
        return count;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

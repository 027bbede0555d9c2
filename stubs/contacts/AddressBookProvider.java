/*
 * Stands in for the device's contacts provider (authority ContactsContract.AUTHORITY), the
 * address book that a JVM host lacks. It keeps raw contacts and their data rows (the columns
 * data1-data3 and data15, which hold names, organisation, numbers, SIP addresses and the photo) in
 * an in-memory SQLite database, one contact per raw contact with the same id. It answers queries
 * on RawContacts and Data (with each row's contact_id), inserts into both, updates and deletes
 * Data rows, deletes a contact with its rows, opens a contact's photo (Contacts.Photo
 * CONTENT_DIRECTORY and DISPLAY_PHOTO), gives the device's photo sizes (DisplayPhoto
 * CONTENT_MAX_DIMENSIONS_URI) and tells the observers of Contacts.CONTENT_URI of each change.
 * Register it for the authority before the app reads contacts; the start and the tests do:
 * Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY).
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.DisplayPhoto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class AddressBookProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int CONTACT = 3;
    private static final int PHOTO = 4;
    private static final int PHOTO_DIMENSIONS = 5;
    /** The device's largest display photo and thumbnail, in pixels. */
    private static final int DISPLAY_MAX_DIM = 720;
    private static final int THUMBNAIL_MAX_DIM = 96;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/#/" + ContactsContract.Contacts.Photo.CONTENT_DIRECTORY, PHOTO);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/#/" + ContactsContract.Contacts.Photo.DISPLAY_PHOTO, PHOTO);
        URIS.addURI(ContactsContract.AUTHORITY, "photo_dimensions", PHOTO_DIMENSIONS);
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
        if (match == PHOTO_DIMENSIONS) {
            MatrixCursor sizes = new MatrixCursor(new String[]{DisplayPhoto.DISPLAY_MAX_DIM, DisplayPhoto.THUMBNAIL_MAX_DIM});
            sizes.addRow(new Object[]{DISPLAY_MAX_DIM, THUMBNAIL_MAX_DIM});
            return sizes;
        } else if (match != RAW_CONTACTS && match != DATA) {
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
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (URIS.match(uri) != PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        String[] args = {uri.getPathSegments().get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
        try (Cursor c = db.query("data_view", new String[]{"data15"}, "contact_id = ? AND mimetype = ?", args, null, null, null)) {
            if (!c.moveToFirst() || c.isNull(0)) {
                throw new FileNotFoundException(uri.toString());
            }
            File photo = File.createTempFile("photo", null, getContext().getCacheDir());
            Files.write(photo.toPath(), c.getBlob(0));
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

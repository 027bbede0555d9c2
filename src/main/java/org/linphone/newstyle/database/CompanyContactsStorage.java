/*
 * Reads and writes the CompanyContacts and MyExtensionData tables directly through SQLiteDatabase,
 * not through the provider, so these writes send no change notifications. getInstance keeps one
 * instance and rebuilds it whenever the static handle has been closed. The constructor reopens the
 * handle from the shared DatabaseStorageHelper. getInstance needs a running LinphoneService, whose
 * application context it uses.
 */
package org.linphone.newstyle.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneService;

public class CompanyContactsStorage {
    private Context context;
    private static CompanyContactsStorage instance;
    private static SQLiteDatabase db;

    public final static synchronized CompanyContactsStorage getInstance() {
        // The handle is shared with the other storages, any of which may have closed it.
        if (instance == null || !db.isOpen()) {
            instance = new CompanyContactsStorage(LinphoneService.instance().getApplicationContext());
        }
        return instance;
    }

    private CompanyContactsStorage(Context context) {
        super();
        this.context = context;

        // Takes a handle from the helper only when none exists or the held one is closed. An open
        // handle is kept as it is.
        if (db == null || db.isOpen() == false)
            db = CompanyContactProvider.DatabaseStorageHelper.getHelper(this.context).getWritableDatabase();
    }

    /**
     * After close, the next getInstance call finds the handle closed, builds a new instance and
     * reopens it.
     */
    public void close() {
        db.close();
    }

    public int insertCompanyContacts(String name, String ext, String mobile, String work, String organization) {
        ContentValues values = new ContentValues();
        values.put(CompanyContactProvider.KEY_NAME, name);
        values.put(CompanyContactProvider.KEY_EXT, ext);
        values.put(CompanyContactProvider.KEY_MOBILE, mobile);
        values.put(CompanyContactProvider.KEY_WORK, work);
        values.put(CompanyContactProvider.KEY_ORG, organization);

        // Returns the new row id, or -1 if the insert fails. Duplicates are not checked, so
        // inserting the same contact twice leaves two rows.
        return (int) db.insert(CompanyContactProvider.COMPANY_TABLE_NAME, null, values);
    }

    public void deleteAllCompanyContacts() {
        // A null where clause removes every row.
        db.delete(CompanyContactProvider.COMPANY_TABLE_NAME, null, null);
    }

    public List<ContentValues> queryAllCompanyContacts() {
        List<ContentValues> list = new ArrayList<ContentValues>();
        // No column list is given, so positions 1 to 5 below follow the CREATE TABLE order,
        // skipping id at position 0.
        Cursor cursor = db.query(CompanyContactProvider.COMPANY_TABLE_NAME, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put(CompanyContactProvider.KEY_NAME, cursor.getString(1));
            values.put(CompanyContactProvider.KEY_EXT, cursor.getString(2));
            values.put(CompanyContactProvider.KEY_MOBILE, cursor.getString(3));
            values.put(CompanyContactProvider.KEY_WORK, cursor.getString(4));
            values.put(CompanyContactProvider.KEY_ORG, cursor.getString(5));
            list.add(values);
        }
        cursor.close();
        return list;
    }

    public String queryCompanyContactNameFromAddress(String address) {
        // Matches the address exactly against the extension, mobile and work columns. For example,
        // "1234" finds a row whose extension, mobile or work number equals "1234".
        String selection = CompanyContactProvider.KEY_EXT + "=? OR " + CompanyContactProvider.KEY_MOBILE + "=? OR " + CompanyContactProvider.KEY_WORK + "=?";
        // String.valueOf turns a null address into the text "null", which is then compared like
        // any other value.
        String value = String.valueOf(address);
        String[] selectionArgs = new String[]{value, value, value};
        String[] columns = new String[]{CompanyContactProvider.KEY_NAME};
        Cursor cursor = db.query(CompanyContactProvider.COMPANY_TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            // Returns the name from the first returned row only. With no ORDER BY, which row comes
            // first among several matches is not fixed. Returns "" when there is no match.
            while(cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(CompanyContactProvider.KEY_NAME));
                cursor.close();
                return name;
            }
            cursor.close();
        }
        return "";
    }

    public boolean isCompanyExtension(String extension) {
        String selection = CompanyContactProvider.KEY_EXT + "=?";
        String[] columns = new String[]{CompanyContactProvider.KEY_NAME};
        String[] selectionArgs = new String[]{extension};
        Cursor cursor = db.query(CompanyContactProvider.COMPANY_TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        boolean found = false;
        if (cursor != null) {
            // Only whether a row exists matters; the selected name column is never read.
            found = cursor.getCount() > 0;
            cursor.close();
        }
        return found;
    }

    public int resetMyData(String name, String ext, String mobile, String work, String organization) {
        try {
            // An exception from the delete is printed and ignored, and the insert below still
            // runs. When this method is the only writer, the table holds one row.
            db.delete(CompanyContactProvider.MY_DATA_TABLE_NAME, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        values.put(CompanyContactProvider.KEY_NAME, name);
        values.put(CompanyContactProvider.KEY_EXT, ext);
        values.put(CompanyContactProvider.KEY_MOBILE, mobile);
        values.put(CompanyContactProvider.KEY_WORK, work);
        values.put(CompanyContactProvider.KEY_ORG, organization);

        return (int) db.insert(CompanyContactProvider.MY_DATA_TABLE_NAME, null, values);
    }
}

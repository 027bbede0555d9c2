/*
 * Stores favorite company contacts as single string keys in the CompanyFavoriteContacts table,
 * writing directly through SQLiteDatabase. It uses the same singleton and reopen-on-closed pattern
 * as CompanyContactsStorage. Keys come from getDBSaveString, which joins the full name and
 * extension, so insert, delete and lookup must all use keys built the same way.
 */
package org.linphone.newstyle.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneContact;
import org.linphone.LinphoneService;

public class FavoriteCompanyContactsStorage {
    private Context context;
    private static FavoriteCompanyContactsStorage instance;
    private static SQLiteDatabase db;

    public final static synchronized FavoriteCompanyContactsStorage getInstance() {
        // The handle is shared with the other storages, any of which may have closed it.
        if (instance == null || !db.isOpen()) {
            instance = new FavoriteCompanyContactsStorage(LinphoneService.instance().getApplicationContext());
        }
        return instance;
    }

    private FavoriteCompanyContactsStorage(Context context) {
        super();
        this.context = context;
        // Takes a handle from the helper only when none exists or the held one is closed.
        if (db == null || db.isOpen() == false)
            db = CompanyContactProvider.DatabaseStorageHelper.getHelper(this.context).getWritableDatabase();
    }

    public void close() {
        db.close();
    }

    public int insertCompanyFavoriteContacts(String key) {
        ContentValues values = new ContentValues();
        values.put(CompanyContactProvider.KEY_NAME_AND_EXT, key);

        // No duplicate check is made. Repeated inserts of one key add rows, and
        // deleteCompanyFavoriteContacts then removes all of them together.
        return (int) db.insert(CompanyContactProvider.FAVO_COMPANY_TABLE_NAME, null, values);
    }

    public void deleteCompanyFavoriteContacts(String key) {
        String where = CompanyContactProvider.KEY_NAME_AND_EXT + "=?";
        // A null key becomes the text "null" through String.valueOf.
        db.delete(CompanyContactProvider.FAVO_COMPANY_TABLE_NAME, where, new String[]{String.valueOf(key)});
    }

    public void deleteAllCompanyFavoriteContacts() {
        db.delete(CompanyContactProvider.FAVO_COMPANY_TABLE_NAME, null, null);
    }

    public List<String> queryAllFavoriteCompanyContacts() {
        List<String> list = new ArrayList<String>();
        Cursor cursor = db.query(CompanyContactProvider.FAVO_COMPANY_TABLE_NAME, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            // The column is looked up by name, so it does not depend on the table's column order.
            list.add(cursor.getString(cursor.getColumnIndex(CompanyContactProvider.KEY_NAME_AND_EXT)));
        }
        cursor.close();
        return list;
    }

    public static String getDBSaveString(LinphoneContact contact) {
        // Example: full name "Front Desk" with extension "12 34" gives "FrontDesk_1234". Only
        // space characters are removed, and a null extension becomes "null" through string
        // concatenation.
        return (contact.getFullName() + "_" + contact.getCompanyExtension()).replaceAll(" ", "");
    }
}

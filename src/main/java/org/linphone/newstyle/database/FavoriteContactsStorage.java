/*
 * Keeps a list of favorite contact ids in one table of a SQLite database opened through
 * CompanyContactProvider's helper, with insert, delete by id, delete all and read all. One
 * instance is kept, and the database handle is a static field shared by every instance.
 * getInstance builds a new object whenever that handle has been closed, and the constructor
 * reopens it. Callers should therefore fetch through getInstance after any close() rather than
 * keep an old reference.
 */
package org.linphone.newstyle.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneService;

public class FavoriteContactsStorage {
    private static SQLiteDatabase db = null;
    private Context context;
    private static FavoriteContactsStorage instance=null;
    public static final synchronized FavoriteContactsStorage getInstance(){
        // The handle is shared with the other storages, any of which may have closed it.
        if(instance==null || !db.isOpen()){
            instance=new FavoriteContactsStorage(LinphoneService.instance().getApplicationContext());
        }
        return instance;
    }
    private FavoriteContactsStorage(Context context) {
        this.context = context;
        if (db == null || !db.isOpen()) {
            db = CompanyContactProvider.DatabaseStorageHelper.getHelper(context).getWritableDatabase();
        }
    }

    /**
     * Closes the static handle for every holder; the next getInstance call sees !isOpen and
     * reopens it.
     */
    public void close() {
        db.close();
    }

    /**
     * 插入一条记录
     */
    public int insertFavoriteContacts(String contact_id) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contact_id);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, narrowed here to int.
        return (int) db.insert(CompanyContactProvider.LOCAL_TABLE_NAME, null, values);
    }

    public void deleteFavoriteContacts(String contact_id) {
        String whereClause = "contact_id=?";
        db.delete(CompanyContactProvider.LOCAL_TABLE_NAME, whereClause, new String[]{String.valueOf(contact_id)});
    }
    /**
     * 删除表中所有记录
     *
     */
    public void deleteAllFavoriteContacts() {
        db.delete(CompanyContactProvider.LOCAL_TABLE_NAME, null, null);
    }

    /**
     * 查询表中所有记录
     */
    public List<String> queryAllFavoriteContacts() {
        List<String> result = new ArrayList<>();
        Cursor cursor = db.query(CompanyContactProvider.LOCAL_TABLE_NAME, null, null, null, null, null, null);
        // All columns are fetched but only contact_id is read; with no ORDER BY, the order is
        // whatever SQLite returns.
        while (cursor.moveToNext()) {
            String contact_id = cursor.getString(cursor.getColumnIndex("contact_id"));
            result.add(contact_id);
        }
        cursor.close();
        return result;
    }
}

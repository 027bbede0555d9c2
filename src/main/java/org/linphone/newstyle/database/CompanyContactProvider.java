/*
 * Exposes four SQLite tables through one content provider. Each table is addressed by its name as
 * the URI path under AUTHORITY. uriMatcher maps the paths to codes 1–4, and query, getType,
 * insert, delete and update each switch on that code to choose the table, throwing
 * IllegalArgumentException for any other URI. insert, delete and update each notify observers
 * through the ContentResolver after running. The nested DatabaseStorageHelper is a lazily created
 * singleton SQLiteOpenHelper; it creates the tables and, on a version change, drops and recreates
 * them. The storage classes get their database from this same helper.
 */
package org.linphone.newstyle.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CompanyContactProvider extends ContentProvider{

    public static final String AUTHORITY = "com.acer.abuc.provider";

    public static final String COMPANY_TABLE_NAME = "CompanyContacts";

    public static final String FAVO_COMPANY_TABLE_NAME = "CompanyFavoriteContacts";

    public static final String LOCAL_TABLE_NAME = "LocalFavoriteContacts";

    public static final String KEY_NAME = "contactName";

    public static final String KEY_EXT = "extension";

    public static final String KEY_MOBILE = "phoneNumber";

    public static final String KEY_WORK = "companyNumber";

    public static final String KEY_ORG = "organization";

    /**
     * The only data column of the favorites table. FavoriteCompanyContactsStorage.getDBSaveString
     * builds its values.
     */
    public static final String KEY_NAME_AND_EXT = "NameAndExt";

    public static final String MY_DATA_TABLE_NAME = "MyExtensionData";

    /**
     * For any URI not registered below, match returns NO_MATCH (-1), which falls into each
     * switch's default branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only bare table paths are registered, with no "#" id pattern, so a URI with a row id
        // appended does not match.
        uriMatcher.addURI(AUTHORITY, COMPANY_TABLE_NAME, 1);
        uriMatcher.addURI(AUTHORITY, FAVO_COMPANY_TABLE_NAME, 2);
        uriMatcher.addURI(AUTHORITY, LOCAL_TABLE_NAME, 3);
        uriMatcher.addURI(AUTHORITY, MY_DATA_TABLE_NAME, 4);
    }

    private DatabaseStorageHelper mOpenHelper;
    private ContentResolver resolver;

    @Override
    public boolean onCreate() {
        // The helper is the same process-wide instance the storage classes use, so all of them
        // work on one database file, which is therefore never closed here.
        mOpenHelper = DatabaseStorageHelper.getHelper(getContext());
        // Kept for the notifyChange calls made after each write.
        resolver = getContext().getContentResolver();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = COMPANY_TABLE_NAME;
                break;
            case 2:
                tableName = FAVO_COMPANY_TABLE_NAME;
                break;
            case 3:
                tableName = LOCAL_TABLE_NAME;
                break;
            case 4:
                tableName = MY_DATA_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }

        // A writable handle is requested even for reads. The first call opens or creates the
        // database file and can run onCreate or onUpgrade. The query applies no GROUP BY or
        // HAVING.
        db = mOpenHelper.getWritableDatabase();
        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // The MIME type is a directory type named after the matched table.
        switch (uriMatcher.match(uri)) {
            case 1:
                type = COMPANY_TABLE_NAME;
                break;
            case 2:
                type = FAVO_COMPANY_TABLE_NAME;
                break;
            case 3:
                type = LOCAL_TABLE_NAME;
                break;
            case 4:
                type = MY_DATA_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }

        // Example: code 1 yields "vnd.android.cursor.dir/vnd." + AUTHORITY + ".CompanyContacts".
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int id;
        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = COMPANY_TABLE_NAME;
                break;
            case 2:
                tableName = FAVO_COMPANY_TABLE_NAME;
                break;
            case 3:
                tableName = LOCAL_TABLE_NAME;
                break;
            case 4:
                tableName = MY_DATA_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 on failure. The returned URI then
        // ends in -1, and observers are notified either way.
        id = (int) db.insert(tableName, null, values);

        Uri insertUri = ContentUris.withAppendedId(uri, id);
        resolver.notifyChange(insertUri, null);

        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        String tableName;
        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = COMPANY_TABLE_NAME;
                break;
            case 2:
                tableName = FAVO_COMPANY_TABLE_NAME;
                break;
            case 3:
                tableName = LOCAL_TABLE_NAME;
                break;
            case 4:
                tableName = MY_DATA_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }

        db = mOpenHelper.getWritableDatabase();
        // A null selection deletes every row in the table. Observers are notified even when count
        // is 0.
        count = db.delete(tableName, selection, selectionArgs);
        resolver.notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        String tableName;
        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = COMPANY_TABLE_NAME;
                break;
            case 2:
                tableName = FAVO_COMPANY_TABLE_NAME;
                break;
            case 3:
                tableName = LOCAL_TABLE_NAME;
                break;
            case 4:
                tableName = MY_DATA_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }

        db = mOpenHelper.getWritableDatabase();
        // A null selection updates every row in the table.
        count = db.update(tableName, values, selection, selectionArgs);

        resolver.notifyChange(uri, null);
        return count;
    }

    public static class DatabaseStorageHelper extends SQLiteOpenHelper {
        private static DatabaseStorageHelper instance;
        private static final  String DATABASE_NAME = "abUC_Database";
        /**
         * Raising this number makes onUpgrade run on existing installs, and it drops all stored
         * rows.
         */
        private static final  int DATABASE_VERSION = 2;

        private DatabaseStorageHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Synchronized lazy singleton. Only the first caller's context is passed to
         * SQLiteOpenHelper; contexts from later calls are ignored.
         */
        public static synchronized DatabaseStorageHelper getHelper(Context context) {
            if (instance == null)
                instance = new DatabaseStorageHelper(context);

            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order (id, name, extension, mobile, work, organization) matters:
            // queryAllCompanyContacts reads columns by positions 1 to 5. MyExtensionData uses the
            // same layout.
            String createCompanyContactTable = "CREATE TABLE " + COMPANY_TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NAME + " TEXT," + KEY_EXT + " TEXT," + KEY_MOBILE + " TEXT," + KEY_WORK + " TEXT," + KEY_ORG + " TEXT);";
            String createCompanyFavoContactTable = "CREATE TABLE " + FAVO_COMPANY_TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NAME_AND_EXT + " TEXT);";
            String createLocalContactTable = "CREATE TABLE " + LOCAL_TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT,contact_id TEXT);";
            String createMyDataTable = "CREATE TABLE " + MY_DATA_TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NAME + " TEXT," + KEY_EXT + " TEXT," + KEY_MOBILE + " TEXT," + KEY_WORK + " TEXT," + KEY_ORG + " TEXT);";

            db.execSQL(createCompanyContactTable);
            db.execSQL(createCompanyFavoContactTable);
            db.execSQL(createLocalContactTable);
            db.execSQL(createMyDataTable);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops all four tables whatever the old and new versions are, then rebuilds them
            // empty through onCreate.
            String dropCompanyContactTable =  "DROP TABLE IF EXISTS " + COMPANY_TABLE_NAME + ";";
            String dropCompanyFavoContactTable =  "DROP TABLE IF EXISTS " + FAVO_COMPANY_TABLE_NAME + ";";
            String dropLocalContactTable =  "DROP TABLE IF EXISTS " + LOCAL_TABLE_NAME + ";";
            String dropMyDataTable =  "DROP TABLE IF EXISTS " + MY_DATA_TABLE_NAME + ";";

            db.execSQL(dropCompanyContactTable);
            db.execSQL(dropCompanyFavoContactTable);
            db.execSQL(dropLocalContactTable);
            db.execSQL(dropMyDataTable);
            onCreate(db);
        }
    }
}

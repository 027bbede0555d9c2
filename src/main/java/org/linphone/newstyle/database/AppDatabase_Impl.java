/*
 * Builds the SQLite side of AppDatabase. createOpenHelper hands Room a delegate that creates the
 * single notificationMsgTable plus Room's master table at schema version 1, and records the
 * database on open so the invalidation tracker, which watches that one table, can start.
 * notificationMsgDao lazily creates one DAO per database instance, and clearAllTables empties the
 * table in a transaction.
 */
package org.linphone.newstyle.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.linphone.newstyle.database.dao.NotificationMsgDao;
import org.linphone.newstyle.database.dao.NotificationMsgDao_Impl;

/**
 * The implementation that Room's annotation processor would generate for AppDatabase; the build
 * runs no processor, so it is written out here beside the checked-in NotificationMsgDao_Impl.
 * The table matches NotificationMsg's entity and the DAO's SQL, and the identity hash is the MD5
 * of its CREATE statement. Room finds this class by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile so the double-checked creation in notificationMsgDao publishes a fully built DAO to
  // other threads.
  private volatile NotificationMsgDao _notificationMsgDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 1 passed to the delegate is the schema version and must equal the version in
    // AppDatabase's @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Columns must match NotificationMsg's fields and the DAO's SQL; AUTOINCREMENT keeps
        // SQLite from reusing ids of deleted rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `notificationMsgTable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `callId` TEXT, `userName` TEXT, `contents` TEXT, `timestamp` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here must equal the two passed to RoomOpenHelper below, since Room
        // compares the stored hash with them on open; changing the table means changing all three.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7d69a01d8e574315009cc1e47e77f6bb')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Drops only the app's table; Room's master table is left in place.
        db.execSQL("DROP TABLE IF EXISTS `notificationMsgTable`");
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase must be set before the tracker initialises, since it works on the open
        // database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }
    }, "7d69a01d8e574315009cc1e47e77f6bb", "7d69a01d8e574315009cc1e47e77f6bb");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The observed name must match the table in the CREATE statement, or DAO queries on it would
    // not be tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notificationMsgTable");
  }

  @Override
  public void clearAllTables() {
    // Room's guard against main-thread use; it is relaxed when the builder allows main-thread
    // queries, as AppDatabase's does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `notificationMsgTable`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction ends, and VACUUM only outside any transaction,
      // because SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converter classes its implementation declares, so Room can supply them.
    _typeConvertersMap.put(NotificationMsgDao.class, NotificationMsgDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public NotificationMsgDao notificationMsgDao() {
    // Fast path without locking once the DAO exists; the second null check inside the lock stops
    // two threads from both creating one.
    if (_notificationMsgDao != null) {
      return _notificationMsgDao;
    } else {
      synchronized(this) {
        if(_notificationMsgDao == null) {
          _notificationMsgDao = new NotificationMsgDao_Impl(this);
        }
        return _notificationMsgDao;
      }
    }
  }
}

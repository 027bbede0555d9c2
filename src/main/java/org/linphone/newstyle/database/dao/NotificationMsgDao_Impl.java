/*
 * Runs the notification message SQL against a RoomDatabase. The constructor prepares two statement
 * adapters that bind NotificationMsg fields to positional parameters, and insertMsg and deleteMsg
 * each run one adapter inside its own transaction. getNotificationMsgs returns LiveData from the
 * invalidation tracker. Its callable re-runs the SELECT and maps each cursor row back to a
 * NotificationMsg whenever the table changes while the LiveData is observed.
 */
package org.linphone.newstyle.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.linphone.newstyle.database.NotificationMsg;

@SuppressWarnings("unchecked")
public final class NotificationMsgDao_Impl implements NotificationMsgDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NotificationMsg> __insertionAdapterOfNotificationMsg;

  private final EntityDeletionOrUpdateAdapter<NotificationMsg> __deletionAdapterOfNotificationMsg;

  public NotificationMsgDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationMsg = new EntityInsertionAdapter<NotificationMsg>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks a fresh rowid; any other id
        // keeps its value and, through OR REPLACE, overwrites the row with that id. Example: a new
        // message with id 0 gets the next rowid, while a message read back with id 7 replaces row
        // 7.
        return "INSERT OR REPLACE INTO `notificationMsgTable` (`id`,`callId`,`userName`,`contents`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationMsg value) {
        stmt.bindLong(1, value.id);
        // Null strings must go through bindNull; the three text columns may hold NULL and are read
        // back as null.
        if (value.callId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.callId);
        }
        if (value.userName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.userName);
        }
        if (value.contents == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.contents);
        }
        stmt.bindLong(5, value.timestamp);
      }
    };
    this.__deletionAdapterOfNotificationMsg = new EntityDeletionOrUpdateAdapter<NotificationMsg>(__db) {
      @Override
      public String createQuery() {
        // Only the id is used, so a message must carry the id it was stored under; an id not in
        // the table deletes nothing.
        return "DELETE FROM `notificationMsgTable` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationMsg value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insertMsg(final NotificationMsg notificationMsg) {
    // Throws if called inside a suspending transaction. If insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls the write back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNotificationMsg.insert(notificationMsg);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMsg(final NotificationMsg notificationMsg) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfNotificationMsg.handle(notificationMsg);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<NotificationMsg>> getNotificationMsgs() {
    final String _sql = "SELECT * FROM notificationMsgTable order by timestamp DESC";
    // The query has no parameters, hence 0 bind slots; the statement comes from a pool and is
    // returned in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watching notificationMsgTable means any insert or delete through this database marks the
    // LiveData stale, and the callable runs again for active observers; false means the query is
    // not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"notificationMsgTable"}, false, new Callable<List<NotificationMsg>>() {
      @Override
      public List<NotificationMsg> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCallId = CursorUtil.getColumnIndexOrThrow(_cursor, "callId");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfContents = CursorUtil.getColumnIndexOrThrow(_cursor, "contents");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final List<NotificationMsg> _result = new ArrayList<NotificationMsg>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpCallId;
            if (_cursor.isNull(_cursorIndexOfCallId)) {
              _tmpCallId = null;
            } else {
              _tmpCallId = _cursor.getString(_cursorIndexOfCallId);
            }
            final String _tmpUserName;
            if (_cursor.isNull(_cursorIndexOfUserName)) {
              _tmpUserName = null;
            } else {
              _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            }
            final String _tmpContents;
            if (_cursor.isNull(_cursorIndexOfContents)) {
              _tmpContents = null;
            } else {
              _tmpContents = _cursor.getString(_cursorIndexOfContents);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final NotificationMsg _item;
            _item = new NotificationMsg(_tmpCallId,_tmpUserName,_tmpContents,_tmpTimestamp);
            // The constructor has no id parameter, so the stored id is assigned after
            // construction.
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * No type converters are needed, since every field is a String, int or long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

package org.linphone.newstyle.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import org.linphone.newstyle.database.dao.NotificationMsgDao;

/**
 * The customized-message inbox: the push service stores the messages, the call log screen lists
 * and deletes them, and logout clears them.
 */
@Database(entities = {NotificationMsg.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "notification_msg.db";
    private static volatile AppDatabase sInstance;

    public abstract NotificationMsgDao notificationMsgDao();

    /**
     * One instance per process. The database is kept in a file, not in memory, because a push may
     * start a process only to store its message, which the app lists later in another process.
     * Queries may run on the main thread, where the message list deletes and logout clears.
     */
    public static AppDatabase getDatabase(Context context) {
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return sInstance;
    }
}

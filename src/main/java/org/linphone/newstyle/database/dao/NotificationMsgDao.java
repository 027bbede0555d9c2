/*
 * Room data access interface for notificationMsgTable: insert replaces any row with the same
 * primary key, delete matches on the primary key, and the query returns all rows newest first as
 * LiveData.
 */
package org.linphone.newstyle.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import org.linphone.newstyle.database.NotificationMsg;

@Dao
public interface NotificationMsgDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMsg(NotificationMsg notificationMsg);

    @Delete
    void deleteMsg(NotificationMsg notificationMsg);

    @Query("SELECT * FROM notificationMsgTable order by timestamp DESC")
    LiveData<List<NotificationMsg>> getNotificationMsgs();

}

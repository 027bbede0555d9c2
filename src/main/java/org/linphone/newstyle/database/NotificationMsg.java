/*
 * Room entity for one row of notificationMsgTable, holding a call id, user name, text contents and
 * a timestamp that the DAO's query sorts newest first.
 */
package org.linphone.newstyle.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "notificationMsgTable")
public class NotificationMsg {
    /**
     * The constructor leaves this at 0, and an insert with 0 makes the database assign the next
     * id, which is set on the object when it is read back.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String callId;
    public String userName;
    public String contents;
    public long timestamp;

    public NotificationMsg(String callId, String userName, String contents, long timestamp) {
        this.callId = callId;
        this.userName = userName;
        this.contents = contents;
        this.timestamp = timestamp;
    }
}

/*
 * Contract for storing and deleting notification messages and for handing back, through a
 * callback, an observable list of all of them.
 */
package org.linphone.newstyle.database;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface NotificationMsgRepository {


    interface LoadNotificationMsgCallback {
        void onMsgLoaded(LiveData<List<NotificationMsg>> msgsData);
    }

    void getAllMsgs(LoadNotificationMsgCallback callback);

    void insertNotificationMsg(NotificationMsg notificationMsg);

    void deleteMsg(NotificationMsg notificationMsg);
}

/*
 * Implements the repository over the Room database from AppDatabase.getDatabase. Inserts and
 * deletes go straight to the DAO on the caller's thread. getAllMsgs builds the LiveData on an
 * AsyncTask background thread and passes it to the callback from onPostExecute, which runs on the
 * main thread. The list inside the LiveData is filled only once it is observed and is refreshed
 * after each change to the table.
 */
package org.linphone.newstyle.database;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

public class NotificationMsgRepositoryImpl implements NotificationMsgRepository {
    private AppDatabase mAppDatabase;

    public NotificationMsgRepositoryImpl(Context context) {
        mAppDatabase = AppDatabase.getDatabase(context);
    }

    @Override
    public void getAllMsgs(LoadNotificationMsgCallback callback) {
        new GetAllNotificationMsgs(callback).execute();
    }

    @Override
    public void insertNotificationMsg(NotificationMsg notificationMsg) {
        mAppDatabase.notificationMsgDao().insertMsg(notificationMsg);
    }

    @Override
    public void deleteMsg(NotificationMsg notificationMsg) {
        mAppDatabase.notificationMsgDao().deleteMsg(notificationMsg);
    }

    private class GetAllNotificationMsgs extends AsyncTask<Void, Void, LiveData<List<NotificationMsg>>> {

        private final LoadNotificationMsgCallback mCallback;

        GetAllNotificationMsgs(LoadNotificationMsgCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected LiveData<List<NotificationMsg>> doInBackground(Void... voids) {
            return mAppDatabase.notificationMsgDao().getNotificationMsgs();
        }

        @Override
        protected void onPostExecute(LiveData<List<NotificationMsg>> msgsData) {
            mCallback.onMsgLoaded(msgsData);
        }
    }
}

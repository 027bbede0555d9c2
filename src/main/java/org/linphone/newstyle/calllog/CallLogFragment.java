/*
 * Shows call history in one ListView that switches, by mListStatus, between all calls, missed
 * calls, server call recordings and notification messages. Call logs are read from the Linphone
 * core, sorted, and collapsed into rows by mergeCall. mergeCall also fills the per-row counts and
 * the group-id map that the adapter, the detail screen and both delete paths read back. refresh()
 * rebuilds mLogs and redraws on the UI thread. Deletion goes through deleteCallLogs, which with
 * cloud sync removes logs on the server first and removes the local copies only after an HTTP 200.
 * onResume registers the listeners and the receiver that onPause removes.
 */
package org.linphone.newstyle.calllog;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

import org.linphone.ContactsManager;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneNumberOrAddress;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.LogEvents;
import org.linphone.R;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.manager.AlertDialogManager;
import org.linphone.manager.CallLogManager;
import org.linphone.manager.NetworkStatusManager;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.common.Lst;
import org.linphone.newstyle.database.NotificationMsg;
import org.linphone.newstyle.database.NotificationMsgRepository;
import org.linphone.newstyle.database.NotificationMsgRepositoryImpl;
import org.linphone.newstyle.util.DateUtil;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.RecordingUtil;
import org.linphone.newstyle.util.RecordingUtil.RecordData;
import org.linphone.newstyle.util.RecordingUtil.RecordingListener;
import org.linphone.newstyle.util.StrUtils;
import org.linphone.newstyle.util.Utility;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.ERA;
import static java.util.Calendar.YEAR;

/**
 * Keeps three data sources side by side (mLogs, mRecordData and mMsgs) and one adapter that reads
 * whichever one mListStatus names. Any change of mListStatus must therefore be followed by
 * refresh() or notifyDataSetChanged() for the list to match. Contact updates only trigger a
 * redraw, so rows pick up new names.
 */
public class CallLogFragment extends Fragment implements
    View.OnClickListener, ContactsManager.ContactsUpdatedListener {

    private static final String TAG = "[" + CallLogFragment.class.getSimpleName() + "]";

    /**
     * Tab ids stored in mListStatus. The adapter, the click handlers and mergeCall all branch on
     * them, and the missed value makes mergeCall return only missed incoming rows.
     */
    private static final int LIST_SHOW_ALL = 0;
    private static final int LIST_SHOW_MISSED = 1;
    private static final int LIST_SHOW_MESSAGE = 2;
    private static final int LIST_SHOW_RECORDING = 3;
    /**
     * Both limits apply only when cloud call-log sync is off. refresh() then cuts the core's logs
     * down toward 100 and removes logs that are 30 or more days old before merging.
     */
    private static final int CALL_LOG_LIMIT = 100;
    private static final int EXPIRED_DAYS = 30;

    private Context mContext;
    private ListView mCallLogList;
    private CallLogAdapter mCallLogAdapter;
    private View mAllButton, mMissedButton, mRecordingButton, mMsgBtn;

    private ProgressBar mProgressBar;
    private TextView mHintTextView;
    private LayoutInflater mInflater;
    /**
     * Merged rows shown on the all and missed tabs. Each mergeCallLogs replaces the list, and item
     * clicks index into it directly with the list position.
     */
    private List<LinphoneCallLog> mLogs = new ArrayList<LinphoneCallLog>();
    private List<LinphoneCallLog> mMissedLogs = new ArrayList<LinphoneCallLog>();
    private List<RecordData> mRecordData = new ArrayList<RecordData>();
    private List<NotificationMsg> mMsgs = new ArrayList<NotificationMsg>();

    /**
     * Group sizes as decimal strings, one per merged row, appended by mergeCall while it walks the
     * logs from the highest index down. Without sync they are therefore mirrored against the row
     * order: row p reads entry size - 1 - p. mMissedCallCount keeps the same order for missed
     * rows.
     */
    private List<String> mCallCount = new ArrayList<String>();
    private List<String> mMissedCallCount = new ArrayList<String>();
    private List<String> mRecordCount = new ArrayList<String>();
    /**
     * Starts on the all-calls tab. goToMsgPage may change it before the view exists, and the next
     * onResume refresh then shows that tab.
     */
    private int mListStatus = LIST_SHOW_ALL;

    private boolean isEditMode = false;
    /**
     * Positions of the rows ticked in edit mode, in the current tab's list order. An empty list is
     * taken to mean delete all rows of the tab.
     */
    private ArrayList<Integer> mDeleteIndexes = new ArrayList<Integer>();
    /**
     * Connectivity snapshot, set in onResume and by NetworkReceiver. While it is false, the call
     * buttons of call-log rows are disabled.
     */
    private boolean mIsNetworkConnected = false;
    private NetworkReceiver mNetworkReceiver = new NetworkReceiver();
    private IntentFilter mFilter;
    /**
     * Starts as RegistrationFailed in onCreateView, so call buttons stay disabled until onResume
     * reads the default account's state or the core listener reports one. Only RegistrationOk and
     * RegistrationCleared enable them.
     */
    private LinphoneCore.RegistrationState mRegisterStatus;

    /**
     * Created with no arguments, so it is bound to the looper of the thread that constructs the
     * fragment. The recording callbacks post their view updates through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Maps the id of each displayed row to the ids of all logs merged into it, the row's own id
     * included. The detail screen and the cloud delete read it, so it must come from the same
     * mergeCall as the rows they index.
     */
    private HashMap<String, ArrayList<String>> mMergedCallLogs;

    /**
     * Called once the server side of a deletion has succeeded, or at once without cloud sync, to
     * remove the logs from the core and redraw.
     */
    private interface OnDeleteCallLogCallBack {
        void onResult(ArrayList<Integer> selectedIndexes);
    }

    /**
     * Handles the tab buttons and the action-bar edit and cancel icons. Tab clicks are ignored in
     * edit mode, so the ticked positions keep pointing into the same list.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Any click stops recording playback and resets every recording row to not downloaded,
            // because all rows share one cached file.
            releaseMediaPlayer();
            if (id == R.id.call_log_all_tab) {
                if(isEditMode) {
                    return;
                }
                mListStatus = LIST_SHOW_ALL;
                refresh();
                mEditBtn.setVisibility(View.VISIBLE);
            } else if (id == R.id.call_log_missed_tab) {
                if(isEditMode) {
                    return;
                }
                mListStatus = LIST_SHOW_MISSED;
                refresh();
                mEditBtn.setVisibility(View.VISIBLE);
            } else if (id == R.id.calllog_cancel) {
                resetEditMode();
                setEditMode(false);
            } else if (id == R.id.calllog_edit) {
                // A second press in edit mode deletes. With cloud sync a connection is required
                // first; without one, edit mode is left and nothing is deleted.
                if (isEditMode) {
                    if (CallLogManager.INSTANCE.isSupportSyncCallLog(getActivity())) {
                        if (!NetworkStatusManager.Companion.isNetworkConnected(getActivity())) {
                            resetEditMode();
                            AlertDialogManager.LOST_CONNECTION_TO_SERVER.buildConfirmDialog(getActivity()).show();
                            return;
                        }
                    }
                    // With no row ticked, confirming deletes every row of the current tab;
                    // otherwise only the ticked rows are deleted.
                    final boolean deleteAll = mDeleteIndexes.size() == 0;
                    (deleteAll ? AlertDialogManager.DELETE_ALL_CALL_LOGS : AlertDialogManager.DELETE_SELECTED_CALL_LOGS)
                            .build(getActivity(),
                                    (dialog, which) -> {
                                            // remove selected call logs.
                                            deleteCallLogs(Lst.of(mDeleteIndexes), new OnDeleteCallLogCallBack() {
                                                @Override
                                                public void onResult(ArrayList<Integer> selectedIndexes) {
                                                    LinphoneCore lc = LinphoneManager.getLc();
                                                    if (lc == null) {
                                                        Logger.e("abUCLog", "Calllog lc is null");
                                                        return;
                                                    }
                                                    // Copied into an ArrayList so sortAsRows can sort it
                                                    // in place. clogs keeps every log, while mergedLogs
                                                    // holds one log per row.
                                                    List<LinphoneCallLog> clogs = new ArrayList<>(
                                                            Arrays.asList(lc.getCallLogs()));
                                                    sortAsRows(clogs);
                                                    List<LinphoneCallLog> deleteLinphoneCallLogs = new ArrayList<>();
                                                    // mergeCall recomputes mCallCount and
                                                    // mMissedCallCount from the current core logs. The
                                                    // counts read below therefore match mergedLogs, not
                                                    // whatever the list last showed.
                                                    List<LinphoneCallLog> mergedLogs = mergeCall(clogs);
                                                    int count = 0;
                                                    int j = -1;
                                                    // An empty selection means delete all: the positions
                                                    // of every merged row are filled in, so the loop
                                                    // below treats delete-all like a full selection.
                                                    if (mDeleteIndexes.size() == 0) {
                                                        mDeleteIndexes.clear();
                                                        for (int i = 0; i < mergedLogs.size(); i++) {
                                                            mDeleteIndexes.add(i);
                                                        }
                                                    }
                                                    // For each row, j is the index in clogs of the log
                                                    // with the row's timestamp, and count is the row's
                                                    // group size. A group's logs sit together in clogs
                                                    // with the shown log first, so clogs[j .. j+count-1]
                                                    // is the whole group. Example: logs 0 to 5 grouped
                                                    // as {0,1}, {2,3,4} and {5} give rows c0, c2 and c5
                                                    // with counts [1, 3, 2]. Row 1 reads counts[3-1-1] =
                                                    // 3, finds c2 at j = 2, and deletes c2, c3 and c4.
                                                    for (int selectedIndex : mDeleteIndexes) {
                                                        for (int i = 0; i < clogs.size(); i++) {
                                                            try {
                                                                if (clogs.get(i).getTimestamp() == mergedLogs.get(selectedIndex).getTimestamp()) {
                                                                    j = i;
                                                                    break;
                                                                }
                                                            } catch (Exception e) {
                                                                Log.e("abUCLog", "Exception = " + e);
                                                            }
                                                        }
                                                        // Counts are read mirrored, because mergeCall stores
                                                        // them from the last row back. The missed tab uses
                                                        // the missed counts, since mergedLogs then holds
                                                        // only missed rows.
                                                        if (mListStatus == LIST_SHOW_MISSED) {
                                                            int index = mMissedCallCount.size() - selectedIndex - 1;
                                                            count = getMissedCallCount(index);
                                                        } else if (mListStatus != LIST_SHOW_RECORDING) {
                                                            int index = mCallCount.size() - selectedIndex - 1;
                                                            count = getCallCount(index);
                                                        }
                                                        if (j < 0) {
                                                            continue;
                                                        }
                                                        for (int k = 0; k < count; k++) {
                                                            if (j + k < clogs.size()) {
                                                                deleteLinphoneCallLogs.add(clogs.get(j + k));
                                                            }
                                                        }
                                                    }
                                                    // clogs is a separate copy, so removing logs from
                                                    // the core here leaves the indices resolved above
                                                    // unchanged.
                                                    for (LinphoneCallLog callLog : deleteLinphoneCallLogs) {
                                                        LinphoneManager.getLc().removeCallLog(callLog);
                                                    }
                                                    // resetEditMode clears mDeleteIndexes, so it must
                                                    // stay after the deletion loop that reads it.
                                                    resetEditMode();
                                                    setEditMode(isEditMode);
                                                    // With cloud sync this removes the local copies and
                                                    // then resets or resyncs the screen. Without sync it
                                                    // only hides the parent's progress dialog.
                                                    removeLocalLinphoneCallLogs(selectedIndexes);
                                                    refresh();
                                                }
                                            });
                                            return Unit.INSTANCE;
                                    }, null)
                            .show();
                } else {
                    // The first press of the edit icon only enters edit mode; deleting needs a
                    // second press.
                    setEditMode(true);
                }
            } else if (id == R.id.call_log_record_tab) {
                if(isEditMode) {
                    return;
                }
                mListStatus= LIST_SHOW_RECORDING;
                mEditBtn.setVisibility(View.INVISIBLE);
                refresh();
                // The recording list is fetched only when there is a connection. The listener's
                // getRecordList result hides the progress bar again.
                if (NetworkStatusManager.Companion.isNetworkConnected(getParentActivity())) {
                    RecordingUtil.getRecordingsList(mContext, mRecordingListener);
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    Logger.i(TAG, "No internet connection, stop to get recording list");
                }
            } else if (id == R.id.call_log_msg_tab) {
                if(isEditMode) {
                    return;
                }
                mListStatus = LIST_SHOW_MESSAGE;
                mEditBtn.setVisibility(View.INVISIBLE);
                refresh();
            }
        }
    };

    /**
     * Rows of the recording and message tabs have no click action. Call-log rows toggle their
     * selection in edit mode, or open the detail screen otherwise.
     */
    private OnItemClickListener mOnItemClickListener =
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {

                        if (mListStatus == LIST_SHOW_RECORDING || mListStatus == LIST_SHOW_MESSAGE) {
                            return;
                        }

                        // On the missed tab mLogs holds only missed rows, so position still
                        // matches the shown row.
                        LinphoneCallLog log = mLogs.get(position);

                        if (isEditMode) {
                            // multiple call edit
                            ViewHolder vh = (ViewHolder) view.getTag();
                            // mDeleteIndexes holds Integer positions. Passing the boxed value from
                            // get() makes remove() delete by value; remove(int) would delete by
                            // index instead.
                            if (mDeleteIndexes.contains(position)) {
                                mDeleteIndexes.remove(mDeleteIndexes.get(mDeleteIndexes.indexOf(position)));
                                vh.checkBox.setImageResource(R.drawable.icon_addppl_radio_normal);
                            } else {
                                mDeleteIndexes.add(position);
                                vh.checkBox.setImageResource(R.drawable.icon_addppl_radio_highlighted);
                            }
                            if (mDeleteIndexes.size() == 0) {
                                mEditBtn.setImageResource(R.drawable.abuc_icon_contact_clear);
                            } else {
                                mEditBtn.setImageResource(R.drawable.abuc_icon_contact_delete);
                            }

                        } else {
                            // single call history view
                            LinphoneAddress address;
                            // The remote party is the caller for incoming logs and the callee
                            // otherwise.
                            if (log.getDirection() == CallDirection.Incoming) {
                                address = log.getFrom();
                            } else {
                                address = log.getTo();
                            }

                            displayCallLogDetail(address.asString(), log);
                        }

                    }
    };

    /**
     * Shows a popup next to the long-pressed row with a delete action, plus a share action on the
     * recording tab. Long presses are refused in edit mode.
     */
    private OnItemLongClickListener mOnItemLongClickListener =
            new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {

                    if (isEditMode) {
                        return false;
                    }

                    View deleteView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_calllog_popupwindow_menu,
                            null, false);
                    PopupWindow deleteWindow = new PopupWindow(deleteView, WRAP_CONTENT, WRAP_CONTENT, true);
                    deleteWindow.setTouchable(true);
                    deleteWindow.setOutsideTouchable(true);
                    deleteWindow.setFocusable(true);
                    deleteWindow.setBackgroundDrawable(new BitmapDrawable());

                    Button deleteButton = deleteView.findViewById(R.id.calllog_action_delete);
                    deleteButton.setAllCaps(true);

                    Button shareButton = deleteView.findViewById(R.id.calllog_action_share);
                    shareButton.setAllCaps(true);

                    // Share applies only to recordings, so its layout is hidden on the other tabs.
                    int shareLayoutVisibility = mListStatus == LIST_SHOW_RECORDING ? View.VISIBLE : View.GONE;
                    deleteView.findViewById(R.id.callog_share_layout).setVisibility(shareLayoutVisibility);

                    // The popup position comes from the pressed row's view; getViewByPosition
                    // builds one through the adapter when the row is off screen. The first row
                    // uses a fixed vertical offset instead of the computed one.
                    int[] point = Utility.calculatePopWindowPos(getActivity().getApplicationContext(),
                            getViewByPosition(position, mCallLogList), deleteView);

                    if (position == 0) {
                        deleteWindow.showAtLocation(mCallLogList, Gravity.TOP | Gravity.START, point[0] + 450, 170);
                    } else {
                        deleteWindow.showAtLocation(mCallLogList, Gravity.TOP | Gravity.START, point[0] + 450, point[1] + 100);
                    }

                    deleteButton.setFilterTouchesWhenObscured(true);
                    deleteButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            // With cloud sync a delete needs the network, because it must reach
                            // the server before anything local is removed.
                            if (CallLogManager.INSTANCE.isSupportSyncCallLog(getActivity())) {
                                if (!NetworkStatusManager.Companion.isNetworkConnected(getActivity())) {
                                    AlertDialogManager.LOST_CONNECTION_TO_SERVER.buildConfirmDialog(getActivity()).show();
                                    return;
                                }
                            }

                            // position is the pressed row's place in the list of the current tab.
                            // Each tab deletes from its own source.
                            if (mListStatus == LIST_SHOW_RECORDING) {
                                // Deleting a recording is asynchronous. deleteRecordingFileResult
                                // removes the row from mRecordData when the server reports
                                // success.
                                RecordingUtil.deleteRecordingFile(mContext, mRecordingListener, mRecordData.get(position).recordId);
                            } else if (mListStatus == LIST_SHOW_MESSAGE) {
                                // Message rows are deleted through the notification repository,
                                // using the row's message object.
                                new NotificationMsgRepositoryImpl(mContext).deleteMsg(mMsgs.get(position));
                            } else {
                                // Call-log rows go through the same server-then-local path as bulk
                                // deletes, with a one-element selection.
                                deleteCallLogs(Lst.of(new Integer[]{position}), new OnDeleteCallLogCallBack() {
                                    @Override
                                    public void onResult(ArrayList<Integer> selectedIndexes) {
                                        if (LinphoneManager.getLc() != null) {
                                            List<LinphoneCallLog> clogs = new ArrayList<>(Arrays.asList(LinphoneManager.getLc().getCallLogs()));
                                            sortAsRows(clogs);
                                            List<LinphoneCallLog> mergedLogs = mergeCall(clogs);
                                            // mergedLogs is rebuilt from the core logs, and position is
                                            // assumed to still address the pressed row.
                                            LinphoneCallLog log = mergedLogs.get(position);
                                            int index = 0;
                                            int count = 0;
                                            int j = -1;

                                            // The group size is read mirrored from the counts that
                                            // mergeCall just rebuilt; for example, row 0 of 3 rows
                                            // reads entry 2.
                                            if (mListStatus == LIST_SHOW_MISSED) {
                                                index = mMissedCallCount.size() - 1 - position;
                                                count = getMissedCallCount(index);
                                            } else {
                                                index = mCallCount.size() - 1 - position;
                                                count = getCallCount(index);
                                            }
                                            boolean isDeleted = false;
                                            // Null entries are skipped. The first log with the
                                            // row's timestamp marks the start of its group.
                                            for (int k = 0; k < clogs.size(); k++) {
                                                if (clogs.get(k) != null) {
                                                    if (log.getTimestamp() == (clogs.get(k)).getTimestamp()) {
                                                        j = k;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (j > -1) {
                                                // Removes count consecutive logs starting at j,
                                                // which is the whole merged group, and clears each
                                                // log's video-call record through
                                                // Utility.removeVideoCallId.
                                                for (int m = 0; m < count; m++) {
                                                    LinphoneCallLog deleteLog = clogs.get(j + m);
                                                    if (deleteLog != null) {
                                                        LinphoneManager.getLc().removeCallLog(deleteLog);
                                                        Utility.removeVideoCallId(mContext, deleteLog);
                                                        isDeleted = true;
                                                    }
                                                }
                                            }
                                            // The toast appears only when a log was actually
                                            // removed. refresh() runs again below in every case.
                                            if (isDeleted) {
                                                refresh();
                                                Toast.makeText(getActivity(), getString(R.string.call_log_deleted), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Logger.e("abUCLog", "Call log delete, lc is null");
                                        }
                                        refresh();
                                        removeLocalLinphoneCallLogs(selectedIndexes);
                                    }
                                });
                            }
                            deleteWindow.dismiss();
                        }
                    });

                    shareButton.setFilterTouchesWhenObscured(true);
                    shareButton.setOnClickListener((View view1) -> {
                        // The share takes the cached file: every row downloads its own again to play.
                        releaseMediaPlayer();
                        mCallLogAdapter.notifyDataSetChanged();
                        try {
                            // The download result arrives on a callback. On success the share runs
                            // on a new thread, which reads the cached file and hands it to a
                            // chooser. Failures go to onShareRecordingFileFailed, which posts its
                            // toast to the UI thread.
                            RecordingUtil.downloadRecordingFileById(mRecordData.get(position).recordId, mContext, (resultCode, recordingId) -> {
                                if (resultCode == RecordingUtil.RESULT_SUCCESS) {
                                    new Thread(() -> shareAudioRecordFile()).start();
                                } else {
                                    onShareRecordingFileFailed();
                                    Logger.i(TAG, "分享錄音失敗, download record file failed, result code: " + resultCode);
                                }
                            });
                        } catch (Exception e) {
                            Logger.i(TAG, "分享錄音失敗, error: " + e.getMessage());
                            e.printStackTrace();
                        }
                        deleteWindow.dismiss();
                    });
                    return true;
                }
            };

    /**
     * Registration changes update mRegisterStatus and redraw, which enables or disables the call
     * buttons. Call and notify events are ignored.
     */
    private LinphoneCoreListenerBase mLinphoneCoreListenerBase = new LinphoneCoreListenerBase() {
        @Override
        public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, RegistrationState state, String smessage) {
            mRegisterStatus = state;
            refresh();
        }

        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        }

        @Override
        public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {
        }
    };

    /**
     * Each callback is posted to mHandler before it touches views or mRecordData, and each one
     * hides the progress bar.
     */
    private RecordingListener mRecordingListener = new RecordingUtil.RecordingListener() {
        @Override
        public void deleteRecordingFileResult(final int result, final int recordingId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    // Removes the first record with the returned id, then redraws through the
                    // adapter without calling refresh().
                    if (result == RecordingUtil.RESULT_SUCCESS) {
                        for (int i = 0; i < mRecordData.size(); i++) {
                            if (mRecordData.get(i).recordId == recordingId) {
                                mRecordData.remove(i);
                                break;
                            }
                        }
                        mCallLogAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(mContext, R.string.voicemail_recording_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void getRecordingFileResult(final int result, final int recordingId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    // A finished download marks the record downloaded and starts playback. A
                    // failure puts every record back to not downloaded, so the next press starts a
                    // new download.
                    if (result == RecordingUtil.RESULT_SUCCESS) {
                        updateRecordingBtnStatus(recordingId);
                    } else {
                        if (mRecordData != null && mRecordData.size() > 0) {
                            for (RecordData record : mRecordData) {
                                record.mStatus = RecordData.RECORDING_STATUS_NORMAL;
                            }
                        }
                        Toast.makeText(mContext, R.string.voicemail_recording_error, Toast.LENGTH_SHORT).show();
                        mCallLogAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void getRecordList(final int result, final List<RecordData> recordList) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    // A successful result replaces the list, an empty one too, and redraws it.
                    if (result == RecordingUtil.RESULT_SUCCESS) {
                        mRecordData = recordList;
                        refresh();
                    } else {
                        Toast.makeText(mContext, R.string.voicemail_recording_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void getRecordingFeatureCode(int result, String recordFeatureCode) {
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // mContext is the hosting activity. mInflater is kept for the adapter, which inflates a
        // new row view on each getView call.
        mContext = getActivity();
        mInflater = inflater;
        View view = inflater.inflate(R.layout.call_log_fragment, container, false);

        // The tab buttons and the edit and cancel icons live in a separate action-bar view, not in
        // the fragment layout, and are looked up there.
        mActionCustomView = inflater.inflate(R.layout.actionbar_call_log, null);
        mCancelBtn = mActionCustomView.findViewById(R.id.calllog_cancel);
        mEditBtn = mActionCustomView.findViewById(R.id.calllog_edit);
        mCancelBtn.setFilterTouchesWhenObscured(true);
        mEditBtn.setFilterTouchesWhenObscured(true);
        mCancelBtn.setOnClickListener(mOnClickListener);
        mEditBtn.setOnClickListener(mOnClickListener);

        // Installs the action-bar view right away only when the fragment is user-visible.
        setActionCustomView(false);
        mAllButton = mActionCustomView.findViewById(R.id.call_log_all_tab);
        mMissedButton = mActionCustomView.findViewById(R.id.call_log_missed_tab);
        mRecordingButton = mActionCustomView.findViewById(R.id.call_log_record_tab);
        mMsgBtn = mActionCustomView.findViewById(R.id.call_log_msg_tab);

        mCallLogList = view.findViewById(R.id.callLogList);
        mHintTextView = view.findViewById(R.id.calllog_text);
        mProgressBar = view.findViewById(R.id.calllog_progress);

        mAllButton.setFilterTouchesWhenObscured(true);
        mMissedButton.setFilterTouchesWhenObscured(true);
        mRecordingButton.setFilterTouchesWhenObscured(true);
        mMsgBtn.setFilterTouchesWhenObscured(true);
        mCallLogList.setFilterTouchesWhenObscured(true);

        mCallLogAdapter = new CallLogAdapter(mContext);
        mCallLogList.setAdapter(mCallLogAdapter);
        mCallLogList.setOnItemClickListener(mOnItemClickListener);
        mCallLogList.setOnItemLongClickListener(mOnItemLongClickListener);
        mAllButton.setOnClickListener(mOnClickListener);
        mMissedButton.setOnClickListener(mOnClickListener);
        mRecordingButton.setOnClickListener(mOnClickListener);
        mMsgBtn.setOnClickListener(mOnClickListener);

        // The receiver is registered with this filter in onResume and unregistered in onPause.
        mFilter = new IntentFilter(CONNECTIVITY_ACTION);
        mNetworkReceiver = new NetworkReceiver();
        mRegisterStatus = RegistrationState.RegistrationFailed;

        // Must run after the tab views are found, because it hides unsupported tabs and restyles
        // the last visible one.
        checkSupportFeature();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ContactsManager.addContactsListener(this);

        // The core may be absent or shutting down. Then no listener is added and the registration
        // state keeps its last value, as it does while there is no default account.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            if (lc.getDefaultProxyConfig() != null) mRegisterStatus = lc.getDefaultProxyConfig().getState();
            lc.addListener(mLinphoneCoreListenerBase);
        }
        //register network receiver
        Compatibility.registerReceiver(getActivity(), mNetworkReceiver, mFilter, android.content.Context.RECEIVER_EXPORTED);
        // The receiver only reacts to later broadcasts, so the current state is read directly
        // here.
        mIsNetworkConnected = Utility.isNetworkConnected(getActivity());

        // Reapplies the edit-mode icons and checkboxes to the new view. isEditMode lasts as long
        // as the fragment instance.
        setEditMode(isEditMode);
        // Starts observing the stored messages. Each change replaces mMsgs through the observer.
        getNotificationMsgs();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        ContactsManager.removeContactsListener(this);

        // Mirrors onResume: the listeners and the receiver are removed, and playback is stopped so
        // nothing keeps playing off screen.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mLinphoneCoreListenerBase);
        }
        //unregister network receiver
        if (mNetworkReceiver != null) {
            getActivity().unregisterReceiver(mNetworkReceiver);
        }
        releaseMediaPlayer();
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    private ImageView mCancelBtn, mEditBtn;

    /**
     * Does nothing without a view, and isEditMode then stays unchanged. In edit mode the cancel
     * icon is shown, and the edit icon shows clear when nothing is ticked and delete otherwise.
     * Outside edit mode the plain edit icon is shown.
     */
    private void setEditMode(boolean value) {
        if (getView() == null) return;
        isEditMode = value;

        if (isEditMode) {
            mCancelBtn.setVisibility(View.VISIBLE);

            if(mDeleteIndexes.size() == 0){
                mEditBtn.setImageResource(R.drawable.abuc_icon_contact_clear);
            }else{
                mEditBtn.setImageResource(R.drawable.abuc_icon_contact_delete);
            }

        } else {
            mCancelBtn.setVisibility(View.INVISIBLE);
            mEditBtn.setImageResource(R.drawable.abuc_icon_contact_edit);
        }
        mCallLogAdapter.notifyDataSetChanged();
        showText(false);
    }

    /**
     * Called from clicks, broadcasts, core listener callbacks and server callbacks. The data is
     * rebuilt on the calling thread, and only refreshUI switches to the UI thread.
     */
    public void refresh() {
        if (!CallLogManager.INSTANCE.isSupportSyncCallLog(getActivity())) {
            removeOverSizeCallLogs();
            removeExpiredCallLogs();
        }
        // Must run before refreshUI, because the adapter reads mLogs and the counts that this step
        // fills.
        mergeCallLogs();
        refreshUI();
    }

    /**
     * Leaves mLogs unchanged when the core is missing or an exception occurs. Empties it when the
     * core has no logs, because mergeCall needs at least one log.
     */
    private void mergeCallLogs() {
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (linphoneCore == null) {
            Logger.e(TAG, "[mergeCall], LinphoneCore is null, mergeCall");
            return;
        }

        try {
            Lst<LinphoneCallLog> logs = Lst.of(linphoneCore.getCallLogs());
            // Sorted with CallLogComparator. With cloud sync the merged rows are then reversed,
            // which is why getView reads counts unmirrored in that mode.
            Collections.sort(logs, new CallLogManager.CallLogComparator());
            if (logs.isEmpty()) {
                mLogs.clear();
                return;
            }
            mLogs = mergeCall(logs);
            if (CallLogManager.INSTANCE.isSupportSyncCallLog(getActivity())) {
                mLogs = Lst.of(mLogs).reverse();
            }
        } catch (Exception e) {
            Logger.e(TAG, "[mergeCall], Error: " + e.getMessage());
        }
    }

    /**
     * Without cloud sync the rows are merged from the logs oldest first (mergeCallLogs), so the
     * deletions resolve row positions on that order too; the core keeps them newest first.
     */
    private void sortAsRows(List<LinphoneCallLog> logs) {
        if (!CallLogManager.INSTANCE.isSupportSyncCallLog(getActivity())) {
            Collections.sort(logs, new CallLogManager.CallLogComparator());
        }
    }

    /**
     * Nothing is removed at 100 logs or fewer. For example, 103 logs give an excess of 3, and
     * tails is then asked for 2.
     */
    private void removeOverSizeCallLogs() {
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (linphoneCore == null) {
            Logger.e(TAG, "[removeCallLogsOutOfLimitation], LinphoneCore is null, stop remove LinphoneCallLog out limitations.");
            return;
        }

        int size = linphoneCore.getCallLogs().length;
        if (size - CALL_LOG_LIMIT <= 0) return;
        final int excessCount = size - CALL_LOG_LIMIT;

        try {
            List<LinphoneCallLog> logs = Lst.of(linphoneCore.getCallLogs());
            Lst.of(logs).tails(excessCount - 1).forEach((logIndex, log) -> {
                LinphoneManager.removeCallLog(log);
            });
        } catch (Exception e) {
            Logger.e(TAG, "[removeCallLogsOutOfLimitation], Error: " + e.getMessage());
        }
    }

    /**
     * A log is removed when DateUtil.diffDays between now and its timestamp is 30 or more. The
     * predicate returns that result to reverseSome.
     */
    private void removeExpiredCallLogs() {
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (linphoneCore == null) {
            Logger.e(TAG, "[removeExpiredCallLogs], LinphoneCore is null, stop remove expired LinphoneCallLog");
            return;
        }

        try {
            Lst.of(linphoneCore.getCallLogs()).reverseSome(log -> {
                long currentTime = System.currentTimeMillis();
                long timestamp = log.getTimestamp();
                boolean isExpired = DateUtil.diffDays(currentTime, timestamp) >= EXPIRED_DAYS;
                if (isExpired) LinphoneManager.removeCallLog(log);
                return isExpired;
            });
        } catch (Exception e) {
            Logger.e(TAG, "[removeExpiredCallLogs], Error: " + e.getMessage());
        }
    }

    /**
     * Tab buttons: the current tab is disabled so it cannot be pressed again, and the others are
     * enabled. The recording and message tabs also hide the edit icon.
     */
    private void refreshUI() {
        Activity activity = getActivity();
        if (activity == null) {
            Logger.e(TAG, "getActivity null, stop to refresh UI.");
            return;
        }

        // Posted with runOnUiThread because refresh() is also reached from broadcasts, core
        // callbacks and server callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListStatus == LIST_SHOW_MISSED) {
                    mAllButton.setEnabled(true);
                    mMissedButton.setEnabled(false);
                    mRecordingButton.setEnabled(true);
                    mMsgBtn.setEnabled(true);
                } else if (mListStatus == LIST_SHOW_ALL) {
                    mAllButton.setEnabled(false);
                    mMissedButton.setEnabled(true);
                    mRecordingButton.setEnabled(true);
                    mMsgBtn.setEnabled(true);
                } else if (mListStatus == LIST_SHOW_RECORDING) {
                    mAllButton.setEnabled(true);
                    mMissedButton.setEnabled(true);
                    mRecordingButton.setEnabled(false);
                    mMsgBtn.setEnabled(true);
                    mEditBtn.setVisibility(View.INVISIBLE);
                } else if (mListStatus == LIST_SHOW_MESSAGE) {
                    mAllButton.setEnabled(true);
                    mMissedButton.setEnabled(true);
                    mRecordingButton.setEnabled(true);
                    mMsgBtn.setEnabled(false);
                    mEditBtn.setVisibility(View.INVISIBLE);
                }
                forceUpdateCallLogItems();
                showText(false);
            }
        });
    }

    private void forceUpdateCallLogItems() {
        if(mCallLogAdapter != null) {
            mCallLogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Parses the stored string count at index. Callers pass the mirrored row index.
     */
    public int getCallCount (int index) {
        try {
            return Integer.parseInt(mCallCount.get(index));
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }
        
    }

    /**
     * A negative index gives 0, so a row with no stored missed count shows no badge instead of
     * failing.
     */
    public int getMissedCallCount(int index) {
        if (index < 0) {
            return 0;
        }

        return Integer.parseInt(mMissedCallCount.get(index));
    }

    /**
     * Switches to the message tab unless editing. Before the view exists, only mListStatus
     * changes, and onResume's refresh then shows the tab.
     */
    public void goToMsgPage() {
        if(isEditMode) {
            return;
        }
        mListStatus = LIST_SHOW_MESSAGE;
        if (mEditBtn != null) {
            mEditBtn.setVisibility(View.INVISIBLE);
            refresh();
        }
    }

    @Override
    public void onContactsProgressUpdate() {

    }

    /**
     * Contact loading has finished, so rows are redrawn and names from the contact list can
     * replace raw numbers.
     */
    @Override
    public void onContactsPostExecute() {
        mCallLogAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCompanyContactsPostExecute() {

    }

    private View mActionCustomView;

    /**
     * The view is installed only when this fragment is visible, or when the caller says the dialer
     * is displayed.
     */
    public void setActionCustomView(boolean isDialerDisplayed) {
        if (isDialerDisplayed || getUserVisibleHint()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(mActionCustomView);
        }
    }

    public View getActionCustomView() {
        return mActionCustomView;
    }

    /**
     * Reads from the list that mListStatus names. getItemId returns the position, which edit mode
     * uses as the selection key.
     */
    class CallLogAdapter extends BaseAdapter {
        CallLogAdapter(Context aContext) {
        }

        @Override
        public int getCount() {
            if (mListStatus == LIST_SHOW_RECORDING) {
                return mRecordData.size();
            } else if (mListStatus == LIST_SHOW_MESSAGE) {
                return mMsgs.size();
            } else {
                return mLogs.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (mListStatus == LIST_SHOW_RECORDING) {
                return mRecordData.get(position);
            } else if (mListStatus == LIST_SHOW_MESSAGE){
                return mMsgs.get(position);
            } else {
                return mLogs.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void refresh(List<LinphoneCallLog> logs) {
        }

        /**
         * Today and yesterday become resource strings. Any other day is formatted with the
         * history_date_format resource pattern.
         */
        private String timestampToHumanDate(Calendar logCal) {
            if (isToday(logCal)) {
                return getString(R.string.today);
            } else if (isYesterday(logCal)) {
                return getString(R.string.yesterday);
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        getResources().getString(R.string.history_date_format));
                return dateFormat.format(logCal.getTime());
            }
        }

        /**
         * Compares era, year and day of year; a null on either side counts as different. For
         * example, 31 December and 1 January of the next year differ in year.
         */
        private boolean isSameDay(Calendar cal1, Calendar cal2) {
            if (cal1 == null || cal2 == null) {
                return false;
            }
            return (cal1.get(ERA) == cal2.get(ERA) && cal1.get(YEAR) == cal2
                    .get(YEAR) && cal1.get(DAY_OF_YEAR) == cal2.get(DAY_OF_YEAR));
        }

        private boolean isToday(Calendar cal) {
            return isSameDay(cal, Calendar.getInstance());
        }

        /**
         * Calendar.add rolls over the year end, so on 1 January yesterday is 31 December of the
         * previous year.
         */
        private boolean isYesterday(Calendar cal) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1); // one day back
            return isSameDay(cal, yesterday);
        }

        /**
         * A new view is inflated on every call, ignoring the recycled one, because the message tab
         * uses another layout and ViewHolder picks its fields by mListStatus.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            boolean sync = CallLogManager.INSTANCE.isSupportSyncCallLog(getActivity());
            // Count index for this row: unmirrored with cloud sync, where mLogs was reversed, and
            // mirrored otherwise. For example, with three rows and no sync, position 0 reads
            // mCallCount[2].
            int index = sync ? position : (mCallCount.size() - 1 - position);

            ViewHolder holder;
            if (mListStatus == LIST_SHOW_MESSAGE) {
                view = mInflater.inflate(R.layout.layout_call_log_msg, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = mInflater.inflate(R.layout.call_log_cell, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }

            if (mListStatus == LIST_SHOW_RECORDING) {
                holder.contact.setTextColor(Color.BLACK);
                // The local extension is the first account's user name unless a stored extension
                // preference overrides it. It decides which side of the recording is the remote
                // party.
                String localExtension = LinphonePreferences.instance().getAccountUsername(0);
                SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
                localExtension = settings.getString(Utility.PREF_KEY_EXT, localExtension);
                String contactsDomain = settings.getString(Utility.PREF_KEY_CONTACT_URL, "");
                LinphoneAddress addr = null;
                // When neither party matches the local extension, the iscaller flag decides the
                // direction. Otherwise, a caller equal to the local extension means an outgoing
                // call showing the callee; anything else is an incoming call showing the caller.
                if(!mRecordData.get(position).caller.equalsIgnoreCase(localExtension) && !mRecordData.get(position).callee.equalsIgnoreCase(localExtension)) {
                    if(mRecordData.get(position).iscaller) {
                        holder.callDirection.setImageResource(R.drawable.icon_calllog_outgoing);
                        holder.number.setText(mRecordData.get(position).callee);
                        addr = LinphoneCoreFactory.instance().createLinphoneAddress(mRecordData.get(position).callee, contactsDomain,null);
                    }else {
                        holder.callDirection.setImageResource(R.drawable.icon_calllog_incoming);
                        holder.number.setText(mRecordData.get(position).caller);
                        addr = LinphoneCoreFactory.instance().createLinphoneAddress(mRecordData.get(position).caller, contactsDomain,null);
                    }
                } else if(mRecordData.get(position).caller.equalsIgnoreCase(localExtension)) {
                    holder.callDirection.setImageResource(R.drawable.icon_calllog_outgoing);
                    holder.number.setText(mRecordData.get(position).callee);
                    addr = LinphoneCoreFactory.instance().createLinphoneAddress(mRecordData.get(position).callee, contactsDomain, null);
                } else {
                    holder.callDirection.setImageResource(R.drawable.icon_calllog_incoming);
                    holder.number.setText(mRecordData.get(position).caller);
                    addr = LinphoneCoreFactory.instance().createLinphoneAddress(mRecordData.get(position).caller, contactsDomain, null);
                }

                // mStatus: 0 not downloaded, 1 downloaded, 3 downloading, 10 playing, 11 paused
                if (mRecordData.get(position).mStatus == RecordData.RECORDING_STATUS_NORMAL) {
                    holder.detail.setImageResource(R.drawable.icon_play);
                } else if (mRecordData.get(position).mStatus == RecordData.RECORDING_STATUS_DOWNLOAD_SUCCESS) {
                    holder.detail.setImageResource(R.drawable.icon_play);
                } else if (mRecordData.get(position).mStatus == RecordData.RECORDING_STATUS_PLAYING) {
                    holder.detail.setImageResource(R.drawable.icon_pause);
                } else if (mRecordData.get(position).mStatus == RecordData.RECORDING_STATUS_DOWNLOADING) {
                    holder.detail.setImageResource(R.drawable.icon_play_downloading);
                }   else if (mRecordData.get(position).mStatus == RecordData.RECORDING_STATUS_PAUSE) {
                    holder.detail.setImageResource(R.drawable.icon_play);
                }
                holder.detail.setVisibility(View.VISIBLE);
                holder.detail.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.voice_mail_normal)));

                holder.checkBox.setVisibility(View.GONE);

                // Name sources in order: a matching contact; then the recording's dialnum and
                // callername when both are present; then the address's SIP number. Anonymous
                // numbers show the no-caller string.
                LinphoneContact contact = ContactsManager.getInstance().findContactFromAddress(addr);
                String address = (addr != null && !TextUtils.isEmpty(addr.toString())
                        && !TextUtils.isEmpty(addr.asStringUriOnly()))
                        ? Utility.getSipNumber(addr.asStringUriOnly()) : "";
                if (contact != null) {
                    holder.contact.setText(contact.getFullName());
                } else if (mRecordData.get(position).dialnum != null && mRecordData.get(position).callername != null) {
                    if(mRecordData.get(position).dialnum.equalsIgnoreCase(Utility.PBX_CALL_NUMBER_ANONYMOUS)){
                        holder.contact.setText(R.string.no_caller_username);
                        holder.number.setText("-");
                    } else {
                        if(mRecordData.get(position).iscaller) {
                            holder.contact.setText(mRecordData.get(position).dialnum);
                            holder.number.setText("-");
                        } else {
                            holder.contact.setText(mRecordData.get(position).callername);
                            holder.number.setText(mRecordData.get(position).caller);
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(address)) {
                        holder.contact.setText(R.string.unknown_incoming_call_name);
                    } else {
                        if(address.equalsIgnoreCase(Utility.PBX_CALL_NUMBER_ANONYMOUS)){
                           holder.contact.setText(R.string.no_caller_username);
                        } else{
                           holder.contact.setText(address);
                        }
                    }
                    holder.number.setText("-");
                    holder.number.setVisibility(View.VISIBLE);
                }

                // callTime is parsed with this pattern; on a parse failure the date fields keep
                // the layout's text. The callCount view is reused here to show the day (today,
                // yesterday or a date) rather than a count.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = format.parse(mRecordData.get(position).callTime);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    holder.callCount.setVisibility(View.VISIBLE);
                    long timestamp = cal.getTimeInMillis();

                    holder.callCount.setText(timestampToHumanDate(cal));
                    holder.logTime.setText(
                            LinphoneUtils.timestampToHumanDate(
                                    getActivity(),
                                    timestamp,
                                    getString(R.string.history_detail_date_format)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                holder.detail.setFilterTouchesWhenObscured(true);
                holder.detail.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mContext != null) {
                            LogEvents.logEvent(mContext, LogEvents.EVENT_CALL_RECORDING_PLAY, LogEvents.KEY_NULL, -1);
                        }

                        // Pressing another recording stops the current one and resets all
                        // statuses, because every download goes to the same RecordingFile.wav.
                        if (mPlayRecordId != mRecordData.get(position).recordId) {
                            for (RecordData data : mRecordData) {
                                data.mStatus = RecordData.RECORDING_STATUS_NORMAL;
                            }
                            releaseMediaPlayer();
                        }
                        mPlayRecordId = mRecordData.get(position).recordId;
                        // By status: not downloaded starts a download, downloading ignores the
                        // press, downloaded and paused play, and playing pauses. The download
                        // result comes back through getRecordingFileResult.
                        if (mRecordData.get(position).mStatus == RecordData.RECORDING_STATUS_NORMAL) {
                            // All rows share this one cache file, so it is deleted before a new
                            // download.
                            File recordFile = new File(mContext.getFilesDir() + "/RecordingFile.wav");
                            if (recordFile.exists()) {
                                recordFile.delete();
                            }
                            RecordingUtil.getRecordingFile(mContext, mRecordingListener,
                                    mRecordData.get(position).recordId);
                            mRecordData.get(position).mStatus = RecordData.RECORDING_STATUS_DOWNLOADING;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }else if (mRecordData.get(position).mStatus == RecordData.RECORDING_STATUS_DOWNLOADING) {
                            // Do Nothing
                        }else if (mRecordData.get(position).mStatus == RecordData.RECORDING_STATUS_DOWNLOAD_SUCCESS) {
                            playRecordingData(mRecordData.get(position).recordId);
                        }else if (mRecordData.get(position).mStatus == RecordData.RECORDING_STATUS_PLAYING) {
                            // pausePlayRecordingData sets paused only when the player is actually
                            // playing; otherwise the record stays marked downloaded.
                            mRecordData.get(position).mStatus = RecordData.RECORDING_STATUS_DOWNLOAD_SUCCESS;
                            pausePlayRecordingData(mRecordData.get(position).recordId);
                        }else if (mRecordData.get(position).mStatus == RecordData.RECORDING_STATUS_PAUSE) {
                            playRecordingData(mRecordData.get(position).recordId);
                        }
                        mCallLogAdapter.notifyDataSetChanged();
                    }
                });
            } else if (mListStatus == LIST_SHOW_MESSAGE) {
                try {
                    NotificationMsg msg = mMsgs.get(position);
                    holder.source.setText(msg.userName);
                    holder.content.setText(msg.contents);

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(msg.timestamp);
                    // Messages from today show the time in the detail format. Older ones show
                    // yesterday or a date from timestampToHumanDate.
                    if (isToday(cal)) {
                        holder.timestamp.setText(
                                LinphoneUtils.timestampToHumanDate(
                                        getActivity(),
                                        msg.timestamp,
                                        getString(R.string.history_detail_date_format)));
                    } else {
                        holder.timestamp.setText(timestampToHumanDate(cal));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LinphoneCallLog log = mLogs.get(position);
                boolean isVideoCall = Utility.isVideoCallLog(mContext, log) && Utility.isSupportVideoFeature(mContext);

                LinphoneAddress address;
                long timestamp = log.getTimestamp();

                holder.detail.setColorFilter(null);
                holder.detail.setImageTintList(null);
                holder.contact.setTextColor(Color.BLACK);
                holder.contact.setSelected(true);

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(timestamp);

                // Reading the address can throw; the address is then null, and the row has no
                // number to show or dial.
                if (log.getDirection() == CallDirection.Incoming) {
                    address = null;
                    try {
                        address = log.getFrom();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Missed, Aborted, EarlyAborted and Declined incoming logs get the missed icon
                    // and a red name. mergeCall uses the same four statuses to pick missed rows.
                    if (log.getStatus() == CallStatus.Missed
                            || log.getStatus() == CallStatus.Aborted
                            || log.getStatus() == CallStatus.EarlyAborted
                            || log.getStatus() == CallStatus.Declined) {
                        holder.callDirection.setImageResource(R.drawable.icon_calllog_missed);
                        holder.contact.setTextColor(Color.RED);
                    } else {
                        holder.callDirection.setImageResource(R.drawable.icon_calllog_incoming);
                    }
                } else {
                    address = null;
                    try {
                        address = log.getTo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    holder.callDirection.setImageResource(R.drawable.icon_calllog_outgoing);
                }
                // Missed counts are read like the others, mirrored without sync. Badges appear
                // only for merged groups of two or more.
                if (mListStatus == LIST_SHOW_MISSED) {
                    int missedIndex = sync ? position : (mMissedCallCount.size() - 1 - position);
                    if (getMissedCallCount(missedIndex) > 1) {
                        holder.callCount.setVisibility(View.VISIBLE);
                        holder.callCount.setText("(" + getMissedCallCount(missedIndex) + ")");
                    } else {
                        holder.callCount.setVisibility(View.GONE);
                    }
                } else {
                    if (getCallCount(index) > 1) {
                        holder.callCount.setVisibility(View.VISIBLE);
                        holder.callCount.setText("(" + getCallCount(index) + ")");
                    } else {
                        holder.callCount.setVisibility(View.GONE);
                    }
                }
                
                LinphoneContact contact = ContactsManager.getInstance().findContactFromAddress(address);
                // number starts as the SIP number of the address, or empty when the address is
                // missing or empty.
                String number = (address != null && !TextUtils.isEmpty(address.toString())
                        && !TextUtils.isEmpty(address.asStringUriOnly()))
                        ? Utility.getSipNumber(address.asStringUriOnly()) : "";
                if (contact != null) {
                    String displayName = contact.getFullName();
                    // For personal contacts, the first of the contact's numbers that equals this
                    // SIP number sets the label: work, extension for SIP addresses, otherwise
                    // mobile. Company contacts are compared against the extension, the phone
                    // number and the work number, in that order.
                    if (!contact.isCompanyContacts()) {
                        for (LinphoneNumberOrAddress numberOrAddress : contact.getNumbersOrAddresses()) {
                            if (number.equals(Utility.getSipNumber(numberOrAddress.getValue()))) {
                                if (numberOrAddress.isCompanyNumber()) {
                                    number = getString(R.string.work) + " " + number;
                                } else if (numberOrAddress.isSIPAddress()) {
                                    number = getString(R.string.extension) + " " + number;
                                } else {
                                    number = getString(R.string.mobile) + " " + number;
                                }
                                break;
                            }
                        }
                    } else {
                        if (number.equals(contact.getCompanyExtension())) {
                            number = getString(R.string.extension) + " " + number;
                        } else if (contact.equalsToCompanyPhoneNumber(number)) {
                            number = getString(R.string.mobile) + " " + number;
                        } else if (number.equals(contact.getCompanyWorkNumber())) {
                            number = getString(R.string.work) + " " + number;
                        }
                    }
                    holder.contact.setText(displayName);
                    holder.number.setText(number);
                    holder.number.setVisibility(View.VISIBLE);
                } else {
                    // Without a contact, number becomes the address's user name, and the display
                    // name is shown above it when present. A literal "null" display name counts as
                    // absent.
                    String displayName = "";
                    if (address != null) {
                        number = address.getUserName();
                        displayName = address.getDisplayName();
                    }

                    if(number == null || number.isEmpty()) {
                        holder.contact.setText(R.string.no_caller_username);
                        holder.number.setText("-");
                    } else if(number.equalsIgnoreCase(Utility.PBX_CALL_NUMBER_ANONYMOUS)) {
                        holder.contact.setText(R.string.no_caller_username);
                        holder.number.setText("-");
                    } else if(displayName == null || displayName.isEmpty() || displayName.equals("null")) {
                        holder.contact.setText(number);
                        holder.number.setText("-");
                    }else {
                       holder.contact.setText(displayName);
                       holder.number.setText(number);
                    }

                    holder.number.setVisibility(View.VISIBLE);
                }

                cal = Calendar.getInstance();
                cal.setTimeInMillis(timestamp);
                if (isToday(cal)) {
                    holder.logTime.setText(LinphoneUtils.timestampToHumanDate(getActivity(), timestamp,
                            getString(R.string.history_detail_date_format)));
                } else {
                    holder.logTime.setText(timestampToHumanDate(cal));
                }
                // Call-button icon precedence: transfer mode, then add-call mode, then video for
                // video logs, then the plain call icon.
                if (LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isCallTransfer()) {
                    holder.detail.setImageResource(R.drawable.btn_calling_transfer_s);
                } else if (LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isAddCall()) {
                    holder.detail.setImageResource(R.drawable.btn_calling_addcall_s);
                } else if (isVideoCall && Utility.isSupportVideoFeature(mContext)) {
                    holder.detail.setImageResource(R.drawable.icon_calling_video_call);
                } else {
                    holder.detail.setImageResource(R.drawable.abuc_icon_call);
                }

                holder.detail.setFilterTouchesWhenObscured(true);

                final LinphoneAddress finalAddress = address;
                holder.detail.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (finalAddress != null && !TextUtils.isEmpty(finalAddress.toString())) {
                            // Display name fallback for the outgoing call: the Android contact
                            // name, then the address's own display name, then the number. An empty
                            // number becomes the unknown-caller text.
                            String dest = Utility.getSipNumber(finalAddress.asString());
                            String displayName = ContactsManager.getInstance().getDisplayNameForAndroidContact(dest);
                            if (TextUtils.isEmpty(displayName) && finalAddress.getDisplayName() != null) {
                                displayName = finalAddress.getDisplayName();
                            }
                            if (TextUtils.isEmpty(dest)) {
                                displayName = getString(R.string.unknown_incoming_call_name);
                            }
                            if (TextUtils.isEmpty(displayName)) {
                                displayName = dest;
                            }

                            // In transfer mode the press transfers the current call to this number
                            // instead of dialing it.
                            if (LinphoneMainActivity.isInstanciated()
                                    && LinphoneMainActivity.instance().isCallTransfer()) {
                                LinphoneMainActivity.instance().doTransfer(dest);
                            } else {

                                // Log Event
                                LogEvents.logEvent(getActivity(), LogEvents.EVENT_CALL_OUT, LogEvents.KEY_TYPE, LogEvents.VALUE_CLICK_CALL_BUTTON);

                                boolean isAddCall = LinphoneMainActivity.isInstanciated()
                                        && LinphoneMainActivity.instance().isAddCall();
                                // Microphone permission is needed for any call; without it the
                                // permission dialog is shown and nothing is dialed.
                                if (Utility.hasPermission(mContext, Manifest.permission.RECORD_AUDIO)) {
                                    // a new video call also needs the camera permission
                                    if (isAddCall || !isVideoCall || Utility.hasPermission(mContext, Manifest.permission.CAMERA)) {
                                        // Stores whether to start with video before placing the
                                        // call.
                                        LinphonePreferences.instance().setInitiateVideoCall(isVideoCall);
                                        LinphoneManager.getInstance().newOutgoingCall(dest, displayName);
                                    } else if (getActivity() != null) {
                                        Utility.showPermissionDialog(getActivity(), Manifest.permission.CAMERA);
                                    }
                                } else if (getActivity() != null) {
                                    Utility.showPermissionDialog(getActivity(), Manifest.permission.RECORD_AUDIO);
                                }
                            }
                        }
                    }
                });

                // Edit mode replaces the call button with a checkbox, ticked when the row's
                // position is in mDeleteIndexes.
                if (isEditMode) {
                    holder.detail.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    int clickedItemPos = (int) getItemId(position);
                    if (mDeleteIndexes.contains(clickedItemPos)) {
                        holder.checkBox.setImageResource(R.drawable.icon_addppl_radio_highlighted);
                    } else {
                        holder.checkBox.setImageResource(R.drawable.icon_addppl_radio_normal);
                    }
                } else {
                    holder.detail.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(number)) {
                        // The call button is disabled for anonymous numbers, without network, or
                        // when registration is neither RegistrationOk nor RegistrationCleared.
                        // Anonymous rows also hide it.
                        if (number.equalsIgnoreCase(Utility.PBX_CALL_NUMBER_ANONYMOUS) || !mIsNetworkConnected
                                || (mRegisterStatus != RegistrationState.RegistrationOk
                                && mRegisterStatus != RegistrationState.RegistrationCleared)) {
                            holder.detail.setEnabled(false);
                            if (number.equalsIgnoreCase(Utility.PBX_CALL_NUMBER_ANONYMOUS)) {
                                if (isVideoCall) {
                                    holder.detail.setImageResource(R.drawable.icon_calling_video_disable);
                                } else {
                                    holder.detail.setImageResource(R.drawable.icon_unknown_phone);
                                }
                                holder.detail.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                            // Otherwise the button is enabled while fewer than two calls exist:
                            // with one call it stays enabled, and with two it is disabled.
                            int calls = lc != null ? lc.getCallsNb() : 0;
                            boolean enable = calls < 2;
                            holder.detail.setEnabled(enable);
                        }
                    } else {
                        // An empty number leaves nothing to dial, so the button is disabled and
                        // hidden.
                        holder.detail.setEnabled(false);
                        holder.detail.setImageResource(isVideoCall ? R.drawable.icon_calling_video_disable : R.drawable.icon_unknown_phone);
                        holder.detail.setVisibility(View.INVISIBLE);
                    }
                }
            }
            return view;
        }
    }

    /**
     * Only the fields of the current tab's layout are looked up; the others stay null, so getView
     * must read the fields matching mListStatus.
     */
    private class ViewHolder {
        public ImageView callDirection;
        public TextView contact;
        public TextView number;
        public TextView logTime;
        public TextView callCount;
        public ImageView detail;
        public ImageView checkBox;
        public TextView source;
        public TextView content;
        public TextView timestamp;


        public ViewHolder(View view) {
            if (mListStatus == LIST_SHOW_MESSAGE) {
                source = view.findViewById(R.id.tv_source);
                content = view.findViewById(R.id.tv_content);
                timestamp = view.findViewById(R.id.tv_timestamp);
            } else {
                callDirection = view.findViewById(R.id.icon);
                contact = view.findViewById(R.id.name);
                number = view.findViewById(R.id.ext_number);
                logTime = view.findViewById(R.id.logTime);
                detail = view.findViewById(R.id.detail);
                checkBox = view.findViewById(R.id.checkbox);
                callCount = view.findViewById(R.id.call_count);
            }
        }
    }

    /**
     * Connectivity broadcasts update mIsNetworkConnected and redraw, which re-enables or disables
     * the call buttons.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            mIsNetworkConnected = netInfo != null && netInfo.isConnected();
            refresh();
        }
    }

    /**
     * Collapses a sorted, non-empty list into rows. It walks from the last index down, comparing
     * each log with the one before it. Two logs merge when they are on the same day, both video or
     * both not, in the same direction, and, for outgoing logs, to the same callee; for incoming
     * logs they also need the same status and caller. A merged log is removed from the copy, so
     * the lowest-index log of a group is the row kept. Group sizes go to mCallCount in walk order,
     * last row first.
     */
    private List<LinphoneCallLog> mergeCall(List<LinphoneCallLog> logs) {
        int callCount = 0;
        LinphoneCallLog callLog = null;
        List<LinphoneCallLog> calls = new ArrayList<LinphoneCallLog>();
        // The map and both count lists are rebuilt from scratch here, so whichever caller ran
        // mergeCall last decides what getView and the delete paths read.
        mMergedCallLogs = new HashMap<String, ArrayList<String>>();
        ArrayList<String> groupIds = new ArrayList<>();
        calls.addAll(logs);
        //first one
        callLog = calls.get(calls.size() - 1);
        Calendar callTime = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        callTime.setTimeInMillis(callLog.getTimestamp());
        callCount = 1;
        mCallCount.clear();
        mMissedCallCount.clear();
        // A single log never enters the loop, so its id is mapped here. Its count of 1 is added
        // after the loop.
        if (calls.size() == 1) {
            callLog = calls.get(0);
            groupIds.add(encodeCallLogId(callLog));
            mMergedCallLogs.put(encodeCallLogId(callLog), new ArrayList<String>(groupIds));
        }

        for (int i = calls.size() -1; i > 0; i--) {
            LinphoneCallLog currentCallLog = calls.get(i);
            LinphoneCallLog nextCallLog = calls.get(i -1);
            callTime.setTimeInMillis(currentCallLog.getTimestamp());
            next.setTimeInMillis(nextCallLog.getTimestamp());
            boolean isCurrentVideoCall = Utility.isVideoCallLog(mContext, currentCallLog);
            boolean isNextVideoCall = Utility.isVideoCallLog(mContext, nextCallLog);
            CallDirection callDirection = currentCallLog.getDirection();
            // The id of every member joins groupIds until the group closes. The closing entry then
            // becomes the key for the whole group.
            groupIds.add(encodeCallLogId(currentCallLog));
            //Build HashMap
            if (!LinphoneUtils.isSameDay(callTime, next) || (isCurrentVideoCall != isNextVideoCall)) {
                mCallCount.add(String.valueOf(callCount));
                if ((callDirection != CallDirection.Outgoing)
                        && (currentCallLog.getStatus() == CallStatus.Missed
                        || currentCallLog.getStatus() == CallStatus.Aborted
                        || currentCallLog.getStatus() == CallStatus.EarlyAborted
                        || currentCallLog.getStatus() == CallStatus.Declined)) {
                    mMissedCallCount.add(String.valueOf(callCount));
                }
                mMergedCallLogs.put(encodeCallLogId(currentCallLog), new ArrayList<String>(groupIds));
                groupIds.clear();
                callCount = 1;
            } else if (callDirection.equals(nextCallLog.getDirection())) {
                if (callDirection == CallDirection.Outgoing ) {
                    if (!Utility.getSipNumber(currentCallLog.getTo().asStringUriOnly()).equals(
                            Utility.getSipNumber(nextCallLog.getTo().asStringUriOnly()))) {
                        mCallCount.add(String.valueOf(callCount));
                        mMergedCallLogs.put(encodeCallLogId(currentCallLog), new ArrayList<String>(groupIds));
                        groupIds.clear();
                        callCount = 1;

                    } else {
                        // Removing index i leaves calls[0..i-1] in place, so the walk continues
                        // with i-1. For example, logs 4 and 3 to the same callee on the same day
                        // remove log 4 and make callCount 2.
                        calls.remove(i);
                        callCount++;
                    }
                } else {
                    // Non-outgoing logs in the same direction split on a status change, and then
                    // on a different caller number.
                    if (!currentCallLog.getStatus().equals(nextCallLog.getStatus())) {
                        mCallCount.add(String.valueOf(callCount));
                        if ((currentCallLog.getStatus() == CallStatus.Missed
                                || currentCallLog.getStatus() == CallStatus.Aborted
                                || currentCallLog.getStatus() == CallStatus.EarlyAborted
                                || currentCallLog.getStatus() == CallStatus.Declined)) {
                            mMissedCallCount.add(String.valueOf(callCount));
                        }
                        mMergedCallLogs.put(encodeCallLogId(currentCallLog), new ArrayList<String>(groupIds));
                        groupIds.clear();
                        callCount = 1;

                    } else {
                        if (!Utility.getSipNumber(currentCallLog.getFrom().asStringUriOnly()).equals(
                                Utility.getSipNumber(nextCallLog.getFrom().asStringUriOnly()))) {
                            mCallCount.add(String.valueOf(callCount));
                            if ((currentCallLog.getStatus() == CallStatus.Missed
                                    || currentCallLog.getStatus() == CallStatus.Aborted
                                    || currentCallLog.getStatus() == CallStatus.EarlyAborted
                                    || currentCallLog.getStatus() == CallStatus.Declined)) {
                                mMissedCallCount.add(String.valueOf(callCount));
                            }
                            mMergedCallLogs.put(encodeCallLogId(currentCallLog), new ArrayList<String>(groupIds));
                            groupIds.clear();
                            callCount = 1;

                        } else {
                            calls.remove(i);
                            callCount++;
                        }
                    }
                }
            } else {
                mCallCount.add(String.valueOf(callCount));
                if ((callDirection != CallDirection.Outgoing)
                        && (currentCallLog.getStatus() == CallStatus.Missed
                        || currentCallLog.getStatus() == CallStatus.Aborted
                        || currentCallLog.getStatus() == CallStatus.EarlyAborted
                        || currentCallLog.getStatus() == CallStatus.Declined)) {
                    mMissedCallCount.add(String.valueOf(callCount));
                }
                mMergedCallLogs.put(encodeCallLogId(currentCallLog), new ArrayList<String>(groupIds));
                groupIds.clear();
                callCount = 1;
            }
            // At the last step, the log at index 0 joins the open group and becomes the key of the
            // final group, whether it merged with index 1 or stands alone.
            if (i == 1) {
                groupIds.add(encodeCallLogId(nextCallLog));
                mMergedCallLogs.put(encodeCallLogId(nextCallLog), new ArrayList<String>(groupIds));
                groupIds.clear();
            }
        }

        // The size of the final group, whose row is calls[0], is appended last, so mCallCount ends
        // with the first row's count.
        mCallCount.add(String.valueOf(callCount));
        if ((calls.get(0).getDirection() != CallDirection.Outgoing)
                && (calls.get(0).getStatus() == CallStatus.Missed
                || calls.get(0).getStatus() == CallStatus.Aborted
                || calls.get(0).getStatus() == CallStatus.EarlyAborted
                || calls.get(0).getStatus() == CallStatus.Declined)) {
            mMissedCallCount.add(String.valueOf(callCount));
        }

        // If missed call history, need to use missed call array
        if (mListStatus == LIST_SHOW_MISSED) {
            // Keeps only incoming rows with a missed status, in row order. The missed counts were
            // gathered for the same rows, so mMissedCallCount lines up with this list, mirrored.
            List<LinphoneCallLog> missedCalls = new ArrayList<LinphoneCallLog>();
            Iterator<LinphoneCallLog> iter = calls.iterator();
            while (iter.hasNext()) {
                LinphoneCallLog cur = iter.next();
                try {
                    if (cur.getDirection() != CallDirection.Outgoing) {
                        if ((cur.getStatus() == CallStatus.Missed
                                || cur.getStatus() == CallStatus.Aborted
                                || cur.getStatus() == CallStatus.EarlyAborted
                                || cur.getStatus() == CallStatus.Declined)) {
                            missedCalls.add(cur);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return missedCalls;
        } else {
            return calls;
        }
    }

    /**
     * Ids come from LinphoneUtils.encodeCallLogId. getSelectedCallLogItems decodes them as Base64
     * and takes the part before the first dash as the timestamp.
     */
    private String encodeCallLogId(LinphoneCallLog log) {
        return LinphoneUtils.encodeCallLogId(log);
    }

    /**
     * Returns the on-screen child when the position is visible. Otherwise it returns a fresh view
     * from the adapter that is not attached to the list.
     */
    public View getViewByPosition(int pos, ListView listView) {
        int firstListItemPosition = listView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Opens the detail activity with the row's SIP URI and the ids of every log merged into that
     * row. A URI that cannot be parsed is only logged, and nothing opens.
     */
    public void displayCallLogDetail(String sipUri, LinphoneCallLog log) {
        LinphoneAddress lAddress;
        try {
            lAddress = LinphoneCoreFactory.instance().createLinphoneAddress(sipUri);
        } catch (LinphoneCoreException e) {
            Log.e("abUCLog", "Cannot display history details " + e);
            return;
        }

        Intent i = new Intent(getActivity(), CallLogDetailActivity.class);
        Bundle extras = new Bundle();
        extras.putString(CallLogDetailActivity.EXTRA_SIP_URI, lAddress.asString());
        // The id list is looked up in mMergedCallLogs by the clicked row's id, so it matches the
        // rows only while mLogs and the map come from the same mergeCall.
        extras.putStringArrayList(CallLogDetailActivity.EXTRA_CALL_IDS, mMergedCallLogs.get(encodeCallLogId(log)));
        i.putExtras(extras);
        getActivity().startActivity(i);
    }

    /**
     * Runs on a worker thread after a download. A missing file reports failure instead of sending.
     */
    private void shareAudioRecordFile() {
        File recordFile = new File(mContext.getFilesDir() + "/RecordingFile.wav");
        if (!recordFile.exists()) {
            onShareRecordingFileFailed();
            return;
        }

        // The file is exposed through a FileProvider content URI, and the intent grants the chosen
        // app read permission on it.
        Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.acer.abuc.fileprovider", recordFile);

        String title = StrUtils.fromResource(getActivity(), R.string.shared_recording_title);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("*/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(sharingIntent, null));
    }

    /**
     * Posts the toast to the UI thread, because it is called from the download callback and from
     * the worker thread.
     */
    private void onShareRecordingFileFailed() {
        String text = StrUtils.fromResource(getActivity(), R.string.shared_recording_file_failed);
        Runnable runnable = () -> {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        };

        getActivity().runOnUiThread(runnable);
    }

    /**
     * Shows the empty-state hint in place of the list when the current tab's source is empty, and
     * disables the edit icon then. isRefreshing selects the refresh text; the shown calls pass
     * false.
     */
    private void showText(boolean isRefreshing) {
        if(mListStatus == LIST_SHOW_RECORDING) {
            if(mRecordData.size() == 0) {
                mEditBtn.setEnabled(false);
                mCallLogList.setVisibility(View.GONE);
                mHintTextView.setVisibility(View.VISIBLE);
                if (isRefreshing) {
                    mHintTextView.setText(R.string.refresh_call);
                } else {
                    mHintTextView.setText(R.string.call_recording_no_history);
                }
            } else {
                mEditBtn.setEnabled(true);
                mCallLogList.setVisibility(View.VISIBLE);
                mHintTextView.setVisibility(View.GONE);
            }
        } else if (mListStatus == LIST_SHOW_MESSAGE) {
            if (mMsgs.size() == 0) {
                mEditBtn.setEnabled(false);
                mCallLogList.setVisibility(View.GONE);
                mHintTextView.setVisibility(View.VISIBLE);
                mHintTextView.setText(R.string.text_no_notification_msg);
            } else {
                mEditBtn.setEnabled(true);
                mCallLogList.setVisibility(View.VISIBLE);
                mHintTextView.setVisibility(View.GONE);
            }
        } else {
            if(mLogs.size() == 0) {
                mEditBtn.setEnabled(false);
                mCallLogList.setVisibility(View.GONE);
                mHintTextView.setVisibility(View.VISIBLE);
                if (isRefreshing) {
                    mHintTextView.setText(R.string.refresh_call);
                } else {
                    if (mListStatus == LIST_SHOW_ALL) {
                        mHintTextView.setText(R.string.recentCalls_empty);
                    } else if (mListStatus == LIST_SHOW_MISSED) {
                        mHintTextView.setText(R.string.no_missed_call_history);
                    }
                }
            } else {
                mEditBtn.setEnabled(true);
                mCallLogList.setVisibility(View.VISIBLE);
                mHintTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the selection and leaves edit mode. Callers that delete must read mDeleteIndexes
     * before calling it.
     */
    public void resetEditMode(){
        mDeleteIndexes.clear();
        isEditMode = false;
        setEditMode(isEditMode);
    }

    /**
     * Redraws the rows so the call-button icons and enabled state re-read the main activity's
     * transfer and add-call modes and the number of calls.
     */
    public void resetCallState(){
        if (mCallLogAdapter != null) {
            mCallLogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Id of the recording pressed last. The completion listener uses it to mark that record
     * playable again.
     */
    private int mPlayRecordId;
    /**
     * One player at a time; null means nothing is loaded, and releaseMediaPlayer sets it back to
     * null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Marks every record with this id as downloaded, then starts playback of the freshly
     * downloaded file.
     */
    private void updateRecordingBtnStatus(int recordingId) {
        for (int i = 0; i < mRecordData.size(); i++) {
            if (mRecordData.get(i).recordId == recordingId) {
                mRecordData.get(i).mStatus = RecordData.RECORDING_STATUS_DOWNLOAD_SUCCESS;
            }
        }
        playRecordingData(recordingId);
        mCallLogAdapter.notifyDataSetChanged();
    }

    /**
     * Builds "dialnum_id" for the saved file name, or just the id when no record has that id.
     */
    private String getRecordingInfoById(int recordingId) {
        StringBuilder recordInfoBuilder = new StringBuilder();
        for (RecordData data : mRecordData) {
            if (data.recordId == recordingId) {
                recordInfoBuilder.append(data.dialnum).append("_");
                break;
            }
        }
        recordInfoBuilder.append(recordingId);
        return recordInfoBuilder.toString();
    }

    /**
     * Does nothing without the cached file. If a player already exists, it resumes the first
     * paused record or does nothing. Otherwise it creates, prepares and starts a new player for
     * the file.
     */
    private void playRecordingData(int recordingId) {
        File recordFile = new File(mContext.getFilesDir() + "/RecordingFile.wav");
        if (recordFile.exists()) {
            Uri uri = Uri.parse(recordFile.getPath());
            if (mMediaPlayer != null) {
                for (int i = 0; i < mRecordData.size(); i++) {
                    if (mRecordData.get(i).mStatus == RecordData.RECORDING_STATUS_PAUSE) {
                        mRecordData.get(i).mStatus = RecordData.RECORDING_STATUS_PLAYING;
                        mMediaPlayer.start();
                        return;
                    }
                }
                return;
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // On a playback error the file is moved to the download folder under a name with the
            // record's dialnum and id, and a codec dialog is shown. Returning false makes
            // MediaPlayer call the completion listener, which marks the record downloaded and
            // releases the player.
            mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Logger.e(TAG, "playRecording error, what: " + what);
                AlertDialogManager.UNSUPPORTED_GSM_CODEC.build(getActivity()).show();
                String fileName = "/ExampleApp_" + getRecordingInfoById(recordingId) + "_RecordingFile.wav";
                String destPath = Utility.DOWNLOAD_ABS_PATH + fileName;
                Utility.moveFile(recordFile.getAbsolutePath(), destPath);
                mMediaPlayer.reset();
                return false;
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    for (RecordData data : mRecordData) {
                        if (data.recordId == mPlayRecordId) {
                            data.mStatus = RecordData.RECORDING_STATUS_DOWNLOAD_SUCCESS;
                        }
                    }
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    mCallLogAdapter.notifyDataSetChanged();
                }
            });

            // prepare() loads the file synchronously before start() below.
            try {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(mContext, uri);
                mMediaPlayer.prepare();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            // Only a record marked downloaded moves to playing, so a record that was reset in
            // between keeps its status.
            for (int i = 0; i < mRecordData.size(); i++) {
                if (mRecordData.get(i).recordId == recordingId) {
                    if (mRecordData.get(i).mStatus == RecordData.RECORDING_STATUS_DOWNLOAD_SUCCESS) {
                        mRecordData.get(i).mStatus = RecordData.RECORDING_STATUS_PLAYING;
                    }
                }
            }
            mCallLogAdapter.notifyDataSetChanged();
            mMediaPlayer.start();
        }
    }

    /**
     * Pauses only a playing player. Every record with this id is then marked paused, so the next
     * press resumes it.
     */
    private void pausePlayRecordingData(int recordingId) {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            for (int i = 0; i < mRecordData.size(); i++) {
                if (mRecordData.get(i).recordId == recordingId) {
                    mRecordData.get(i).mStatus = RecordData.RECORDING_STATUS_PAUSE;
                }
            }
        }
    }

    /**
     * Also resets every recording row to not downloaded, so a later press downloads again, and
     * hides the progress bar. Called on tab clicks, on share and in onPause.
     */
    public void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        for (int i = 0; i < mRecordData.size(); i++) {
            mRecordData.get(i).mStatus = RecordData.RECORDING_STATUS_NORMAL;
        }
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Tab layout: when recordings are supported, the message tab shows only if messages are.
     * Without recordings, the recording tab is hidden, and the message tab gets the right-edge
     * segment background, or the missed tab does when messages are off too.
     */
    private void checkSupportFeature() {
        boolean isSupportRecording = Utility.isSupportRecordingFeature(mContext);
        boolean isSupportMsg = Utility.isSupportCustomizedMsgFeature(mContext);

        if (isSupportRecording) {
            mMsgBtn.setVisibility(isSupportMsg ? View.VISIBLE : View.GONE);
        } else {
            if (isSupportMsg) {
                mMsgBtn.setBackgroundResource(R.drawable.abuc_segctrl_right);
                mMsgBtn.setVisibility(View.VISIBLE);
            } else {
                mMissedButton.setBackgroundResource(R.drawable.abuc_segctrl_right);
                mMsgBtn.setVisibility(View.GONE);
            }
            mRecordingButton.setVisibility(View.GONE);
        }
    }

    /**
     * The repository loads asynchronously and hands back LiveData, observed with the activity as
     * lifecycle owner. A null list keeps the previous messages, and only the message tab is
     * redrawn on a change.
     */
    private void getNotificationMsgs() {
        new NotificationMsgRepositoryImpl(mContext).getAllMsgs(new NotificationMsgRepository.LoadNotificationMsgCallback() {
            @Override
            public void onMsgLoaded(LiveData<List<NotificationMsg>> liveData) {
                if (getActivity() != null) {
                    liveData.observe((LifecycleOwner) getActivity(), new Observer<List<NotificationMsg>>() {
                        @Override
                        public void onChanged(@Nullable List<NotificationMsg> msgs) {
                            if (msgs != null) {
                                mMsgs = msgs;
                            }
                            if (mListStatus == LIST_SHOW_MESSAGE) {
                                refresh();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The host activity is expected to be LinphoneMainActivity, which provides the progress dialog
     * and the cloud sync used by the delete paths.
     */
    private LinphoneMainActivity getParentActivity() {
        return (LinphoneMainActivity) getActivity();
    }

    /**
     * Turns selected row positions into the stored logs to delete on the server. On the missed
     * tab, successful calls are filtered out of mLogs before picking. Each picked row expands
     * through mMergedCallLogs to all its group's ids, and each id is matched by timestamp against
     * CallLogManager's stored logs. Ids without a match add nothing.
     */
    private Lst<LinphoneCallLog> getSelectedCallLogItems(ArrayList<Integer> selectedIndexes) {
        Lst<LinphoneCallLog> selectedLogs = Lst.empty();

        Lst<String> callIds = Lst.empty();
        boolean isMissedCallsTab = mListStatus == LIST_SHOW_MISSED;
        Lst<LinphoneCallLog> tabLogs = Lst.of(mLogs).filter(callLog -> {
            if (!isMissedCallsTab) return true;
            return callLog.getStatus() != CallStatus.Success;
        }).picks(selectedIndexes);
        for (LinphoneCallLog picked : tabLogs) {
            ArrayList<String> mergedIds = mMergedCallLogs.get(encodeCallLogId(picked));
            if (mergedIds != null) callIds.addAll(mergedIds);
        }

        if (callIds.isEmpty()) return selectedLogs;

        Lst<LinphoneCallLog> logs = CallLogManager.INSTANCE.getStoredLinphoneCallLogs();
        for (String callId : callIds) {
            // Each id is decoded from Base64 and split on dashes. The first part is compared with
            // each stored log's timestamp written as a decimal string.
            String[] split = Utility.decodeBase64(callId).split("-");
            if (split.length == 0) {
                Logger.e(TAG, "getSelectedCallLogItems(), error: get merged call log error.");
                break;
            }
            String selectCallId = split[0];
            for (LinphoneCallLog log : logs) {
                if (String.valueOf(log.getTimestamp()).equals(selectCallId)) {
                    selectedLogs.add(log);
                    break;
                }
            }
        }
        return selectedLogs;
    }

    /**
     * Runs after a successful server delete. Without sync it only hides the progress dialog. With
     * sync the local copies are removed; delete-all then resets edit mode and refreshes, while a
     * partial delete calls syncCloudCallLogs on the parent.
     */
    private void removeLocalLinphoneCallLogs(ArrayList<Integer> selectedIndexes) {
        if (!CallLogManager.INSTANCE.isSupportSyncCallLog(getActivity())) {
            getParentActivity().showProgressDialog(false);
            return;
        }

        // An empty selection means delete-all, except on the missed tab, where it means all missed
        // calls.
        boolean isDeleteAll = selectedIndexes.size() == 0;
        boolean isMissedCallsTab = mListStatus == LIST_SHOW_MISSED;
        if (isMissedCallsTab) isDeleteAll = false;
        Logger.i(TAG, "removeLocalLinphoneCallLogs, isDeleteAll: " + isDeleteAll + " , Selected Indexes: " + selectedIndexes);

        if (isDeleteAll) {
            boolean result = CallLogManager.INSTANCE.removeAllLinphoneCallLogs(getParentActivity());
            Logger.i(TAG, "Remove Local LinphoneCallLogs, Result: " + result);
            getActivity().runOnUiThread(() -> {
                resetEditMode();
                setEditMode(isEditMode);
                refresh();
            });
            getParentActivity().showProgressDialog(false);
        } else {
            boolean result = CallLogManager.INSTANCE.removeAllLinphoneCallLogs(getParentActivity());
            Logger.i(TAG, "Remove Local LinphoneCallLogs, Result: " + result);
            getParentActivity().syncCloudCallLogs();
        }
    }

    /**
     * With sync, deletes on the server first: delete-all on the all tab, the stored missed logs
     * for an empty missed-tab selection, otherwise the selected rows expanded by
     * getSelectedCallLogItems. The callback runs only when the request succeeds with HTTP 200. On
     * failure, edit mode is reset, the list is refreshed and the progress dialog is hidden.
     */
    private void deleteCallLogs(ArrayList<Integer> selectedIndexes, OnDeleteCallLogCallBack callLogCallBack) {
        // Without cloud sync the callback runs at once, and receives mDeleteIndexes rather than
        // selectedIndexes.
        if (!CallLogManager.INSTANCE.isSupportSyncCallLog(getActivity())) {
            callLogCallBack.onResult(mDeleteIndexes);
            return;
        }

        boolean isDeleteAll = selectedIndexes.size() == 0;
        boolean isMissedCallsTab = mListStatus == LIST_SHOW_MISSED;
        if (isMissedCallsTab) isDeleteAll = false;
        Logger.i(TAG, "deleteCallLogs, isDeleteAll: " + isDeleteAll + " , Selected Indexes: " + selectedIndexes);
        getParentActivity().showProgressDialog(true);

        if (isDeleteAll) {
            CallLogManager.INSTANCE.fetchDeleteAllCallLog(getActivity(),
                    (isSuccess, httpStatusCode, message, response) -> {
                        Logger.i(TAG, "[APIs][call-log-delete-all] Success: " + isSuccess + " , message: " + message + " , data: " + response);
                        // Both the request's own success flag and HTTP 200 are required; a 200
                        // with a failure flag still counts as a failure.
                        boolean isSuccessful = httpStatusCode == HttpURLConnection.HTTP_OK;
                        if (callLogCallBack != null && isSuccess && isSuccessful) {
                            callLogCallBack.onResult(selectedIndexes);
                        } else {
                            getActivity().runOnUiThread(() -> {
                                resetEditMode();
                                setEditMode(isEditMode);
                                refresh();
                            });
                            getParentActivity().showProgressDialog(false);
                        }
                        return Unit.INSTANCE;
                    });
        } else {
            ArrayList<LinphoneCallLog> deletedLogs = selectedIndexes.size() == 0 && isMissedCallsTab
                    ? CallLogManager.INSTANCE.getStoredMissedCallLogs() : getSelectedCallLogItems(selectedIndexes);
            CallLogManager.INSTANCE.fetchDeleteCallLog(getActivity(), deletedLogs,
                    (isSuccess, httpStatusCode, message, response) -> {
                        Logger.i(TAG, "[APIs][call-log-delete-by-start-time] Success: " + isSuccess + " , message: " + message + " , data: " + response);
                        boolean isSuccessful = httpStatusCode == HttpURLConnection.HTTP_OK;
                        if (callLogCallBack != null && isSuccess && isSuccessful) {
                            callLogCallBack.onResult(selectedIndexes);
                        } else {
                            getActivity().runOnUiThread(() -> {
                                resetEditMode();
                                setEditMode(isEditMode);
                                refresh();
                            });
                            getParentActivity().showProgressDialog(false);
                        }
                        return Unit.INSTANCE;
                    });
        }
    }
}

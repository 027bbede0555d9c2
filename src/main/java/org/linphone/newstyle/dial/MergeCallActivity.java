/*
 * The participant list is a plain array copied from the core on each resume and on every
 * call-state change, and the BaseAdapter reads that array directly. Listening runs between
 * onResume and onPause, and refresh finishes the activity as soon as the core is gone or no longer
 * reports a conference.
 */
package org.linphone.newstyle.dial;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.newstyle.BaseActivity;

/**
 * The conference's participants, opened from the in-call screen while a conference runs. Each row
 * hangs up its participant; the screen closes when the conference is over.
 */
public class MergeCallActivity extends BaseActivity {
    /**
     * Starts empty so the adapter shows zero rows before the first refresh.
     */
    private LinphoneCall[] mCalls = new LinphoneCall[0];
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_call);
        setTitle(R.string.in_call_conference);
        ListView list = findViewById(R.id.merge_call_list);
        applyStatusBarMargin(list);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mCalls.length;
            }

            @Override
            public Object getItem(int position) {
                return mCalls[position];
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, so ids shift when a participant leaves.
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled row is reused; only a new one is inflated.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.merge_call_item, parent, false);
                }
                // Captured by the hangup listener, which is set again on every bind, so a recycled
                // row always hangs up the call it currently shows.
                LinphoneCall call = mCalls[position];
                ((TextView) view.findViewById(R.id.merge_call_name))
                        .setText(InCallActivity.getNameOfCall(MergeCallActivity.this, call, false));
                view.findViewById(R.id.merge_call_hangup).setOnClickListener(
                        v -> LinphoneManager.ifCorePresent(core -> core.terminateCall(call)));
                return view;
            }
        };
        list.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinphoneManager.ifCorePresent(core -> core.addListener(mListener));
        refresh();
    }

    @Override
    protected void onPause() {
        LinphoneManager.ifCorePresent(core -> core.removeListener(mListener));
        super.onPause();
    }

    private void refresh() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null || !lc.isInConference()) {
            finish();
            return;
        }
        // The whole array is replaced before notifying, so the adapter never sees a partly updated
        // list.
        mCalls = lc.getCalls();
        mAdapter.notifyDataSetChanged();
    }

    private final LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            // Every state change of any call reloads the list, not just changes of conference
            // participants.
            refresh();
        }
    };
}

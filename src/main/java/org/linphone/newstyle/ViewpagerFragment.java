/*
 * Hosts the app's four main screens (contacts, call log, dialpad, my-info settings) behind a
 * TabLayout. Selecting a tab runs switchTab, which creates the tab's child fragment on first use,
 * caches it, sets up the action bar for it and swaps it into container_frame. mLastPagerIndex and
 * mDialString hold a requested tab or number until the tabs exist, so setCurrentItem and setDial
 * can be called before the view is built. The call-log tab shows a missed-call badge read from
 * SharedPreferences. A content observer posts to mHandler, which runs updateMsgUnRead, and the
 * observer is unregistered in onPause.
 */
package org.linphone.newstyle;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.R;
import org.linphone.newstyle.calllog.CallLogFragment;
import org.linphone.newstyle.contact.AllContactsFragment;
import org.linphone.newstyle.dial.DialpadFragment;
import org.linphone.newstyle.settings.SettingsNestedFragment;
import org.linphone.newstyle.util.Logger;

public class ViewpagerFragment extends Fragment {
    private static final String TAG = ViewpagerFragment.class.getSimpleName();
    /**
     * Message code sent by UnreadContentObserver and handled by mHandler.
     */
    private static final int MSG_UNREAD_COUNT_CHANGE = 0x0064;

    private TabLayout mTabLayout;
    private UnreadContentObserver mUnreadContentObserver;
    /**
     * Tab to select when the view is (re)created; switchTab also updates it so a rebuilt view
     * returns to the last tab.
     */
    private int mLastPagerIndex = 0;
    private Fragment[] mFragmentList;
    private Fragment mCurrFragment;
    private ActionBar mActionBar;
    private View mTitleView;
    /**
     * A number waiting for the dialpad; switchTab hands it over once and then clears it.
     */
    private String mDialString = "";

    /**
     * Bound to the looper of the thread that creates the fragment, so observer changes are handled
     * there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UNREAD_COUNT_CHANGE:
                    updateMsgUnRead();
                    break;
                default:
                    break;
            }
        }
    };

    private TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener(){

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int pos = tab.getPosition();
            switchTab(pos);
        }

        // Leaving the dialpad clears it, so returning to it starts with an empty entry unless a
        // new number was queued with setDial.
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            int pos = tab.getPosition();
            if(mFragmentList[pos] != null && mFragmentList[pos].getClass().equals(DialpadFragment.class)){
                ((DialpadFragment) mFragmentList[pos]).reset();
            }
        }

        // Reselection also switches, because the first added tab is selected before the listener
        // is attached; selecting index 0 in onCreateView then arrives here and is what first shows
        // that tab.
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            int pos = tab.getPosition();
            switchTab(pos);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container,false);

        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mTitleView = inflater.inflate(R.layout.actionbar_normal, null);
        // A new array on every view creation, so after refresh() the child fragments are created
        // again instead of reused.
        mFragmentList = new Fragment[4];

        mTabLayout = view.findViewById(R.id.tabs);
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.abuc_icon_contacts));
        View unreadIconView = LayoutInflater.from(getActivity()).inflate(R.layout.unread_icon,null);
        // Tab 1 gets a custom view so it can show the missed-call count set by updateMissCall.
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(unreadIconView).setIcon(R.drawable.abuc_icon_call_logs));
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.abuc_icon_dialer));
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.abuc_icon_my_info));
        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
        mTabLayout.getTabAt(mLastPagerIndex).select();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUnreadContentObserver = new UnreadContentObserver(mHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateMissCall();
    }

    @Override
    public void onPause(){
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mUnreadContentObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the visible child; mCurrFragment is set only once switchTab has run.
        getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }

    public int getCurrentItem() {
        return mTabLayout.getSelectedTabPosition();
    }

    /**
     * If the tabs are not built yet, or the index is out of range, the index is stored and applied
     * by onCreateView.
     */
    public void setCurrentItem(int index) {
        if(mTabLayout != null && mTabLayout.getTabCount() > index){
            mTabLayout.getTabAt(index).select();
        }else{
            mLastPagerIndex = index;
        }
    }

    public Fragment getCurrentFragment() {
        return mCurrFragment;
    }

    public void updateMsgUnRead() {
        if(mTabLayout == null || mTabLayout.getChildCount() == 0){
            return;
        }
    }

    public void updateMissCall(){
        if(mTabLayout == null || mTabLayout.getChildCount() == 0){
            return;
        }

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
        int unreadMissedCount = sharedPreferences.getInt("unread_missedcall_count",0);
        // Clamps the badge text: 150 gives "99+", 0 or a negative count clears it, and 5 gives
        // "5".
        if(unreadMissedCount >= 100){
            mTabLayout.getTabAt(1).setText("99+");
        }else if(unreadMissedCount <= 0){
            mTabLayout.getTabAt(1).setText("");
        }else{
            mTabLayout.getTabAt(1).setText(String.valueOf(unreadMissedCount));
        }
    }

    public void setDial(String data){
        mDialString = data;
        // Tab 2 is the dialpad; the stored string reaches it in switchTab.
        if(mTabLayout != null && mTabLayout.getTabCount() > 2){
            mTabLayout.getTabAt(2).select();
        }else{
            mLastPagerIndex = 2;
        }
    }

    private void switchTab(int pos){
        // Children are created lazily and kept in mFragmentList, so switching back reuses the same
        // instance. The settings child is told through NESTED_KEY to open its account page.
        if(mFragmentList[pos] == null) {
            switch (pos) {
                case 0:
                    mFragmentList[0] = new AllContactsFragment();
                    break;
                case 1:
                    mFragmentList[1] = new CallLogFragment();
                    break;
                case 2:
                    mFragmentList[2] = new DialpadFragment();
                    break;
                case 3:
                    mFragmentList[3] = new SettingsNestedFragment();
                    Bundle b = new Bundle();
                    b.putInt("NESTED_KEY", SettingsNestedFragment.PREF_ACCOUNT);
                    mFragmentList[3].setArguments(b);
                    break;
            }
        }

        mCurrFragment = mFragmentList[pos];
        mLastPagerIndex = pos;
        // Default elevation for every tab; the dialpad branch lowers it to 0.
        mActionBar.setElevation(1);
        if(mCurrFragment.getClass().equals(AllContactsFragment.class)){
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(((AllContactsFragment) mCurrFragment).getActionCustomView());
        }else if(mCurrFragment.getClass().equals(CallLogFragment.class)){
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(((CallLogFragment) mCurrFragment).getActionCustomView());
            ((CallLogFragment) mCurrFragment).resetEditMode();
            // Opening the call log clears the missed-call notification and the core's missed
            // count, then redraws the badge from the stored preference.
            LinphoneService.instance().clearMissedNotification();
            if (LinphoneManager.getLc() != null) {
                LinphoneManager.getLc().resetMissedCallsCount();
            }
            updateMissCall();
        }else if(mCurrFragment.getClass().equals(DialpadFragment.class)){
            mActionBar.setDisplayShowCustomEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setTitle("");
            mActionBar.setElevation(0);
            ((DialpadFragment) mCurrFragment).setCallButtonState();
            if(!TextUtils.isEmpty(mDialString)) {
                ((DialpadFragment) mCurrFragment).setDial(mDialString);
                mDialString = "";
            }
        }else if(mCurrFragment.getClass().equals(SettingsNestedFragment.class)){
            mActionBar.setDisplayShowCustomEnabled(true);
            ((TextView) mTitleView.findViewById(R.id.title)).setText(R.string.pref_my_info_title);
            mActionBar.setCustomView(mTitleView);
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Tagging by position lets the child be found by tab index; commitAllowingStateLoss lets a
        // switch happen after state is saved, and executePendingTransactions makes the new child
        // attached before this method returns.
        ft.replace(R.id.container_frame, mCurrFragment, String.valueOf(pos));
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Detaching and reattaching this fragment rebuilds its view through onCreateView, which
     * re-creates the tabs and reselects mLastPagerIndex. Reordering is turned off on API 26+,
     * where the setting exists, so the detach and attach run in order. Failures are only logged.
     */
    public void refresh() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ft.setReorderingAllowed(false);
            }
            ft.detach(this).attach(this).commit();
        } catch (Exception e) {
            Logger.e(TAG, "refresh fail: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Turns content-change callbacks into MSG_UNREAD_COUNT_CHANGE messages on mHandler, so the
     * unread update runs on the handler's thread.
     */
    class UnreadContentObserver extends ContentObserver {

        public UnreadContentObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Message msg = new Message();
            msg.what = MSG_UNREAD_COUNT_CHANGE;
            mHandler.sendMessage(msg);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
    }
}

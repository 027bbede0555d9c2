/*
 * Shows one contact taken from the "Contact" argument: picture, name, organization, favorite star,
 * and one row per number with call and video-call buttons. onResume reloads the contact, reads the
 * current registration state, subscribes to LinphoneCore events and connectivity broadcasts, and
 * rebuilds the rows. onPause removes both subscriptions. Registration and network changes go
 * through refreshUI, which enables every row's buttons only when the network is up, registration
 * is Ok or Cleared, and fewer than two calls exist. The star writes to company or personal
 * favorite storage, and the call buttons transfer, add or place a call depending on
 * LinphoneMainActivity's mode.
 */
package org.linphone.newstyle.contact;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.linphone.ContactsManager;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneNumberOrAddress;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.LogEvents;
import org.linphone.R;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.database.FavoriteCompanyContactsStorage;
import org.linphone.newstyle.database.FavoriteContactsStorage;
import org.linphone.newstyle.util.ContactDataAlert;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;
import org.linphone.newstyle.widget.CustomizedMsgDialog;

public class ContactsDetailFragment extends Fragment implements
        View.OnClickListener, View.OnLongClickListener {

    public final static String TAG = "[ContactsDetailFragment]";

    private View mView;
    private ImageView mContactPicture;
    private TextView mContactName;
    private TextView mOrganization;
    private ImageView mStar;
    private LinearLayout mPhoneLayout;
    private LayoutInflater mInflater;
    private Context mContext;
    private IntentFilter mFilter;
    /**
     * NetworkReceiver and onResume write this flag, and refreshUI reads it to decide whether any
     * call button may be enabled.
     */
    private boolean mIsNetworkConnected = false;
    private NetworkReceiver mNetworkReceiver = new NetworkReceiver();
    private String mCallId;
    private LinphoneContact mContact;
    /**
     * This holds the latest registration state. It starts as RegistrationFailed in onCreateView,
     * so buttons count as unavailable until onResume or a callback supplies the real state.
     */
    private LinphoneCore.RegistrationState mRegisterStatus;
    /**
     * Only registrationState does work here: it stores the new state and recomputes button
     * enablement. callState and notifyReceived ignore their events.
     */
    private LinphoneCoreListenerBase mLinphoneCoreListenerBase = new LinphoneCoreListenerBase() {

        @Override
        public void callState(LinphoneCore lc, LinphoneCall call,
                LinphoneCall.State state, String message) {
        }

        @Override
        public void registrationState(LinphoneCore lc,
                LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state,
                String smessage) {
            mRegisterStatus = state;
            refreshUI();
        }

        @Override
        public void notifyReceived(LinphoneCore lc, LinphoneEvent ev,
                String eventName, LinphoneContent content) {
            return;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mInflater = inflater;
        mView = inflater.inflate(R.layout.fragment_contact_detail, container,
                false);
        // The container passes the contact as the "Contact" serializable. refresh reloads its data
        // before the first display.
        if (getArguments() != null) {
            mContact = (LinphoneContact) getArguments().getSerializable(
                    "Contact");
            mContact.refresh();
        }
        setHasOptionsMenu(true);
        mContactPicture = mView.findViewById(R.id.contact_picture);
        mContactName = mView.findViewById(R.id.contact_name);
        mOrganization = mView
                .findViewById(R.id.contactOrganization);
        mStar = mView.findViewById(R.id.star);
        mStar.setOnClickListener(this);
        mPhoneLayout = mView.findViewById(R.id.contact);
        mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkReceiver = new NetworkReceiver();
        // This is a placeholder. onResume replaces it with the default account's actual state.
        mRegisterStatus = LinphoneCore.RegistrationState.RegistrationFailed;
        return mView;
    }

    /**
     * @param activity
     *            that hosts the fragment
     * 
     * @deprecated Deprecated in Java
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Older platform versions call only this Activity overload, so the context is taken here.
        // Newer versions use the Context overload below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Deprecated in API level 23.
            if (activity != null) {
                mContext = activity;
            }
        }
    }

    /**
     * 
     * @param context
     *            that hosts the fragment
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For a personal contact the edit dialog opens. For a company contact an event is logged
        // and the customized message dialog opens instead, matching the icon chosen in
        // onCreateOptionsMenu.
        if (item.getItemId() == R.id.action_editContact) {
            if (!mContact.isCompanyContacts()) {
                ContactDataAlert.showEditContactDataDialog(getActivity(),
                        mContact, null, false);
            } else {
                LogEvents.logEvent(mContext,
                        LogEvents.EVENT_SEND_POST_CONTACT,
                        LogEvents.KEY_NULL, -1);
                CustomizedMsgDialog msgDialog = new CustomizedMsgDialog(
                        mContext, mContact);
                msgDialog.show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This toggles the whole number container only. refreshUI sets the state of each button
     * separately.
     */
    private void enableCallButton(boolean enable) {
        Logger.i(TAG, "enableCallButton, enable = " + enable);
        if (mPhoneLayout != null) {
            mPhoneLayout.setEnabled(enable);
        }
    }

    private void disableCallButton() {
        if (mPhoneLayout != null) {
            Logger.i(TAG, "enableCallButton, disable ");
            mPhoneLayout.setEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_detail_menu, menu);
        MenuItem editItem = menu.findItem(R.id.action_editContact);
        // Personal contacts always get the edit action. Company contacts get a send-message
        // action, visible only when that feature is supported.
        if (!mContact.isCompanyContacts()) {
            editItem.setVisible(true);
            editItem.setIcon(R.drawable.abuc_icon_contact_edit);
        } else {
            editItem.setVisible(Utility.isSupportCustomizedMsgFeature(mContext));
            editItem.setIcon(R.drawable.abuc_icon_send_msg);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void displayContact() {
        int defaultPic = R.drawable.icon_contact_personal_profile_image;
        if (mContact.isCompanyContacts()) {
            defaultPic = R.drawable.icon_contact_company_profile_image;
        }
        if (mContact.hasPhoto()) {
            LinphoneUtils.setImagePictureFromUri(getActivity(),
                    mContactPicture, mContact.getPhotoUri(),
                    mContact.getThumbnailUri(), defaultPic);
        } else {
            mContactPicture.setImageResource(defaultPic);
        }
        mContactName.setText(mContact.getFullName());
        // Company organization is stored as "name;title". Examples: "Sales;Manager" becomes
        // "Sales/Manager", "Sales" becomes "Sales", and ";Manager" splits into an empty name plus
        // "Manager", giving "Manager".
        if (mContact.isCompanyContacts()) {
            String companyOrganization = mContact.getCompanyOrganization();
            String companyTitle = "";
            if (!TextUtils.isEmpty(companyOrganization)) {
                String[] nameAndTitle = companyOrganization.split(";");
                String name = nameAndTitle[0];
                if (nameAndTitle.length > 1) {
                    companyTitle = nameAndTitle[1];
                }
                if (!TextUtils.isEmpty(name)
                        && !TextUtils.isEmpty(companyTitle)) {
                    companyTitle = name + "/" + companyTitle;
                } else {
                    companyTitle = name + companyTitle;
                }
            }
            mOrganization.setText(companyTitle);
        } else {
            mOrganization.setText(mContact.getOrganization());
        }
        int drawableId = mContact.isStarred() ? R.drawable.icon_newcontact_addfav_highlighted
                : R.drawable.icon_newcontact_addfav_normal;
        mStar.setImageResource(drawableId);
    }

    /*
     * this method just display contact's number according the number's type
     */
    private void displayContactNumber() {
        // Rows are rebuilt on every onResume, so the old rows are cleared first to avoid
        // duplicates.
        mPhoneLayout.removeAllViews();
        // A company contact shows its extension as type 0, then each ';'-separated number as type
        // 2. For example, "123;456" adds two mobile rows.
        if (mContact.isCompanyContacts()) {
            String companyExt = mContact.getCompanyExtension();
            if (!TextUtils.isEmpty(companyExt)) {
                addPhoneView(0, (companyExt));
            }
            String companyNumbers = mContact.getCompanyPhoneNumber();
            if (!TextUtils.isEmpty(companyNumbers)) {
                String[] numbers = companyNumbers.split(";");
                for (String number : numbers) {
                    addPhoneView(2, number);
                }
            }
        } else {
            // A personal contact shows SIP addresses as type 0, company numbers as type 1 and all
            // other numbers as type 2. Entries whose normalized value is empty are skipped.
            for (LinphoneNumberOrAddress noa : mContact.getNumbersOrAddresses()) {
                String number = Utility.getSipNumber(noa.getValue());
                if (!TextUtils.isEmpty(number)) {
                    if (noa.isSIPAddress()) {
                        addPhoneView(0, number);
                    } else if (noa.isCompanyNumber()) {
                        addPhoneView(1, number);
                    } else {
                        addPhoneView(2, number);
                    }
                }
            }
        }
    }

    /**
     * The type code chooses the label: 0 is extension, 1 is work, 2 is mobile. Type and normalized
     * number are stored as tags on both buttons and on the row, so onClick and onLongClick can
     * read them back.
     */
    private void addPhoneView(int type, String number) {
        // format number
        String formattedNumber = Utility.getSipNumber(number);
        View row = mInflater.inflate(R.layout.contact_number_detail, null);
        TextView typeText = row.findViewById(R.id.type);
        switch (type) {
            case 0:
                typeText
                        .setText(getString(R.string.login_page_extension));
                break;
            case 1:
                typeText.setText(getString(R.string.work));
                break;
            case 2:
                typeText.setText(getString(R.string.mobile));
                break;
        }
        TextView numberText = row.findViewById(R.id.number);
        numberText.setText(formattedNumber);

        ImageView call = row.findViewById(R.id.call);
        call.setTag(R.id.type, type);
        call.setTag(R.id.number, formattedNumber);
        call.setOnClickListener(this);

        ImageView videoCall = row
                .findViewById(R.id.video_call_btn);
        videoCall.setTag(R.id.type, type);
        videoCall.setTag(R.id.number, formattedNumber);
        videoCall.setOnClickListener(this);

        // default
        if (!Utility.isSupportVideoFeature(mContext)) {
            call.setVisibility(View.GONE);
            videoCall.setImageResource(R.drawable.abuc_icon_call);
        }

        // if in call status
        if (LinphoneMainActivity.isInstanciated()) {
            if (LinphoneMainActivity.instance().isCallTransfer()) {
                call.setVisibility(View.GONE);
                videoCall
                        .setImageResource(R.drawable.btn_calling_transfer_s);
            } else if (LinphoneMainActivity.instance().isAddCall()) {
                call.setVisibility(View.GONE);
                videoCall
                        .setImageResource(R.drawable.btn_calling_addcall_s);
            } else {
                if (Utility.isSupportVideoFeature(mContext)) {
                    call.setVisibility(View.VISIBLE);
                    videoCall
                            .setImageResource(R.drawable.icon_calling_video_call);
                } else {
                    call.setVisibility(View.GONE);
                    videoCall.setImageResource(R.drawable.abuc_icon_call);
                }
            }
        }
        // The row's tags let onLongClick find the number for the copy popup.
        row.setOnLongClickListener(this);
        row.setTag(R.id.type, type);
        row.setTag(R.id.number, formattedNumber);
        mPhoneLayout.addView(row);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The container is disabled while stopped. onResume enables it again according to whether
        // the service is ready.
        disableCallButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        enableCallButton(LinphoneService.isReady());

        // The core may be gone, so listener registration and the state read are skipped when it is
        // null.
        final LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // Registration callbacks are not received while paused, so the current state is read
            // directly here. Without an account there is no registration.
            LinphoneProxyConfig proxy = lc.getDefaultProxyConfig();
            mRegisterStatus = proxy != null ? proxy.getState() : LinphoneCore.RegistrationState.RegistrationNone;
            lc.addListener(mLinphoneCoreListenerBase);
        }
        // The receiver is registered here and unregistered in onPause, so each resume and pause
        // keeps the pair balanced.
        Compatibility.registerReceiver(getActivity(), mNetworkReceiver, mFilter, Context.RECEIVER_EXPORTED);
        // The connection state is read directly, so the flag is correct before any broadcast
        // arrives.
        mIsNetworkConnected = Utility.isNetworkConnected(getActivity());
        // The contact is reloaded before redrawing, so edits made on another screen appear when
        // this screen comes back.
        mContact.refresh();
        displayContact();
        displayContactNumber();
    }

    @Override
    public void onPause() {
        super.onPause();
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mLinphoneCoreListenerBase);
        }
        if (mNetworkReceiver != null) {
            getActivity().unregisterReceiver(mNetworkReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The star flips the flag, updates the icon, then saves the change. Company favorites are
        // keyed by the string from getDBSaveString, and personal favorites by the Android id. The
        // matching ContactsManager favorites list is then refreshed, so other screens see the
        // change.
        if (id == R.id.star) {
            boolean isStarred = !mContact.isStarred();
            mContact.setStarred(isStarred);
            int drawableId = isStarred ? R.drawable.icon_newcontact_addfav_highlighted
                    : R.drawable.icon_newcontact_addfav_normal;
            mStar.setImageResource(drawableId);
            if (mContact.isCompanyContacts()) {
                String companyContactsContent = FavoriteCompanyContactsStorage
                        .getDBSaveString(mContact);
                if (isStarred) {
                    FavoriteCompanyContactsStorage.getInstance()
                            .insertCompanyFavoriteContacts(
                                    companyContactsContent);
                } else {
                    FavoriteCompanyContactsStorage.getInstance()
                            .deleteCompanyFavoriteContacts(
                                    companyContactsContent);
                }
                ContactsManager.getInstance().refreshCompanyFavorites();
            } else {
                if (isStarred) {
                    FavoriteContactsStorage.getInstance()
                            .insertFavoriteContacts(mContact.getAndroidId());
                } else {
                    FavoriteContactsStorage.getInstance()
                            .deleteFavoriteContacts(mContact.getAndroidId());
                }
                ContactsManager.getInstance().refreshFavorites();
            }
        } else if (id == R.id.call || id == R.id.video_call_btn) {
            LogEvents.logEvent(getActivity(), LogEvents.EVENT_CALL_OUT,
                    LogEvents.KEY_TYPE, LogEvents.VALUE_CLICK_CALL_BUTTON);
            // The number and type come from the tags set in addPhoneView for this button.
            String phoneNumber = (String) v.getTag(R.id.number);
            int type = (int) v.getTag(R.id.type);
            if (type != 0) {
                phoneNumber = "" + phoneNumber;
            }
            // In transfer mode the number goes to doTransfer and no new call is placed.
            if (LinphoneMainActivity.isInstanciated()
                    && LinphoneMainActivity.instance().isCallTransfer()) {
                LinphoneMainActivity.instance().doTransfer(phoneNumber);
                return;
            }
            boolean isAddCall = LinphoneMainActivity.isInstanciated()
                     && LinphoneMainActivity.instance().isAddCall();
            // A video call needs the video button, video support and no add-call mode. For
            // example, pressing the video button during add-call places a voice call.
            boolean isVideoCall = id == R.id.video_call_btn && Utility
                    .isSupportVideoFeature(mContext) && !isAddCall;
            // Every call needs microphone permission, and a video call also needs the camera. If a
            // permission is missing, a permission dialog is shown instead of placing the call.
            if (Utility.hasPermission(mContext, Manifest.permission.RECORD_AUDIO)) {
            if (isVideoCall
                    && !Utility.hasPermission(mContext, Manifest.permission.CAMERA)) {
                if (getActivity() != null)
                    Utility.showPermissionDialog(getActivity(), Manifest.permission.CAMERA);
            } else {
                    // The video preference is set before newOutgoingCall, so the call starts with
                    // or without video as decided above.
                    LinphonePreferences.instance().setInitiateVideoCall(isVideoCall);
                    LinphoneManager.getInstance().newOutgoingCall(phoneNumber,
                            mContact.getFullName());
                }
            } else {
                if (getActivity() != null)
                    Utility.showPermissionDialog(getActivity(), Manifest.permission.RECORD_AUDIO);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The long-pressed view is a row from addPhoneView. Its number view positions the popup,
        // and its tag supplies the number to copy.
        final TextView numberView = v.findViewById(R.id.number);
        final String number = (String) v.getTag(R.id.number);

        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_contacts_popupwindow_menu, null, false);
        final PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // A background drawable is set so that touching outside the popup dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        Button copyButton = contentView
                .findViewById(R.id.contact_action_copy);
        Button editButton = contentView
                .findViewById(R.id.contact_action_edit);
        copyButton.setAllCaps(true);
        editButton.setAllCaps(true);
        // Company contacts cannot be edited, so only the copy action is offered for them.
        if (mContact.isCompanyContacts()) {
            editButton.setVisibility(View.GONE);
        }
        int[] location = Utility.calculatePopWindowPos(getActivity()
                .getApplicationContext(), numberView, contentView);
        // The popup is shown 30 pixels above the position computed for the number view.
        popupWindow.showAtLocation(numberView, Gravity.TOP | Gravity.START,
                location[0], location[1] - 30);
        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyText(number);
                Toast.makeText(getActivity(),
                        getString(R.string.contacts_copied), Toast.LENGTH_SHORT)
                        .show();
                popupWindow.dismiss();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContactDataAlert.showEditContactDataDialog(getActivity(),
                        mContact, null, false);
                popupWindow.dismiss();
            }
        });

        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    private void copyText(String number) {
        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // "simple text" is only the clip's label; the copied content is the number.
        ClipData clip = ClipData.newPlainText("simple text", number);
        clipboard.setPrimaryClip(clip);
    }

    // refresh UI when other event occur
    private void refreshUI() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // If the core is unavailable, the call count stays 0, so only network and registration
        // decide enablement.
        int nbCalls = 0;
        if (lc != null) {
            nbCalls = lc.getCallsNb();
        }
        int count = mPhoneLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View row = mPhoneLayout.getChildAt(i);
            ImageView callButton = row.findViewById(R.id.call);
            ImageView videoCallButton = row
                    .findViewById(R.id.video_call_btn);
            // Example: connected, RegistrationOk and one call means the buttons are enabled; a
            // second call disables them. No network or any other registration state disables them
            // regardless of the calls.
            if (mIsNetworkConnected) {
                if (mRegisterStatus == LinphoneCore.RegistrationState.RegistrationOk
                        || mRegisterStatus == LinphoneCore.RegistrationState.RegistrationCleared) {
                    callButton.setEnabled(nbCalls < 2);
                    videoCallButton.setEnabled(nbCalls < 2);
                } else {
                    callButton.setEnabled(false);
                    videoCallButton.setEnabled(false);
                }
            } else {
                callButton.setEnabled(false);
                videoCallButton.setEnabled(false);
            }
        }
    }

    /**
     * Handles connectivity broadcasts. It recomputes the connected flag from the active network,
     * where a missing network counts as disconnected, then updates every row's buttons.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            mIsNetworkConnected = networkInfo != null
                    && networkInfo.isConnected();
            refreshUI();
        }
    }
}

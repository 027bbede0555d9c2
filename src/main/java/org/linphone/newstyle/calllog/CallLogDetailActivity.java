/*
 * Shows the details of selected call log entries for one SIP address: it resolves the address to a
 * contact, lists the chosen logs grouped by day, and lists the contact's numbers with call
 * buttons. onCreate reads the intent extras, then fills the header, the log rows and the number
 * rows in that order. onResume attaches a core listener and a connectivity receiver; both store
 * state in mRegisterStatus or mIsNetworkConnected and call refreshUI, which enables or disables
 * every call button, and onPause detaches them. Clicks start or transfer calls, toggle favorites
 * or open contact dialogs, while onStop and onStart disable and re-enable the header call buttons.
 */
package org.linphone.newstyle.calllog;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.newstyle.BaseActivity;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.database.FavoriteCompanyContactsStorage;
import org.linphone.newstyle.database.FavoriteContactsStorage;
import org.linphone.newstyle.util.ContactDataAlert;
import org.linphone.newstyle.util.Utility;
import org.linphone.newstyle.widget.CustomizedMsgDialog;

public class CallLogDetailActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
	public static final String TAG = "["+CallLogDetailActivity.class.getSimpleName()+"]";
    /**
     * Intent extra keys read in onCreate: the SIP URI is parsed by displayContact, and the id list
     * filters the core's logs in getCallLog.
     */
    public static final String EXTRA_SIP_URI = "SipUri";
    public static final String EXTRA_CALL_IDS="callIds";

	private ImageView mContactPicture;
	private TextView mContactName, mContactAddress, mOrganization;
	private ImageView  mStar;
	private LinearLayout mCallLogRow, mPhoneLayout, mContactPart, mNoContactPart;
	private TextView mTime, mDuration, mExtension, mWork, mMobile, mDate, mTvCallType;
	
	private ImageView  mIvCallDirection;
	
	private List<LinphoneCallLog> mCallLog;
	
	private LinphoneContact mContact;

	/**
	 * mSipUri comes from the extras; mAddress is the number that displayContact extracts from it,
	 * used by the header call buttons and the contact dialogs, and it stays empty when the URI
	 * cannot be parsed.
	 */
	private String mSipUri="", mAddress="";
	private LinphoneAddress mLinphoneAddress = null;

    private ImageView mVideoCall, mCall, mCreateContact, mExistingContact;
	
	private IntentFilter mFilter;
	private NetworkReceiver mNetworkReceiver;
	/**
	 * Written in onResume and by NetworkReceiver, and read by refreshUI to decide whether calls
	 * may be placed.
	 */
	private boolean mIsNetworkConnected;
	/**
	 * Set in onStop so that only an onStart following a stop checks whether the service is still
	 * ready.
	 */
	private boolean mCheckLinphoneService=false;
	
	/**
	 * Only RegistrationOk or RegistrationCleared let refreshUI enable the call buttons.
	 */
	private LinphoneCore.RegistrationState mRegisterStatus;

	private View mLineView;
	
	private View mDateRow;
	
	private View mCallLogView;

	private MenuItem mSendMenu;

	/**
	 * Replaced by the extras in onCreate and may become null when the bundle lacks the key;
	 * getCallLog then yields no logs.
	 */
	private ArrayList<String> callIds=new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_log_detail);
		applyStatusBarMargin(findViewById(R.id.detail_scrollview));
		mIsNetworkConnected = false;
		mNetworkReceiver = new NetworkReceiver();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mSipUri = bundle.getString(EXTRA_SIP_URI);
			callIds =bundle.getStringArrayList(EXTRA_CALL_IDS);
		}

		mContactPicture = findViewById(R.id.contact_picture);
		mContactName = findViewById(R.id.contact_name);
		mOrganization = findViewById(R.id.contactOrganization);
		mContactAddress = findViewById(R.id.contact_number);
		mStar = findViewById(R.id.star);
		mStar.setOnClickListener(this);

		mCallLogRow = findViewById(R.id.log_row);
		mLineView = findViewById(R.id.contact_number_line);
		
		mPhoneLayout = findViewById(R.id.contact);
		// Both fields refer to the same R.id.contact layout, so hiding mContactPart also hides
		// every number row added to mPhoneLayout.
		mContactPart = findViewById(R.id.contact);
		mNoContactPart = findViewById(R.id.no_contact);

		mCall = findViewById(R.id.call_picture);
		mCall.setOnClickListener(this);
        mCreateContact = findViewById(R.id.create_contact_picture);
        mCreateContact.setOnClickListener(this);
        mExistingContact = findViewById(R.id.add_existing_contact_picture);
        mExistingContact.setOnClickListener(this);
        mVideoCall = findViewById(R.id.video_call_picture);
        mVideoCall.setOnClickListener(this);
		// Order matters: displayContact sets mContact and mAddress, which the branch below reads,
		// and getCallLog must fill mCallLog before displayCallLog draws it.
		displayContact();
		getCallLog();
		displayCallLog();

		if (mContact != null) {
			displayContactNumber();
			mNoContactPart.setVisibility(View.GONE);
		} else {
			mContactPart.setVisibility(View.GONE);
			// Without a contact, the create and add-to-existing buttons act on mAddress, so they
			// are hidden when there is no number or the caller is anonymous.
			if (TextUtils.isEmpty(mAddress) || mAddress.equalsIgnoreCase(Utility.PBX_CALL_NUMBER_ANONYMOUS)) {
				mNoContactPart.setVisibility(View.GONE);
			}
		}
		mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkReceiver = new NetworkReceiver();
		// Starting as failed keeps the call buttons disabled until onResume reads the default
		// proxy state or the listener reports a usable registration.
		mRegisterStatus = LinphoneCore.RegistrationState.RegistrationFailed;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.call_log_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_detail_menu, menu);
		// Kept so onPrepareOptionsMenu can show this item only for company contacts.
		mSendMenu = menu.findItem(R.id.action_editContact);

		super.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Touches only the header buttons, not the number rows; onStop calls this and onStart calls
     * enableCall, and refreshUI in onResume may disable them again.
     */
    private void disableCall() {
        if (mCall != null) {
            mCall.setEnabled(false);
        }
        if (mVideoCall != null) {
            mVideoCall.setEnabled(false);
        }
    }

    private void enableCall() {
        if (mCall != null) {
            mCall.setEnabled(true);
        }
        if (mVideoCall != null) {
            mVideoCall.setEnabled(true);
        }
    }

	/**
	 * Three outcomes: a parsed URI whose number matches a contact fills name, avatar, star and
	 * organization; a number with no contact shows only the number; a failed parse or empty number
	 * shows the unknown-caller name. On LinphoneCoreException mLinphoneAddress stays null, which
	 * selects the last case.
	 */
	private void displayContact() {
        try {
            mLinphoneAddress = LinphoneCoreFactory.instance().createLinphoneAddress(mSipUri);
        } catch (LinphoneCoreException e) {
            Log.e("abUCLog", "LinphoneCoreException" + e);
        }
		if (mLinphoneAddress != null && !TextUtils.isEmpty(mLinphoneAddress.toString())) {
			mAddress = mLinphoneAddress.asStringUriOnly();
            mAddress = Utility.getSipNumber(mAddress);
			if (!TextUtils.isEmpty(mAddress)) {
				mContact = ContactsManager.getInstance().findContactFromAddress(mLinphoneAddress);
				mContactAddress.setText(mAddress);
				if (mContact != null) {
					mContactName.setText(mContact.getFullName());

					int defaultAvatarResId = R.drawable.icon_contact_personal_profile_image;
					if (mContact.isCompanyContacts()) {
						defaultAvatarResId = R.drawable.icon_contact_company_profile_image;
					}

					if (mContact.hasPhoto()) {
						LinphoneUtils.setImagePictureFromUri(this, mContactPicture, mContact.getPhotoUri(), mContact.getThumbnailUri(), defaultAvatarResId);
					} else {
						mContactPicture.setImageResource(defaultAvatarResId);
					}

					mStar.setImageResource(mContact.isStarred() ? R.drawable.icon_newcontact_addfav_highlighted : R.drawable.icon_newcontact_addfav_normal);

					if (mContact.isCompanyContacts()) {
						// organization is stored as "company;department"
						String organization = mContact.getCompanyOrganization();
						String company = "";
						String department = "";
						String shownOrganization = "";
						if (!TextUtils.isEmpty(organization)) {
							String[] parts = organization.split(";");
							company = parts[0];
							if (parts.length > 1) {
								department = parts[1];
							}
							if (!TextUtils.isEmpty(company) && !TextUtils.isEmpty(department)) {
								shownOrganization = company + "/" + department;
							} else {
								shownOrganization = company + department;
							}
						}

						mOrganization.setText(shownOrganization);
					} else {
						mOrganization.setText(mContact.getOrganization());
					}
				} else {
					mContactName.setVisibility(View.GONE);
					mOrganization.setVisibility(View.GONE);
					mStar.setVisibility(View.GONE);
				}
			} else {
				mContactName.setText(R.string.unknown_incoming_call_name);
				mContactName.setVisibility(View.VISIBLE);
				mContactAddress.setVisibility(View.GONE);
	            mOrganization.setVisibility(View.GONE);
	            mStar.setVisibility(View.GONE);
			}
		} else {
			mContactName.setText(R.string.unknown_incoming_call_name);
			mContactName.setVisibility(View.VISIBLE);
			mContactAddress.setVisibility(View.GONE);
            mOrganization.setVisibility(View.GONE);
            mStar.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps only the core's logs whose LinphoneUtils.encodeCallLogId value is in callIds. The core's order is
	 * preserved, which displayCallLog depends on for grouping by day. With no callIds extra the
	 * list stays empty.
	 */
	private void getCallLog() {
		mCallLog = new ArrayList<LinphoneCallLog>();
		LinphoneCallLog []callLogs=LinphoneManager.getLc().getCallLogs();
		for (LinphoneCallLog log : callLogs) {
			// Stops once as many logs as ids have been matched; a null callIds breaks at once,
			// leaving mCallLog empty.
			if(callIds==null||mCallLog.size()==callIds.size()){
				break;
			}
			if (callIds.contains(LinphoneUtils.encodeCallLogId(log))) {
				mCallLog.add(log);
			}
		}

	}

	/**
	 * Before the first log of each new day, a date row is inserted, labelled "today", the weekday
	 * within the same week, or a formatted date. Each log is compared only with the one before it.
	 * For example, logs from today 10:00, today 09:00 and yesterday give a Today row, two call
	 * rows, then a date row and one call row.
	 */
	private void displayCallLog() {
		mCallLogRow.removeAllViews();

		long timestamp;
		Calendar previousLogDay = null;
		boolean hasNewDateRow = false;
		boolean isTheFirstOfSameDay = true;
		for (LinphoneCallLog log : mCallLog) {
			timestamp = log.getTimestamp();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timestamp);
			// On the first log isTheFirstOfSameDay is still true, so isSameDay is never called
			// with the null previousLogDay.
			if (!isTheFirstOfSameDay && LinphoneUtils.isSameDay(calendar, previousLogDay)) {
				// same day as the previous entry, no new date row
			} else {
				isTheFirstOfSameDay = false;
				hasNewDateRow = true;
				mDateRow = getLayoutInflater().inflate(R.layout.call_log_detail_date_row,null);
				mDate = mDateRow.findViewById(R.id.date);
				if (LinphoneUtils.isToday(calendar)) {
					mDate.setText(R.string.today);
				} else if (LinphoneUtils.isSameWeekDates(calendar)) {
					mDate.setText(LinphoneUtils.getDayOfWeek(calendar));
				} else {
					mDate.setText(LinphoneUtils.timestampToHumanDate(CallLogDetailActivity.this, timestamp, getString(R.string.history_date_format)));
				}
			}
			previousLogDay = calendar;

			mCallLogView = getLayoutInflater().inflate(R.layout.call_log_detail_control_row,null);

			mTime = mCallLogView.findViewById(R.id.time);
			String dateTime = LinphoneUtils.timestampToHumanDate(CallLogDetailActivity.this, timestamp, getString(R.string.history_detail_date_format));
			mTime.setText(dateTime);

			mIvCallDirection = mCallLogView.findViewById(R.id.call_direction);
			if (log.getDirection() == CallDirection.Outgoing) {
				mIvCallDirection.setImageResource(R.drawable.icon_calllog_outgoing);
			} else {
				LinphoneCallLog.CallStatus status= log.getStatus();
				// For incoming calls, missed, aborted, early-aborted and declined calls all share
				// the missed icon; any other status shows as incoming.
				if(status==LinphoneCallLog.CallStatus.Missed||status==LinphoneCallLog.CallStatus.Aborted||status==LinphoneCallLog.CallStatus.EarlyAborted||status==LinphoneCallLog.CallStatus.Declined){
					mIvCallDirection.setImageResource(R.drawable.icon_calllog_missed);
				}else{
					mIvCallDirection.setImageResource(R.drawable.icon_calllog_incoming);
				}

			}

			mTvCallType = mCallLogView.findViewById(R.id.call_type);
            int callTypeStringId = R.string.call_stats_audio;
            if (Utility.isVideoCallLog(getApplicationContext(), log)) {
                callTypeStringId = R.string.call_stats_video;
            }
            mTvCallType.setText(callTypeStringId);
            
			int callDurationValue = log.getCallDuration();
			// The duration in seconds is compared with the timestamp in seconds; when it is larger
			// it is shown as zero. For example, a 1000 ms timestamp gives 1 s, so a duration of 5
			// is shown as 00:00:00.
			if (callDurationValue > (int) (timestamp / 1000)) {
				callDurationValue = 0;
			}
			String callDuration=secondsToDisplayableString(callDurationValue);
			mDuration = mCallLogView.findViewById(R.id.duration);
			mDuration.setText(callDuration);

			// The pending date row is added just before the first call row of its day, so each
			// header sits directly above its entries.
			if (hasNewDateRow) {
				hasNewDateRow = false;
				mCallLogRow.addView(mDateRow);
			}

			mCallLogRow.addView(mCallLogView);
		}
	}

	/**
	 * Company contacts show their extension as an extension row and each ";"-separated company
	 * phone number as a mobile row. Other contacts map SIP addresses to extension rows, company
	 * numbers to work rows and all other numbers to mobile rows. Values that Utility.getSipNumber
	 * reduces to empty are skipped, and the separator line is hidden when no row was added.
	 */
	private void displayContactNumber() {
		mPhoneLayout.removeAllViews();

		if (mContact.isCompanyContacts()) {
			String extension = mContact.getCompanyExtension();
			if (!TextUtils.isEmpty(extension)) {
				addPhoneView(0, extension);
			}

			String phoneNumber = mContact.getCompanyPhoneNumber();
			if (!TextUtils.isEmpty(phoneNumber)) {
				String[] phoneNumberStr = phoneNumber.split(";");
				for (String element : phoneNumberStr) {
					addPhoneView(2, element);
				}
			}
		} else {
			List<LinphoneNumberOrAddress> addresses = mContact.getNumbersOrAddresses();
			for (LinphoneNumberOrAddress numberOrAddress : addresses) {
				String phone = numberOrAddress.getValue();
				phone = Utility.getSipNumber(phone);
				if (!TextUtils.isEmpty(phone)) {
					if (numberOrAddress.isSIPAddress()) {
						addPhoneView(0, phone);
					} else if (numberOrAddress.isCompanyNumber()) {
						addPhoneView(1, phone);
					} else {
						addPhoneView(2, phone);
					}
				}
			}
		}

		if (mPhoneLayout.getChildCount() == 0) {
			mLineView.setVisibility(View.GONE);
		} else {
			mLineView.setVisibility(View.VISIBLE);
		}
		
	}

	// type: 0 = extension, 1 = work number, 2 = mobile number
	private void addPhoneView(int type, String phone) {
		// Each row's buttons start enabled only while fewer than two calls exist; refreshUI later
		// also applies the network and registration checks. The number is stored as the view tag
		// for onClick to read.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		int callCount = 0;
		if (lc != null) {
			callCount = lc.getCallsNb();
		}

		phone = Utility.getSipNumber(phone);

		View convertView = getLayoutInflater().inflate(R.layout.contact_number_detail, null);
		TextView tvPhoneType = convertView.findViewById(R.id.type);
		switch (type) {
		case 0:
			tvPhoneType.setText(R.string.login_page_extension);
			break;
		case 2:
			tvPhoneType.setText(R.string.mobile);
			break;
		case 1:
			tvPhoneType.setText(R.string.work);
			break;
		default:
			break;
		}
		TextView tvPhoneNumber = convertView.findViewById(R.id.number);
        tvPhoneNumber.setText(phone);
		tvPhoneNumber.setOnLongClickListener(this);

		ImageView call= convertView.findViewById(R.id.call);
		call.setTag(phone);
		call.setOnClickListener(this);
		call.setEnabled(callCount < 2);
		
		ImageView videoCall= convertView.findViewById(R.id.video_call_btn);
		videoCall.setTag(phone);
		videoCall.setOnClickListener(this);
		videoCall.setEnabled(callCount < 2);

        // Without video support, the audio button is hidden and the video button is reused as the
        // plain call button; onClick then computes videoEnabled as false for it. In transfer or
        // add-call mode, the same single button shows that mode's icon instead.
        if (!Utility.isSupportVideoFeature(getApplicationContext())) {
            call.setVisibility(View.GONE);
            videoCall.setImageResource(R.drawable.abuc_icon_call);
        }

        if (LinphoneMainActivity.isInstanciated()) {
            if (LinphoneMainActivity.instance().isCallTransfer()) {
                call.setVisibility(View.GONE);
                videoCall.setImageResource(R.drawable.btn_calling_transfer_s);
            } else if (LinphoneMainActivity.instance().isAddCall()) {
                call.setVisibility(View.GONE);
                videoCall.setImageResource(R.drawable.btn_calling_addcall_s);
            } else if (!Utility.isSupportVideoFeature(getApplicationContext())) {
                call.setVisibility(View.GONE);
                videoCall.setImageResource(R.drawable.abuc_icon_call);
            } else {
                call.setVisibility(View.VISIBLE);
                videoCall.setImageResource(R.drawable.icon_calling_video_call);
            }
        }

		mPhoneLayout.addView(convertView);
	}

	@Override
	public boolean onLongClick(View v) {
		// Registered only on the number TextView, and findViewById matches the view's own id, so
		// this resolves to the pressed view itself. A popup offers only Copy, with Edit hidden,
		// shown 30 px above the computed position; it dismisses itself when the user touches
		// outside it.
		TextView tvPhoneNumber = v.findViewById(R.id.number);
		final String phoneNumber = tvPhoneNumber.getText().toString();

		View viewContent = LayoutInflater.from(this).inflate(R.layout.fragment_contacts_popupwindow_menu, null, false);
		final PopupWindow popupWindow = new PopupWindow(viewContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true); // after click outside of popwindow, popwindow
										// auto dismiss
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		Button copy = viewContent.findViewById(R.id.contact_action_copy);
		Button edit = viewContent.findViewById(R.id.contact_action_edit);
		copy.setAllCaps(true);
		edit.setVisibility(View.GONE);

		int[] position = Utility.calculatePopWindowPos(this, tvPhoneNumber, viewContent);
		popupWindow.showAtLocation(tvPhoneNumber, Gravity.START | Gravity.TOP, position[0], position[1] - 30);

		copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyText(phoneNumber);
				Toast.makeText(getApplicationContext(), getString(R.string.contacts_copied), Toast.LENGTH_SHORT).show();
				popupWindow.dismiss();
			}
		});

		return true;
	}

	private void copyText(String text) {
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("call log number", text);
		clipboardManager.setPrimaryClip(clip);
	}

	/**
	 * The seconds are added to midnight of a lenient Calendar and formatted as hour of day, so
	 * 3725 gives 01:02:05. A value of 24 hours or more wraps: 90000 gives 01:00:00.
	 */
	private String secondsToDisplayableString(int secs) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		calendar.set(0, 0, 0, 0, 0, secs);
		return dateFormat.format(calendar.getTime());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mSendMenu != null) {
			mSendMenu.setIcon(R.drawable.abuc_icon_send_msg);
			// Send-message is offered only when the feature is supported and the caller is a
			// company contact, which is the same condition onOptionsItemSelected checks.
			mSendMenu.setVisible(Utility.isSupportCustomizedMsgFeature(getApplicationContext()) && mContact != null && mContact.isCompanyContacts());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_editContact:
				if (mContact != null && mContact.isCompanyContacts()) {
					LogEvents.logEvent(getApplicationContext(), LogEvents.EVENT_SEND_POST_CALL_LOG, LogEvents.KEY_NULL, -1);
					final CustomizedMsgDialog confirmMsg = new CustomizedMsgDialog(this, mContact);
					confirmMsg.show();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		boolean addCallFlag = false;
		boolean videoEnabled = false;
		switch(v.getId()) {
			case R.id.star:
				// The star is hidden in every displayContact branch without a contact, so mContact
				// is set whenever this runs. Company favorites are stored by a name-and-number
				// string and other contacts by their Android id, and the matching cached favorite
				// list is refreshed afterwards.
				boolean star = !mContact.isStarred();
				mContact.setStarred(star);
				mStar.setImageResource(star?R.drawable.icon_newcontact_addfav_highlighted:R.drawable.icon_newcontact_addfav_normal);

				if (mContact.isCompanyContacts()) {
					String nameAndNumberString = FavoriteCompanyContactsStorage.getDBSaveString(mContact);
					if (star) {
						FavoriteCompanyContactsStorage.getInstance().insertCompanyFavoriteContacts(nameAndNumberString);
					} else {
						FavoriteCompanyContactsStorage.getInstance().deleteCompanyFavoriteContacts(nameAndNumberString);
					}
					ContactsManager.getInstance().refreshCompanyFavorites();
				} else {
					if (star) {
						FavoriteContactsStorage.getInstance().insertFavoriteContacts(mContact.getAndroidId());
					} else {
						FavoriteContactsStorage.getInstance().deleteFavoriteContacts(mContact.getAndroidId());
					}
					ContactsManager.getInstance().refreshFavorites();
				}

				break;

			case R.id.call:
			case R.id.video_call_btn:
				LogEvents.logEvent(CallLogDetailActivity.this, LogEvents.EVENT_CALL_OUT, LogEvents.KEY_TYPE, LogEvents.VALUE_CLICK_CALL_BUTTON);
				// The number comes from the tag set in addPhoneView. Transfer mode takes
				// precedence over calling; add-call mode forces audio. The microphone permission
				// is always required, the camera only for video, and when one is missing a
				// permission dialog is shown and no call is placed.
				String phone = (String) v.getTag();

				if (LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isCallTransfer()) {
					LinphoneMainActivity.instance().doTransfer(phone);
				} else {
					addCallFlag = LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isAddCall();
					videoEnabled = v.getId() == R.id.video_call_btn && Utility.isSupportVideoFeature(getApplicationContext()) && !addCallFlag;

					if (Utility.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
						if (videoEnabled && !Utility.hasPermission(getApplicationContext(), Manifest.permission.CAMERA)) {
							Utility.showPermissionDialog(this, Manifest.permission.CAMERA);
						} else {
							// The video flag is written to preferences right before the call is
							// placed, so each call uses the choice made by its own button press.
							LinphonePreferences.instance().setInitiateVideoCall(videoEnabled);
							LinphoneManager.getInstance().newOutgoingCall(phone, null);
						}
					} else {
						Utility.showPermissionDialog(this, Manifest.permission.RECORD_AUDIO);
					}
				}
				break;

			// Header buttons act on mAddress, the caller's number, rather than a contact number
			// row; in add-call mode video is forced off as well.
			case R.id.call_picture:
			// Same flow as the number rows, but it dials mAddress, the number parsed from the
			// intent.
			case R.id.video_call_picture:
				if (LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isCallTransfer()) {
					LinphoneMainActivity.instance().doTransfer(mAddress);
				} else {
					addCallFlag = LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isAddCall();
					videoEnabled = v.getId() == R.id.video_call_picture && Utility.isSupportVideoFeature(getApplicationContext()) && !addCallFlag;

					if (Utility.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
						if (videoEnabled && !Utility.hasPermission(getApplicationContext(), Manifest.permission.CAMERA)) {
							Utility.showPermissionDialog(this, Manifest.permission.CAMERA);
						} else {
							LinphonePreferences.instance().setInitiateVideoCall(videoEnabled);
							LinphoneManager.getInstance().newOutgoingCall(mAddress, null);
						}
					} else {
						Utility.showPermissionDialog(this, Manifest.permission.RECORD_AUDIO);
					}
				}
				break;


            case R.id.create_contact_picture:
                // Both dialogs receive mAddress; the last argument is false for the create button
                // and true for the add-to-existing button.
                ContactDataAlert.showEditContactDataDialog(this, null, mAddress, false);
                break;
            case R.id.add_existing_contact_picture:
                ContactDataAlert.showEditContactDataDialog(this, null, mAddress, true);
                break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration state is read from the default proxy config, when there is one, then kept
		// current by the listener until onPause removes it.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			LinphoneProxyConfig proxy = lc.getDefaultProxyConfig();
			if (proxy != null) {
				mRegisterStatus = proxy.getState();
			}
			lc.addListener(mLinphoneCoreListenerBase);
		}
		// Registered on every resume and unregistered in onPause, so the two calls stay paired
		// across the lifecycle.
		Compatibility.registerReceiver(getApplicationContext(), mNetworkReceiver, mFilter, Context.RECEIVER_EXPORTED);
		// The current connectivity is read directly so that refreshUI has a value before any
		// broadcast arrives.
		mIsNetworkConnected = Utility.isNetworkConnected(getApplicationContext());
		refreshUI();
	}

	@Override
	public void onPause() {
		super.onPause();

		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(mLinphoneCoreListenerBase);
		}
		if (mNetworkReceiver != null) {
			getApplicationContext().unregisterReceiver(mNetworkReceiver);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only after a stop: if the service is no longer ready the activity finishes, and the flag
		// is reset so the check does not repeat.
		if (mCheckLinphoneService) {
			if (!LinphoneService.isReady()) {
				mCheckLinphoneService = false;
				finish();
				return;
			}
		}
		enableCall();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mCheckLinphoneService = true;
		disableCall();
	}

	/**
	 * Recomputes connectivity from the active network on each connectivity broadcast; no active
	 * network counts as disconnected.
	 */
	public class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			mIsNetworkConnected = (networkInfo != null) && (networkInfo.isConnected());
			refreshUI();
		}

	}
	
	/**
	 * A call button is enabled only when the network is connected, registration is Ok or Cleared,
	 * and fewer than two calls exist. For example, with a connection, RegistrationOk and two
	 * calls, every button is disabled. This applies to each number row and to the header buttons,
	 * whose icons are then set for transfer, add-call, audio-only or video mode, as in
	 * addPhoneView.
	 */
	private void refreshUI() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		int callCount = 0;
		if (lc != null) {
			callCount = lc.getCallsNb();
		}
		int contactsCounts = mPhoneLayout.getChildCount();
		View convert = null;

		for (int i = 0; i < contactsCounts; i++) {
			ImageView call, videoCall;
			convert = mPhoneLayout.getChildAt(i);
			call = convert.findViewById(R.id.call);
			videoCall = convert.findViewById(R.id.video_call_btn);
			
			if (!mIsNetworkConnected||
                    !(mRegisterStatus == LinphoneCore.RegistrationState.RegistrationOk || mRegisterStatus == LinphoneCore.RegistrationState.RegistrationCleared)) {
				call.setEnabled(false);
				videoCall.setEnabled(false);
			} else {
				call.setEnabled(callCount<2);
				videoCall.setEnabled(callCount<2);
			}
		}

        if (!mIsNetworkConnected || !(mRegisterStatus == LinphoneCore.RegistrationState.RegistrationOk || mRegisterStatus == LinphoneCore.RegistrationState.RegistrationCleared)) {
			mCall.setEnabled(false);
			mVideoCall.setEnabled(false);
		} else {
			mCall.setEnabled(callCount < 2);
			mVideoCall.setEnabled(callCount < 2);
		}
		if (!Utility.isSupportVideoFeature(getApplicationContext())) {
			mCall.setVisibility(View.GONE);
			mVideoCall.setImageResource(R.drawable.abuc_icon_call);
		}
		if (LinphoneMainActivity.isInstanciated()) {
			if (LinphoneMainActivity.instance().isCallTransfer()) {
				mCall.setVisibility(View.GONE);
				mVideoCall.setImageResource(R.drawable.btn_calling_transfer_s);
			} else if (LinphoneMainActivity.instance().isAddCall()) {
				mCall.setVisibility(View.GONE);
				mVideoCall.setImageResource(R.drawable.btn_calling_addcall_s);
			} else if (!Utility.isSupportVideoFeature(getApplicationContext())) {
				mCall.setVisibility(View.GONE);
				mVideoCall.setImageResource(R.drawable.abuc_icon_call);
            } else {
                mCall.setVisibility(View.VISIBLE);
                mVideoCall.setImageResource(R.drawable.icon_calling_video_call);
            }
		}
	}

	/**
	 * registrationState stores the state from whichever proxy reports it and refreshes the
	 * buttons; the other two callbacks are left empty.
	 */
	private LinphoneCoreListenerBase mLinphoneCoreListenerBase = new LinphoneCoreListenerBase() {
		@Override
		public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String smessage) {
			mRegisterStatus = state;
			refreshUI();
		}

		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
		}

		@Override
		public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {
		}
	};
}

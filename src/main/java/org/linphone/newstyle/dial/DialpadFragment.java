/*
 * Runs a phone dialpad screen: key presses edit a number in a text field at the cursor and play
 * DTMF tones while held, and the call, video and voicemail buttons place outgoing calls through
 * LinphoneManager. onCreateView wires every view and subscribes to the "message-summary" event.
 * onResume reads the default proxy's registration state and attaches the core listener and a
 * connectivity receiver; onPause removes both and releases the tone generator. Registration state,
 * network state and the unread-voicemail flag are shared fields that refreshUI reads on mHandler
 * to enable or disable the buttons. setDial can hand in a number before the view exists by storing
 * it in the fragment arguments.
 */
package org.linphone.newstyle.dial;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LogEvents;
import org.linphone.R;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.util.ContactDataAlert;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;
import org.linphone.newstyle.util.VoiceMailUtil;
import org.linphone.ui.AddressText;

public class DialpadFragment extends Fragment
		implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {

	private View mView;
	private EditText mAddressNumber;
	private ImageView mAddButton, mDeleteButton;
	private View mDigitOne, mDigitTwo, mDigitThree;
	private View mDigitFour, mDigitFive, mDigitSix;
	private View mDigitSeven, mDigitEight, mDigitNine;
	private View mDigitZero, mDigitStar, mDigitPound;
	private ImageButton mCallButton;
	/**
	 * Set at the end of onResume and cleared in onPause, so instance() returns non-null only after
	 * an onResume that ran to its end and before the next onPause.
	 */
	private static DialpadFragment instance;
	/**
	 * mPhoneNumber mirrors the field text between edits and is rebuilt by onClick and onLongClick
	 * from the parts before and after the cursor; mLastPhoneNumber holds the stored last-dialed
	 * number used for redial.
	 */
	private String mPhoneNumber = "", mLastPhoneNumber = "";
	private final Object mToneGeneratorLock = new Object();
	private ToneGenerator mToneGenerator;
	private static final int TONE_LENGTH_INFINITE = -1;
	/**
	 * Volume passed to ToneGenerator, on its 0 to 100 scale.
	 */
	private static final int TONE_RELATIVE_VOLUME = 80;
	/**
	 * Tone length in milliseconds passed with each key press, so a tone ends after two seconds
	 * even if no release arrives; stopTone cuts it short on ACTION_UP.
	 */
	private static final int TONE_LENGTH_SHORT = 2000;
	private TextView mConnectingTextView;
	/**
	 * Updated in onResume and by NetworkReceiver; while false, refreshUI disables every call
	 * button whatever the registration state.
	 */
	private boolean mIsNetworkConnected = false;
	private IntentFilter mFilter;
	private NetworkReceiver mNetworkReceiver=new NetworkReceiver();
	private SharedPreferences mPref;
	private Boolean mShowCursor = false;
	/**
	 * Set when a press on an empty field fills in the stored last number; the next press that
	 * finds a number logs a redial event instead of a call-out event and clears the flag.
	 */
	private boolean mIsRedial = false;
	private AddressText mAddress;
	private boolean mIsSupportVoiceMail = false;
	private boolean mHasUnreadVoiceMail = false;
	/**
	 * Set from onRequestPermissionsResult; once true, video presses stop asking for the camera
	 * permission and go on to place the call.
	 */
	private boolean mCameraRefused = false;
	private ImageView mVoiceMailUnreadMessage;
	// for voice mail
	private RelativeLayout mVoiceMailLayout;
	private ImageButton mVoiceMailButton, mVideoCallBtn;
	// for check register status
	private LinphoneCore.RegistrationState mRegisterStatus;
	/**
	 * Becomes true only from mRefreshUIRunnable, two seconds after registration entered progress
	 * and only if it is still in progress then; every registration callback resets it to false.
	 */
	private boolean mShowConnecting = false;
	// for delay refreshUI
	private static final int DELAY_REFRESH_UI = 2000;
	private Context mContext;
	private Handler mHandler = new Handler();
	/**
	 * Attempt counter for subscribeLinphoneCore; it is reset to zero after a subscribe attempt and
	 * after the retry limit is hit.
	 */
	private int subscribeTimes = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_dialpad, container, false);
		// These preferences are kept in mPref and read again by onClick to fetch the last number
		// on redial.
		mPref = getActivity().getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		mLastPhoneNumber = mPref.getString(Utility.PREF_KEY_LAST_NUMBER, "");

		mAddressNumber = mView.findViewById(R.id.addressNumber);
		// Touches are ignored while another window covers the view; the same guard is set on every
		// button.
		mAddressNumber.setFilterTouchesWhenObscured(true);
		// TYPE_NULL together with setShowSoftInputOnFocus(false) keeps the soft keyboard closed
		// while the field still shows a cursor and selection, so all input comes from the
		// on-screen keypad and onClick edits the text at that cursor.
		mAddressNumber.setInputType(InputType.TYPE_NULL);
		mAddressNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// The watcher keeps the add and delete buttons in step with every text change, including
		// setText from setDial, reset and setUserVisibleHint.
		mAddressNumber.addTextChangedListener(mTextWatcher);
		mAddressNumber.setOnTouchListener(this);
		mAddressNumber.setShowSoftInputOnFocus(false);

        mAddButton = mView.findViewById(R.id.addButton);
		mDeleteButton = mView.findViewById(R.id.deleteButton);
		mConnectingTextView = mView.findViewById(R.id.connecting);
		mVoiceMailUnreadMessage = mView.findViewById(R.id.voice_mail_unread_message);
		mAddButton.setFilterTouchesWhenObscured(true);
		mDeleteButton.setFilterTouchesWhenObscured(true);
		mDeleteButton.setFilterTouchesWhenObscured(true);
		mAddButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		mDeleteButton.setOnLongClickListener(this);
		showDeleteButton();
		setupKeypad();
		mCallButton = mView.findViewById(R.id.callButton);
		mCallButton.setFilterTouchesWhenObscured(true);
		mCallButton.setOnClickListener(this);
		// setCallButtonState also calls setVoiceMailButtonState, which does nothing at this point
		// because mVoiceMailLayout has not been looked up yet.
		setCallButtonState();

		// for voice mail
		mVoiceMailLayout = mView.findViewById(R.id.voice_mail);
		mVoiceMailButton = mView.findViewById(R.id.voice_mail_btn);
		mVoiceMailButton.setFilterTouchesWhenObscured(true);
		mVoiceMailButton.setOnClickListener(this);

		// for video
		mVideoCallBtn = mView.findViewById(R.id.video_call_btn);
		mVideoCallBtn.setFilterTouchesWhenObscured(true);
		mVideoCallBtn.setOnClickListener(this);
		// mContext was set by onAttach, which runs before onCreateView. INVISIBLE keeps the
		// button's space in the layout.
		if(Utility.isSupportVideoFeature(mContext)){
			mVideoCallBtn.setVisibility(View.VISIBLE);
		}else{
			mVideoCallBtn.setVisibility(View.INVISIBLE);
		}

		// A number passed through setDial before the view existed arrives here; clearing the
		// arguments applies it only once, so a later re-creation of the view starts empty.
		if(getArguments() != null) {
			mPhoneNumber = getArguments().getString("Number", "");
			getArguments().clear();
		}

		mAddressNumber.setText(mPhoneNumber);
		Utility.hideInputMethod(getActivity());

		mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkReceiver = new NetworkReceiver();
		mRegisterStatus = LinphoneCore.RegistrationState.RegistrationFailed;
		// Computed once and cached for setVoiceMailButtonState; the call also sets the voicemail
		// layout's visibility.
		mIsSupportVoiceMail = isSupportVoiceMail();

		// The NOTIFY messages this subscription produces are handled by mLinphoneCoreListenerBase
		// only after onResume has added that listener.
		subscribeLinphoneCore();
		return mView;
	}

	/**
	 * Subscribes the default proxy address to the "message-summary" event for 3600 seconds so the
	 * server reports voicemail status. While the core is unavailable it retries every 1500 ms:
	 * starting from zero, calls one to three each post a retry, and the fourth sees a count of 3,
	 * resets it and gives up. Any exception, for instance one raised when there is no default
	 * proxy config, is only logged.
	 */
	private void subscribeLinphoneCore() {
		if (subscribeTimes++ >= 3) {
			Logger.d(TAG, "subscribeLinphoneCore false, retry failed");
			subscribeTimes = 0;
			return;
		}
		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null) {
			Logger.d(TAG, "LinphoneManager is null, wait... , times: " + subscribeTimes);
			mHandler.postDelayed(()->{
				subscribeLinphoneCore();
			}, 1500);
			return;
		}
		try {
			LinphoneAddress address = LinphoneManager.getLc().getDefaultProxyConfig().getAddress();
			LinphoneManager.getLc().subscribe(address, "message-summary", 3600, null);
			Logger.d("abUCLog[DialpadFragment]", "subscribeLinphoneCore success");
		} catch (RuntimeException e) {
			Logger.e("abUCLog", " dialpad exception : " + e.getMessage());
		} catch (Exception e) {
			Logger.e("abUCLog", " dialpad exception : " + e.getMessage());
		}
		subscribeTimes = 0;
	}

	/**
	 * android.app.Fragment calls onAttach(Context) only from API 23 on, so older devices get
	 * mContext from this overload; on newer ones the Context overload sets it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && activity != null) {
			mContext = activity;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	/**
	 * Only afterTextChanged does any work: it re-evaluates whether the add and delete buttons are
	 * shown.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			showDeleteButton();
		}
	};

	/**
	 * Returns the resumed fragment or null, so callers must check for null.
	 */
	public static DialpadFragment instance(){
		return instance;
	}

	/**
	 * Each key gets a click listener that edits the text and a touch listener that plays the tone.
	 * Only one, zero and star also get a long-click listener, for voicemail, "+" and ","; the
	 * delete button gets its long-click listener in onCreateView.
	 */
	private void setupKeypad() {
		mDigitOne = mView.findViewById(R.id.digitOne);
		mDigitOne.setFilterTouchesWhenObscured(true);
		mDigitOne.setOnClickListener(this);
		mDigitOne.setOnTouchListener(this);
		mDigitOne.setOnLongClickListener(this);

		mDigitTwo = mView.findViewById(R.id.digitTwo);
		mDigitTwo.setFilterTouchesWhenObscured(true);
		mDigitTwo.setOnClickListener(this);
		mDigitTwo.setOnTouchListener(this);

		mDigitThree = mView.findViewById(R.id.digitThree);
		mDigitThree.setFilterTouchesWhenObscured(true);
		mDigitThree.setOnClickListener(this);
		mDigitThree.setOnTouchListener(this);


		mDigitFour= mView.findViewById(R.id.digitFour);
		mDigitFour.setFilterTouchesWhenObscured(true);
		mDigitFour.setOnClickListener(this);
		mDigitFour.setOnTouchListener(this);

		mDigitFive = mView.findViewById(R.id.digitFive);
		mDigitFive.setFilterTouchesWhenObscured(true);
		mDigitFive.setOnClickListener(this);
		mDigitFive.setOnTouchListener(this);

		mDigitSix = mView.findViewById(R.id.digitSix);
		mDigitSix.setFilterTouchesWhenObscured(true);
		mDigitSix.setOnClickListener(this);
		mDigitSix.setOnTouchListener(this);

		mDigitSeven = mView.findViewById(R.id.digitSeven);
		mDigitSeven.setFilterTouchesWhenObscured(true);
		mDigitSeven.setOnClickListener(this);
		mDigitSeven.setOnTouchListener(this);

		mDigitEight = mView.findViewById(R.id.digitEight);
		mDigitEight.setFilterTouchesWhenObscured(true);
		mDigitEight.setOnClickListener(this);
		mDigitEight.setOnTouchListener(this);

		mDigitNine = mView.findViewById(R.id.digitNine);
		mDigitNine.setFilterTouchesWhenObscured(true);
		mDigitNine.setOnClickListener(this);
		mDigitNine.setOnTouchListener(this);

		mDigitZero = mView.findViewById(R.id.digitZero);
		mDigitZero.setFilterTouchesWhenObscured(true);
		mDigitZero.setOnClickListener(this);
		mDigitZero.setOnTouchListener(this);
		mDigitZero.setOnLongClickListener(this);

		mDigitStar = mView.findViewById(R.id.digitStar);
		mDigitStar.setFilterTouchesWhenObscured(true);
		mDigitStar.setOnClickListener(this);
		mDigitStar.setOnTouchListener(this);
		mDigitStar.setOnLongClickListener(this);

		mDigitPound = mView.findViewById(R.id.digitPound);
		mDigitPound.setFilterTouchesWhenObscured(true);
		mDigitPound.setOnClickListener(this);
		mDigitPound.setOnTouchListener(this);

	}

	/**
	 * Event names that writeLog puts at the start of keypad and button log lines.
	 */
	public enum DialEventName {
		D0, D1, D2, D3, D4, D5, D6, D7, D8, D9, D_STAR, D_HASH_TAG, D_POUND,
		VOICE_CALL, VIDEO_CALL, VOICE_MAIL
	}
	public static final String TAG = "[DialpadFragment]";
	public static final String TAG_POSITIVE_ACTION = "[DialpadFragment][POSITIVE]";

	private void writeLog(String desc) {
		Logger.i(TAG_POSITIVE_ACTION, desc);
	}

	/**
	 * Each extra string is followed by a comma and appended straight after the event name: D1 with
	 * no extras logs "D1", and VOICE_CALL with "Calling 55" logs "VOICE_CALLCalling 55,".
	 */
	private void writeLog(DialEventName eventName, String ...desc) {
		StringBuilder builder = new StringBuilder();
		for (String item : desc) {
			builder.append(item + ",");
		}
		Logger.i(TAG_POSITIVE_ACTION, eventName.name() + builder.toString());
	}

	/**
	 * Press and release drive the tone: ACTION_DOWN on a key starts its DTMF tone and ACTION_UP on
	 * any registered view stops it. Returning false leaves the event unconsumed, so the view's own
	 * click and long-click handling still runs and edits the text.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
				case R.id.digitOne: {
					writeLog(DialEventName.D1);
					playTone(ToneGenerator.TONE_DTMF_1, TONE_LENGTH_SHORT);
				}
				break;
				case R.id.digitTwo: {
					writeLog(DialEventName.D2);
					playTone(ToneGenerator.TONE_DTMF_2, TONE_LENGTH_SHORT);
				}
				break;
				case R.id.digitThree: {
					writeLog(DialEventName.D3);
					playTone(ToneGenerator.TONE_DTMF_3, TONE_LENGTH_SHORT);
				}
				break;
				case R.id.digitFour: {
					writeLog(DialEventName.D4);
					playTone(ToneGenerator.TONE_DTMF_4, TONE_LENGTH_SHORT);
				}
				break;
				case R.id.digitFive: {
					writeLog(DialEventName.D5);
					playTone(ToneGenerator.TONE_DTMF_5, TONE_LENGTH_SHORT);
				}
				break;
				case R.id.digitSix: {
					writeLog(DialEventName.D6);
					playTone(ToneGenerator.TONE_DTMF_6, TONE_LENGTH_SHORT);
				}
				break;
				case R.id.digitSeven: {
					writeLog(DialEventName.D7);
					playTone(ToneGenerator.TONE_DTMF_7, TONE_LENGTH_SHORT);
				}
				break;
				case R.id.digitEight: {
					writeLog(DialEventName.D8);
					playTone(ToneGenerator.TONE_DTMF_8, TONE_LENGTH_SHORT);
				}
				break;
				case R.id.digitNine: {
					writeLog(DialEventName.D9);
					playTone(ToneGenerator.TONE_DTMF_9, TONE_LENGTH_SHORT);
				}
				break;
				case R.id.digitZero: {
					writeLog(DialEventName.D0);
					playTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_SHORT);
				}
				break;
				case R.id.digitStar: {
					writeLog(DialEventName.D_STAR);
					playTone(ToneGenerator.TONE_DTMF_S, TONE_LENGTH_SHORT);
				}
				break;
				case R.id.digitPound: {
					writeLog(DialEventName.D_POUND);
					playTone(ToneGenerator.TONE_DTMF_P, TONE_LENGTH_SHORT);
				}
				break;
				default:
					break;
			}
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			writeLog("Action_Up");
			stopTone();
		} else if (v.getId() == R.id.addressNumber) {
			writeLog("addressNumber");
			mAddressNumber.requestFocus();
		}

		return false;
	}

	/**
	 * Handles every button. Call and video place or prepare a call, voicemail fetches the
	 * extension, and all other ids edit the number at the cursor. Every path then writes
	 * mPhoneNumber back to the field and moves the cursor, so a path that leaves mPhoneNumber
	 * empty also clears the field.
	 */
	@Override
	public void onClick(View v) {

		boolean isDelete = false;
		String addressNumber = mAddressNumber.getText().toString();
		mPhoneNumber = addressNumber;
		int selectionStart = mAddressNumber.getSelectionStart();
		int selectionEnd = mAddressNumber.getSelectionEnd();
		// The selected text, empty when there is only a cursor; it goes into the call log line and
		// decides how delete behaves.
		String selectStr = mPhoneNumber.substring(selectionStart, selectionEnd);
		String textAfterCursor = "";


		//call, video_call
		if (v.getId() == R.id.callButton || v.getId() == R.id.video_call_btn) {
			boolean isVideo = v.getId() == R.id.video_call_btn;
			String addStr = "Calling " + selectStr;
			writeLog(isVideo ? DialEventName.VIDEO_CALL : DialEventName.VOICE_CALL, addStr);

			// Without camera permission, the first video press only requests it and places no
			// call, so the user must press again. Once mCameraRefused is set, the request is skipped
			// and the call proceeds.
			if(isVideo && !mCameraRefused && !Utility.hasPermission(mContext, Manifest.permission.CAMERA)) {
				String[] values = new String[]{
						Manifest.permission.CAMERA
				};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(values, Utility.REQUEST_CAMERA_PERMISSION);
				}
			} else {
				// Both preferences are set from the pressed button on every call press that gets
				// past the camera check, even when no call follows.
				LinphonePreferences.instance().setInitiateVideoCall(isVideo);
				LinphonePreferences.instance().setAutomaticallyAcceptVideoRequests(isVideo);

				// With an empty field and the feature flag on, the stored last number is put into
				// the field instead of being called; the user presses again to dial it, and
				// mIsRedial marks that second press. selectionStart is moved to the end of the
				// number so the cursor lands after it. With the flag off or no stored number,
				// nothing changes.
				if(mPhoneNumber.isEmpty()) {
					if (LinphonePreferences.instance().isBisFeatureEnabled()) {
						mLastPhoneNumber = mPref.getString(Utility.PREF_KEY_LAST_NUMBER, "");
						if (!TextUtils.isEmpty(mLastPhoneNumber)) {
							mPhoneNumber = mLastPhoneNumber ;
							selectionStart = mPhoneNumber.length();
							isDelete = false;
							mShowCursor = false;
							mIsRedial = true;
						} else {
							return;
						}
					}
				} else {
					if (mIsRedial) {
						writeLog("is Redial");
						if (getActivity() != null) {
							LogEvents.logEvent(getActivity(), LogEvents.EVENT_REDIAL, LogEvents.KEY_TYPE, LogEvents.VALUE_CLICK_CALL_BUTTON);
						}
						mIsRedial = false;
					} else {
						if (getActivity() != null) {
							LogEvents.logEvent(getActivity(), LogEvents.EVENT_CALL_OUT, LogEvents.KEY_TYPE, LogEvents.VALUE_CLICK_CALL_BUTTON);
						}
					}

					// During a transfer the number goes to doTransfer instead of starting a new
					// call.
					if(LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isCallTransfer()) {
						LinphoneMainActivity.instance().doTransfer(mPhoneNumber);
					} else {
						if (getActivity() != null) {
							// Without microphone permission no call is placed and a permission
							// dialog is shown; the field is still cleared below.
							if (Utility.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
								if(isVideo) {
									LogEvents.logEvent(mContext, LogEvents.EVENT_CLICK_VIDEO_CALL, LogEvents.KEY_NULL, -1);
								}
								LinphoneManager.getInstance().newOutgoingCall(mPhoneNumber, null);
							} else {
								Utility.showPermissionDialog(getActivity(), Manifest.permission.RECORD_AUDIO);
							}
						}

					}
					// The field is emptied after every dial or transfer attempt, including
					// attempts stopped by the permission check.
					mPhoneNumber = "";
				}
			}
		} else if (v.getId() == R.id.voice_mail_btn) {
			writeLog(DialEventName.VOICE_MAIL);
			LogEvents.logEvent(mContext,LogEvents.EVENT_VOICE_MAIL, LogEvents.KEY_NULL, -1);
			// for check video call
			LinphonePreferences.instance().setInitiateVideoCall(false);
			if(LinphoneService.isReady()){
				//When user enter voice mail extension, clear the voice-mail notification.
				LinphoneService.instance().removeVoiceMailNotification();
			}
			// The result comes back through mVoiceMailListener, which places the call or shows an
			// error.
			VoiceMailUtil.getVoiceMailExtension(getActivity(), mVoiceMailListener);
		}else {
			//input number
			if(!selectStr.isEmpty()) {
				// The field is split at the cursor: text before the selection stays in
				// mPhoneNumber, and text after it is kept in textAfterCursor. Any selected text is
				// dropped. Example: "12|34" plus digit 5 gives "12" + "5" + "34" = "12534".
				textAfterCursor = mPhoneNumber.substring(selectionEnd);
				mPhoneNumber = mPhoneNumber.substring(0, selectionStart);
			} else {
				// With no selection, the two parts meet at the cursor, so no text is dropped.
				textAfterCursor = mPhoneNumber.substring(selectionStart);
				mPhoneNumber = mPhoneNumber.substring(0, selectionStart);
			}

			switch (v.getId()) {
				// The add button also rebuilds mPhoneNumber from the two parts, so any selection
				// is removed from the field as the contact dialog opens.
				case R.id.addButton: {
					if (getActivity() != null) {
						if(Utility.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
							addContact();
						} else {
							Utility.showPermissionDialog(getActivity(), Manifest.permission.READ_CONTACTS);
						}
					}
					isDelete = false;
				} break;

				// Without a selection, the last character of the text before the cursor is
				// removed; with a selection, the selected text was already dropped, so nothing
				// more goes. Example: "1234" with the cursor after "2" becomes "1" + "34" = "134".
				// With the cursor at the start and no selection, nothing is deleted.
				case R.id.deleteButton: {
					if (selectionStart > 0) {
						if (selectStr.isEmpty()) {
							StringBuilder str = new StringBuilder(mPhoneNumber);
							str.deleteCharAt(mPhoneNumber.length()-1);
							mPhoneNumber = str.toString();
						} else {
							mPhoneNumber = mPhoneNumber.substring(0, selectionStart);
						}
					}
					isDelete = true;
				} break;

				case R.id.digitOne:
					mPhoneNumber += "1";
					break;
				case R.id.digitTwo:
					mPhoneNumber += "2";
					break;
				case R.id.digitThree:
					mPhoneNumber += "3";
					break;
				case R.id.digitFour:
					mPhoneNumber += "4";
					break;
				case R.id.digitFive:
					mPhoneNumber += "5";
					break;
				case R.id.digitSix:
					mPhoneNumber += "6";
					break;
				case R.id.digitSeven:
					mPhoneNumber += "7";
					break;
				case R.id.digitEight:
					mPhoneNumber += "8";
					break;
				case R.id.digitNine:
					mPhoneNumber += "9";
					break;
				case R.id.digitZero:
					mPhoneNumber += "0";
					break;
				case R.id.digitStar:
					mPhoneNumber += "*";
					break;
				case R.id.digitPound:
					mPhoneNumber += "#";
					break;
				default:
					break;
			}

			mPhoneNumber += textAfterCursor;
		}

		mAddressNumber.setText(mPhoneNumber);
		// After a delete, the cursor sits where a removed selection began, or else one step left;
		// in the example above, position 2 in "1234" becomes 1 in "134".
		if (isDelete) {
			if (selectionStart > 0) {
				if ((selectionEnd-selectionStart) > 0) {
					mAddressNumber.setSelection(selectionStart);
				} else {
					mAddressNumber.setSelection(selectionStart-1);
				}
			} else {
				mAddressNumber.setSelection(0);
			}
		} else {
			// After an insert the cursor moves one past its old position, just after the new
			// digit: "12|34" plus 5 gives "12534" and, since 5 - 2 = 3 > 1, position 3. If at most
			// one character follows the old position, it goes to the end, which also covers a
			// field cleared after a call.
			if (mPhoneNumber.length() - selectionStart > 1) {
				mAddressNumber.setSelection(selectionStart+1);
			} else {
				mAddressNumber.setSelection(mPhoneNumber.length());
			}
		}

		showDeleteButton();
	}

	/**
	 * Toggles the add button as well: both are hidden exactly when the field is empty.
	 */
	private void showDeleteButton() {
		String phoneNumber = mAddressNumber.getText().toString();
		if (phoneNumber.isEmpty()) {
            mAddButton.setVisibility(View.INVISIBLE);
			mDeleteButton.setVisibility(View.INVISIBLE);
		} else {
            mAddButton.setVisibility(View.VISIBLE);
			mDeleteButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Long presses edit the number around the cursor like onClick and drop any selection.
	 * Returning true consumes the press, so the click for that press does not also fire; the touch
	 * tone still started on the down event.
	 */
	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();
		LinphoneCore lc = LinphoneManager.getLc();

		mPhoneNumber = mAddressNumber.getText().toString();
		String textAfterCursor = "";
		int selectionStart = mAddressNumber.getSelectionStart();
		int selectionEnd = mAddressNumber.getSelectionEnd();

		if(!mPhoneNumber.substring(selectionStart, selectionEnd).isEmpty()) {
			textAfterCursor = mPhoneNumber.substring(selectionEnd);
			mPhoneNumber = mPhoneNumber.substring(0, selectionStart);
		} else {
			textAfterCursor = mPhoneNumber.substring(selectionStart);
			mPhoneNumber = mPhoneNumber.substring(0, selectionStart);
		}

		// A long press on one dials the configured voicemail URI, but only when the core exists
		// and no call is in progress; otherwise only an error is logged. The field keeps its text
		// minus any selection.
		if (id == R.id.digitOne) {
			if (lc != null && lc.getCalls().length == 0) {
				String voiceMail = LinphonePreferences.instance().getVoiceMailUri();
				if (voiceMail != null) {
					LinphonePreferences.instance().setInitiateVideoCall(false);
					LinphoneManager.getInstance().newOutgoingCall(voiceMail,null);
				}
			} else {
				Logger.e("abUCLog", "DialPad onLongClick lc is null");
			}
			mPhoneNumber += textAfterCursor;

		} else if (id == R.id.digitZero) {
			// Inserts "+" at the cursor: "|44" becomes "+44".
			mPhoneNumber += "+" + textAfterCursor;
		} else if (id == R.id.digitStar) {
			// Inserts "," only after at least one character; at the start of the field it adds
			// nothing.
			if (!TextUtils.isEmpty(mPhoneNumber)) {
				mPhoneNumber += "," + textAfterCursor;
			} else {
				mPhoneNumber += textAfterCursor;
			}
		} else if (id == R.id.deleteButton) {
			// Clears the whole field, including the text after the cursor.
			mPhoneNumber = "";
		}

		mAddressNumber.setText(mPhoneNumber);

		// Same cursor rule as onClick: with "12|34", a long-pressed zero gives "12+34" and the
		// cursor moves to 3, just after the "+".
		if (mPhoneNumber.length() - selectionStart > 1) {
			mAddressNumber.setSelection(selectionStart+1);
		} else {
			mAddressNumber.setSelection(mPhoneNumber.length());
		}

		return true;
	}

	private void playTone(int tone, int durationMs) {
		AudioManager audioManager =	(AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Plays on STREAM_DTMF, and in silent or vibrate ringer mode returns with no sound and no
		// generator.
		int ringerMode = audioManager.getRingerMode();
		if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			return;
		}

		synchronized (mToneGeneratorLock) {
			// The generator is created lazily and kept until onPause. If creation fails it stays null
			// and is retried on the next key press. The lock is shared with stopTone.
			if (mToneGenerator == null) {
				try {
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_RELATIVE_VOLUME);
				} catch (RuntimeException e) {
					Log.d("abUCLog", "Exception caught while creating local tone generator: " + e);
					mToneGenerator = null;
				}
			}
			if (mToneGenerator == null) {
				return;
			}

			mToneGenerator.startTone(tone, durationMs);
		}
	}

	/**
	 * Called on every ACTION_UP; when no generator exists, for instance because silent mode kept
	 * one from being created, it only logs.
	 */
	public void stopTone() {
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				Log.d("abUCLog", "stopTone: mToneGenerator == null");
				return;
			}
			mToneGenerator.stopTone();
		}
	}

	@Override
	public void onPause() {
		// Cleared before teardown so instance() stops returning this fragment. The core listener
		// and network receiver added in onResume are removed below.
		instance = null;
		super.onPause();
		// The generator is created again on the next key press.
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(mLinphoneCoreListenerBase);
		}
		if(mNetworkReceiver != null){
			try {
				getActivity().unregisterReceiver(mNetworkReceiver);
			} catch (IllegalArgumentException e) {
				// onResume may have returned before registering the receiver
				Log.d("abUCLog", "network receiver was not registered");
			}
		}
	}

	/**
	 * Reads the current registration state and starts the delayed connecting check when the state
	 * has just entered progress. If the core exists but has no default proxy config, the method
	 * returns before registering the network receiver, refreshing the UI or setting instance.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// for register status
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			LinphoneProxyConfig proxy = lc.getDefaultProxyConfig();
			if(proxy == null){
				return;
			}
			LinphoneCore.RegistrationState registrationState = proxy.getState();
			if ((mRegisterStatus != registrationState) && (registrationState == LinphoneCore.RegistrationState.RegistrationProgress)) {
				mHandler.removeCallbacks(mRefreshUIRunnable);
				mHandler.postDelayed(mRefreshUIRunnable, DELAY_REFRESH_UI);
			}

			mRegisterStatus = registrationState;
			// Added on each resume and removed in onPause, so the listener is registered only
			// while the fragment is resumed.
			lc.addListener(mLinphoneCoreListenerBase);
		}

		Compatibility.registerReceiver(getActivity(), mNetworkReceiver, mFilter, Context.RECEIVER_EXPORTED);
		// The starting connectivity is read directly rather than waiting for a broadcast.
		mIsNetworkConnected = Utility.isNetworkConnected(getActivity());
		refreshUI();
		instance = this;
	}

	/**
	 * Registration callbacks update mRegisterStatus and restart the two-second connecting timer
	 * when progress begins; NOTIFY bodies from the message-summary subscription update the unread
	 * voicemail badge.
	 */
	private LinphoneCoreListenerBase mLinphoneCoreListenerBase = new LinphoneCoreListenerBase() {
		@Override
		public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy,
				LinphoneCore.RegistrationState state, String smessage) {
			mShowConnecting = false;
			if ( (mRegisterStatus != state) && (state == LinphoneCore.RegistrationState.RegistrationProgress)) {
				mHandler.removeCallbacks(mRefreshUIRunnable);
				mHandler.postDelayed(mRefreshUIRunnable, DELAY_REFRESH_UI);
			}
			mRegisterStatus = state;
			refreshUI();
		}

		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {


		}

		@Override
		public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {
			String body = content.getDataAsString();
			// Only bodies that mention "Voice-Message" count; any "yes" in such a body marks
			// voicemail as unread, otherwise the flag is cleared.
			if (! TextUtils.isEmpty(body) && body.contains("Voice-Message")) {
				mHasUnreadVoiceMail = body.contains("yes");
				refreshUI();
			}
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(!isVisibleToUser){
			mPhoneNumber = "";
			if(mAddressNumber != null){
				mAddressNumber.setText("");
			}
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for(int index = 0; index < grantResults.length; index++) {
            if(permissions[index].equals(Manifest.permission.CAMERA)) {
                // mCameraRefused is true only when the permission was denied and the system will not
                // show a rationale any more. Matching is by permission name, so request code 1001
                // is not checked.
                mCameraRefused = ((grantResults[index] != PackageManager.PERMISSION_GRANTED)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA));
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                	// A grant is remembered in shared preferences under
                	// PREF_KEY_CAMERA_PERMISSION_GRANTED.
                	SharedPreferences pref = mContext.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME,Context.MODE_PRIVATE);
                	pref.edit().putBoolean(Utility.PREF_KEY_CAMERA_PERMISSION_GRANTED,true).apply();
                }
            }
        }
    }

	/**
	 * Offers two actions. The chosen index is passed to showEditContactDataDialog as "which != 0",
	 * telling a new contact (index 0) from an existing one. mPhoneNumber is read when the item is
	 * tapped, not when the dialog opens.
	 */
	private void addContact() {

		String[] onClickItems = new String[] { getString(R.string.content_description_create_contact),
				getString(R.string.content_description_add_existing_contact) };

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setItems(onClickItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContactDataAlert.showEditContactDataDialog(getActivity(), null, mPhoneNumber, which != 0);
			}
		});

		alertDialog.create().show();
	}

	/**
	 * Receives CONNECTIVITY_ACTION broadcasts while the fragment is resumed; no active network
	 * counts as disconnected.
	 */
	public class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

			mIsNetworkConnected =  (activeNetInfo != null && activeNetInfo.isConnected());
			refreshUI();
		}
	}

	/**
	 * The call button image follows the main activity's mode: transfer wins over add-call, and
	 * with neither mode, or no activity instance, the default image is used.
	 */
	public void setCallButtonState() {
		if (mCallButton != null) {

			if (LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isCallTransfer()) {
				mCallButton.setImageResource(R.drawable.btn_calling_transfer);
			} else if(LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isAddCall()) {
				mCallButton.setImageResource(R.drawable.btn_calling_addcall);
			} else {
				mCallButton.setImageResource(R.drawable.btn_calling_endcall);
			}
		}
		setVoiceMailButtonState();
	}

	/**
	 * If the view exists, the number is shown at once; otherwise it is stored as the "Number"
	 * argument that onCreateView reads and clears.
	 */
	public void setDial(String number) {
		mPhoneNumber = number;
		if (mAddressNumber != null) {
			mAddressNumber.setText(number);
			Utility.hideInputMethod(mAddressNumber);
		} else {
			Bundle args = new Bundle();
			args.putString("Number", mPhoneNumber);
			setArguments(args);
		}
	}

	/**
	 * Unlike setDial, nothing is stored when the view has not been created yet.
	 */
	public void reset() {
		mPhoneNumber = "";
		if (mAddressNumber != null) {
			mAddressNumber.setText("");
		}
	}

	/**
	 * All view updates run as a Runnable posted to mHandler, so the network receiver and core
	 * listener never touch views directly. With no network, everything is disabled. RegistrationOk
	 * allows voice and voicemail with fewer than two calls, and video only with no call.
	 * RegistrationCleared always allows voice and voicemail. In progress, the buttons are disabled
	 * and the connecting label shown only once mShowConnecting is set. Any other state disables
	 * everything.
	 */
	private void refreshUI() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LinphoneCore lc = null;

				if (mIsNetworkConnected) {
					lc = LinphoneManager.getLc();
					if (mRegisterStatus == LinphoneCore.RegistrationState.RegistrationOk) {
						mCallButton.setEnabled(lc != null && lc.getCallsNb() < 2);
						mConnectingTextView.setVisibility(View.INVISIBLE);
						mVoiceMailButton.setEnabled(lc != null && lc.getCallsNb() < 2);
						// Example: with one call active, voice and voicemail stay enabled but
						// video is disabled; with two calls, all three are disabled.
						mVideoCallBtn.setEnabled(lc != null && lc.getCallsNb() < 1);
					} else if (mRegisterStatus == LinphoneCore.RegistrationState.RegistrationCleared) {
						mCallButton.setEnabled(true);
						mConnectingTextView.setVisibility(View.INVISIBLE);
						mVoiceMailButton.setEnabled(true);
						mVideoCallBtn.setEnabled(lc != null && lc.getCallsNb() < 1);
					} else if (mRegisterStatus == LinphoneCore.RegistrationState.RegistrationProgress) {
						mCallButton.setEnabled(!mShowConnecting);
						mConnectingTextView.setVisibility((mShowConnecting) ? View.VISIBLE : View.INVISIBLE);
						mVoiceMailButton.setEnabled(!mShowConnecting);
						mVideoCallBtn.setEnabled(!mShowConnecting);
					} else {
						mCallButton.setEnabled(false);
						mConnectingTextView.setVisibility(View.INVISIBLE);
						mVoiceMailButton.setEnabled(false);
						mVideoCallBtn.setEnabled(false);
					}
				} else {
					mCallButton.setEnabled(false);
					mConnectingTextView.setVisibility(View.INVISIBLE);
					mVoiceMailButton.setEnabled(false);
					mVideoCallBtn.setEnabled(false);
				}
				checkUnreadVoiceMail();
			}
		});
	}

	/**
	 * Uses the support flag cached in onCreateView and hides the voicemail area during add-call or
	 * transfer.
	 */
	public void setVoiceMailButtonState() {
		boolean isCallTransfer = LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isCallTransfer();
		boolean isAddCall = LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isAddCall();
		if (mVoiceMailLayout != null && mIsSupportVoiceMail) {
			if (isAddCall || isCallTransfer) {
				mVoiceMailLayout.setVisibility(View.INVISIBLE);
			} else {
				mVoiceMailLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Besides returning whether voicemail is supported, it sets the voicemail layout's visibility
	 * each time it runs, so every refreshUI applies it again through checkUnreadVoiceMail.
	 */
	private boolean isSupportVoiceMail() {
		boolean isCallTransferring = LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isCallTransfer();
		boolean isAddCall = LinphoneMainActivity.isInstanciated() && LinphoneMainActivity.instance().isAddCall();
		if (Utility.isSupportVoiceMail(mContext)) {
			if (isAddCall || isCallTransferring) {
				mVoiceMailLayout.setVisibility(View.INVISIBLE);
			} else {
				mVoiceMailLayout.setVisibility(View.VISIBLE);
			}

			return true;
		}

		mVoiceMailLayout.setVisibility(View.INVISIBLE);

		return false;
	}

	/**
	 * The unread badge is changed only when voicemail is supported.
	 */
	private void checkUnreadVoiceMail() {
		if (isSupportVoiceMail()) {
			if (mHasUnreadVoiceMail) {
				mVoiceMailUnreadMessage.setVisibility(View.VISIBLE);
			} else {
				mVoiceMailUnreadMessage.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * On success it dials the extension with the voicemail display name; any other result shows an
	 * incompatible-media toast posted through mHandler.
	 */
	private VoiceMailUtil.VoiceMailListener mVoiceMailListener = new VoiceMailUtil.VoiceMailListener() {
		@Override
		public void getVoiceMailInfo(int result, String extension){
			if (result == VoiceMailUtil.RESULT_SUCCESS) {

				LinphoneManager.getInstance().newOutgoingCall(extension,
						getResources().getString(R.string.voice_mail_call_display_name));
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.error_incompatible_media, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	};

	/**
	 * Runs two seconds after registration enters progress; if the state is still in progress,
	 * refreshUI shows the connecting label and disables the buttons. Each posting removes the
	 * previous callback first, so at most one check is pending.
	 */
	private final Runnable mRefreshUIRunnable = new Runnable() {

		@Override
		public void run() {
			mShowConnecting = mRegisterStatus == LinphoneCore.RegistrationState.RegistrationProgress;
			refreshUI();
		}
	};
}

/*
 * Runs the full-screen in-call UI for calls managed by the Linphone core, from dialing to hang-up,
 * covering held calls, conferences, audio routing, video, an in-call keypad and a debug stats
 * panel. A core listener added in onStart reacts to each call-state change by starting
 * RefreshCallListTask. That task sorts the core's calls into a dialing call, the current call and
 * the paused calls, and its onPostExecute copies them into fields on the main thread before
 * calling refreshUI, or finishCall when no core or no calls are left. Most buttons go through one
 * click listener to methods that act on the core and then mostly wait for the next state change to
 * redraw. Flags kept in the shared preferences file, such as the video-request flag and the
 * transfer flag, carry state across restarts of the screen and are read by several methods, so a
 * change to one writer must keep the readers consistent.
 */
package org.linphone.newstyle.dial;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Supplier;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.linphone.BluetoothManager;
import org.linphone.CallAudioFragment;
import org.linphone.CallVideoFragment;
import org.linphone.ContactsManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.LogEvents;
import org.linphone.R;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.PayloadType;
import org.linphone.fcm.FCMService;
import org.linphone.manager.AlertDialogManager;
import org.linphone.manager.CallLogManager;
import org.linphone.mediastream.Factory;
import org.linphone.newstyle.BaseActivity;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.RecordingUtil;
import org.linphone.newstyle.util.Utility;

public class InCallActivity extends BaseActivity implements SensorEventListener {

	private final static String TAG = InCallActivity.class.getSimpleName();
	public static final String TAG_POSITIVE = TAG + "[POSITIVE]";
	/**
	 * Set in onCreate and cleared in onDestroy, so isInstanciated and instance() report whether an
	 * in-call screen is live.
	 */
	private static InCallActivity instance;
	/**
	 * Intent extra that is true when the call was answered from a notification; onCreate reads it
	 * to request the camera permission at once for a video call.
	 */
	public static final String EXTRA_ACCEPT_BY_NOTIFICATION = "EXTRA_ACCEPT_BY_NOTIFICATION";
	/**
	 * SIP header whose value, when the remote parameters carry it, supplies the number shown for a
	 * call instead of the address URI; callStatsUpdated also compares it with the remote user name
	 * to follow a transfer.
	 */
	private static final String CUSTOM_HEADER_TRANSFER = "P-Asserted-Identity";
	/**
	 * Broadcast action registered in onCreate; mReceiver ends the call on a later broadcast of it
	 * whose state extra is 1.
	 */
	private static final String ACTION_HANDLE_PLUG = "android.intent.action.HANDLE_PLUG";
	private static final String DTMF_CANCEL_TRANSFER = "#*1";
	private static final String DTMF_SWITCH_VIDEO = "#*13";
	/**
	 * Milliseconds between showing the ended text and finishing, and also the delay before the
	 * transfer target picker opens when attended transfer is supported.
	 */
	private static final int FINISH_DELAY = 1500;
	/**
	 * Character codes of '#', '*', '1' and '3' as dtmfReceived gets them; the four in that order,
	 * each within 300 ms of the last, form the remote video-switch sequence.
	 */
	private static final int ASCII_CODE_POUND = 35;
	private static final int ASCII_CODE_STAR = 42;
	private static final int ASCII_CODE_ONE = 49;
	private static final int ASCII_CODE_THREE = 51;
	/**
	 * Static, so the lock outlives one screen instance; each onCreate replaces both with a new
	 * lock built from wakeLockFlag.
	 */
	private static PowerManager powerManager;
	private static PowerManager.WakeLock wakeLock;
	/**
	 * While a lock of this level is held the screen turns off; onSensorChanged is the only place
	 * that acquires it, when the proximity sensor reports something near.
	 */
	private static int wakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

	private View mAudioLayout, mKeypadLayout, mVideoLayout, mHoldCallLayout, mVideoControlPanel;
	private View mVideoRequestLayout, mButtonPanellayout;
	private TextView mNameText, mDesText, mHoldNameText, mSwapText, mTransferText, mRecordText, mVideoText;
	private TextView mVideoNameText, mVideoDesText, mHide;
	private Chronometer mChronometer, mVideoTime;
	private ImageButton mDeclineBtn;
	private ImageView mVideoAcceptBtn, mVideoRejectBtn;
	private ImageView mMuteBtn, mKeypadBtn, mSpeakerBtn, mTransferBtn, mHoldBtn, mSwapBtn, mAddCallBtn, mRecordingBtn, mEnableVideoBtn;
	private ImageView mVideoDeclineBtn, mVideoMuteBtn, mVideoDisableBtn, mVideoSwitchBtn, mVideoKeypadBtn;
	private ImageView mMinimizeScreenBtn;
	private LinphoneCore mLinphoneCore;
	/**
	 * mOutgoingCall and mDisplayCall are written only in RefreshCallListTask.onPostExecute;
	 * mResumeCall holds the call that swap or hold picks for mResumeRunnable, which clears it
	 * after resuming.
	 */
	private LinphoneCall mOutgoingCall, mDisplayCall, mResumeCall;
	/**
	 * Paused calls (held locally or by the remote) from the last refresh; its size chooses the
	 * refreshUI branch and the hold bar shows element 0.
	 */
	private List<LinphoneCall> mHoldCallList = new ArrayList<>();
	/**
	 * Local mirrors of mute, speaker and Bluetooth routing used to pick icons; they are read from
	 * the core or BluetoothManager in onCreate, onResume and refreshSpeakerButton and flipped by
	 * the button handlers, so a route changed elsewhere shows after the next of those reads.
	 */
	private boolean isMicMuted = false;
	private boolean isCameraOn = LinphoneManager.isCameraEnable();
	private boolean isSpeakerEnabled = false;
	private boolean isBluetoothEnable;
	/**
	 * Copied from the core by the refresh task; when true, refreshUI shows the conference layout
	 * and the swap button opens the merge manager.
	 */
	private boolean isConferenceRunning;

	private EditText mKeypadText;
	private View mNumOne, mNumTwo, mNumThree;
	private View mNumFour, mNumFive, mNumSix;
	private View mNumSeven, mNumEight, mNumNine;
	private View mNumStar, mNumZero, mNumPound;

	/**
	 * Both handlers bind to the looper of the thread that constructs the activity, the main
	 * thread, so posted runnables may touch views; mMainThreadHandler runs only mFinishRunnable.
	 */
	private Handler mHandler = new Handler();
	private Handler mMainThreadHandler = new Handler(Looper.myLooper());

	/**
	 * Replaced with a new fragment each time showVideoView shows video, and set by
	 * bindVideoFragment; dtmfReceived prompts for video only while it is still null.
	 */
	private CallVideoFragment videoCallFragment;
	/**
	 * The dialog asking to turn video on; kept so the home key and showVideoRequestDialog(false)
	 * can close it, and reset to null when it closes.
	 */
	private AlertDialog mVideoRequestAlertDialog;
	/**
	 * The latest refresh task; refreshCallList cancels it before starting another, so an older
	 * pass's results are dropped.
	 */
	private RefreshCallListTask refreshCallListTask;
	/**
	 * Last state extra from the plug broadcast; -1 means none seen yet, so the first broadcast
	 * only records the state.
	 */
	private int mHandsetState = -1;
	/**
	 * Signal level icons, indexed by the rounded-up call quality minus one in the quality loop.
	 */
	private TypedArray mSignalImageTypeArray;
	private ImageView mConnectedSignalLevel;
	/**
	 * Figures for the quality event sent on CallEnd: the quality loop adds each second's audio
	 * upload and download bandwidth to the sums and counts the samples, so the event reports sum
	 * over count; resetUploadGAParameter zeroes them in onResume. Example: three download samples
	 * of 30, 32 and 34 kbit/s report 32.
	 */
	private float mCallAverageQuality = 0;
	private int mCalculateBandWidthCount = 0;
	private float mDownloadBandWidth = 0;
	private float mUploadBandWidth = 0;
	private String mCallCodec = "";
	private int mCallDuration = 0;

	/**
	 * Lets the video fragment register itself, so disableVideo and the switch-camera button reach
	 * the fragment actually shown.
	 */
	public void bindVideoFragment(CallVideoFragment fragment) {
		this.videoCallFragment = fragment;
	}

	/**
	 * Remote DTMF codes collected toward the #*13 sequence, and the time the last one was
	 * accepted; both go back to empty and 0 whenever the sequence breaks.
	 */
	private ArrayList<Integer> mSpecialChars = new ArrayList<>();
	private long mLastDtmfTime = 0;

	/**
	 * True after the user denied the camera permission; the video dialog then adds video without
	 * asking again.
	 */
	private boolean mCameraRefused = false;     //handle permission
	/**
	 * Record why a camera permission request was made, so onRequestPermissionsResult adds video
	 * only for a request from the video dialog or from a notification answer; both are cleared
	 * after any camera result.
	 */
	private boolean mIsVideoRequest = false;      //handle permission
	private boolean mIsAcceptByNotify = false;
	/**
	 * Whether an attended transfer is in progress: transfer flips it each time it sends a feature
	 * code, it is saved under PREF_KEY_IS_TRANSFER and reread in onResume, and callStatsUpdated
	 * clears it once the identity header matches the remote user name again.
	 */
	private boolean mIsTransferClicked = false;
	/**
	 * Counts transfer starts (and, with synced call logs, resumes outside a transfer); a positive
	 * count lets callStatsUpdated add a transfer call log entry.
	 */
	private int mTransferClickCount = 0;
	/**
	 * First number seen in the identity header during a transfer; empty means none recorded yet.
	 */
	private String mTransferNumber = "";

	/**
	 * Background snapshot of the core's calls; it should be started through refreshCallList so
	 * only the newest pass delivers, because a cancelled AsyncTask skips onPostExecute.
	 */
	private class RefreshCallListTask extends AsyncTask<Void, Boolean, Boolean> {
		// Read on the background thread and handed to the screen's fields on the main thread,
		// where the buttons and refreshUI read them.
		private boolean conferenceRunning;
		private LinphoneCall outgoingCall;
		private LinphoneCall displayCall;
		private final List<LinphoneCall> holdCallList = new ArrayList<>();

		/**
		 * Runs on the main thread and copies all four results before refreshUI or finishCall reads
		 * them; a false result (no core, or no calls) ends the screen.
		 */
		@Override
		protected void onPostExecute(Boolean needUpdateUI) {
			isConferenceRunning = conferenceRunning;
			mOutgoingCall = outgoingCall;
			mDisplayCall = displayCall;
			mHoldCallList.clear();
			mHoldCallList.addAll(holdCallList);
			if (needUpdateUI) {
				refreshUI();
			} else {
				finishCall();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Without a core there is nothing to show; false makes onPostExecute call finishCall.
			if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null) {
				Log.d("abUCLog", "[InCall] refresh: NO LC");
				return false;
			}

			conferenceRunning = mLinphoneCore.isInConference();

			// An empty list also returns false, which ends the screen even though the core still
			// exists.
			List<LinphoneCall> calls = LinphoneUtils.getLinphoneCalls(mLinphoneCore);
			if (calls.size() == 0) {
				Log.d("abUCLog", "[InCall] refresh: calls size 0");
				return false;
			}
			// Each call lands in at most one bucket by state: any dialing state makes it the
			// outgoing call (the last such call wins), any paused state adds it to the hold list,
			// and states such as StreamsRunning are left out here.
			for (LinphoneCall call : calls) {
				LinphoneCall.State state = call.getState();
				if (LinphoneCall.State.OutgoingInit == state ||
						LinphoneCall.State.OutgoingProgress == state ||
						LinphoneCall.State.OutgoingRinging == state ||
						LinphoneCall.State.OutgoingEarlyMedia == state) {
					outgoingCall = call;
				} else if (LinphoneCall.State.PausedByRemote == state ||
						LinphoneCall.State.Paused == state ||
						LinphoneCall.State.Pausing == state) {
					holdCallList.add(call);
				}
			}
			// The displayed call comes from the core's current call rather than the loop and may
			// be null, for example while all calls are paused; refreshUI has a branch for one held
			// call with no displayed call.
			displayCall = mLinphoneCore.getCurrentCall();
			return true;
		}
	}

	/**
	 * Binds views and listeners, sets lock-screen window flags, prepares the proximity wake lock
	 * and sensor, registers the plug receiver, starts the core if needed, picks the audio route
	 * and then chooses the audio or video layout. The core listener is added in onStart, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_call);

		instance = this;

		mAudioLayout = findViewById(R.id.audio_layout);
		mNameText = findViewById(R.id.call_name);
		mDesText = findViewById(R.id.call_des);
		mChronometer = findViewById(R.id.call_time);
		mVideoNameText = findViewById(R.id.video_call_name);
		mVideoTime = findViewById(R.id.video_call_time);
		mVideoDesText = findViewById(R.id.video_call_des);
		mHoldCallLayout = findViewById(R.id.hold_call_layout);
		mHoldNameText = findViewById(R.id.hold_call_name);
		mHoldCallLayout.setOnClickListener(mOnClickListener);

		mDeclineBtn = findViewById(R.id.decline_btn);
		mMuteBtn = findViewById(R.id.mute_btn);
		mKeypadBtn = findViewById(R.id.keypad_btn);
		mSpeakerBtn = findViewById(R.id.speaker_btn);
		mTransferBtn = findViewById(R.id.transfer_btn);
		mHoldBtn = findViewById(R.id.hold_btn);
		mSwapBtn = findViewById(R.id.swap_btn);
		mAddCallBtn = findViewById(R.id.add_call_btn);
		mRecordingBtn = findViewById(R.id.recording_btn);
		mEnableVideoBtn = findViewById(R.id.enable_video_btn);
		mMinimizeScreenBtn = findViewById(R.id.iv_minimize_screen);
		mTransferText = findViewById(R.id.transfer_btn_text);
		mSwapText = findViewById(R.id.swap_btn_text);
		mRecordText = findViewById(R.id.recording_btn_text);
		mVideoText = findViewById(R.id.video_btn_text);

		mDeclineBtn.setOnClickListener(mOnClickListener);
		mMuteBtn.setOnClickListener(mOnClickListener);
		mKeypadBtn.setOnClickListener(mOnClickListener);
		mSpeakerBtn.setOnClickListener(mOnClickListener);
		mTransferBtn.setOnClickListener(mOnClickListener);
		mHoldBtn.setOnClickListener(mOnClickListener);
		mSwapBtn.setOnClickListener(mOnClickListener);
		mAddCallBtn.setOnClickListener(mOnClickListener);
		mRecordingBtn.setOnClickListener(mOnClickListener);
		mEnableVideoBtn.setOnClickListener(mOnClickListener);
		mMinimizeScreenBtn.setOnClickListener(mOnClickListener);

		mVideoRequestLayout = findViewById(R.id.video_request_layout);
		mVideoAcceptBtn = findViewById(R.id.video_accept_btn);
		mVideoRejectBtn = findViewById(R.id.video_reject_btn);
		mVideoAcceptBtn.setOnClickListener(mOnClickListener);
		mVideoRejectBtn.setOnClickListener(mOnClickListener);

		mVideoLayout = findViewById(R.id.video_layout);
		mVideoControlPanel = findViewById(R.id.video_control_panel);
		mVideoDeclineBtn = findViewById(R.id.video_decline_btn);
		mVideoMuteBtn = findViewById(R.id.video_mute_btn);
		mVideoDisableBtn = findViewById(R.id.video_camera_btn);
		mVideoSwitchBtn = findViewById(R.id.video_switch_btn);
		mVideoKeypadBtn = findViewById(R.id.video_keypad_btn);
		mVideoDeclineBtn.setOnClickListener(mOnClickListener);
		mVideoMuteBtn.setOnClickListener(mOnClickListener);
		mVideoDisableBtn.setOnClickListener(mOnClickListener);
		mVideoSwitchBtn.setOnClickListener(mOnClickListener);
		mVideoKeypadBtn.setOnClickListener(mOnClickListener);

		mKeypadLayout = findViewById(R.id.keypad_layout);
		mButtonPanellayout = findViewById(R.id.buttonPanel_layout);
		mKeypadText = findViewById(R.id.keypad_text);
		// Digits come from the on-screen keypad, so the soft keyboard stays closed when this field
		// takes focus.
		mKeypadText.setShowSoftInputOnFocus(false);
		mHide = findViewById(R.id.hide);

		mNumOne = findViewById(R.id.digitOne);
		// Each key carries its DTMF character as its tag; mKeypadOnClickListener sends the tag's
		// first character and appends the tag to the typed digits.
		mNumOne.setTag("1");
		mNumTwo = findViewById(R.id.digitTwo);
		mNumTwo.setTag("2");
		mNumThree = findViewById(R.id.digitThree);
		mNumThree.setTag("3");
		mNumFour = findViewById(R.id.digitFour);
		mNumFour.setTag("4");
		mNumFive = findViewById(R.id.digitFive);
		mNumFive.setTag("5");
		mNumSix = findViewById(R.id.digitSix);
		mNumSix.setTag("6");
		mNumSeven = findViewById(R.id.digitSeven);
		mNumSeven.setTag("7");
		mNumEight = findViewById(R.id.digitEight);
		mNumEight.setTag("8");
		mNumNine = findViewById(R.id.digitNine);
		mNumNine.setTag("9");
		mNumZero = findViewById(R.id.digitZero);
		mNumZero.setTag("0");
		mNumStar = findViewById(R.id.digitStar);
		mNumStar.setTag("*");
		mNumPound = findViewById(R.id.digitPound);
		mNumPound.setTag("#");

		mKeypadText.addTextChangedListener(mTextWatcher);
		mHide.setOnClickListener(mOnClickListener);
		mNumOne.setOnClickListener(mKeypadOnClickListener);
		mNumTwo.setOnClickListener(mKeypadOnClickListener);
		mNumThree.setOnClickListener(mKeypadOnClickListener);
		mNumFour.setOnClickListener(mKeypadOnClickListener);
		mNumFive.setOnClickListener(mKeypadOnClickListener);
		mNumSix.setOnClickListener(mKeypadOnClickListener);
		mNumSeven.setOnClickListener(mKeypadOnClickListener);
		mNumEight.setOnClickListener(mKeypadOnClickListener);
		mNumNine.setOnClickListener(mKeypadOnClickListener);
		mNumZero.setOnClickListener(mKeypadOnClickListener);
		mNumStar.setOnClickListener(mKeypadOnClickListener);
		mNumPound.setOnClickListener(mKeypadOnClickListener);
		// The touch listener plays the local tone on press and stops it on release; it returns
		// false, so the click listener still fires and sends the DTMF.
		mNumOne.setOnTouchListener(mKeypadOnTouchListener);
		mNumTwo.setOnTouchListener(mKeypadOnTouchListener);
		mNumThree.setOnTouchListener(mKeypadOnTouchListener);
		mNumFour.setOnTouchListener(mKeypadOnTouchListener);
		mNumFive.setOnTouchListener(mKeypadOnTouchListener);
		mNumSix.setOnTouchListener(mKeypadOnTouchListener);
		mNumSeven.setOnTouchListener(mKeypadOnTouchListener);
		mNumEight.setOnTouchListener(mKeypadOnTouchListener);
		mNumNine.setOnTouchListener(mKeypadOnTouchListener);
		mNumZero.setOnTouchListener(mKeypadOnTouchListener);
		mNumStar.setOnTouchListener(mKeypadOnTouchListener);
		mNumPound.setOnTouchListener(mKeypadOnTouchListener);

		mDebugView = findViewById(R.id.debug_layout);
		mDebugBtn = findViewById(R.id.debug_btn);
		mHideDebugBtn = findViewById(R.id.hide_debug_btn);
		mDebugBtn.setOnClickListener(mOnClickListener);
		mHideDebugBtn.setOnClickListener(mOnClickListener);

		mConnectedSignalLevel = findViewById(R.id.connected_signal);

		// Generic config for all incoming call
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Reads the proximity flag by reflection and keeps the default value when the lookup
		// throws.
		try {
			wakeLockFlag = PowerManager.class.getClass()
					.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK")
					.getInt(null);
		} catch (Throwable throwable) {
			// do noting
		}

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(wakeLockFlag, getLocalClassName());

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_HANDLE_PLUG);
		// Exported so the plug broadcast can arrive from outside the app; mReceiver is
		// unregistered in onDestroy.
		Compatibility.registerReceiver(this, mReceiver, filter, Context.RECEIVER_EXPORTED);

		// The core must exist before LinphoneManager.getLc is used below.
		if (!LinphoneManager.isInstanciated()) {
			LinphoneManager.createAndStart(getApplication());
		}

		if (!BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
			BluetoothManager.getInstance().initBluetooth();
		}

		mLinphoneCore = LinphoneManager.getLc();
		isMicMuted = mLinphoneCore.isMicMuted();
		// Starting route: a Bluetooth headset wins; otherwise the core's current speaker state is
		// applied again through switchTalkMode, mode 1 for speaker and 2 for the receiver, which
		// also sets the button icon.
		if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
			BluetoothManager.getInstance().routeAudioToBluetooth();
			isBluetoothEnable = true;
		} else {
			LinphoneManager.ifCorePresent(core -> isSpeakerEnabled = core.isSpeakerEnabled());
			switchTalkMode(isSpeakerEnabled ? 1 : 2);
		}

		mSignalImageTypeArray = getResources().obtainTypedArray(R.array.icon_incall_connected_signal_level);
		hideRecordingIfUnsupported();

		LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
		// The screen opens in video when either side's parameters carry the video header or the
		// video-request flag is set.
		boolean isVideoEnabled = isVideoEnabled(call) || isRemoteVideoEnabled(call);

		if (isVideoEnabled) {
			// Camera permission missing on a notification answer: request it and return before
			// showVideoView, the intercom setup and the video keypad setup run;
			// onRequestPermissionsResult adds video and shows the video view if it is granted.
			if (!Utility.hasPermission(this.getApplicationContext(), Manifest.permission.CAMERA)) {
				Intent intent = getIntent();
				if (intent != null && intent.getBooleanExtra(EXTRA_ACCEPT_BY_NOTIFICATION, false)) {
					mIsAcceptByNotify = true;
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Utility.REQUEST_CAMERA_PERMISSION);
					return;
				}
			}
			// A one-shot flag: when set, an outgoing call gets its camera enabled and an incoming
			// one gets video added, then the flag is cleared so this happens once.
			SharedPreferences sharedPreferences = this.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			if (sharedPreferences.getBoolean(Utility.PREF_KEY_CAMERA_PERMISSION_GRANTED, false)) {
				if (call.getDirection() == CallDirection.Outgoing) {
					LinphoneManager.getInstance().enableCamera(call, true);
				} else {
					LinphoneManager.getInstance().addVideo();
				}
				sharedPreferences.edit().putBoolean(Utility.PREF_KEY_CAMERA_PERMISSION_GRANTED, false).apply();
			}
		}
		// showVideoView also answers the pending call update with the same video choice through
		// acceptCallUpdate.
		showVideoView(isVideoEnabled);
		initIntercomSetup();
		initVideoDialPad();
	}

	/**
	 * The video keypad button is made invisible rather than gone when unsupported, so it keeps its
	 * place in the layout.
	 */
	private void initVideoDialPad() {
		boolean isVisible = Utility.isSupportVideoDialPad(this);
		Logger.i(TAG, "[initVideoDialPad], isSupportVideoDialPad: " + isVisible);
		mVideoKeypadBtn.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The open-door button shows only when the video keypad feature is off, the server supports
	 * intercom door opening, a caller id is found and that id is an intercom extension; every
	 * other case hides it.
	 */
	private void initIntercomSetup() {
		ImageView intercomOpenDoorBtn = findViewById(R.id.activity_incoming_call_intercom_station_open_btn);

		if (Utility.isSupportVideoDialPad(this)) {
			intercomOpenDoorBtn.setVisibility(View.GONE);
			return;
		}

		boolean isSupportService = Utility.isSupportFeature(this, Utility.PBX_SERVER_SUPPORT_INTERCOM_OPEN_DOOR);
		Logger.i(TAG, "[initIntercomSetup], isSupportService: INTERCOM_OPEN_DOOR: " + isSupportService);
		if (!isSupportService) {
			intercomOpenDoorBtn.setVisibility(View.GONE);
			return;
		}

		// Caller id lookup: the id saved by the push service first, then the remote user name of
		// the current call; each missing step yields an empty string, which hides the button.
		String callerId = ((Supplier<String>) () -> {
			String incomingCallerId = FCMService.Storage.CALLER_ID.get(this);
			if (!incomingCallerId.isEmpty()) {
				return incomingCallerId;
			}

			LinphoneCore lc = LinphoneManager.getLc();
			if (lc == null) {
				Logger.e(TAG, "LinphoneCore is null");
				return "";
			}

			LinphoneCall call = lc.getCurrentCall();
			if (call == null) {
				Logger.e(TAG, "CurrentCall is null");
				return "";
			}

			LinphoneAddress callAddress = call.getRemoteAddress();
			if (callAddress == null) {
				Logger.e(TAG, "RemoteAddress is null");
				return "";
			}

			return callAddress.getUserName();
		}).get();

		if (callerId.isEmpty()) {
			intercomOpenDoorBtn.setVisibility(View.GONE);
			return;
		}

		boolean isIntercomNumber = Utility.isSupportIntercomExtensions(this, callerId);
		Logger.i(TAG, "[initIntercomSetup], isIntercomNumber: " + isIntercomNumber + " , callerId: " + callerId);
		if (isIntercomNumber) {
			intercomOpenDoorBtn.setOnClickListener(mOnClickListener);
			intercomOpenDoorBtn.setVisibility(View.VISIBLE);
		} else {
			intercomOpenDoorBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Static access lets other components check for and reach the live in-call screen.
	 */
	public static boolean isInstanciated() {
		return instance != null;
	}

	public static InCallActivity instance() {
		return instance;
	}

	/**
	 * Writes user actions under TAG_POSITIVE rather than TAG.
	 */
	private void writeLog(String desc) {
		Logger.i(TAG_POSITIVE, desc);
	}

	/**
	 * Appends each extra description followed by a comma to the event text; with descs "a" and "b"
	 * the line is the event description followed by "a,b,".
	 */
	private void writeLog(InCallEventName event, String... descs) {
		StringBuilder sb = new StringBuilder();
		for (String desc : descs) {
			sb.append(desc + ",");
		}
		Logger.i(TAG_POSITIVE, event.desc() + sb.toString());
	}

	@Override
	protected void onDestroy() {
		instance = null;

		// Stops the debug stats timer if the debug panel was opened.
		if (mTimer != null && mTask != null) {
			mTimer.cancel();
		}

		// The listener added in onStart is removed here, and only when the core still exists.
		LinphoneCore core = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (core != null) {
			core.removeListener(mListener);
		}

		// Turning sensing off also releases the wake lock, so the screen cannot stay off after
		// this screen is gone.
		enableProximitySensing(false);
		mHandler.removeCallbacks(mHideRunnable);
		unregisterReceiver(mReceiver);
		mTransferClickCount = 0;

		super.onDestroy();
		// After the screen closes, asks the main screen, if it exists, to check its call log sync
		// policies.
		LinphoneMainActivity.ifPresent(context -> context.checkSyncCallLogsPolicies(true));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// On Android 12 and later an accept action from the notification button reaches this
		// screen and is turned into a broadcast here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			String action = getIntent().getAction();
			if (action != null && Utility.INCOMING_NOTIFICATION_BUTTON_ACTION_ACCEPT.equals(action)) {
				Logger.i(TAG, "[IncomingCall], User accept the call.");
				sendBroadcast(new Intent(Utility.INCOMING_NOTIFICATION_BUTTON_ACTION_ACCEPT));
				// Once: a later start would answer a call waiting by then.
				getIntent().setAction(null);
			}
		}

		// onStart runs again each time the screen comes back; the listener stays added once.
		LinphoneCore core = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (core != null) {
			core.removeListener(mListener);
			core.addListener(mListener);
		}
	}

	/**
	 * Rebuilds the screen from the core each time the activity comes back: audio or video layout,
	 * route flags, call list, debug button, quality loop and transfer state.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Proximity sensing is turned on only for audio calls; video keeps the screen on.
		if (LinphoneManager.getLc() != null) {
			LinphoneCall currentCall = LinphoneManager.getLc().getCurrentCall();
			if (isVideoEnabled(currentCall) || isRemoteVideoEnabled(currentCall)) {
				showVideoView(true);
			} else {
				showVideoView(false);
				enableProximitySensing(true);
			}

		} else {
			// Without a core, the manager and service are started; the refresh below ends the
			// screen if it still finds no core or no calls.
			ensureServiceIsRunning();
		}
		isBluetoothEnable = BluetoothManager.getInstance().isUsingBluetoothAudioRoute();
		refreshCallList();

		if (LinphonePreferences.instance().getDebug()) {
			mDebugBtn.setVisibility(View.VISIBLE);
		} else {
			mDebugBtn.setVisibility(View.GONE);
		}

		// Starts the once-per-second quality loop; onPause removes it.
		mHandler.post(mCallQualityUpdateRunnable);

		// Tells the service the full in-call screen is showing; onPause sets the opposite value.
		if (LinphoneService.isReady()) {
			LinphoneService.instance().setIncallWindowVisible(false);
		}

		// Bandwidth sums restart on each resume, so the CallEnd averages cover the time since the
		// last onResume.
		resetUploadGAParameter();
		// The transfer flag survives screen restarts through preferences.
		mIsTransferClicked = getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
				.getBoolean(Utility.PREF_KEY_IS_TRANSFER, false);

		// With synced call logs, each resume outside a transfer counts toward mTransferClickCount.
		if (!mIsTransferClicked && CallLogManager.INSTANCE.isSupportSyncCallLog(this)) {
			mTransferClickCount++;
		}
		isSpeakerEnabled = mLinphoneCore.isSpeakerEnabled();
	}

	/**
	 * Stops the quality loop and proximity sensing, which also releases the wake lock, while the
	 * screen is hidden.
	 */
	@Override
	protected void onPause() {
		mHandler.removeCallbacks(mCallQualityUpdateRunnable);
		enableProximitySensing(false);
		if (LinphoneService.isReady()) {
			LinphoneService.instance().setIncallWindowVisible(true);
		}
		super.onPause();
	}

	/**
	 * Only the camera entry matters: a grant adds video and shows the video view if the request
	 * came from the video dialog or a notification answer, a refusal is remembered in
	 * mCameraRefused, and both cause flags are reset after any camera result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int i = 0; i < grantResults.length; i++) {
			if (permissions[i].equals(Manifest.permission.CAMERA)) {
				mCameraRefused = grantResults[i] != PackageManager.PERMISSION_GRANTED;
				if (!mCameraRefused && (mIsVideoRequest || mIsAcceptByNotify)) {
					SharedPreferences pref = getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
					pref.edit().putBoolean(Utility.PREF_KEY_REQUEST_VIDEO_CALL, true).commit();
					LinphoneManager.getInstance().addVideo();
					showVideoView(true);
				}
				mIsVideoRequest = false;
				mIsAcceptByNotify = false;
			}
		}
	}

	/**
	 * Media play, pause and headset hook keys end the call and back is swallowed; home cancels a
	 * dialing call and returns, or closes the video dialog and then falls through to volume and
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			decline();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else if (LinphoneManager.isInstanciated() && keyCode == KeyEvent.KEYCODE_HOME) {
			if (mOutgoingCall != null) {
				mLinphoneCore.terminateCall(mOutgoingCall);
				return true;
			} else if (mVideoRequestAlertDialog != null) {
				mVideoRequestAlertDialog.cancel();
			}
		}

		if (LinphoneUtils.onKeyVolumeAdjust(keyCode)) return true;
		if (LinphoneUtils.onKeyBackGoHome(this, keyCode, event)) return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Toggles the mic on the core and sets the audio and video mute icons to match, using the
	 * unmute icons while muted, then logs the new state.
	 */
	private void mute() {
		isMicMuted = !isMicMuted;
		mLinphoneCore.muteMic(isMicMuted);
		if (isMicMuted) {
			mMuteBtn.setImageResource(R.drawable.abuc_icon_calling_unmute);
			mVideoMuteBtn.setImageResource(R.drawable.abuc_icon_video_unmute);
			LogEvents.logEvent(this, LogEvents.EVENT_CLICK_MUTED, LogEvents.KEY_TYPE, LogEvents.VALUE_MUTED);
		} else {
			mMuteBtn.setImageResource(R.drawable.abuc_icon_calling_mute);
			mVideoMuteBtn.setImageResource(R.drawable.abuc_icon_video_mute);
			LogEvents.logEvent(this, LogEvents.EVENT_CLICK_MUTED, LogEvents.KEY_TYPE, LogEvents.VALUE_UNMUTED);
		}
	}

	/**
	 * With a Bluetooth headset, a single-choice dialog lists Bluetooth, speaker and receiver
	 * (headset when a wired one is plugged in) with the current route checked, and its index goes
	 * straight to switchTalkMode, so the item order must match modes 0, 1 and 2. Without one, the
	 * button toggles between speaker (1) and receiver (2).
	 */
	private void speaker() {
		if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
			int checkedItem;
			if (isBluetoothEnable) {
				checkedItem = 0;
			} else if (isSpeakerEnabled) {
				checkedItem = 1;
			} else {
				checkedItem = 2;
			}
			AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
			final String[] items = new String[]{getString(R.string.bluetooth), getString(R.string.speaker),
					getString(audioManager.isWiredHeadsetOn() ? R.string.headset : R.string.receiver)};
			new AlertDialog.Builder(this)
					.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							switchTalkMode(i);
							dialogInterface.dismiss();
						}
					})
					.create()
					.show();
		} else {
			int itemPos = !isSpeakerEnabled ? 1 : 2;
			switchTalkMode(itemPos);
		}

		// Logged with the route flags as they are at this point; in the dialog case that is before
		// the user picks.
		if (isBluetoothEnable) {
			LogEvents.logEvent(this, LogEvents.EVENT_CLICK_SPEAKER, LogEvents.KEY_STATE, LogEvents.VALUE_BLUETOOTH_AVAILABLE);
		} else {
			if (isSpeakerEnabled) {
				LogEvents.logEvent(this, LogEvents.EVENT_CLICK_SPEAKER, LogEvents.KEY_STATE, LogEvents.VALUE_SPEAKER_ENABLE);
			} else {
				LogEvents.logEvent(this, LogEvents.EVENT_CLICK_SPEAKER, LogEvents.KEY_STATE, LogEvents.VALUE_SPEAKER_DISABLE);
			}
		}
	}

	/**
	 * Sets both route flags, routes audio and sets the speaker icon; a mode other than 0, 1 or 2
	 * changes nothing.
	 */
	private void switchTalkMode(int mode) {
		Logger.i(TAG, "switchTalkMode(), mode: " + mode);

		switch (mode) {
			case 0:
				isBluetoothEnable = true;
				isSpeakerEnabled = false;
				BluetoothManager.getInstance().routeAudioToBluetooth();
				mSpeakerBtn.setImageResource(R.drawable.abuc_icon_calling_bluetooth);
				break;
			case 1:
				isBluetoothEnable = false;
				isSpeakerEnabled = true;
				LinphoneManager.getInstance().routeAudioToSpeaker();
				mSpeakerBtn.setImageResource(R.drawable.abuc_icon_calling_speaker_on);
				break;
			case 2:
				isBluetoothEnable = false;
				isSpeakerEnabled = false;
				LinphoneManager.getInstance().routeAudioToReceiver();
				mSpeakerBtn.setImageResource(R.drawable.abuc_icon_calling_speaker);
				break;
		}
	}

	/**
	 * Pauses the current call and resumes the first held one 500 ms later through mResumeRunnable,
	 * so the pause is sent before the resume; with no held call nothing happens.
	 */
	private void swap() {
		if (mHoldCallList.size() > 0) {
			if (mDisplayCall != null) {
				mLinphoneCore.pauseCall(mDisplayCall);
			}

			mResumeCall = mHoldCallList.get(0);
			mHandler.postDelayed(mResumeRunnable, 500);
		}
	}

	private void manageMerge() {
		startActivityForResult(new Intent(InCallActivity.this, MergeCallActivity.class), 5211);
	}

	/**
	 * No held call: pause the current one. With held calls and a current call, pause it too. With
	 * held calls and no current call, resume one held call after 500 ms: the only one, or with
	 * several the last in the list whose name differs from the hold bar. Example: held A, B, C
	 * with the bar showing A resumes C.
	 */
	private void hold() {
		if (mHoldCallList.size() == 0) {
			if (mDisplayCall != null) mLinphoneCore.pauseCall(mDisplayCall);
		} else {
			try {
				String holdName = mHoldNameText.getText().toString();
				if (mDisplayCall != null) {
					mLinphoneCore.pauseCall(mDisplayCall);
				} else {
					if (mHoldCallList.size() > 1) {
						for (LinphoneCall call : mHoldCallList) {
							if (getNameOfCall(call, false).equalsIgnoreCase(holdName)) {
								continue;
							}
							mResumeCall = call;
						}
					} else {
						mResumeCall = mHoldCallList.get(0);
					}
					mHandler.postDelayed(mResumeRunnable, 500);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(TAG, "hold call exception = " + e.getMessage());
			}
		}
		LogEvents.logEvent(this, LogEvents.EVENT_CLICK_PAUSE, LogEvents.KEY_TYPE, LogEvents.VALUE_PAUSE_CURRENT_CALL);
	}

	/**
	 * Ends what the user sees: a dialing call unless it has already ended or been released, else
	 * the current call, else a running conference. With every call paused and more than one held,
	 * it ends each held call whose name differs from the hold bar; with one or none held it ends
	 * all calls.
	 */
	private void decline() {
		LinphoneCall call;
		if (mOutgoingCall == null) {
			call = mLinphoneCore.getCurrentCall();
			if (call != null) {
				mLinphoneCore.terminateCall(call);
			} else if (mLinphoneCore.isInConference()) {
				mLinphoneCore.terminateConference();
			} else {
				if (mHoldCallList.size() > 1) {
					try {
						String holdName = mHoldNameText.getText().toString();
						for (LinphoneCall c : mHoldCallList) {
							if (getNameOfCall(c, false).equalsIgnoreCase(holdName)) {
								continue;
							}
							call = c;
							mLinphoneCore.terminateCall(call);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.e(TAG, "decline hold call fail: " + e.getMessage());
					}
				} else {
					mLinphoneCore.terminateAllCalls();
				}
			}
		} else {
			if (mOutgoingCall.getState() != State.CallEnd && mOutgoingCall.getState() != State.CallReleased) {
				mLinphoneCore.terminateCall(mOutgoingCall);
			}
		}
	}

	/**
	 * Opens the main screen in a new task, marked as coming from a call and not as a transfer, so
	 * another number can be dialed; the minimize button uses this too.
	 */
	private void addCall() {
		LogEvents.logEvent(this, LogEvents.EVENT_CLICK_ADD_CALL, LogEvents.KEY_NULL, -1);
		Intent intent = new Intent(this, LinphoneMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(LinphoneMainActivity.EXTRA_FROM_CALL, true);
		intent.putExtra(LinphoneMainActivity.EXTRA_TRANSFER, false);
		startActivityForResult(intent, 5210);
	}

	/**
	 * With attended transfer supported, each tap sends a feature code as DTMF, alternating between
	 * the transfer code and the abort code, flips mIsTransferClicked, redraws and saves the flag;
	 * a tap that aborted stops there. Otherwise, and always without attended transfer, the main
	 * screen opens in transfer mode after 1500 ms or 500 ms respectively.
	 */
	private void transfer() {
		LogEvents.logEvent(this, LogEvents.EVENT_CLICK_TRANSFER_CALL, LogEvents.KEY_NULL, -1);
		LinphoneCore core = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (core == null) {
			return;
		}

		if (Utility.isSupportFeature(getApplicationContext(), Utility.PBX_SERVER_SUPPORT_ATTENDED_TRANSFER)) {
			String transferCode = Utility.getFeatureCode(getApplicationContext(), Utility.FEATURE_CODES_ATTENDED_TRANSFER);
			String cancelCode = Utility.getFeatureCode(getApplicationContext(), Utility.FEATURE_CODES_ATTENDED_TRANSFER_ABORT);

			// Without a transfer code the transfer cannot start, so a toast is shown and the flag
			// stays unchanged.
			if (TextUtils.isEmpty(transferCode)) {
				Logger.d(TAG, "doTransfer no transfer codes");
				Toast.makeText(this, R.string.error_incompatible_media, Toast.LENGTH_LONG).show();
				return;
			}

			String featureCodes = mIsTransferClicked ? cancelCode : transferCode;
			core.sendDtmfs(featureCodes);
			mIsTransferClicked = !mIsTransferClicked;

			// Without synced call logs, each start of a transfer (flag now true) is counted.
			if (!CallLogManager.INSTANCE.isSupportSyncCallLog(this) && mIsTransferClicked) {
				mTransferClickCount++;
			}
			refreshUI();
			getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putBoolean(Utility.PREF_KEY_IS_TRANSFER, mIsTransferClicked).apply();
		}

		boolean isSupportAttendedTransfer = Utility.isSupportFeature(getApplicationContext(), Utility.PBX_SERVER_SUPPORT_ATTENDED_TRANSFER);
		if (!mIsTransferClicked && isSupportAttendedTransfer) {
			return;
		}

		Intent intent = new Intent(this, LinphoneMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(LinphoneMainActivity.EXTRA_FROM_CALL, true);
		intent.putExtra(LinphoneMainActivity.EXTRA_TRANSFER, true);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivityForResult(intent, 5010);
			}
		}, isSupportAttendedTransfer ? FINISH_DELAY : 500);
	}

	/**
	 * Cancels a running refresh before starting a new one, so only the newest pass reaches
	 * onPostExecute.
	 */
	private void refreshCallList() {
		if (refreshCallListTask != null && !refreshCallListTask.isCancelled()) {
			refreshCallListTask.cancel(true);
		}
		refreshCallListTask = new RefreshCallListTask();
		refreshCallListTask.execute();
	}

	/**
	 * true means the call is still dialing: the description shows, the call timer and signal icon
	 * hide, and transfer, hold, swap, add, record and video are disabled; false reverses each of
	 * these.
	 */
	private void setButtonState(boolean enabled) {
		mDesText.setVisibility(enabled ? View.VISIBLE : View.GONE);
		mChronometer.setVisibility(enabled ? View.GONE : View.VISIBLE);
		mConnectedSignalLevel.setVisibility(enabled ? View.GONE : View.VISIBLE);
		mVideoTime.setVisibility(enabled ? View.VISIBLE : View.GONE);

		mTransferBtn.setEnabled(!enabled);
		mHoldBtn.setEnabled(!enabled);
		mSwapBtn.setEnabled(!enabled);
		mAddCallBtn.setEnabled(!enabled);
		mRecordingBtn.setEnabled(!enabled);
		mEnableVideoBtn.setEnabled(!enabled);
	}

	/**
	 * Starts the chronometer at the call's elapsed time; a call with zero duration that is not
	 * streaming yet is left alone. Example: a duration of 65 seconds sets the base 65000 ms before
	 * now, so the display reads 01:05.
	 */
	private void registerCallDurationTimer(Chronometer c, LinphoneCall call) {
		int callDuration = call.getDuration();

		if (callDuration == 0 && call.getState() != State.StreamsRunning) {
			return;
		}

		c.setBase(SystemClock.elapsedRealtime() - 1000 * callDuration);
		c.start();
	}

	/**
	 * Redraws the controls from the fields set by the refresh task, in three exclusive cases: a
	 * dialing call, a running conference, or a connected screen whose layout depends on how many
	 * calls are held. Mute, speaker, debug and video button states are then set the same way in
	 * every case.
	 */
	private void refreshUI() {
		mTransferBtn.setPressed(false);
		if (mOutgoingCall != null) {
			setButtonState(true);
			mTransferBtn.setImageResource(R.drawable.abuc_icon_calling_transfer);
			mTransferText.setText(R.string.in_call_transfer);
			mSwapBtn.setImageResource(R.drawable.abuc_icon_calling_swap);
			mSwapText.setText(R.string.in_call_swap);
			mSwapBtn.setVisibility(View.VISIBLE);
			mSwapBtn.setEnabled(false);

			String name = getNameOfCall(mOutgoingCall, true);
			mNameText.setText(name);
			mVideoNameText.setText(name);
			mDesText.setText("" + getString(R.string.calling_des));

			if (mHoldCallList.size() == 0) {
				mHoldCallLayout.setVisibility(View.GONE);
			} else {
				mHoldCallLayout.setVisibility(View.VISIBLE);
				mHoldNameText.setText(getNameOfCall(mHoldCallList.get(0), false));
			}

			// The transfer button stays pressed while an attended transfer is in progress.
			mTransferBtn.setPressed(mIsTransferClicked);
		} else if (isConferenceRunning) {
			mDesText.setText(R.string.in_call);
			mHoldCallLayout.setVisibility(View.GONE);
			mNameText.setText(R.string.content_description_conference);
			// In a conference the timer follows the current call, or the core's first call when
			// there is no current call.
			if (mDisplayCall != null) {
				registerCallDurationTimer(mChronometer, mDisplayCall);
			} else {
				if (mLinphoneCore != null) {
					final LinphoneCall[] calls = mLinphoneCore.getCalls();
					if (calls != null && calls.length > 0) {
						registerCallDurationTimer(mChronometer, calls[0]);
					}
				}
			}

			// In a conference the swap button opens the merge manager, while transfer, hold and
			// add are off.
			mTransferBtn.setEnabled(false);
			mHoldBtn.setEnabled(false);
			mSwapBtn.setEnabled(true);
			mAddCallBtn.setEnabled(false);
			mSwapBtn.setVisibility(View.VISIBLE);
			mChronometer.setVisibility(View.VISIBLE);
			mDesText.setVisibility(View.GONE);

			mTransferBtn.setImageResource(R.drawable.abuc_icon_calling_merge);
			mTransferText.setText(R.string.in_call_merge);
			mSwapBtn.setImageResource(R.drawable.abuc_icon_calling_manageconfcall);
			mSwapText.setText(R.string.in_call_conference);
		} else {
			mDesText.setText(R.string.in_call);
			setButtonState(false);
			if (mDisplayCall != null) {
				String name = getNameOfCall(mDisplayCall, false);
				mNameText.setText(name);
				mVideoNameText.setText(name);
				registerCallDurationTimer(mChronometer, mDisplayCall);
				registerCallDurationTimer(mVideoTime, mDisplayCall);
				mChronometer.setVisibility(View.VISIBLE);
				mVideoTime.setVisibility(View.VISIBLE);
				mDesText.setVisibility(View.GONE);
			}

			// One case per held count: none, one (beside a current call or alone), and two or
			// more.
			if (mHoldCallList.size() == 0) {
				mHoldCallLayout.setVisibility(View.GONE);
				mHoldBtn.setImageResource(R.drawable.abuc_icon_calling_hold);
				mTransferBtn.setImageResource(R.drawable.abuc_icon_calling_transfer);
				mTransferBtn.setPressed(mIsTransferClicked);
				mTransferText.setText(R.string.in_call_transfer);
				mSwapBtn.setImageResource(R.drawable.abuc_icon_calling_swap);
				mSwapText.setText(R.string.in_call_swap);
				mSwapBtn.setEnabled(false);
				mSwapBtn.setVisibility(View.VISIBLE);
				// A remote without a usable number cannot be transferred, so the button is
				// disabled.
				mTransferBtn.setEnabled(!isUnknownCall(mDisplayCall));
			} else if (mHoldCallList.size() == 1) {
				mEnableVideoBtn.setEnabled(false);
				// A current call plus one held: the hold bar shows the held call and the transfer
				// button becomes merge, because the click handler merges whenever the hold bar is
				// visible.
				if (mDisplayCall != null) {
					mHoldCallLayout.setVisibility(View.VISIBLE);
					mHoldNameText.setText(getNameOfCall(mHoldCallList.get(0), false));
					mHoldBtn.setImageResource(R.drawable.abuc_icon_calling_hold);
					mAddCallBtn.setEnabled(false);

					mTransferBtn.setImageResource(R.drawable.abuc_icon_calling_merge);
					mTransferText.setText(R.string.in_call_merge);
					mTransferBtn.setEnabled(true);

					mSwapBtn.setImageResource(R.drawable.abuc_icon_calling_swap);
					mSwapText.setText(R.string.in_call_swap);
					mSwapBtn.setEnabled(true);
					mSwapBtn.setVisibility(View.VISIBLE);
				} else {
					// The only call is held: it is shown as the main call with the hold text and
					// no timer, hold shows its on icon and add call stays usable.
					mHoldCallLayout.setVisibility(View.GONE);
					mNameText.setText(getNameOfCall(mHoldCallList.get(0), false));
					mChronometer.setVisibility(View.GONE);
					mDesText.setText(R.string.hold);
					mDesText.setVisibility(View.VISIBLE);
					mHoldBtn.setImageResource(R.drawable.abuc_icon_calling_hold_on);
					mAddCallBtn.setEnabled(true);

					mTransferBtn.setImageResource(R.drawable.abuc_icon_calling_transfer);
					mTransferText.setText(R.string.in_call_transfer);
					mSwapBtn.setImageResource(R.drawable.abuc_icon_calling_swap);
					mSwapText.setText(R.string.in_call_swap);
					mSwapBtn.setEnabled(false);
					mSwapBtn.setVisibility(View.VISIBLE);
					mTransferBtn.setEnabled(!isUnknownCall(mHoldCallList.get(0)));
				}
			} else {
				// Two or more held calls: the hold bar shows, so the transfer button acts as
				// merge.
				mChronometer.setVisibility(View.GONE);
				mDesText.setText(R.string.hold);
				mDesText.setVisibility(View.VISIBLE);
				mHoldCallLayout.setVisibility(View.VISIBLE);
				mHoldBtn.setImageResource(R.drawable.abuc_icon_calling_hold_on);
				mAddCallBtn.setEnabled(false);
				mTransferBtn.setImageResource(R.drawable.abuc_icon_calling_merge);
				mTransferText.setText(R.string.in_call_merge);
				mTransferBtn.setEnabled(true);
				mSwapBtn.setImageResource(R.drawable.abuc_icon_calling_swap);
				mSwapText.setText(R.string.in_call_swap);
				mSwapBtn.setEnabled(false);
				mSwapBtn.setVisibility(View.VISIBLE);
				mEnableVideoBtn.setEnabled(false);
			}
		}

		if (isMicMuted) {
			mMuteBtn.setImageResource(R.drawable.abuc_icon_calling_unmute);
			mVideoMuteBtn.setImageResource(R.drawable.abuc_icon_video_unmute);
		} else {
			mMuteBtn.setImageResource(R.drawable.abuc_icon_calling_mute);
			mVideoMuteBtn.setImageResource(R.drawable.abuc_icon_video_mute);
		}

		if (isBluetoothEnable) {
			mSpeakerBtn.setImageResource(R.drawable.abuc_icon_calling_bluetooth);
		} else {
			if (isSpeakerEnabled) {
				mSpeakerBtn.setImageResource(R.drawable.abuc_icon_calling_speaker_on);
			} else {
				mSpeakerBtn.setImageResource(R.drawable.abuc_icon_calling_speaker);
			}
		}

		// The debug stats read from the displayed call, so the button needs one.
		mDebugBtn.setEnabled(mDisplayCall != null);
		if (Utility.isSupportVideoFeature(this.getApplicationContext())) {
			mEnableVideoBtn.setVisibility(View.VISIBLE);
			mVideoText.setVisibility(View.VISIBLE);
		} else {
			mEnableVideoBtn.setVisibility(View.INVISIBLE);
			mVideoText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A call counts as unknown when it is null, has no remote address, or its URI yields no SIP
	 * number.
	 */
	private boolean isUnknownCall(LinphoneCall call) {
		if (call == null) {
			return true;
		}

		LinphoneAddress address = call.getRemoteAddress();
		if (address == null || TextUtils.isEmpty(address.toString())) {
			return true;
		}

		String sipNumber = Utility.getSipNumber(address.asStringUriOnly());
		return TextUtils.isEmpty(sipNumber);
	}

	private String getNameOfCall(LinphoneCall call, boolean isSelfOutgoingCall) {
		return getNameOfCall(this, call, isSelfOutgoingCall);
	}

	/** The name shown for a call; the ringing and conference screens show it too. */
	static String getNameOfCall(Context context, LinphoneCall call, boolean isSelfOutgoingCall) {
		// Resolution order: the unknown text when there is no address; otherwise the number from
		// the identity header if present, else from the URI, then an Android contact name, then
		// the address display name. An empty number forces the unknown text, the anonymous number
		// shows the no-caller text except for the user's own outgoing call, and otherwise an empty
		// name falls back to the URL-decoded number, "a%20b" becoming "a b", or to the raw number
		// when decoding fails.
		String name;
		LinphoneAddress address = call.getRemoteAddress();
		if (address == null || TextUtils.isEmpty(address.toString())) {
			name = context.getString(R.string.unknown_incoming_call_name);
		} else {
			String contactName;
			String transferHeader = call.getRemoteParams() != null ? call.getRemoteParams().getCustomHeader(CUSTOM_HEADER_TRANSFER) : "";
			if (TextUtils.isEmpty(transferHeader)) {
				contactName = Utility.getSipNumber(address.asStringUriOnly());
			} else {
				contactName = Utility.getNumberFromHeader(transferHeader);
			}

			name = ContactsManager.getInstance().getDisplayNameForAndroidContact(contactName);

			if (TextUtils.isEmpty(name) && address.getDisplayName() != null) {
				name = address.getDisplayName();
			}

			if (TextUtils.isEmpty(contactName)) {
				name = context.getString(R.string.unknown_incoming_call_name);
			} else if (!isSelfOutgoingCall && contactName.equalsIgnoreCase(Utility.PBX_CALL_NUMBER_ANONYMOUS)) {
				name = context.getString(R.string.no_caller_username);
			} else {
				if (TextUtils.isEmpty(name)) {
					try {
						name = URLDecoder.decode(contactName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.e("abUCLog", "number decode error" + e.getMessage());
						name = contactName;
					}
				}
				if (TextUtils.isEmpty(name)) {
					name = contactName;
				}
			}
		}

		return name;
	}

	/**
	 * Toggles the keypad: closing clears the typed digits and restores the button panel and the
	 * audio or video layout as given; opening hides the panel and the video layout and shows the
	 * audio layout underneath. Either way the hang-up button shows only for audio calls.
	 */
	private void showKeyPad(boolean isVideoEnable) {
		if (mKeypadLayout.getVisibility() == View.VISIBLE) {
			mNameText.setVisibility(View.VISIBLE);
			mKeypadLayout.setVisibility(View.GONE);
			mKeypadText.setVisibility(View.INVISIBLE);
			mKeypadText.setText("");
			mHide.setVisibility(View.GONE);
			mButtonPanellayout.setVisibility(View.VISIBLE);
			mMinimizeScreenBtn.setVisibility(View.VISIBLE);

			mVideoLayout.setVisibility(isVideoEnable ? View.VISIBLE : View.GONE);
			mAudioLayout.setVisibility(isVideoEnable ? View.GONE : View.VISIBLE);
			mDeclineBtn.setVisibility(isVideoEnable ? View.GONE : View.VISIBLE);
		} else {
			mKeypadLayout.setVisibility(View.VISIBLE);
			mHide.setVisibility(View.VISIBLE);
			mButtonPanellayout.setVisibility(View.GONE);
			mMinimizeScreenBtn.setVisibility(View.GONE);
			mVideoLayout.setVisibility(View.GONE);
			mAudioLayout.setVisibility(View.VISIBLE);
			mDeclineBtn.setVisibility(isVideoEnable ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * A call counts as video when video is supported and its current parameters carry the video
	 * call header, or when the video-request flag is set; isRemoteVideoEnabled below applies the
	 * same test to the remote parameters.
	 */
	private boolean isVideoEnabled(LinphoneCall call) {
		boolean isSupportVideo = Utility.isSupportVideoFeature(this.getApplicationContext());
		if (isSupportVideo && call != null && call.getCurrentParams() != null) {
			String callType = call.getCurrentParams().getCustomHeader(Utility.KEY_CUSTOM_CALL_HEADER);
			SharedPreferences pref = getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			boolean isVideoCall = pref.getBoolean(Utility.PREF_KEY_REQUEST_VIDEO_CALL, false);
			return (!TextUtils.isEmpty(callType) && callType.equalsIgnoreCase(Utility.CUSTOM_CALL_HEADER_VIDEO)) || isVideoCall;
		}
		return false;
	}

	private boolean isRemoteVideoEnabled(LinphoneCall call) {
		boolean isSupportVideo = Utility.isSupportVideoFeature(this.getApplicationContext());
		if (isSupportVideo && call != null && call.getRemoteParams() != null) {
			String callType = call.getRemoteParams().getCustomHeader(Utility.KEY_CUSTOM_CALL_HEADER);
			SharedPreferences pref = getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			boolean isVideoCall = pref.getBoolean(Utility.PREF_KEY_REQUEST_VIDEO_CALL, false);
			return (!TextUtils.isEmpty(callType) && callType.equalsIgnoreCase(Utility.CUSTOM_CALL_HEADER_VIDEO)) || isVideoCall;
		}
		return false;
	}

	//proximity function
	private SensorManager mSensorManager;
	/**
	 * The default proximity sensor from the system sensor service.
	 */
	private Sensor mProximity;

	/**
	 * Enabling registers this activity for proximity events; disabling unregisters it and releases
	 * the wake lock, so the screen does not stay off after sensing stops.
	 */
	private void enableProximitySensing(boolean enable) {
		if (enable) {
			mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			mSensorManager.unregisterListener(this);
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Near means a reading below 4.001 cm, or below the maximum range for sensors whose range is
	 * at most that. Example: a 5 cm sensor reading 3 is near; a binary sensor with range 1 reads 0
	 * for near and 1 for far.
	 */
	public static Boolean isProximitySensorNearby(final SensorEvent event) {
		float threshold = 4.001f; // <= 4 cm is near

		float distanceInCm = event.values[0];
		float maxDistance = event.sensor.getMaximumRange();
		Log.d("abUCLog", "Proximity sensor report [" + distanceInCm + "] , for max range [" + maxDistance + "]");
		if (maxDistance <= threshold) {
			// Case binary 0/1 and short sensors
			threshold = maxDistance;
		}
		return distanceInCm < threshold;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events with a zero timestamp are ignored.
		if (event.timestamp == 0)
			return;

		final boolean isNear = isProximitySensorNearby(event);

		// Holds the screen-off lock while near and releases it when far; the isHeld checks keep
		// acquire and release paired.
		if (isNear) {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		} else {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Asks whether to turn on video after the remote side offers it. The positive button adds
	 * video at once if the camera is granted or was refused before; otherwise it requests the
	 * permission and marks the request so onRequestPermissionsResult finishes the job.
	 */
	private void showVideoRequestDialog(boolean isShow) {
		if (isShow) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.add_video_dialog)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.permission_single_turn_on, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//check permission
							boolean permissionGrant = Utility.hasPermission(getApplicationContext(), Manifest.permission.CAMERA);
							if (mCameraRefused || permissionGrant) {
								SharedPreferences pref = getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
								pref.edit().putBoolean(Utility.PREF_KEY_REQUEST_VIDEO_CALL, true).commit();
								LinphoneManager.getInstance().addVideo();
								showVideoView(true);

								dialog.dismiss();
								mVideoRequestAlertDialog = null;
							} else {
								mIsVideoRequest = true;
								String[] PERMISSIONS = {Manifest.permission.CAMERA};
								ActivityCompat.requestPermissions(InCallActivity.this, PERMISSIONS, Utility.REQUEST_CAMERA_PERMISSION);
							}
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// The negative button only dismisses, so this reset of the video-request
						// flag and return to audio runs on back, an outside touch, or cancel() as
						// from onKeyDown.
						@Override
						public void onCancel(DialogInterface dialog) {
							SharedPreferences pref = getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
							pref.edit().putBoolean(Utility.PREF_KEY_REQUEST_VIDEO_CALL, false).commit();
							showVideoView(false);
							mVideoRequestAlertDialog = null;
						}
					});
			mVideoRequestAlertDialog = builder.create();
			mVideoRequestAlertDialog.show();
		} else {
			if (mVideoRequestAlertDialog != null) {
				mVideoRequestAlertDialog.dismiss();
				mVideoRequestAlertDialog = null;
			}
		}
	}

	/**
	 * In debug mode this shows the audio layout and the stats panel instead of touching the
	 * camera. Otherwise, with a video fragment, it sets the camera to the opposite of the argument
	 * on the current call and hides or shows the local preview.
	 */
	private void disableVideo(final boolean isVideoCallDisabled) {
		if (LinphoneManager.getLc().getCurrentCall() == null) {
			return;
		}

		if (LinphonePreferences.instance().getDebug()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAudioLayout.setVisibility(View.VISIBLE);
					mVideoLayout.setVisibility(View.GONE);
					showDebugView();
				}
			});
			return;
		}

		if (videoCallFragment != null) {
			isCameraOn = !isVideoCallDisabled;
			mVideoDisableBtn.setImageResource(isCameraOn ? R.drawable.abuc_icon_video_cam_enable : R.drawable.abuc_icon_video_cam_disable);
			LinphoneManager.getLc().getCurrentCall().enableCamera(isCameraOn);

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					videoCallFragment.disableCaptureView(isVideoCallDisabled);
				}
			});
		}
	}

	/**
	 * Requests the camera permission when missing without waiting for the answer; the video view
	 * is shown either way.
	 */
	private void checkCameraPermission() {
		int checkPermission = getPackageManager().
				checkPermission(Manifest.permission.CAMERA, getPackageName());

		boolean permissionGrant = checkPermission == PackageManager.PERMISSION_GRANTED;
		if (!permissionGrant) {
			String[] CAMERA_PERMISSION = {Manifest.permission.CAMERA};
			ActivityCompat.requestPermissions(this, CAMERA_PERMISSION, Utility.REQUEST_CAMERA_PERMISSION);
		}
	}

	/**
	 * Switches the fragment container between the video and audio fragments and the matching
	 * layouts, then answers the pending call update with the same choice. Any pending auto-hide of
	 * the controls is cancelled first and, for video, scheduled again for 5 s.
	 */
	private void showVideoView(boolean isShow) {
		mHandler.removeCallbacks(mHideRunnable);
		if (isShow) {
			// Proximity sensing is off during video and on during audio.
			enableProximitySensing(false);
			mHandler.postDelayed(mHideRunnable, 5000);
			checkCameraPermission();
			videoCallFragment = new CallVideoFragment();
			FragmentTransaction t = getFragmentManager().beginTransaction();
			t.replace(R.id.fragmentContainer, videoCallFragment);
			// commitAllowingStateLoss lets the switch happen even after the activity has saved its
			// state, as when a call event arrives while it is in the background.
			try {
				t.commitAllowingStateLoss();
			} catch (Exception e) {
				// do noting
			}
			mVideoLayout.setVisibility(View.VISIBLE);
			mAudioLayout.setVisibility(View.GONE);

			// Without a Bluetooth headset, video calls use the loudspeaker.
			if (!BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
				LinphoneManager.getInstance().routeAudioToSpeaker();
				isSpeakerEnabled = true;
			}
		} else {
			enableProximitySensing(true);
			mVideoLayout.setVisibility(View.GONE);
			mAudioLayout.setVisibility(View.VISIBLE);
			Fragment f = new CallAudioFragment();
			getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, f).commitAllowingStateLoss();
		}

		acceptCallUpdate(isShow);
	}

	/**
	 * Resets the call description and shows the timer and hang-up button, then answers the current
	 * call's pending parameter update with parameters built for that call, turning video on in
	 * them and in the core when asked; a core exception is only printed.
	 */
	public void acceptCallUpdate(boolean withVideo) {
		mDesText.setVisibility(View.GONE);
		mDesText.setText(""+getString(R.string.calling_des));
		mChronometer.setVisibility(View.VISIBLE);
		mDeclineBtn.setVisibility(View.VISIBLE);
		LinphoneCall currentCall = LinphoneManager.getLc().getCurrentCall();
		if (currentCall == null) {
			return;
		}

		LinphoneCallParams params = LinphoneManager.getLc().createCallParams(currentCall);
		if (withVideo) {
			params.setVideoEnabled(true);
			LinphoneManager.getLc().enableVideo(true, true);
		}
		try {
			LinphoneManager.getLc().acceptCallUpdate(currentCall, params);
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the video controls and restarts their 5 s auto-hide.
	 */
	public void displayVideoCallControlsIfHidden() {
		mHandler.removeCallbacks(mHideRunnable);
		mHandler.postDelayed(mHideRunnable, 5000);
		mVideoControlPanel.setVisibility(View.VISIBLE);
	}

	private void showFailQualityToast() {
		Toast.makeText(this, getString(R.string.quality_fair), Toast.LENGTH_LONG).show();
	}

	//[START] debug view
	private Timer mTimer;
	/**
	 * Timer and task of the debug stats panel; showDebugView creates them when both are missing.
	 */
	private TimerTask mTask;
	private View mDebugView, mDebugBtn, mHideDebugBtn;
	/**
	 * Guards the drawing block that each timer tick posts to mHandler.
	 */
	private final Object mDebugViewLock = new Object();
	/**
	 * Latest audio statistics, copied by callStatsUpdated on worker threads and read by the debug
	 * panel.
	 */
	private float mSenderLossRate = 0, mReceiverLossRate = 0, mLocalLossRate = 0, mLocalLateRate = 0;
	private float mReceiverArrivalJitter, mSenderArrivalJitter, mRoundTripDelay, mLateCumulativePacket;
	/**
	 * Counts audio stats updates so every second one is logged.
	 */
	private int mCallStatsLogCount = 0;

	/**
	 * Shows the stats panel and, if no timer exists yet, schedules a task every 1000 ms starting
	 * now. The task runs on the timer thread, where it looks up the stats views; it cancels the
	 * timer when there is no displayed call or a required view is missing, and otherwise posts the
	 * drawing to mHandler so views change on the main thread.
	 */
	private void showDebugView() {
		mDebugView.setVisibility(View.VISIBLE);
		if (mTimer != null && mTask != null) return;

		mTimer = new Timer();
		mTask = new TimerTask() {
			@Override
			public void run() {
				if (mDisplayCall == null) {
					mTimer.cancel();
					return;
				}

				final View stats = findViewById(R.id.incall_stats);
				final TextView audioTitle = stats.findViewById(R.id.call_stats_audio);
				final TextView videoTitle = stats.findViewById(R.id.call_stats_video);
				final TextView audioCodec = stats.findViewById(R.id.codec_audio);
				final TextView videoCodec = stats.findViewById(R.id.codec_video);
				final TextView audioEnc = stats.findViewById(R.id.encoder_audio);
				final TextView audioDec = stats.findViewById(R.id.decoder_audio);
				final TextView videoEnc = stats.findViewById(R.id.encoder_video);
				final TextView videoDec = stats.findViewById(R.id.decoder_video);
				final TextView audioDl = stats.findViewById(R.id.downloadBandwith_audio);
				final TextView audioUl = stats.findViewById(R.id.uploadBandwith_audio);
				final TextView videoDl = stats.findViewById(R.id.downloadBandwith_video);
				final TextView videoUl = stats.findViewById(R.id.uploadBandwith_video);
				final TextView audioIce = stats.findViewById(R.id.ice_audio);
				final TextView videoIce = stats.findViewById(R.id.ice_video);
				final TextView videoSentSize = stats.findViewById(R.id.video_resolution_sent);
				final TextView videoRecvSize = stats.findViewById(R.id.video_resolution_received);
				final TextView senderLossRateAudio = stats.findViewById(R.id.senderLossRateAudio);
				final TextView receiverLossRateAudio = stats.findViewById(R.id.receiverLossRateAudio);
				final TextView senderLossRateVideo = stats.findViewById(R.id.senderLossRateVideo);
				final TextView receiverLossRateVideo = stats.findViewById(R.id.receiverLossRateVideo);
				final TextView audioIp = stats.findViewById(R.id.ip_audio);
				final TextView videoIp = stats.findViewById(R.id.ip_video);
				final View videoStats = stats.findViewById(R.id.callStatsVideo);
				final View audioStats = stats.findViewById(R.id.callStatsAudio);
				final TextView videoFpsRecv = stats.findViewById(R.id.video_fps_received);
				final TextView audioJitterBufferSize = stats.findViewById(R.id.jitterBufferSize);
				final TextView senderInterArrivalJitter = stats.findViewById(R.id.senderInternalArrivalJitter);
				final TextView receiverInterArrivalJitter = stats.findViewById(R.id.receiverInternalArrivalJitter);
				final TextView roundTripDelay = stats.findViewById(R.id.roundTripDelay);
				final TextView realTimeQuality = stats.findViewById(R.id.realTimeQuality);
				final TextView localLossRate = stats.findViewById(R.id.localLossRate);
				final TextView localLateRate = stats.findViewById(R.id.localLateRate);
				final TextView latePacketsCumulativeNumber = stats.findViewById(R.id.latePacketsCumulativeNumber);

				if (audioTitle == null || audioCodec == null || videoDl == null || audioIce == null || videoSentSize == null
						|| videoStats == null || videoTitle == null || videoIp == null || audioIp == null || videoCodec == null
						|| audioDl == null || audioUl == null || videoUl == null || videoIce == null || videoRecvSize == null) {
					mTimer.cancel();
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checks the displayed call again on the main thread, since the refresh
						// task may have replaced it after the timer thread checked.
						synchronized (mDebugViewLock) {
							if (mDisplayCall == null) {
								return;
							}
							LinphoneCallParams params = mDisplayCall.getCurrentParams();
							if (params == null) {
								return;
							}
							LinphoneCallStats audioStat = mDisplayCall.getAudioStats();
							// Video stats are fetched only when the call has video; null stats
							// hide the video block.
							LinphoneCallStats videoStat = params.getVideoEnabled() ? mDisplayCall.getVideoStats() : null;
							PayloadType audioPayload = params.getUsedAudioCodec();
							PayloadType videoPayload = params.getUsedVideoCodec();

							if (mDisplayCall != null) {
								formatText(realTimeQuality, getString(R.string.call_stats_real_time_quality), new DecimalFormat("##.##").format(mDisplayCall.getCurrentQuality()));
							}
							displayMediaStats(params, audioStat, audioPayload, audioStats, audioTitle, audioCodec, audioDl, audioUl, audioIce,
									audioIp, senderLossRateAudio, receiverLossRateAudio, audioEnc, audioDec, audioJitterBufferSize,
									senderInterArrivalJitter, receiverInterArrivalJitter, roundTripDelay, localLossRate, localLateRate,
									latePacketsCumulativeNumber, null, null, false);
							// The null views skip the audio-only rows in displayMediaStats.
							displayMediaStats(params, videoStat, videoPayload, videoStats, videoTitle, videoCodec, videoDl, videoUl, videoIce,
									videoIp, senderLossRateVideo, receiverLossRateVideo, videoEnc, videoDec, null, null, null, null,
									null, null, null, videoSentSize, videoRecvSize, true);
							formatText(videoFpsRecv, getString(R.string.call_stats_video_fps_received), String.valueOf(params.getReceivedFramerate()));
						}
					}
				});
			}
		};
		mTimer.scheduleAtFixedRate(mTask, 0, 1000);
	}

	/**
	 * Renders the title in bold followed by the value, through Html.fromHtml.
	 */
	private void formatText(TextView tv, String title, String value) {
		tv.setText(Html.fromHtml("<b>" + title + " </b>" + value));
	}

	/**
	 * Fills one media block. Codec, bandwidth, ICE state and IP family come from the arguments;
	 * loss rates, jitter, delay and late packets come from the fields callStatsUpdated fills from
	 * audio statistics. A null view argument skips its row, and null stats hide the block.
	 */
	private void displayMediaStats(LinphoneCallParams params, LinphoneCallStats stats, PayloadType codec, View block, TextView title, TextView codecTV, TextView dl, TextView ul, TextView ice, TextView ip, TextView senderLossRate, TextView receiverLossRate,
								   TextView enc, TextView dec, TextView jitterBufferSize, TextView senderInterArrivalJitter, TextView
										   receiverInterArrivalJitter, TextView roundTripDelay, TextView localLossRate, TextView
										   localLateRate, TextView latePacketsCumulativeNumber, TextView videoSize, TextView videoRecvSize, boolean isVideo) {
		if (stats != null) {
			block.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);

			if (codec != null) {
				String codecName = codec.getMime();
				// H264 is shown as OpenH264 when codec download is on and the helper reports the
				// codec found.
				if (LinphoneManager.getLc() != null && LinphoneManager.getLc().downloadOpenH264Enabled() && codec.getMime().equals("H264")) {
					if (LinphoneManager.getInstance().getOpenH264DownloadHelper().isCodecFound()) {
						codecName = "OpenH264";
					}
				}
				// Rate shown in kHz by integer division: 48000 gives 48 and 44100 gives 44.
				formatText(codecTV, getString(R.string.call_stats_codec), codecName + " / " + codec.getRate() / 1000 + "kHz");
				if (LinphoneManager.getLc() != null) {
					Factory mf = LinphoneManager.getLc().getMSFactory();
					formatText(enc, getString(R.string.call_stats_encoder_name), mf.getEncoderText(codecName));
					formatText(dec, getString(R.string.call_stats_decoder_name), mf.getDecoderText(codecName));
				}
			}

			formatText(dl, getString(R.string.call_stats_download), (int) stats.getDownloadBandwidth() + " kbits/s");
			formatText(ul, getString(R.string.call_stats_upload), (int) stats.getUploadBandwidth() + " kbits/s");
			formatText(ice, getString(R.string.call_stats_ice), stats.getIceState().toString());
			// Remote IP family: IpV6, IpV4, or Unknown for any other value.
			String ipFamily = "Unknown";
			if (stats.getIpFamilyOfRemote() == LinphoneCallStats.LinphoneAddressFamily.INET_6.getInt()) {
				ipFamily = "IpV6";
			} else if (stats.getIpFamilyOfRemote() == LinphoneCallStats.LinphoneAddressFamily.INET.getInt()) {
				ipFamily = "IpV4";
			}
			formatText(ip, getString(R.string.call_stats_ip), ipFamily);
			formatText(senderLossRate, getString(R.string.call_stats_sender_loss_rate), new DecimalFormat("##.##").format(mSenderLossRate) + "%");
			formatText(receiverLossRate, getString(R.string.call_stats_receiver_loss_rate), new DecimalFormat("##.##").format(mReceiverLossRate) + "%");
			if (jitterBufferSize != null)
				formatText(jitterBufferSize, getString(R.string.call_stats_jitter_buffer_size), String.valueOf(stats.getJitterBufferSize()));
			if (senderInterArrivalJitter != null)
				formatText(senderInterArrivalJitter, getString(R.string.call_stats_sender_interarrival_jitter), String.valueOf(mSenderArrivalJitter));
			if (receiverInterArrivalJitter != null)
				formatText(receiverInterArrivalJitter, getString(R.string.call_stats_receiver_interarrival_jitter), String.valueOf(mReceiverArrivalJitter));
			if (roundTripDelay != null)
				formatText(roundTripDelay, getString(R.string.call_stats_round_trip_delay), String.valueOf(mRoundTripDelay));
			if (localLossRate != null)
				formatText(localLossRate, getString(R.string.call_stats_local_loss_rate), new DecimalFormat("##.##").format(mLocalLossRate));
			if (localLateRate != null)
				formatText(localLateRate, getString(R.string.call_stats_local_late_rate), new DecimalFormat("##.##").format(mLocalLateRate));
			if (latePacketsCumulativeNumber != null)
				formatText(latePacketsCumulativeNumber, getString(R.string.call_stats_late_packets_cumulative_number), String.valueOf(mLateCumulativePacket));
			// Sent and received resolutions are shown only in the video block.
			if (isVideo) {
				formatText(videoSize, getString(R.string.call_stats_video_resolution_sent), "\u2191 " + params.getSentVideoSize().toDisplayableString());
				formatText(videoRecvSize, getString(R.string.call_stats_video_resolution_received), "\u2193 " + params.getReceivedVideoSize().toDisplayableString());
			}
		} else {
			block.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
		}
	}
	//[END] debug view

	public void refreshSpeakerButton() {
		// Rereads the route from BluetoothManager and the core, then sets the icon: Bluetooth
		// first, then speaker on or off.
		isBluetoothEnable = BluetoothManager.getInstance().isUsingBluetoothAudioRoute();
		isSpeakerEnabled = mLinphoneCore.isSpeakerEnabled();
		if (isBluetoothEnable) {
			mSpeakerBtn.setImageResource(R.drawable.abuc_icon_calling_bluetooth);
		} else {
			if (isSpeakerEnabled) {
				mSpeakerBtn.setImageResource(R.drawable.abuc_icon_calling_speaker_on);
			} else {
				mSpeakerBtn.setImageResource(R.drawable.abuc_icon_calling_speaker);
			}
		}
	}

	/**
	 * Resumes the call picked by swap or hold, then clears the pick so a repeated post does
	 * nothing.
	 */
	private Runnable mResumeRunnable = new Runnable() {
		@Override
		public void run() {
			if (mResumeCall != null) mLinphoneCore.resumeCall(mResumeCall);
			mResumeCall = null;
		}
	};
	/**
	 * Hides the video controls; scheduled 5 s after video is shown or the controls are brought
	 * back.
	 */
	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mVideoControlPanel.setVisibility(View.GONE);
		}
	};

	/**
	 * Lets the stats worker threads ask for a redraw on the main thread.
	 */
	private final Runnable mRefreshUIRunnable = new Runnable() {
		@Override
		public void run() {
			refreshUI();
		}
	};

	/**
	 * Runs every second from onResume until onPause. For the current call it updates the quality
	 * figures and codec for the CallEnd event, shows the signal icon and may add video to a single
	 * incoming call; without a core it only reschedules.
	 */
	private Runnable mCallQualityUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			LinphoneCore lc = LinphoneManager.getLc();
			if (lc != null) {
				LinphoneCall currentCall = lc.getCurrentCall();
				if (currentCall != null) {
					float quality = currentCall.getCurrentQuality();
					mCallAverageQuality = currentCall.getAverageQuality();
					mCalculateBandWidthCount++;
					mUploadBandWidth += currentCall.getAudioStats().getUploadBandwidth();
					mDownloadBandWidth += currentCall.getAudioStats().getDownloadBandwidth();
					mCallDuration = currentCall.getDuration();

					if (currentCall.getCurrentParams().getUsedAudioCodec() != null) {
						mCallCodec = currentCall.getCurrentParams().getUsedAudioCodec().getMime();
					}

					// Quality is rounded up to pick an icon: 3.2 gives 4, the entry at index 3; 0
					// hides the icon, as does a call that is not streaming yet.
					int nbIcon = (int) Math.ceil(quality);
					if (nbIcon > 0 && currentCall.getState() == State.StreamsRunning) {
						mConnectedSignalLevel.setVisibility(View.VISIBLE);
						mConnectedSignalLevel.setImageResource(mSignalImageTypeArray.getResourceId(nbIcon - 1, 0));
					} else {
						mConnectedSignalLevel.setVisibility(View.GONE);
					}

					// With one call, no dialing call and a displayed call without video, addVideo
					// is tried; it does nothing unless the video-request flag is set.
					try {
						if (lc.getCallsNb() < 2 && mOutgoingCall == null && mDisplayCall != null
								&& mDisplayCall.getCurrentParams() != null && !mDisplayCall.getCurrentParams().getVideoEnabled()) {
							Logger.d(TAG, "mCallQualityUpdateRunnable incoming call add Video");
							addVideo();
						}
					} catch (Exception e) {
						Logger.e(TAG, "mCallQualityUpdateRunnable add video fail: ", e);
					}
				} else {
					mConnectedSignalLevel.setVisibility(View.GONE);
				}
			}

			mHandler.postDelayed(this, 1000);
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_HANDLE_PLUG.equals(intent.getAction())) {
				int state = intent.getIntExtra("state", -1);
				// The first broadcast after start only records the state; any later one with state
				// 1 ends the call.
				if (mHandsetState != -1 && state == 1) {
					decline();
				}
				mHandsetState = state;
			}
		}
	};

	/**
	 * Shows the ended text in both layouts, hides the timers and signal icon, turns off Bluetooth
	 * SCO and finishes after FINISH_DELAY through the main-thread handler.
	 */
	private void finishCall() {
		mChronometer.setVisibility(View.GONE);
		mConnectedSignalLevel.setVisibility(View.GONE);
		mDesText.setText(R.string.call_end);
		mDesText.setVisibility(View.VISIBLE);
		mVideoTime.setVisibility(View.GONE);
		mVideoDesText.setVisibility(View.VISIBLE);
		mVideoDesText.setText(R.string.call_end);
		BluetoothManager.getInstance().disableBluetoothSCO();
		mMainThreadHandler.postDelayed(mFinishRunnable, FINISH_DELAY);
	}

	Runnable mFinishRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.d(TAG, "finish incall activity isFinishing() = " + isFinishing());
			// Skips finish when the activity is already finishing, as when finishCall has run
			// twice.
			if (!isFinishing()) {
				finish();
			}
		}
	};

	//[START] key press tone
	private static final int TONE_RELATIVE_VOLUME = 80;
	/**
	 * Passed as the tone duration, so a key tone lasts until stopTone runs on finger release.
	 */
	private static final int TONE_LENGTH_INFINITE = -1;
	private ToneGenerator mToneGenerator;
	/**
	 * Serializes creation and use of the shared tone generator between playTone and stopTone.
	 */
	private final Object mToneGeneratorLock = new Object();

	/**
	 * Plays a key tone on the DTMF stream unless the ringer is silent or vibrate. The generator is
	 * created once and reused; if creation throws it stays null, this call plays nothing, and the
	 * next call tries again.
	 */
	private void playTone(int tone, int durationMs) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
				|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}

		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				try {
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_RELATIVE_VOLUME);
				} catch (RuntimeException e) {
					Log.d("abUCLog", "Exception caught while creating local tone generator: " + e);
					mToneGenerator = null;
				}
			}

			if (mToneGenerator != null) {
				mToneGenerator.startTone(tone, durationMs);
			}
		}
	}

	/**
	 * Stops the current key tone; before any tone was played it only logs.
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
	//[END] key press tone

	private View.OnTouchListener mKeypadOnTouchListener = new View.OnTouchListener() {
		// On press, logs the key and plays its local tone until release; returns false so the
		// click listener still sends the DTMF.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				switch (v.getId()) {
					case R.id.digitOne:
						writeLog("D1");
						playTone(ToneGenerator.TONE_DTMF_1, TONE_LENGTH_INFINITE);
						break;
					case R.id.digitTwo:
						writeLog("D2");
						playTone(ToneGenerator.TONE_DTMF_2, TONE_LENGTH_INFINITE);
						break;
					case R.id.digitThree:
						writeLog("D3");
						playTone(ToneGenerator.TONE_DTMF_3, TONE_LENGTH_INFINITE);
						break;
					case R.id.digitFour:
						writeLog("D4");
						playTone(ToneGenerator.TONE_DTMF_4, TONE_LENGTH_INFINITE);
						break;
					case R.id.digitFive:
						writeLog("D5");
						playTone(ToneGenerator.TONE_DTMF_5, TONE_LENGTH_INFINITE);
						break;
					case R.id.digitSix:
						writeLog("D6");
						playTone(ToneGenerator.TONE_DTMF_6, TONE_LENGTH_INFINITE);
						break;
					case R.id.digitSeven:
						writeLog("D7");
						playTone(ToneGenerator.TONE_DTMF_7, TONE_LENGTH_INFINITE);
						break;
					case R.id.digitEight:
						writeLog("D8");
						playTone(ToneGenerator.TONE_DTMF_8, TONE_LENGTH_INFINITE);
						break;
					case R.id.digitNine:
						writeLog("D9");
						playTone(ToneGenerator.TONE_DTMF_9, TONE_LENGTH_INFINITE);
						break;
					case R.id.digitStar:
						writeLog("D_STAR");
						playTone(ToneGenerator.TONE_DTMF_S, TONE_LENGTH_INFINITE);
						break;
					case R.id.digitZero:
						writeLog("D0");
						playTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_INFINITE);
						break;
					case R.id.digitPound:
						writeLog("D_POUND");
						playTone(ToneGenerator.TONE_DTMF_P, TONE_LENGTH_INFINITE);
						break;
					default:
						break;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				stopTone();
			}
			return false;
		}
	};

	//keypad key press listener
	private View.OnClickListener mKeypadOnClickListener = new View.OnClickListener() {
		// Sends the key's character as DTMF and appends it to the typed digits; the text watcher
		// then swaps the caller name for the digits.
		@Override
		public void onClick(View v) {
			String number = (String) v.getTag();
			writeLog("mKeypadOnClickListener send dtmf");
			LinphoneManager.getLc().sendDtmf(number.charAt(0));
			number = mKeypadText.getText().toString() + number;
			mKeypadText.setText(number);
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		// The digits replace the caller name while any are typed, and the name comes back when the
		// field is cleared.
		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s.toString())) {
				mNameText.setVisibility(View.VISIBLE);
				mKeypadText.setVisibility(View.INVISIBLE);
			} else {
				mNameText.setVisibility(View.INVISIBLE);
				mKeypadText.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * One dispatcher for the screen's buttons, keyed by view id; each case logs the action and
	 * calls the matching method.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			boolean isVideoEnable;
			switch (id) {
				case R.id.decline_btn:
				case R.id.video_decline_btn:
					if (id == R.id.video_decline_btn) {
						writeLog(InCallEventName.VIDEO_DECLINE);
					} else {
						writeLog(InCallEventName.VOICE_DECLINE);
					}
					decline();
					break;
				case R.id.mute_btn:
				case R.id.video_mute_btn:
					if (id == R.id.video_mute_btn) {
						writeLog(InCallEventName.VIDEO_MUTE);
					} else {
						writeLog(InCallEventName.VOICE_MUTE);
					}
					Logger.i(TAG, "isMicMute: " + isMicMuted + " , isCameraOn: " + isCameraOn);
					mute();
					break;
				case R.id.speaker_btn:
					writeLog(InCallEventName.SPEAKER);
					speaker();
					break;
				// The keypad, video keypad and hide buttons all toggle the keypad, passing the
				// current call's local video state; without a current call nothing happens.
				case R.id.keypad_btn:
				case R.id.video_keypad_btn:
				case R.id.hide:
					writeLog("video_keypad_btn");
					if (LinphoneManager.getLc() == null) return;
					LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
					if (call != null) {
						isVideoEnable = isVideoEnabled(call);
						showKeyPad(isVideoEnable);
					}
					break;
				case R.id.transfer_btn:
					writeLog("transfer_btn");
					// A visible hold bar means a second call is held, so this button merges the
					// calls into a conference instead of transferring.
					if (mHoldCallLayout.getVisibility() == View.VISIBLE) {
						LinphoneManager.getLc().addAllToConference();
					} else {
						transfer();
					}
					break;
				case R.id.hold_call_layout:
					writeLog("hold_call_layout");
					swap();
					break;
				case R.id.hold_btn:
					writeLog(InCallEventName.HOLD);
					hold();
					break;
				// The swap button has three roles: manage the conference, swap with the held call
				// when the hold bar shows, or else turn the camera off for a video call and on for
				// an audio call.
				case R.id.swap_btn:
					if (isConferenceRunning) {
						writeLog("[swap_btn] manageMerge()");
						manageMerge();
					} else {
						if (mHoldCallLayout.getVisibility() == View.VISIBLE) {
							writeLog("[swap_btn] swap()");
							swap();
						} else {
							LinphoneCall c = LinphoneManager.getLc().getCurrentCall();
							boolean disable = isVideoEnabled(c) || isRemoteVideoEnabled(c);
							writeLog("[swap_btn] disableVideo()");
							disableVideo(disable);
						}
					}
					break;
				// Add call and minimize both open the main screen through addCall.
				case R.id.add_call_btn:
				case R.id.iv_minimize_screen:
					writeLog("iv_minimize_screen");
					addCall();
					break;
				case R.id.video_accept_btn:
					writeLog("video_accept_btn");
					acceptCallUpdate(true);
					break;
				case R.id.video_reject_btn:
					writeLog("video_reject_btn");
					acceptCallUpdate(false);
					break;
				case R.id.video_camera_btn:
					writeLog("video_camera_btn");
					// Passing the current camera state turns the camera off when it is on and on
					// when it is off.
					disableVideo(isCameraOn);
					break;
				case R.id.video_switch_btn:
					writeLog("video_switch_btn");
					if (videoCallFragment != null) {
						videoCallFragment.switchCamera();
					}
					break;
				case R.id.debug_btn:
					writeLog("debug_btn");
					showDebugView();
					break;
				case R.id.hide_debug_btn:
					writeLog("hide_debug_btn");
					// Cancels the stats timer and hides the panel.
					if (mTimer != null && mTask != null) {
						mTimer.cancel();
					}
					mDebugView.setVisibility(View.GONE);
					break;
				case R.id.enable_video_btn:
					writeLog("enable_video_btn");
					if (Utility.isSupportVideoFeature(getApplicationContext())) {
						enableVideoCall();
					}
					break;
				case R.id.recording_btn:
					writeLog(InCallEventName.RECORD);
					// Posted, so the recording check runs after this click returns.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							LogEvents.logEvent(getApplicationContext(), LogEvents.EVENT_CALL_RECORDING, LogEvents.KEY_NULL, -1);
							checkRecordingNotification();
						}
					});
					break;
				case R.id.activity_incoming_call_intercom_station_open_btn:
					writeLog(InCallEventName.INTERCOM_STATION_OPEN_DOOR.desc());
					// Confirming sends the open-door feature code as DTMF, logging an error when
					// no core exists; the negative action does nothing.
					AlertDialogManager.INTERCOM_STATION
							.build(
									InCallActivity.this,
									(dialog, which) -> {
										String serviceCode = Utility.getFeatureCode(InCallActivity.this, Utility.FEATURE_CODES_OPEN_DOOR);
										Logger.i(TAG, "[IntercomStation], DTMF of open-door, send: " + serviceCode);
										LinphoneManager.ifCorePresent(core -> core.sendDtmfs(serviceCode))
												.orElse(() -> Logger.e(TAG, "[IntercomStation], DTMF not sent ! `cause LinphoneCore is not instantiated."));
										return Unit.INSTANCE;
									},
									(dialog, which) -> Unit.INSTANCE
							).show();
					break;
				default:
					Logger.e(TAG, "Unknown id: " + id);
					break;
			}
		}
	};

	private LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
		// Reacts to each call-state change: on CallEnd it logs the quality figures and clears the
		// video-request flag when no calls remain or the ended call had video. With no calls left
		// it ends the screen; otherwise it refreshes the call list and, by state, switches between
		// audio and video or prompts for video.
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, State state, String message) {
			LinphoneUtils.printLinphoneCallInfo(call, "LinphoneCoreListenerBase, callState");
			if (state == State.CallEnd) {
				// Averages are the sums divided by the count of quality-loop samples since the
				// last onResume.
				LogEvents.logEventCallQuality(getApplicationContext(), mCallAverageQuality, mDownloadBandWidth / mCalculateBandWidthCount,
						mUploadBandWidth / mCalculateBandWidthCount, mCallCodec, mCallDuration);
				SharedPreferences pref = getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
				boolean isVideoCallNow = pref.getBoolean(Utility.PREF_KEY_REQUEST_VIDEO_CALL, false);
				if (isVideoCallNow && (lc.getCallsNb() == 0 || call.getCurrentParams().getVideoEnabled())) {
					pref.edit().putBoolean(Utility.PREF_KEY_REQUEST_VIDEO_CALL, false).apply();
				}
				LinphoneManager.checkTransferCallLogManager();
			}

			// No calls left: finish, launch a saved app package once if one was stored, and reset
			// the transfer flag.
			if (mLinphoneCore.getCallsNb() == 0) {
				Log.d("abUCLog", "[InCall] state: no calls");
				finishCall();
				SharedPreferences preferences = getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
				String packageName = preferences.getString(Utility.PREF_KEY_BRANCH_IO_PACKAGE_NAME, "");
				if (!TextUtils.isEmpty(packageName)) {
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
					if (launchIntent != null) startActivity(launchIntent);
					preferences.edit().remove(Utility.PREF_KEY_BRANCH_IO_PACKAGE_NAME).apply();
				}
				preferences.edit().putBoolean(Utility.PREF_KEY_IS_TRANSFER, false).commit();
				return;
			}
			// The refresh runs asynchronously, so mOutgoingCall and mDisplayCall below may still
			// hold the previous pass's values.
			refreshCallList();

			// Dialing updates and pause or error states need nothing beyond the refresh.
			if (call == mOutgoingCall && (state == State.OutgoingInit
					|| state == State.OutgoingProgress
					|| state == State.OutgoingRinging
					|| state == State.OutgoingEarlyMedia)) {

			} else if (state == State.Error
					|| state == State.Paused
					|| state == State.PausedByRemote
					|| state == State.Pausing) {

			} else if (state == State.Resuming) {
				// Resuming and streaming calls pick the audio or video view from the call's video
				// state.
				showVideoView(isVideoEnabled(call) || isRemoteVideoEnabled(call));
			} else if (state == State.StreamsRunning) {
				showVideoView(isVideoEnabled(call) || isRemoteVideoEnabled(call));
				// With a single call, a still-set mOutgoingCall marks an outgoing call that has
				// just connected; video is added when the displayed call has none and the server
				// workaround is on.
				if (lc.getCallsNb() < 2 && mOutgoingCall != null) {
					if (mDisplayCall != null && mDisplayCall.getCurrentParams() != null &&
							!mDisplayCall.getCurrentParams().getVideoEnabled()) {
						Logger.d(TAG, "outgoing streaming add video");
						if (LinphoneManager.isServerWorkAroundEnable()) {
							addVideo();
						}
					}
				}
			} else if (state == State.CallUpdatedByRemote && !LinphoneManager.isServerWorkAroundEnable()) {
				// Prompts only when the remote now has video and the video layout is hidden;
				// otherwise any open prompt is closed.
				boolean isVideoCall = call.getRemoteParams().getVideoEnabled() && mVideoLayout.getVisibility() == View.GONE;
				showVideoRequestDialog(isVideoCall);
			}
		}

		// Starts two worker threads per stats update: one follows attended transfer state through
		// the identity header, the other copies audio statistics into fields for the debug panel
		// and the log.
		@Override
		public void callStatsUpdated(LinphoneCore lc, final LinphoneCall call, final LinphoneCallStats stats) {
			LinphoneUtils.printLinphoneCallInfo(call, "LinphoneCoreListenerBase, callStatsUpdated");

			if (call != null && lc != null) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						LinphoneAddress addr = call.getRemoteAddress();
						if (addr == null) {
							return;
						}
						// callee is the remote user name and caller the number in the identity
						// header; when they match, a recorded transfer number with the flag still
						// set means the transfer has ended, so the flag clears and the UI redraws;
						// when they differ during a transfer, the first differing number is
						// recorded.
						String callee = addr.getUserName();
						String caller = Utility.getNumberFromHeader(call.getRemoteParams().getCustomHeader(CUSTOM_HEADER_TRANSFER));
						// Without synced call logs, when a transfer was started earlier and is no
						// longer in progress, a transfer call log entry is added for this call.
						if (!CallLogManager.INSTANCE.isSupportSyncCallLog(InCallActivity.this) && !mIsTransferClicked && mTransferClickCount > 0) {
							LinphoneManager.addTransferCallLog(call, caller);
						}
						if (TextUtils.isEmpty(callee) || TextUtils.isEmpty(caller)) {
							return;
						}
						if (callee.equals(caller)) {
							if (!mTransferNumber.isEmpty() && mIsTransferClicked) {
								mIsTransferClicked = false;
								mHandler.post(mRefreshUIRunnable);
							}
							mTransferNumber = "";
						} else {
							if (mIsTransferClicked) {
								if (!CallLogManager.INSTANCE.isSupportSyncCallLog(InCallActivity.this)) {
									LinphoneManager.updateMiddleManTransferCallLog(call, caller);
								}
								if (mTransferNumber.isEmpty()) {
									mTransferNumber = caller;
								}
							}
							mHandler.post(mRefreshUIRunnable);
						}
					}
				}.start();
			}

			if (stats != null && call != null) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						LinphoneCallStats.MediaType type = stats.getMediaType();
						if (type == LinphoneCallStats.MediaType.Audio) {
							mSenderLossRate = stats.getSenderLossRate();
							mReceiverLossRate = stats.getReceiverLossRate();
							mLocalLossRate = stats.getLocalLossRate();
							mLocalLateRate = stats.getLocalLateRate();
							mReceiverArrivalJitter = stats.getReceiverInterarrivalJitter();
							mSenderArrivalJitter = stats.getSenderInterarrivalJitter();
							mRoundTripDelay = stats.getRoundTripDelay();
							mLateCumulativePacket = stats.getLatePacketsCumulativeNumber();

							// Logs every second audio update: counts 0, 2 and 4 are logged, 1 and
							// 3 are not.
							if (mCallStatsLogCount % 2 == 0) {
								Logger.d(TAG, "Call stats DownloadBandwidth =  " + (int) stats.getDownloadBandwidth() + " kbits/s");
								Logger.d(TAG, "Call stats UploadBandwidth =  " + (int) stats.getUploadBandwidth() + " kbits/s");
								Logger.d(TAG, "Call stats SenderLossRate =  " + new DecimalFormat("##.##").format(mSenderLossRate) + "%");
								Logger.d(TAG, "Call stats ReceiverLossRate =  " + new DecimalFormat("##.##").format(mReceiverLossRate) + "%");
								Logger.d(TAG, "Call stats JitterBufferSize =  " + stats.getJitterBufferSize());
								Logger.d(TAG, "Call Real time quality =  " + call.getCurrentQuality());
							}
							mCallStatsLogCount++;
						}
						if (mSenderLossRate > 0) {
							Logger.d(TAG, "stats.getSenderLossRate() =  " + mSenderLossRate);
						}
						if (mReceiverLossRate > 0) {
							Logger.d(TAG, "stats.getReceiverLossRate() =  " + mReceiverLossRate);
						}
						if (mLocalLossRate > 0) {
							Logger.d(TAG, "stats.getLocalLossRate() =  " + mLocalLossRate);
						}
						if (mLocalLateRate > 0) {
							Logger.d(TAG, "stats.getLocalLateRate() =  " + mLocalLateRate);
						}
					}
				}.start();
			}
		}

		// Matches the remote sequence #, *, 1, 3, each digit within 300 ms of the one before, when
		// video is supported; any other digit, an out-of-order digit or a late one resets the
		// buffer. Example: # at 0 ms, * at 200, 1 at 450 and 3 at 700 complete it; a 3 at 800
		// would be 350 ms late and reset.
		@Override
		public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
			if (!Utility.isSupportVideoFeature(getApplicationContext())) {
				return;
			}
			switch (dtmf) {
				// A # starts the sequence only from an empty buffer; a # while a sequence is
				// pending resets it.
				case ASCII_CODE_POUND:
					// #
					if (mSpecialChars.size() == 0 && mLastDtmfTime == 0) {
						mSpecialChars.add(dtmf);
						mLastDtmfTime = System.currentTimeMillis();
					} else {
						mSpecialChars.clear();
						mLastDtmfTime = 0;
					}
					break;
				case ASCII_CODE_STAR:
					if (mSpecialChars.size() == 1 && mSpecialChars.get(0) == ASCII_CODE_POUND) {
						long currentTime = System.currentTimeMillis();
						if (currentTime - mLastDtmfTime <= 300) {
							mSpecialChars.add(dtmf);
							mLastDtmfTime = currentTime;
						} else {
							mSpecialChars.clear();
							mLastDtmfTime = 0;
						}
					} else {
						mSpecialChars.clear();
						mLastDtmfTime = 0;
					}
					break;
				case ASCII_CODE_ONE:
					if (mSpecialChars.size() == 2 && mSpecialChars.get(0) == ASCII_CODE_POUND && mSpecialChars.get(1) == ASCII_CODE_STAR) {
						long currentTime = System.currentTimeMillis();
						if (currentTime - mLastDtmfTime <= 300) {
							mSpecialChars.add(dtmf);
							mLastDtmfTime = currentTime;
						} else {
							mSpecialChars.clear();
							mLastDtmfTime = 0;
						}
					} else {
						mSpecialChars.clear();
						mLastDtmfTime = 0;
					}
					break;
				case ASCII_CODE_THREE:
					if (mSpecialChars.size() == 3 && mSpecialChars.get(0) == ASCII_CODE_POUND
							&& mSpecialChars.get(1) == ASCII_CODE_STAR && mSpecialChars.get(2) == ASCII_CODE_ONE) {
						// With the server workaround on and the 3 in time, a single non-conference
						// call with no video fragment yet gets the video prompt; otherwise the
						// call update is accepted without video. The buffer resets either way.
						if (LinphoneManager.isServerWorkAroundEnable() && System.currentTimeMillis() - mLastDtmfTime <= 300) {
							if (lc != null && !lc.isInConference() && lc.getCallsNb() == 1 && videoCallFragment == null) {
								showVideoRequestDialog(true);
							} else {
								acceptCallUpdate(false);
							}
						}
						mSpecialChars.clear();
						mLastDtmfTime = 0;
					} else {
						mSpecialChars.clear();
						mLastDtmfTime = 0;
					}
					break;
				default:
					mSpecialChars.clear();
					mLastDtmfTime = 0;
					break;
			}
		}
	};

	/**
	 * Sends the recording feature code as DTMF and disables the record button on the main thread.
	 */
	private void startRecording(String recordingFeatureCode) {
		LinphoneManager.getLc().sendDtmfs(recordingFeatureCode);
		mHandler.post(mUpdateRecordUIRunnable);
	}

	/**
	 * Needs the camera permission first; a request ends this tap. With it granted, sends the
	 * video-switch DTMF, sets the video-request flag and 1 s later adds video and shows the video
	 * view.
	 */
	private void enableVideoCall() {
		//check permission
		boolean permissionGrant = Utility.hasPermission(this.getApplicationContext(), Manifest.permission.CAMERA);
		if (!permissionGrant) {
			String[] PERMISSIONS = {Manifest.permission.CAMERA};
			ActivityCompat.requestPermissions(this, PERMISSIONS, Utility.REQUEST_CAMERA_PERMISSION);
			return;
		}

		LinphoneManager.getLc().sendDtmfs(DTMF_SWITCH_VIDEO);
		SharedPreferences preferences = getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(Utility.PREF_KEY_REQUEST_VIDEO_CALL, true).commit();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LinphoneManager.getInstance().addVideo();
				showVideoView(true);
			}
		}, 1000);
	}

	/**
	 * Adds video 1 s later, and only when the video-request flag is set.
	 */
	private void addVideo() {
		SharedPreferences pref = getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		boolean isVideoCall = pref.getBoolean(Utility.PREF_KEY_REQUEST_VIDEO_CALL, false);
		if (!isVideoCall) return;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LinphoneManager.getInstance().addVideo();
			}
		}, 1000);
	}

	private Runnable mUpdateRecordUIRunnable = new Runnable() {
		@Override
		public void run() {
			mRecordingBtn.setEnabled(false);
		}
	};

	/**
	 * Only the feature code callback acts: a non-empty code starts recording, an empty code on
	 * success does nothing, and a failure shows an error toast on the main thread.
	 */
	private RecordingUtil.RecordingListener mRecordingListener = new RecordingUtil.RecordingListener() {
		@Override
		public void getRecordingFeatureCode(int result, String recordingFeatureCode) {
			if (result == RecordingUtil.RESULT_SUCCESS) {
				if (!recordingFeatureCode.isEmpty()) {
					startRecording(recordingFeatureCode);
				}
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.voicemail_recording_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void deleteRecordingFileResult(int result, int pos) {

		}

		@Override
		public void getRecordList(int result, List<RecordingUtil.RecordData> list) {

		}

		@Override
		public void getRecordingFileResult(int result, int pos) {

		}
	};

	/**
	 * On first use shows a notice that cannot be cancelled by back or an outside touch; OK stores
	 * that it was seen and fetches the recording code, Cancel does nothing. After that the code is
	 * fetched directly.
	 */
	private void checkRecordingNotification() {
		SharedPreferences preferences = getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		boolean isClicked = preferences.getBoolean(Utility.PREF_KEY_CALL_RECORDING_NOTIFICATION, false);
		if (!isClicked) {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.call_recording_dialog_note);

			builder.setMessage(R.string.call_recording_dialog_content)
					.setCancelable(false)

					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putBoolean(Utility.PREF_KEY_CALL_RECORDING_NOTIFICATION, true).commit();
							RecordingUtil.getRecordingFeatureCode(getApplicationContext(), mRecordingListener);
						}
					})

					.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							//do nothing
						}
					})
					.create().show();
		} else {
			RecordingUtil.getRecordingFeatureCode(getApplicationContext(), mRecordingListener);
		}
	}

	/**
	 * Zeroes the bandwidth sums, sample count and duration for the CallEnd event; the average
	 * quality is left as is, since the quality loop overwrites it each second.
	 */
	private void resetUploadGAParameter() {
		mCalculateBandWidthCount = 0;
		mUploadBandWidth = 0;
		mDownloadBandWidth = 0;
		mCallDuration = 0;
	}

	private void hideRecordingIfUnsupported() {
		SharedPreferences pref = getApplicationContext().getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		String featureList = pref.getString(Utility.PREF_KEY_SERVER_SUPPORT_FEATURE, "");
		// The feature test is a substring match against the whole saved feature list string.
		if (!featureList.contains(Utility.PBX_SERVER_SUPPORT_RECORDING)) {
			mRecordingBtn.setVisibility(View.INVISIBLE);
			mRecordText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Starts the manager and sets DNS servers if there is no manager, or sets DNS and starts the
	 * core if only the core is missing, then starts the service if it is not ready; each failure
	 * is logged and the next step still runs.
	 */
	private void ensureServiceIsRunning() {
		if (!LinphoneManager.isInstanciated()) {
			try {
				LinphoneManager.createAndStart(this);
				LinphoneManager.getInstance().setDnsServers();
			} catch (Exception e) {
				Logger.d(TAG, "linphone create exception : " + e.getMessage());
			}
		} else {
			try {
				LinphoneManager.getInstance().setDnsServers();
				if (LinphoneManager.getLc() == null) {
					LinphoneManager.getInstance().startLibLinphone(this);
				}
			} catch (Exception e) {
				Logger.d(TAG, "linphone startLibLinphone exception : " + e.getMessage());
			}
		}

		if (!LinphoneService.isReady()) {
			try {
				LinphoneService.start(this);
			} catch (Exception e) {
				Logger.e(TAG, "Couldn't start service, exception: ", e);
			}
		}
	}

	private boolean isDebug() {
		boolean isDebug = false;
		try {
			isDebug = LinphonePreferences.instance().getDebug();
		} catch (Exception e) {
			Logger.e(TAG, "get debug info exception = " + e.getMessage());
		}
		return isDebug;
	}

	private boolean isCompanyExtension(LinphoneCall call) {
		return call != null;
	}

	/**
	 * Names for user actions logged by writeLog; each carries a description text that starts the
	 * log line.
	 */
	public enum InCallEventName {
		MUTE("靜音"),
		DIAL("撥號盤"),
		SPEAKER("擴音"),
		HOLD("保留"),
		TRANSFER("轉接"),
		ADD_CALL("邀請加入通話"),
		RECORD("錄音"),
		SWITCH("切換"),
		SWITCH_VIDEO("切換視訊"),
		MINI_WINDOW("縮小視窗"),
		VIDEO_DECLINE("視訊結束通話"),
		VOICE_DECLINE("語音結束通話"),
		VIDEO_MUTE("視訊 mute"), VOICE_MUTE("語音 mute"),
		INTERCOM_STATION_OPEN_DOOR("門口機開門");

		String mDesc;

		InCallEventName(String desc) {
			mDesc = desc;
		}

		public String desc() {
			return mDesc;
		}
	}
}

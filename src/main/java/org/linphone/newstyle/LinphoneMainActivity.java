/*
 * Hosts the app's main screen, a four-page pager of contacts, call history, dialpad and settings,
 * and keeps it in step with the SIP core, the network and several HTTP services. onCreate first
 * gates entry (restart through the launcher, legal terms, login), then builds the pager, whose
 * adapter fills mFragmentList lazily, and registers one broadcast receiver for the activity's
 * whole life. onResume and onPause attach and detach the core listener and the zen-mode observer,
 * and onResume re-checks calls, registration, DND and call-log sync. Page changes flow
 * setCurrentItem, then onTabSelected, then switchTab, then customActionBar, all sharing
 * mCurrFragment and mLastPagerIndex. HTTP results return through one ResultReceiver and are
 * dispatched by action name, while transferState and addCallState, set by handleIntent, change
 * what the dialpad and the back key do and are cleared whenever the core holds no call or more
 * than two.
 */
package org.linphone.newstyle;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.BluetoothManager;
import org.linphone.ContactsManager;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LogEvents;
import org.linphone.R;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.manager.AlertDialogManager;
import org.linphone.manager.CallLogManager;
import org.linphone.manager.DataStoreManager;
import org.linphone.manager.MemoryManager;
import org.linphone.manager.SupportFeatureManager;
import org.linphone.manager.UCCertsManager;
import org.linphone.manager.UCPowerManager;
import org.linphone.manager.codec.AudioCodecManager;
import org.linphone.manager.http.HttpFacade;
import org.linphone.newstyle.calllog.CallLogFragment;
import org.linphone.newstyle.common.Lst;
import org.linphone.newstyle.contact.AllContactsFragment;
import org.linphone.newstyle.crashhandler.CrashHandler;
import org.linphone.newstyle.datamodel.CtrlDNDState;
import org.linphone.newstyle.datamodel.ModelCallLogSyncStatus;
import org.linphone.newstyle.datamodel.ModelUCCallLog;
import org.linphone.newstyle.dial.DialpadFragment;
import org.linphone.newstyle.dial.InCallActivity;
import org.linphone.newstyle.dial.IncomingCallActivity;
import org.linphone.newstyle.main.UCTab;
import org.linphone.newstyle.settings.SettingsNestedFragment;
import org.linphone.newstyle.util.AccountUtil;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.ServerSupportFeatureUtil;
import org.linphone.newstyle.util.SimpleTimer;
import org.linphone.newstyle.util.Utility;
import org.linphone.newstyle.widget.CustomizedMsgDialog;

public class LinphoneMainActivity extends BaseActivity {

	/**
	 * Broadcast action that carries a LinphoneContact under EXTRA_CONTACT and makes the receiver
	 * offer a follow-up message to that contact.
	 */
	public static final String ACTION_MESSAGE_REMINDER_DIALOG = "com.acer.abuc.ACTION_MESSAGE_REMINDER_DIALOG";
    public static final String EXTRA_CONTACT = "com.acer.abuc.EXTRA_CONTACT";
    public static final String EXTRA_FROM_CALL = "com.acer.abuc.FROMCALL";
    public static final String EXTRA_TRANSFER = "com.acer.abuc.TRANSFER";
    public static final String EXTRA_GO_TO_HISTORY = "com.acer.abuc.GOTOHISTORY";
    public static final String EXTRA_GO_TO_DIAL = "com.acer.abuc.GOTODIAL";
    public static final String EXTRA_GO_TO_MSG = "com.acer.abuc.GOTOMSG";
    /**
     * Boolean extra on the launching intent that forces one full cloud call-log sync;
     * checkSyncCallLogsPolicies removes it after the first use.
     */
    public static final String FORCE_SYNC_CALL_LOG = "com.acer.abuc.FORCE_SYNC_CALL_LOG";
    /**
     * Only Branch link "$action" value acted on in onStart; any other action is ignored.
     */
    private static final String BRANCH_IO_ACTION_DIAL_OUT = "dialout";

    public static final String TAG = "[LinphoneMainActivity]";

    private Handler mHandler = new Handler();
    /**
     * SIP transport timeout in milliseconds that onResume applies to the core whenever the core
     * holds a different value.
     */
    private static final int TRANSPORT_TIMEOUT = 3000;
    private Context mContext;
    /**
     * Fragment of the page on screen. It is read from mFragmentList, so it stays null until the
     * pager adapter has created that page; every caller checks it for null or checks its class
     * before casting.
     */
    private Fragment mCurrFragment;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private View mNetworkNotify, mDNDNotify;
    private TextView mNotifyTextView;
    private View mTitleView;
    /**
     * Page index restored by initViewPager. setCurrentItem writes it directly while no tabs exist
     * yet, and switchTab writes it on each tab change.
     */
    private int mLastPagerIndex = 0;
    /**
     * Number waiting to be put into the dialpad; customActionBar hands it over when the dialpad
     * page is shown and then clears it to "".
     */
    private String mDialString = "";
    /**
     * Page indexes. They must match both the tab order built by UCTab and the switch in
     * MainPagerAdapter.getItem.
     */
    private static final int PAGE_ALL_CONTACT = 0;
    private static final int PAGE_CALLLOG = 1;
    private static final int PAGE_DIALPAD = 2;
    private static final int PAGE_SETTING = 3;
    /**
     * Set only once onCreate has passed every redirect check, so screens that were redirected away
     * never become the instance.
     */
    private static LinphoneMainActivity instance;
	private Fragment[] mFragmentList;
	private ActionBar mActionBar;
	private boolean mSupportServerDND = false;
	/**
	 * Local app DND flag read from preferences by getDisturbStatus; onResume skips the
	 * registration refresh and error banner while it is set.
	 */
	private boolean isDisturb = false;
    /**
     * True when the system zen_mode setting is above 0, i.e. any system Do Not Disturb mode is on.
     */
    private boolean isSystemDnd = false;
	/**
	 * Minute timer that re-evaluates the scheduled server DND banner; it is replaced on each
	 * schedule evaluation and cancelled when DND is off or the activity is destroyed.
	 */
	private Timer mDndTimer;
	/**
	 * Set by onPause and cleared by onResume; runnables, the timer task and the zen observer check
	 * it to avoid touching the UI while the screen is paused.
	 */
	boolean mIsPaused = false;
	/**
	 * Set by handleIntent when the dialpad is opened from a call for a transfer; it also
	 * suppresses contact downloads and device-info uploads while set.
	 */
	private boolean transferState = false;
	private boolean addCallState = false;
	private String mMessageInfo;
	/**
	 * One-shot request to open the message page of the call log, consumed by setCallLogToMsg.
	 */
	private boolean isGoToMsg = false;
	private ZenModeObserver mZenModeObserver;
	private AlertDialog mRegisterFailedDialog;
	/**
	 * Once the user closes the certificate-failure dialog with its negative button, it is not
	 * shown again during this activity's life.
	 */
	private boolean isRegisterFailedDialogClosed = false;
    /**
     * Shared by every HttpFacade request made here. It is created once and reused until onDestroy
     * sets it to null.
     */
    private ResultReceiver mResultReceiver;
    private ProgressDialog mProgressDialog;

	/**
	 * Lets other classes check for a live main screen before calling instance(), which throws
	 * otherwise.
	 */
	public static final boolean isInstanciated() {
		return instance != null;
	}

	public static final LinphoneMainActivity instance() {
		if (instance != null)
			return instance;
		throw new RuntimeException("LinphoneMainActivity not instantiated yet");
	}

	/**
	 * Runs the consumer only when a main screen exists and reports whether it ran, so callers
	 * avoid the RuntimeException of instance().
	 */
	public static boolean ifPresent(Consumer<LinphoneMainActivity> consumer) {
		if (instance != null) {
			consumer.accept(instance);
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        CrashHandler.getInstance().init();
        MemoryManager.logMemoryInfo(LinphoneMainActivity.this);

		// If the first activity is not this one, restart app through launcher
		// activity
		if (!LinphoneManager.isInstanciated()) {
			finishSelf();
			startActivity(getIntent().setClass(this, LaunchActivity.class));
			return;
		}

        // Account count read before the checks below, because both the legal-terms branch and the
        // login branch depend on it.
        int accountCount = LinphonePreferences.instance().getAccountCount();
        Logger.d(TAG, "onCreate accountCount = " + accountCount);

		// Without legal-terms consent every stored account is deleted and the user goes through
		// the legal terms screen before anything else is set up.
		if(!isLegalTermsAgreed()) {
			if(accountCount > 0) {
                for (int i = 0; i < accountCount; i++) {
                    LinphonePreferences.instance().deleteAccount(i);
                }
            }

			startActivity(getIntent().setClass(this, LegalTermsActivity.class));
			finishSelf();
			return;
		}

		// If no SIP account, go to the login activity
		if (accountCount == 0 && !LinphoneManager.isAccountRefresh()) {
			// The intent's data URI is passed on so that a dial link that opened the app survives
			// the detour through login.
			startActivity(new Intent().setClass(this, LoginActivity.class).setData(getIntent().getData()));
			finishSelf();
			return;
		}
		// Reached only when terms are agreed and an account exists or is being refreshed.
		LinphonePreferences.instance().firstLaunchSuccessful();

		DataStoreManager.migrate();
        registerUserInfoOnCrashlytics();
        // From here on the activity stays open, so it becomes the static instance before any view
        // or listener can call back into it.
        instance = this;
		mContext = LinphoneMainActivity.this;
		setContentView(R.layout.activity_main);
		applyStatusBarMargin(findViewById(R.id.activity_main));
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mNetworkNotify = findViewById(R.id.network_notify_layout);
		mDNDNotify = findViewById(R.id.dnd_notify_layout);
		mNotifyTextView = findViewById(R.id.network_notify_textview);
		// Four page slots, one per page constant; MainPagerAdapter.getItem fills them.
		mFragmentList = new Fragment[4];
		mTitleView = getLayoutInflater().inflate(R.layout.actionbar_normal, null);
		mViewPager = findViewById(R.id.view_pager);
		initViewPager();
		// The pager may not have created its pages yet, so this can be null until switchTab or
		// onResume reads the slot again.
		mCurrFragment = mFragmentList[mLastPagerIndex];
		// Tabs are added after the pager so that setLastPageIndex and handleIntent below find tabs
		// to select, which then routes through onTabSelected.
		setUpTabs();
		if(!transferState) {
            // Passes true on create, while onStart passes false; both are skipped during a
            // transfer so the dialpad is not disturbed.
            ContactsManager.getInstance().downloadCompanyContactAsync(true);
        }
        setUpBluetooth();

        if(Utility.isForegroundMode(mContext) && !Utility.notificationListenerEnable(mContext)) {
            Utility.showAllowNotificationPermissionDialog(mContext);
        }

        // Must run after setUpTabs so the saved page is chosen by selecting a tab; handleIntent
        // then runs afterwards, so an intent's requested page overrides the saved one.
        setLastPageIndex();
		handleIntent(getIntent());
        Utility.saveFCMTokenID();
        Utility.getCompanyInfo(mContext);
        startService(new Intent(this, AutoProvisingService.class));
        // Created once and reused by showProgressDialog for the call-log sync spinner.
        mProgressDialog = new ProgressDialog(this);

		// Registered once: a registration on each resume had every broadcast handled once per
		// resume. It stays registered while a call screen covers this one, as the unanswered-call
		// reminder arrives then.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(ACTION_MESSAGE_REMINDER_DIALOG);
        intentFilter.addAction(Utility.BROADCAST_ACTION_ACCOUNT_UPDATE);
        Compatibility.registerReceiver(this, mBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
	}

    /**
     * Shows the dialog that follows a failed registration with new certificates. It is built once
     * and reused; its positive button retries downloading the certificate file with the retry
     * version, and its negative button closes it for good through isRegisterFailedDialogClosed.
     */
    public void showUpdateCertsFailedDialog() {
        if (isRegisterFailedDialogClosed) {
            return;
        }
        if (mRegisterFailedDialog == null) {
            mRegisterFailedDialog = AlertDialogManager.REGISTER_NEW_SERVER_FAILED.build(
                LinphoneMainActivity.this,
                (d, p) -> {
                    Utility.retrieveLatestCertsFile(LinphoneMainActivity.this,
                        UCCertsManager.INSTANCE.getRetryCertVer());
                    return Unit.INSTANCE;
                },
                (d, p) -> {
                    isRegisterFailedDialogClosed = true;
                    mRegisterFailedDialog.dismiss();
                    return Unit.INSTANCE;
                }
            );
        }
        mRegisterFailedDialog.show();
    }

    /**
     * Called when registration succeeds, so a stale failure dialog goes away by itself.
     */
    private void dismissUpdateCertsFailedDialog() {
	    if (mRegisterFailedDialog != null && mRegisterFailedDialog.isShowing()) {
            mRegisterFailedDialog.dismiss();
        }
    }

    /**
     * Nothing is done while the adapter is off. From Android 12 (API 31, S) the connect permission
     * is needed first and onRequestPermissionsResult initialises Bluetooth once it is granted;
     * below 12 Bluetooth is initialised directly unless a headset is already available.
     */
    private void setUpBluetooth() {
        if (!BluetoothManager.isAdapterEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!BluetoothManager.isBluetoothConnectPermissionGranted(this)) {
                requestBluetoothPermission();
            }
        } else if (!BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            BluetoothManager.getInstance().initBluetooth();
        }
    }

    private void setUpTabs() {
        mTabLayout = findViewById(R.id.tabs);
        // One tab per UCTab view, in the order UCTab supplies, which has to line up with the PAGE_
        // constants.
        UCTab.Companion.all(this).forEach((index, tab) -> {
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(tab));
        });
        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
    }

    /**
     * Tab callbacks drive page changes. Selecting a tab or selecting it again both call switchTab,
     * so setCurrentItem on the tab already shown still refreshes the action bar.
     */
    private TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
        	int position = tab.getPosition();
            switchTab(position);

            if (isCurrentCallLogFragment()) {
                // Without cloud sync the list is merged again from the core's logs, which calls
                // ended while another tab showed have added to (the page stays resumed).
                if (CallLogManager.INSTANCE.isSupportSyncCallLog(LinphoneMainActivity.this)) {
                    // With cloud sync the list is refreshed by the sync or status check, which
                    // calls refreshCallLogFragment when it is done.
                    checkSyncCallLogsPolicies();
                } else {
                    refreshCallLogFragment();
                }
            }
        }

        // Clears state of the page being left: the dialpad loses its typed number, and the call
        // log stops any playing media.
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            int position = tab.getPosition();

            if(mFragmentList[position] != null && mFragmentList[position].getClass().equals(DialpadFragment.class)) {
                ((DialpadFragment) mFragmentList[position]).reset();
            } else if (mFragmentList[position] != null && mFragmentList[position].getClass().equals(CallLogFragment.class)) {
                ((CallLogFragment) mFragmentList[position]).releaseMediaPlayer();
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        	 int position = tab.getPosition();
             switchTab(position);
        }
    };

	@Override
	protected void onPause() {
		// Set first so runnables posted before the pause do not rebuild the UI afterwards.
		mIsPaused = true;
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			// Removed here and added again in onResume, so the core never calls back into a paused
			// screen and never holds the listener twice.
			lc.removeListener(mLinphoneCoreListenerBase);
		}

		if(mZenModeObserver != null) {
		    getContentResolver().unregisterContentObserver(mZenModeObserver);
        }
		// mZenModeObserver is replaced by a new object on every resume, so the one unregistered
		// here is always the one registered last.
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.i(TAG, "\nPowerManager Info: " + UCPowerManager.Companion.getInfo(this));
		ensureServiceIsRunning();
        updateMemoryInfoOnCrashlytics();
        // The receiver must exist before fetchDisturbStatus and the HTTP calls below pass it
        // along.
        registerHttpReqResultReceiver();
        mZenModeObserver = new ZenModeObserver(mHandler);
        getContentResolver().registerContentObserver(Settings.Global.CONTENT_URI, true, mZenModeObserver);

		// After a real pause the pager is rebuilt and the action bar set up again for the last
		// page; on the first resume after onCreate this is skipped because mIsPaused starts false.
		if (mIsPaused) {
			mIsPaused = false;
			initViewPager();
			mCurrFragment = mFragmentList[mLastPagerIndex];
            Log.i("testtest","B customActionBar");
			customActionBar(mLastPagerIndex);
		}
		// Runs before the registration check below, because getDisturbStatus sets isDisturb, which
		// that check reads.
		fetchDisturbStatus();
		getDisturbStatus();

		boolean showNotify = false;
		int errorMsg = 0;

		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		// If the core is gone, onResume starts it itself; a failure is only logged, and the code
		// below then runs the no-core branch.
		if (lc == null) {
			try {
				LinphoneManager.createAndStart(mContext);
				lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null) {
					LinphoneManager.getInstance().setDnsServers();
				}
			} catch (Exception e) {
				Logger.e(TAG, "createAndStart exception = " + e.getMessage());
			}
		}

		if (lc != null) {
			AudioCodecManager.checkAudioCodecStatus();

			if(lc.getSipTransportTimeout() != TRANSPORT_TIMEOUT) {
				lc.setSipTransportTimeout(TRANSPORT_TIMEOUT);
			}

			// SRTP is reapplied and registrations refreshed on every resume, in addition to
			// attaching the listener.
			lc.setMediaEncryption(LinphoneCore.MediaEncryption.SRTP);
			lc.addListener(mLinphoneCoreListenerBase);
			lc.refreshRegisters();
			// check call status
			if (lc.getCalls().length > 0) {
				LinphoneCall call = lc.getCurrentCall();
				if(call == null) call = lc.getCalls()[0];
				LinphoneCall.State callState = call.getState();
				if (callState == State.IncomingReceived) {
				    // On Android 10 (API 29, Q) and later this screen does not open the
				    // incoming-call screen for a ringing call.
				    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        goToIncomingActivity();
                    }
				} else if (callState == State.OutgoingEarlyMedia) {
					goOutgoingActivity();
				} else if (callState == State.OutgoingInit ||
                        callState == State.OutgoingProgress ||
                        callState == State.OutgoingRinging ||
                        callState == State.CallEnd ||
                        callState == State.CallReleased) {

				}
				else if (callState == State.StreamsRunning || callState == State.Paused) {
					// While adding a call or transferring, the user stays on this screen to dial,
					// so the in-call screen is not reopened.
					if (!addCallState && !transferState) {
						startIncallActivity(LinphoneManager.getLc().getCurrentCall());
					}
				}
			}

			LinphoneProxyConfig config = lc.getDefaultProxyConfig();
			// A registration that is neither done nor in progress is retried and the
			// register-error banner is prepared, unless app DND is on.
			if (config != null && config.getState() != RegistrationState.RegistrationOk
					&& config.getState() != RegistrationState.RegistrationProgress && !isDisturb) {
				config.refreshRegister();
				errorMsg = R.string.register_error_notify;
				showNotify = true;
			}

			// The same rule as in isCallTransfer, isAddCall and the callState listener: with no
			// call, or more than two, no transfer or add-call can be pending. For example, after a
			// transfer ends the last call the count is 0 and both flags clear.
			if (lc.getCallsNb() == 0 || lc.getCallsNb() > 2) {
				transferState = false;
				addCallState = false;
			}
		} else {
			transferState = false;
			addCallState = false;
		}

		// Checked after the registration test so that, when both fail, the network error text
		// wins.
		if (!Utility.isNetworkConnected(mContext)) {
			errorMsg = R.string.network_error_notify;
			showNotify = true;
		}

		if (showNotify) {
			mNetworkNotify.setVisibility(View.VISIBLE);
			mNotifyTextView.setText(errorMsg);
		} else {
			mNetworkNotify.setVisibility(View.GONE);
		}

		// Opening the app on the call-log page counts as having seen the missed calls, so the
		// notification and the core's counter are reset before the badge is redrawn.
		if (mTabLayout.getSelectedTabPosition() == PAGE_CALLLOG) {
			if(LinphoneService.isReady()) {
				LinphoneService.instance().clearMissedNotification();
			}
			if (LinphoneManager.getLc() != null) {
				LinphoneManager.getLc().resetMissedCallsCount();
			}
		}
		updateMissCall();

		// Device info and the required-info request go out only with phone-state permission and
		// never during a transfer. Without the permission a non-cancellable dialog leading to app
		// settings appears on each resume.
		if(Utility.hasPermission(mContext, android.Manifest.permission.READ_PHONE_STATE)) {
		    if (!transferState) {
                HttpFacade.uploadDeviceInfo(this, mResultReceiver);
                HttpFacade.requireInfo(this, mResultReceiver);
            }
        } else {
		    new AlertDialog.Builder(mContext)
					.setTitle(R.string.permission_denied_dialog_title)
					.setMessage(R.string.permission_denied_phone_dialog_message)
					.setCancelable(false)
					.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						    Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                            startActivity(intent);
						    dialog.dismiss();
						}
					})
					.create()
					.show();
        }

		// The activation dialog runs first and the sync check last, so the notification permission
		// check happens after the one-time activation message.
		checkFirstActivateSuccess();
		checkSyncCallLogsPolicies();
	}

	/**
	 * Setting the field to null lets registerHttpReqResultReceiver build a fresh receiver next
	 * time.
	 */
	private void unRegisterHttpReqResultReceiver() {
        mResultReceiver = null;
    }

	private void registerHttpReqResultReceiver() {
        if (mResultReceiver != null) {
            return;
        }
        // Results come back on a Handler made on the thread that called this method, here the main
        // thread, so the handlers may touch views directly.
        mResultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                String actionName = resultData.getString(HttpFacade.KEY_ACTION_NAME);
                // Failed requests are only logged, so none of the handlers below runs for them.
                if (resultCode == HttpFacade.ACTION_CODE_FAILED) {
                    String errMsg = resultData.getString(HttpFacade.KEY_ERROR_MESSAGE);
                    Logger.e(TAG, "Fetch " + actionName + " failed, error message: " + errMsg);
                    return;
                }
                // Maps the action name sent back by HttpFacade onto its enum constant to pick the
                // handler.
                HttpFacade.Action action = HttpFacade.Action.valueOf(actionName);
                switch (action) {
                    case REQUIRE_INFO:
                        onRequireInfoReceive(resultData);
                        break;
                    case DEVICE_INFO:
                        onDeviceInfoReceive(resultData);
                        break;
                    case FETCH_DND:
                        checkNewVersionDNDStatus();
                        break;
                    default:
                        Logger.i(TAG, "Receive unpredictable action: " + actionName);
                }
            }
        };
    }

    /**
     * Only HTTP 403 is acted on: it means the account is logged in elsewhere, and the logout
     * dialog is posted. Other statuses are only logged.
     */
    private void onDeviceInfoReceive(Bundle resultData) {
        String response = resultData.getString(HttpFacade.KEY_RESPONSE);
        Logger.i(TAG, "onDeviceInfoReceive(), response: " + response);
        int status = resultData.getInt(HttpFacade.KEY_HTTP_STATUS_CODE);
        String msg = resultData.getString(HttpFacade.KEY_HTTP_STATUS_MESSAGE);
        if (status == HttpURLConnection.HTTP_FORBIDDEN) {
            mHandler.post(mLogoutRunnable);
            Logger.e(TAG, HttpFacade.Action.DEVICE_INFO.name() + " Failed, Status : " + status
                + ", message: " + msg);
        }
    }

    /**
     * Parses the required-info response in separate try blocks (version and services, config,
     * feature codes), so a missing or broken section is logged without skipping the others. It
     * then runs the update check, fetches the dial-out prefix, refreshes settings items that are
     * on screen, and restarts the service if needed.
     */
    private void onRequireInfoReceive(Bundle resultData) {
        int status = resultData.getInt(HttpFacade.KEY_HTTP_STATUS_CODE);
        String msg = resultData.getString(HttpFacade.KEY_HTTP_STATUS_MESSAGE);
        if (status != HttpURLConnection.HTTP_OK) {
            Logger.e(TAG, HttpFacade.Action.REQUIRE_INFO.name() + " Failed, Status : " + status +
                ", message: " + msg);
            return;
        }
        String response = resultData.getString(HttpFacade.KEY_RESPONSE);
        Logger.i(TAG, "onReceiveRequireInfo(), response: " + response);
        SharedPreferences prefs = mContext.getSharedPreferences("acerMobileExtension",
            MODE_PRIVATE);
        JSONObject jsonObj = null;
        // Stays "" when the "android" section is missing, which skips the update check further
        // down.
        String version = "";
        // Check Force Update version and the services supported by the server
        try {
            jsonObj = new JSONObject(response);
            JSONObject androidVersionData = (JSONObject) jsonObj.get("android");
            version = androidVersionData.getString("version");
            androidVersionData.getString("link");
            Logger.i(TAG, "[APIs][required-info] Check Forced Update appVersionData: " +
                jsonObj.toString());

            JSONArray jsonService = jsonObj.getJSONArray("services");
            if (jsonService != null && jsonService.length() > 0) {
                // The service list is stored only when it differs from the stored one; a change
                // re-evaluates call-log sync and posts a UI rebuild, because pages depend on the
                // supported features.
                if (SupportFeatureManager.Companion.isDiff(this, jsonService.toString())) {
                    SupportFeatureManager.Companion.store(this, jsonService.toString());
                    checkSyncCallLogsPolicies();
                    mHandler.post(mUpdateSupportService);
                }

                // Set on every response, changed or not, from whether the list names the
                // workaround-off feature.
                LinphoneManager.setServerWorkAround(isServerWorkaroundEnable(jsonService));
                Logger.i(TAG, "[APIs][required-info], services array = " + jsonService.toString());
                Logger.i(TAG, "[APIs][required-info], is Server WorkAround enable = " +
                        LinphoneManager.isServerWorkAroundEnable());
            } else {
                Logger.e(TAG, "[APIs][required-info], Response JsonArray is null or empty.");
            }
        } catch (Exception e) {
            Logger.e(TAG, "[APIs][required-info] Server support services exception: "
                + e.getMessage());
        }

        try {
            // jsonObj stays null if the first block failed to parse the response; the resulting
            // exception is caught and logged here like any other.
            JSONObject jsonConfig = jsonObj.getJSONObject("config");
            if (jsonConfig != null) {
                boolean supportVideoDialpad = jsonConfig.getBoolean("video_dialpad");
                prefs.edit().putBoolean(Utility.PREF_KEY_SUPPORT_VIDEO_DIAL_PAD, supportVideoDialpad)
                    .apply();

                JSONArray jsonArray = jsonConfig.getJSONArray("intercom_extensions");
                if (jsonArray != null && jsonArray.length() > 0) {
                    // Extensions are joined with a trailing "/", e.g. [101, 102] becomes
                    // "101/102/"; an empty or missing array stores "".
                    StringBuilder intercomExt = new StringBuilder();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        intercomExt.append(jsonArray.get(i)).append("/");
                    }
                    Logger.i(TAG, "[APIs][required-info] support intercom extensions: " +
                            intercomExt);
                    prefs.edit().putString(Utility.PREF_KEY_INTERCOM_EXTENSIONS,
                            intercomExt.toString()).apply();
                } else {
                    prefs.edit().putString(Utility.PREF_KEY_INTERCOM_EXTENSIONS, "").apply();
                }
            }

            // Runs even when config was null, so certificate handling always sees the config
            // object.
            Utility.checkAndRetrieveLatestCertsFile(this, jsonConfig);
        } catch (Exception e) {
            Logger.e(TAG, "[APIs][required-info] Server support services exception: "
                + e.getMessage());
        }

        try {
            JSONObject jsonFeatureCodes = jsonObj.getJSONObject("featureCodes");
            if (jsonFeatureCodes != null) {
                prefs.edit().putString(Utility.PREF_KEY_FEATURE_CODES, jsonFeatureCodes.toString())
                    .apply();
            }
        } catch (Exception e) {
            Logger.e(TAG, "[APIs][required-info] Server support services exception: "
                + e.getMessage());
        }

        // Check Update Popup
        if (version != null && version.length() > 0) {
            String ver = Utility.getVersionName(mContext);
            // Both versions must be exactly three numeric parts, such as "1.2.3", or the popup
            // check is only logged.
            String[] appVer = ver.split("\\.");
            String[] appUpdateVer = version.split("\\.");
            if (appVer.length == 3 && Utility.checkVersionIsNumeric(appVer) &&
                appUpdateVer.length == 3 && Utility.checkVersionIsNumeric(appUpdateVer)) {
                // Check (A.B.C)
                for (int i = 0; i < appUpdateVer.length; i++) {
                    if (Integer.parseInt(appUpdateVer[i]) >= Integer.parseInt(appVer[i])) {
                        // appUpdateVer big : Show Update Popup
                        if (Integer.parseInt(appUpdateVer[i]) > Integer.parseInt(appVer[i])) {
                            mHandler.post(mUpdateRunnable);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                Logger.i(TAG, "[APIs][required-info] Version format is incorrect, device = "
                    + ver + ", server = " + version);
            }
        }

        ServerSupportFeatureUtil.getPrefixNumber(mContext, mServerSupportFeatureListener);

        // Service and feature settings may have changed above, so settings items shown on screen
        // are redrawn.
        if (mCurrFragment != null &&
                mCurrFragment.isAdded() && mCurrFragment.getClass().equals(SettingsNestedFragment.class)) {
            ((SettingsNestedFragment) mCurrFragment).refreshMessageReminderPref();
            ((SettingsNestedFragment) mCurrFragment).refreshForegroundPref();
        }

        // Restart the service when foreground mode is off but it still runs in foreground
        if (!Utility.isForegroundMode(getApplicationContext()) && LinphoneService.isReady()) {
            LinphoneService linphoneService = LinphoneService.instance();
            if (linphoneService != null && linphoneService.isForeground())
                LinphoneService.start(getApplicationContext());
        }
	}

    /**
     * Tags crash reports with "username@domain" of account 0; any failure, such as a missing
     * account, is only printed.
     */
    private void registerUserInfoOnCrashlytics() {
        try {
            String domain = LinphonePreferences.instance().getAccountDomain(0);
            String username = LinphonePreferences.instance().getAccountUsername(0);
            String userId = username + "@" + domain;
            FirebaseCrashlytics.getInstance().setUserId(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each memory figure from MemoryManager becomes a Crashlytics custom key, refreshed on every
     * resume.
     */
    private void updateMemoryInfoOnCrashlytics() {
	    try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            MemoryManager.getCurrentMemoryInfo(this).forEach((index, memoryInfo) -> {
                crashlytics.setCustomKey(memoryInfo.first, memoryInfo.second);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the prefix callback is used; the DND callbacks are left empty. A successful prefix
     * result is saved with commit, and a null prefix is saved as "".
     */
    private ServerSupportFeatureUtil.ServerSupportFeatureListener mServerSupportFeatureListener = new
            ServerSupportFeatureUtil.ServerSupportFeatureListener() {
                @Override
                public void getMobileDNDData(int result, boolean enable,
                                             boolean isSchedule, String startTime, String endTime) {
                }

                @Override
                public void updateMobileDNDData(int result) {
                }

                @Override
                public void getPrefixNumber(int result, String prefix) {
                    if (ServerSupportFeatureUtil.RESULT_SUCCESS == result) {
                        mContext.getSharedPreferences("acerMobileExtension", MODE_PRIVATE).edit()
                                .putString("dialout_prefix_number", prefix == null ? "" : prefix).commit();
                    }
                }
            };

    @Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so contacts permission is asked again whenever it is still missing.
		checkPermission();
		ContactsManager.getInstance().initializeContactManager(getApplicationContext(), getContentResolver());
		// Refreshes company contacts only after the first download has finished, so it does not
		// overlap the download started in onCreate.
		if(!transferState && ContactsManager.getInstance().isGetCompanyContactsDone()) {
            ContactsManager.getInstance().downloadCompanyContactAsync(false);
        }

		Branch branch = Branch.getInstance();
		// Handles Branch deep links. A clicked "dialout" link with a number and a package name
		// opens the dialpad with the number; with microphone permission it places an audio call
		// right away and closes this screen, otherwise it asks for the permission. The cached link
		// data is cleared after the branch is handled, and any exception is logged.
		branch.initSession(new Branch.BranchReferralInitListener() {
		    @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                try {
                    if (referringParams.optBoolean("+clicked_branch_link")) {
                        String action = referringParams.optString("$action");
                        String dialNumber = referringParams.optString("$number");
                        String packageName = referringParams.optString("$packageName");
                        SharedPreferences acerSP = getSharedPreferences("acerMobileExtension",
                            Context.MODE_PRIVATE);

                        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(dialNumber)
                            && !TextUtils.isEmpty(packageName)) {
                            if (BRANCH_IO_ACTION_DIAL_OUT.equals(action)) {
                                // The calling app's package name is kept in preferences so other
                                // code can read it later.
                                acerSP.edit().putString(Utility.PREF_KEY_BRANCH_IO_PACKAGE_NAME,
                                    packageName).apply();
                                setCurrentItem(PAGE_DIALPAD);
                                setDial(dialNumber);
                                if (Utility.hasPermission(LinphoneMainActivity.this,
                                    Manifest.permission.RECORD_AUDIO)) {
                                    // Call branch io's dial number
                                    LinphonePreferences.instance().setInitiateVideoCall(false);
                                    LinphoneManager.getInstance().newOutgoingCall(dialNumber, null);
                                    finishSelf();
                                } else {
                                    Utility.showPermissionDialog(LinphoneMainActivity.this,
                                        Manifest.permission.RECORD_AUDIO);
                                }
                            }
                        }
                    }
                    Utility.clearBranchIOCached(LinphoneMainActivity.this);
                } catch (Exception e) {
                    Logger.e(TAG, "branch io fail = " + e.getMessage());
                }
            }
        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate may return before registering the receiver (launcher, legal terms or login
		// redirect), in which case unregisterReceiver throws; the catch absorbs that.
		if (mBroadcastReceiver != null) {
			try {
				unregisterReceiver(mBroadcastReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		unRegisterHttpReqResultReceiver();
		// Stops the schedule timer thread, which would otherwise keep ticking after the activity
		// is gone.
		if (mDndTimer != null) {
			mDndTimer.cancel();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The activity may be reused, for example by a later dial link, so new intents go through
		// the same routing as the first one.
		super.onNewIntent(intent);
		handleIntent(intent);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK is forwarded, to the fragment held in R.id.frame.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            getFragmentManager().findFragmentById(R.id.frame).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles connectivity changes, follow-up message reminders and account updates. DND state is
     * read again on every broadcast before the action is checked.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			getDisturbStatus();
			boolean showNotify = false;
			int errorMsg = R.string.network_error_notify;

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// Once the network is back, the core is started if it is missing, and the banner
				// then follows the default account's registration state. Progress, Cleared and Ok
				// hide it; anything else, including no account, shows the register error.
				if (Utility.isNetworkConnected(mContext)) {
					if (LinphoneManager.getLc() == null) {
						ensureServiceIsRunning();
					}
					RegistrationState regState = RegistrationState.RegistrationNone;
					LinphoneCore lc = null;
					LinphoneProxyConfig config = null;
					if (LinphoneManager.getLc() != null) {
						lc = LinphoneManager.getLc();
						config = lc.getDefaultProxyConfig();
					}

					if (config != null) {
						regState = config.getState();
					}

					if (regState == RegistrationState.RegistrationProgress
							|| regState == RegistrationState.RegistrationCleared
							|| regState == RegistrationState.RegistrationOk) {
						showNotify = false;
					} else {
						errorMsg = R.string.register_error_notify;
						showNotify = true;
					}
				} else {
					errorMsg = R.string.network_error_notify;
					showNotify = true;
				}

				if (showNotify) {
					mNetworkNotify.setVisibility(View.VISIBLE);
					mNotifyTextView.setText(errorMsg);
				} else {
					mNetworkNotify.setVisibility(View.GONE);
				}

				final ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// The core is told about the change, including whether connectivity is gone, but
				// only when a core exists.
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (LinphoneManager.isInstanciated() && LinphoneManager.getLc() != null) {
					LinphoneManager.getInstance().connectivityChanged(connectivityManager, noConnectivity);
				}
			} else if (ACTION_MESSAGE_REMINDER_DIALOG.equals(action)) {
			    LinphoneContact contact = (LinphoneContact) intent.getSerializableExtra(EXTRA_CONTACT);
			    if (contact != null) {
			        // Posted to the main handler so the dialog is built outside the broadcast
			        // callback; it shows only while the "pref_message_reminder" preference
			        // (default true) is on.
			        mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean showMessageReminder = getSharedPreferences("acerMobileExtension",
                                    Context.MODE_PRIVATE).getBoolean("pref_message_reminder", true);
                            if (showMessageReminder) {
                                View checkBoxView = View.inflate(LinphoneMainActivity.this, R.layout.layout_dialog_checkbox, null);
                                CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                        getSharedPreferences("acerMobileExtension",
                                                Context.MODE_PRIVATE).edit().putBoolean("pref_message_reminder", !isChecked).commit();
                                    }
                                });
                                final AlertDialog.Builder builder = new AlertDialog.Builder(LinphoneMainActivity.this);
                                builder.setMessage(getString(R.string.text_outgoingcall_no_answer, contact.getFullName()))
                                        .setView(checkBoxView)
                                        .setCancelable(false)
                                        .setNegativeButton(R.string.cancel, null)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                LogEvents.logEvent(LinphoneMainActivity.this.getApplicationContext(), LogEvents.EVENT_SEND_POST_CALL_END, LogEvents.KEY_NULL, -1);
                                                new CustomizedMsgDialog(LinphoneMainActivity.this, contact).show();
                                            }
                                        });
                                builder.create().show();
                            }
                        }
                    });
			    }
            }

			// A separate if rather than else-if; the actions are distinct, so at most one branch
			// runs per broadcast.
			if (Utility.BROADCAST_ACTION_ACCOUNT_UPDATE.equals(action)) {
				Log.d(TAG, "broadcast receive, start to refresh LinphonePreference");
				refreshLinphonePreference();
            }
		}
	};

	/**
	 * Creates each page on demand and records it in mFragmentList, which is how the activity finds
	 * its fragments later.
	 */
	private class MainPagerAdapter extends FragmentPagerAdapter {
		MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
		    switch (pos) {
                case PAGE_ALL_CONTACT:
                    mFragmentList[pos] = new AllContactsFragment();
                    break;
                case PAGE_CALLLOG:
                    mFragmentList[pos] = new CallLogFragment();
                    // A pending go-to-message request is handed over as soon as the call-log page
                    // exists.
                    setCallLogToMsg(mFragmentList[pos]);
                    break;
                case PAGE_DIALPAD:
                    mFragmentList[pos] = new DialpadFragment();
                    break;
                case PAGE_SETTING:
                    mFragmentList[pos] = new SettingsNestedFragment();
                    Bundle args = new Bundle();
                    // The settings page opens on its account section.
                    args.putInt("NESTED_KEY", SettingsNestedFragment.PREF_ACCOUNT);
                    mFragmentList[pos].setArguments(args);
                    break;
            }
            return mFragmentList[pos];
		}

		@Override
		public int getCount() {
			// Four pages; together with the offscreen limit set in initViewPager, all pages stay
			// created.
			return mFragmentList != null ? mFragmentList.length : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
	}

	/**
	 * Only contacts permission is requested here. The request is posted to the handler so it runs
	 * after the current lifecycle callback.
	 */
	private void checkPermission() {
		ArrayList<String> permissionList = new ArrayList<String>();
		if (!Utility.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
			permissionList.add(Manifest.permission.READ_CONTACTS);
		}

		if (permissionList.size() > 0) {
			final String[] finalPermissions = permissionList.toArray(new String[permissionList.size()]);
			mHandler.post(new Runnable() {
				public void run() {
					ActivityCompat.requestPermissions(LinphoneMainActivity.this, finalPermissions, Utility.PERMISSIONS_REQUEST_LAUNCH_APP);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked; contacts are loaded after a grant, and Bluetooth is
		// set up after the connect permission is granted.
		if (requestCode == Utility.PERMISSIONS_REQUEST_LAUNCH_APP && permissions.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			ContactsManager.getInstance().fetchContactsAsync();
		}
		if (requestCode == Utility.PERMISSION_REQUEST_BLUETOOTH_CONNECT && permissions.length != 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			BluetoothManager.getInstance().initBluetooth();
		}
	}

	/**
	 * Checks the flag against the core when asked: if the core is gone, or it holds 0 or more than
	 * two calls, the flag is cleared and false is returned.
	 */
	public Boolean isCallTransfer() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (transferState) {
			if (lc == null || lc.getCallsNb() == 0 || lc.getCallsNb() > 2) {
			    transferState = false;
            }
		}

		return transferState;
	}

	public Boolean isAddCall() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (addCallState) {
			if (lc == null || lc.getCallsNb() == 0 || lc.getCallsNb() > 2) {
				addCallState = false;
            }
		}

		return addCallState;
	}

    /**
     * Opened by onResume only before Android 10 for a call that is still ringing.
     */
    public void goToIncomingActivity() {
        final Intent intent = new Intent(this, IncomingCallActivity.class);
        startActivity(intent);
    }

    private void goOutgoingActivity() {
        final Intent intent = new Intent(this, InCallActivity.class);
        startActivity(intent);
    }

	public void startIncallActivity(LinphoneCall currentCall) {
		final Intent intent = new Intent(this, InCallActivity.class);
		// Started with request code 1003; onActivityResult here acts only on code 100.
		startActivityForResult(intent, 1003);
	}

	/**
	 * Rebuilds the SIP account from the stored enrolment data on a background thread.
	 * LinphoneManager.isLinphoneAccountRefresh stays true for the whole run, and registrations are
	 * refreshed even when saving the account fails.
	 */
	private void refreshLinphonePreference() {
		Log.d(TAG, "Start refreshLinphonePreference");
		AccountUtil.printlnCurrentLinphoneAuthInfo();
		AccountUtil.printlnCurrentLinphoneProxyConfig();
		Log.d(TAG, "Start --------------------------------");
		new Thread(new Runnable() {
			@Override
			public void run() {
				LinphoneManager.isLinphoneAccountRefresh = true;
				AccountUtil.clearLinphoneCacheData();
				String phone = AccountUtil.getEnrollPhone(LinphoneMainActivity.this);
				String ext = AccountUtil.getEnrollExt(LinphoneMainActivity.this);
				String password = AccountUtil.getEnrollPassword(LinphoneMainActivity.this);
				String transport = AccountUtil.getEnrollTransport(LinphoneMainActivity.this);
				String srtp = AccountUtil.getEnrollSrtp(LinphoneMainActivity.this);
				Log.d(TAG, "[refreshLinphonePreference] ext = " + ext + " pw = ***, domain = " + phone +
                        ", transport = " + transport + ", srtp = " + srtp);

				// UDP is the default, so an empty or unknown transport string also ends up as UDP.
				LinphoneAddress.TransportType transportType = LinphoneAddress.TransportType.LinphoneTransportUdp;
				if (transport.equalsIgnoreCase("TLS")) {
					transportType = LinphoneAddress.TransportType.LinphoneTransportTls;
				} else if (transport.equalsIgnoreCase("UDP")) {
					transportType = LinphoneAddress.TransportType.LinphoneTransportUdp;
				} else if (transport.equalsIgnoreCase("TCP")) {
					transportType = LinphoneAddress.TransportType.LinphoneTransportTcp;
				}

				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null) {
					lc.setMediaEncryption(LinphoneCore.MediaEncryption.SRTP);
				}

				// The push token is saved only when the instance ID service returns a non-empty
				// one; the contact parameters read next are then applied to the new account.
				String regId = FirebaseInstanceId.getInstance().getToken();

				if (regId != null && regId.length() > 0) {
					LinphonePreferences.instance().savePushNotificationRegistrationID(regId);
				}

				String contact = LinphonePreferences.instance().getNotificationContactParameters();
				LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(
						LinphoneManager.getLc())
						.setUsername(ext)
						.setDomain(phone)
						.setPassword(password)
						.setTransport(transportType);
				try {
				    if (contact != null) {
				        builder.setContactParameters(contact);
                    }
					builder.saveNewAccount();
				} catch (Exception e) {
				    e.printStackTrace();
                    Log.e(TAG, "[refreshLinphonePreference], saveNewAccount Fail: " + e.getMessage());
                }

				LinphoneManager.refreshCoreRegister();
				Log.d(TAG, "finish refreshLinphonePreference");
				AccountUtil.printlnCurrentLinphoneAuthInfo();
				AccountUtil.printlnCurrentLinphoneProxyConfig();
				LinphoneManager.isLinphoneAccountRefresh = false;
				Log.d(TAG, "finish --------------------------------");
			}
		}).start();
	}

    /**
     * Transfers the current call to transferNumber. If the server supports attended transfer, the
     * number is sent as DTMF followed by "#" (e.g. "205#") and the in-call screen is reopened;
     * otherwise the core transfers the call blindly. The pending transfer flag is cleared first,
     * and nothing happens without a core or a current call.
     */
    public void doTransfer(final String transferNumber) {
    	transferState = false;
    	LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null) 
			return;
		else if(lc.getCurrentCall() == null) 
			return;
		
    	if (Utility.isSupportFeature(getApplicationContext(), Utility.PBX_SERVER_SUPPORT_ATTENDED_TRANSFER)) {
			lc.sendDtmfs(transferNumber + "#");

			Toast.makeText(this, R.string.transfer, Toast.LENGTH_LONG).show();
			startIncallActivity(lc.getCurrentCall());
			LinphoneManager.startTransferCall(this, transferNumber);
			return;
		}

    	lc.transferCall(lc.getCurrentCall(), transferNumber);
    	LinphoneManager.startTransferCall(this, transferNumber);
		// The transfer ends this call while no call screen is there to see it end (this screen,
		// singleTask, closed it), so the transfer's history entry is written now.
		LinphoneManager.checkTransferCallLogManager();

        Toast.makeText(this, R.string.transfer, Toast.LENGTH_LONG).show();
    }

	/**
	 * Routes an intent by the first match: the IM page action opens settings, then a call
	 * notification, history, dialpad, from-call (transfer or add-call), message page, and finally
	 * a tel, call, sip or abChat URI.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (action != null && action.equals("acer.intent.action.IM_PAGE")) {
			setCurrentItem(PAGE_SETTING);
		} else {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.getBoolean("Notification", false)) {
				startIncallActivity(LinphoneManager.getLc().getCurrentCall());
			} else if (bundle != null &&
					bundle.getBoolean(EXTRA_GO_TO_HISTORY, false)) {
				setCurrentItem(PAGE_CALLLOG);
			} else if (bundle != null &&
					bundle.getBoolean(EXTRA_GO_TO_DIAL, false)) {
				setCurrentItem(PAGE_DIALPAD);
			} else if (bundle != null &&
					bundle.getBoolean(EXTRA_FROM_CALL, false)) {
                Logger.d(TAG, " EXTRA_FROM_CALL extras.getBoolean( EXTRA_TRANSFER, false ) = " +
                        bundle.getBoolean(EXTRA_TRANSFER, false));

                setCurrentItem(PAGE_DIALPAD);

				// Transfer and add-call are exclusive: exactly one flag is set, and the dialpad or
				// call-log page updates its call button.
				if (bundle.getBoolean(EXTRA_TRANSFER, false)) {
					transferState = true;
                    addCallState = false;
                } else {
					addCallState = true;
                    transferState = false;
                }

				if (mCurrFragment != null) {
					if (mCurrFragment != null &&
							mCurrFragment.getClass().equals(DialpadFragment.class)) {
						((DialpadFragment) mCurrFragment).setCallButtonState();
					} else if (mCurrFragment != null &&
							mCurrFragment.getClass().equals(CallLogFragment.class)) {
						((CallLogFragment) mCurrFragment).resetCallState();
					}
				}
			} else if (bundle != null &&
					bundle.getBoolean(EXTRA_GO_TO_MSG, false)){
				// The flag is consumed by setCallLogToMsg once the call-log page is created or
				// selected.
				isGoToMsg = true;
				setCurrentItem(PAGE_CALLLOG);
			} else if (intent.getData() != null) {
				String scheme = intent.getData().getScheme();
				if (scheme.startsWith("tel") || scheme.startsWith("call") || scheme.startsWith("sip") || scheme.startsWith("abChat")) {
					String number = Utility.getSipNumber(intent.getData().getSchemeSpecificPart());
					if (!TextUtils.isEmpty(number)) {
						// ACTION_CALL places an audio call right away when microphone permission
						// is granted; DIAL and VIEW only put the number in the dialpad.
						if (action != null && action.equals(Intent.ACTION_CALL)) {
							if(Utility.hasPermission(mContext, Manifest.permission.RECORD_AUDIO)) {
								LinphonePreferences.instance().setInitiateVideoCall(false);
								LinphoneManager.getInstance().newOutgoingCall(number, null);
							} else {
								Utility.showPermissionDialog(this, Manifest.permission.RECORD_AUDIO);
							}
						} else if(action != null && (action.equals(Intent.ACTION_DIAL) ||
								action.equals(Intent.ACTION_VIEW))) {
							setDial(number);
						}
					}
				}
			}
		}
	}

	/**
	 * Posted after HTTP 403 from device info. The dialog cannot be cancelled, so the user has to
	 * go through logoutProcess.
	 */
	private Runnable mLogoutRunnable = new Runnable() {

		@Override
		public void run() {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext)
					.setMessage(R.string.account_login_another)
					.setCancelable(false)
	          		.setPositiveButton(R.string.ok,
	          				new DialogInterface.OnClickListener() {
	          					public void onClick(DialogInterface dialog, int which) {
                                    logoutProcess();
	          					}
	          				});
			dialogBuilder.create().show();
		}
	};

	/**
	 * Logs out on the main thread: it drops the push registration, deletes every account, wipes
	 * the shared preferences except extension and main_num, clears notifications, call logs and
	 * video call IDs, stops the service, clears contact data and returns to the launcher screen.
	 */
	private void logoutProcess() {
	    Utility.sendDeleteNotificationID(mContext);

        // Show progress dialog
        final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, null);
        Drawable background = new ColorDrawable(
                ContextCompat.getColor(mContext, R.color.colorE));
        // Alpha 200 of 255 makes the full-screen backdrop about 78% opaque.
        background.setAlpha(200);
        progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        progressDialog.getWindow().setBackgroundDrawable(background);
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.show();

        int accountCount = LinphonePreferences.instance().getAccountCount();
        for (int i = 0; i < accountCount; i++) {
            LinphonePreferences.instance().deleteAccount(i);
        }

        SharedPreferences preferences = mContext.getSharedPreferences("acerMobileExtension", MODE_PRIVATE);
        // Read before clear() so these two values can be written back afterwards.
        String extension = preferences.getString("extension", "");
        String mainNumber = preferences.getString("main_num", "");
        preferences.edit().clear().commit();

        // only keep extension and main_num
        preferences.edit().putString("extension", extension).commit();
        preferences.edit().putString("main_num", mainNumber).commit();

        LinphoneService.instance().clearAllNotification();
        LinphoneManager.getLc().clearCallLogs();
        LinphoneService.instance().stopSelf();

        //clear all video call id
        Utility.clearAllVideoCallId(getApplicationContext());

        progressDialog.cancel();

        ContactsManager.getInstance().logoutToClearData();
		startActivity(new Intent().setClass(mContext, LaunchActivity.class));
		finishSelf();
    }

	private boolean isLegalTermsAgreed() {
		return getSharedPreferences("acerMobileExtension", MODE_PRIVATE)
				.getBoolean("legal_terms_agree", false);
	}

	/**
	 * While adding a call or transferring with a live call, back returns to the in-call screen
	 * instead of closing this one. With one call it must be running or paused; with several, the
	 * first running call is used.
	 */
	@Override
	public void onBackPressed() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null && lc.getCalls().length > 0) {
			int callNb = lc.getCallsNb();
			Logger.d(TAG, "onBackPressed callNb = " + callNb + " addCallState = " + addCallState);
			if (callNb == 1) {
				LinphoneCall call = lc.getCurrentCall();
				if(call == null) call = lc.getCalls()[0];
				LinphoneCall.State callState = call.getState();
				if ((callState == State.StreamsRunning || callState == State.Paused) &&
				        (addCallState || transferState)) {
					startIncallActivity(LinphoneManager.getLc().getCurrentCall());
					return;
				}
			} else {
				for (LinphoneCall call : lc.getCalls()) {
					Logger.d(TAG, "onBackPressed call.getState() = " + call.getState());
					if (call != null && call.getState() == State.StreamsRunning && (addCallState || transferState)) {
						startIncallActivity(call);
						return;
					}
				}
			}
		}

        finishSelf();
	}

	private void checkFirstActivateSuccess() {
		SharedPreferences prefs = mContext.getSharedPreferences("acerMobileExtension", MODE_PRIVATE);
		// The flag is reset before the dialog shows, so the activation message appears only once;
		// the notification permission check follows it either way.
		if (prefs.getBoolean("activate_success", false)) {
			prefs.edit().putBoolean("activate_success", false).commit();
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(getString(R.string.activate_successfully))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkNotificationPermission();
						}
					});
			builder.show();
		} else {
		    checkNotificationPermission();
        }
	}

	/**
	 * Keeps the banner in step with the core. Registration failure shows an error and, with a new
	 * certificate version, asks for required-info again (which can fetch certificates); success
	 * hides the certificate dialog. Call end, error or release rebuilds the pager, and any call
	 * change redraws the missed-call badge.
	 */
	private LinphoneCoreListenerBase mLinphoneCoreListenerBase = new LinphoneCoreListenerBase() {
		@Override
		public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, RegistrationState state,
				String smessage) {
			boolean showNotify = false;
			int errorMsg = R.string.network_error_notify;
			Logger.i(TAG, "[Main] registrationState: " + state + ", isNetworkConnected = " +
                Utility.isNetworkConnected(mContext));
			getDisturbStatus();

			if (!Utility.isNetworkConnected(mContext)) {
				showNotify = true;
			} else {
				// Cleared counts as fine as well, so a deliberate unregister shows no error.
				if (state == RegistrationState.RegistrationProgress || state == RegistrationState.RegistrationCleared
						|| state == RegistrationState.RegistrationOk) {
					showNotify = false;
					dismissUpdateCertsFailedDialog();
				} else {
					errorMsg = R.string.register_error_notify;
					showNotify = true;
					if (Utility.isCertsNewVersion(LinphoneMainActivity.this)) {
						HttpFacade.requireInfo(LinphoneMainActivity.this, mResultReceiver);
					}
				}
			}

			if (showNotify) {
				mNetworkNotify.setVisibility(View.VISIBLE);
				mNotifyTextView.setText(errorMsg);
			} else {
				mNetworkNotify.setVisibility(View.GONE);
			}
		}

		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, State state, String message) {
			Logger.i(TAG, "[Main] callState: " + state);
			if (state == State.IncomingReceived) {
			} else if (state == State.OutgoingInit) {
			} else if (state == State.OutgoingProgress) {
			} else if (state == State.CallEnd || state == State.Error || state == State.CallReleased) {
			    updateUIStatus();
			}

			updateMissCall();

			// No call, or more than two, ends any pending transfer or add-call. The dialpad button
			// is reset, and the call log refreshes when idle or just resets its call state
			// otherwise.
			if (lc.getCallsNb() == 0 || lc.getCallsNb() > 2) {
				transferState = false;
				addCallState = false;
				if (mCurrFragment != null) {
					if (mCurrFragment.getClass().equals(DialpadFragment.class)) {
						((DialpadFragment) mCurrFragment).setCallButtonState();
					} else if (mCurrFragment.getClass().equals(CallLogFragment.class)) {
						if (lc.getCallsNb() == 0) {
						    ((CallLogFragment) mCurrFragment).refresh();
                        } else {
                            ((CallLogFragment) mCurrFragment).resetCallState();
                        }
					}
				}
			}
		}

		@Override
		public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {}
	};

	private Runnable mShowMessageRunnable = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(mContext, mMessageInfo, Toast.LENGTH_LONG).show();
		}
	};

    /**
     * Posted when the server's feature list changes; it rebuilds the UI only while the screen is
     * not paused.
     */
    private Runnable mUpdateSupportService = new Runnable() {
        @Override
        public void run() {
            if (!mIsPaused) {
                updateUIStatus();
            }
        }
    };

    /**
     * Skipped when the activity is finishing, so the update dialog is not shown on a closing
     * screen.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.app_update_dialog_title)
                        .setMessage(R.string.app_update_dialog_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.acer.abuc"));
                                startActivity(intent);
                            }
                        })
                        .create().show();
            }
        }
    };

	/**
	 * Returns true unless the feature list contains the no-video-workaround entry; a JSONException
	 * keeps whatever was found before it. For example, ["a", that entry] returns false.
	 */
	private boolean isServerWorkaroundEnable(JSONArray features) {
	    boolean isEnable = true;
	    try {
            for (int i = features.length() - 1; i >= 0; i--) {
                if(features.getString(i).equals(Utility.PBX_SERVER_SUPPORT_WITHOUT_VIDEO_CALL_WORKAROUND)) {
                    isEnable = false;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

	    return isEnable;
    }

	private void initViewPager() {
		// A new adapter on each call; the pager keeps every page created because the offscreen
		// limit is the page count minus one, here 3.
		mViewPager.setAdapter(new MainPagerAdapter(getFragmentManager()));
		mViewPager.setCurrentItem(mLastPagerIndex, false);
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(findViewById(R.id.tabs)));
		mViewPager.setOffscreenPageLimit(mFragmentList.length - 1);
		mCurrFragment = mFragmentList[mLastPagerIndex];
	}

	/**
	 * Shows the page, remembers it in memory and in preferences (read back by setLastPageIndex),
	 * updates the action bar for it, and refreshes the settings items or opens the message view
	 * when needed.
	 */
	private void switchTab(int pageId) {
		updateMissCall();
		mViewPager.setCurrentItem(pageId, false);
		mCurrFragment = mFragmentList[pageId];
		mLastPagerIndex = pageId;
		customActionBar(pageId);
		mContext.getSharedPreferences("acerMobileExtension", MODE_PRIVATE).edit()
				.putInt("select_last_page_index", pageId).commit();

        if (mCurrFragment != null && mCurrFragment.getClass().equals(SettingsNestedFragment.class)) {
            ((SettingsNestedFragment) mCurrFragment).refreshMessageReminderPref();
            ((SettingsNestedFragment) mCurrFragment).refreshForegroundPref();
        }

        setCallLogToMsg(mCurrFragment);
	}

	private void updateMissCall() {
		if(mTabLayout == null || mTabLayout.getChildCount() == 0) {
		    return;
        }

		// The badge number comes from the stored unread count, not from the core, so it matches
		// what the notifications showed.
		int count = getSharedPreferences("acerMobileExtension", MODE_PRIVATE)
				.getInt("unread_missedcall_count", 0);
		UCTab callLogTab = (UCTab) mTabLayout.getTabAt(PAGE_CALLLOG).getCustomView();
		callLogTab.setBadge(count);
	}

	/**
	 * If the dialpad tab exists it is selected and customActionBar passes the number over;
	 * otherwise the dialpad becomes the page for initViewPager.
	 */
	private void setDial(String number) {
		mDialString = number;
		if (mTabLayout != null && mTabLayout.getTabCount() > PAGE_DIALPAD) {
            mTabLayout.getTabAt(PAGE_DIALPAD).select();
        } else {
			mLastPagerIndex = PAGE_DIALPAD;
		}
	}

    /**
     * Before tabs exist the index is only saved for initViewPager; afterwards selecting the tab
     * fires the tab listener, which switches the page.
     */
    private void setCurrentItem(int pos) {
	    if (mTabLayout != null && mTabLayout.getTabCount() > pos) {
            mTabLayout.getTabAt(pos).select();
        } else {
            mLastPagerIndex = pos;
        }
    }

	/**
	 * Sets up the action bar for the page: the dialpad hides the custom view and flattens the bar;
	 * the call log and contacts use views supplied by their fragments; settings shows a title.
	 * Showing the call log also clears missed calls. A null fragment leaves the bar as it was,
	 * except for settings.
	 */
	private void customActionBar(int pageId) {
        mActionBar.setElevation(1);
	    switch (pageId) {
            case PAGE_DIALPAD:
                if (mCurrFragment != null) {
                    mActionBar.setDisplayShowCustomEnabled(false);
                    mActionBar.setDisplayShowTitleEnabled(false);
                    mActionBar.setTitle("");
                    mActionBar.setElevation(0);
                    ((DialpadFragment) mCurrFragment).setCallButtonState();
                    if (!TextUtils.isEmpty(mDialString)) {
                        ((DialpadFragment) mCurrFragment).setDial(mDialString);
                        mDialString = "";
                    }
                }
                break;
            case PAGE_CALLLOG:
                if (mCurrFragment != null) {
                    mActionBar.setDisplayShowCustomEnabled(true);
                    mActionBar.setCustomView(((CallLogFragment) mCurrFragment)
                            .getActionCustomView());
                    ((CallLogFragment) mCurrFragment)
                            .resetEditMode();
                    if (LinphoneService.isReady()) {
                        LinphoneService.instance().clearMissedNotification();
                    }
                    if (LinphoneManager.getLc() != null) {
                        LinphoneManager.getLc().resetMissedCallsCount();
                    }
                    updateMissCall();
                }
                break;
            case PAGE_SETTING:
                mActionBar.setDisplayShowCustomEnabled(true);
                mActionBar.setDisplayShowTitleEnabled(true);
                ((TextView) mTitleView.findViewById(R.id.title))
                        .setText(R.string.pref_my_info_title);
                mActionBar.setCustomView(mTitleView);
                break;
            case PAGE_ALL_CONTACT:
                if (mCurrFragment != null) {
                    mActionBar.setDisplayShowCustomEnabled(true);
                    mActionBar.setCustomView(((AllContactsFragment) mCurrFragment)
                            .getActionCustomView());
                    ((AllContactsFragment) mCurrFragment)
                            .logAllContacts();
                }
                break;
            default:
                break;
        }
    }

    private void setLastPageIndex() {
	    // Falls back to the dialpad when nothing is stored or the value is beyond the last page,
	    // e.g. a stored 5 becomes 2.
	    int index = mContext.getSharedPreferences("acerMobileExtension", MODE_PRIVATE)
                .getInt("select_last_page_index", PAGE_DIALPAD);

	    if (index > PAGE_SETTING) {
	        index = PAGE_DIALPAD;
        }

	    setCurrentItem(index);
    }

	/**
	 * Rebuilds the pager and the action bar on the main thread, but only while the screen is not
	 * paused.
	 */
	public void updateUIStatus() {
		if (!mIsPaused) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					initViewPager();
                    Log.i("testtest","A customActionBar");
					customActionBar(mLastPagerIndex);
				}
			});
		}
	}

	/**
	 * The server answer returns as FETCH_DND, which runs checkNewVersionDNDStatus again; the local
	 * state is applied right away first.
	 */
	public void fetchDisturbStatus() {
		HttpFacade.fetchApiDNDState(LinphoneMainActivity.this, mResultReceiver);
		checkNewVersionDNDStatus();
	}

	private void checkNewVersionDNDStatus() {
		// Applies only to the new-version DND setting; the banner follows the locally stored
		// schedule after it is adjusted for the time zone.
		if (!Utility.isSupportNewVersionDoNotDisturbSettings(this)) return;
        mDNDNotify.setVisibility(CtrlDNDState.getLocalData(this).updateScheduleByTimezone().isDNDEnable()
                ? View.VISIBLE : View.GONE);
    }

	/**
	 * Works out the DND banner. The system setting is read first (a missing setting keeps the old
	 * value). With mobile server DND and no app DND feature, the server's on, scheduled or off
	 * state drives the banner and system DND overrides its text. With the app DND feature it
	 * returns early. Otherwise the local flag or system DND decide.
	 */
	public void getDisturbStatus() {
        try {
            int zenMode = Settings.Global.getInt(getContentResolver(), "zen_mode");
            isSystemDnd = zenMode > 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

		SharedPreferences sp = getSharedPreferences("acerMobileExtension", MODE_PRIVATE);
		isDisturb = sp.getBoolean("donot_disturb", false);
		String feature = sp.getString("pbx_server_support_feature", "");
		// A substring match on the stored feature string.
		boolean checkABUCDNDFeature = feature.contains(Utility.PBX_SERVER_SUPPORT_ABUC_DND);

		//support the MOBILE DND , not support APP DND
		if (feature.contains(Utility.PBX_SERVER_SUPPORT_MOBILE_DND) && !checkABUCDNDFeature) {
			mSupportServerDND = true;

			// Re-enable the account registration if it is disabled
			if (LinphoneManager.getLc() != null && LinphoneManager.getLc().getDefaultProxyConfig() != null
					&& !LinphoneManager.getLc().getDefaultProxyConfig().registerEnabled()) {
				LinphonePreferences.instance().setAccountEnabled(0, true);
			}
		} else {
			mSupportServerDND =false;
		}

		TextView textView = findViewById(R.id.dnd_notify_textview);
		if (mSupportServerDND) {
			boolean isOpen = sp.getBoolean("do_not_disturb_status", false);
			boolean isSchedule = sp.getBoolean("do_not_disturb_schedule", false);
			String dndStartTime = sp.getString("do_not_disturb_start_time", "19:00");
			String dndEndTime = sp.getString("do_not_disturb_end_time", "07:00");

			//disturb server turn on
			if (isOpen) {
				textView.setText(R.string.app_disturb_notify);
				mDNDNotify.setVisibility(View.VISIBLE);
				if(mDndTimer != null) {
					mDndTimer.cancel();
				}
			} else if (isSchedule) {
				//disturb server timing turn on, and timer wait to run.
				String text = getResources().getString(R.string.disturb_schedule_notify, Utility.getTimeFormattedString(dndStartTime),
						Utility.getTimeFormattedString(dndEndTime));
				textView.setText(text);

				//set timer to wait for effective time
				Date now = new Date();
				// The seconds already past in the current minute, used to align the timer to the
				// next whole minute.
				int waitDelayTime = now.getSeconds();
				refreshDNDScheduleNotify();

				//turn on timer when timing server is turned on.
				if(mDndTimer != null) {
					mDndTimer.cancel();
				}
				mDndTimer = new Timer();
				// The first tick lands on the next minute boundary and then repeats every 60 s. At
				// 10:15:42 the delay is (60 - 42) * 1000 = 18000 ms, so the first tick is
				// 10:16:00.
				mDndTimer.schedule(dndScheduleTimerTask(), (60 - waitDelayTime) * 1000, 60000);
			} else {
				mDNDNotify.setVisibility(View.GONE);
				if(mDndTimer != null) {
					mDndTimer.cancel();
				}
			}

			if (isSystemDnd) {
                textView.setText(R.string.sys_disturb_notify);
                mDNDNotify.setVisibility(View.VISIBLE);
            }

			return;
		}

		//not support the SERVER DND and support APP DND
		if (checkABUCDNDFeature) {
			return;
		}

		if (isDisturb || isSystemDnd) {
			textView.setText(isSystemDnd ? R.string.sys_disturb_notify : R.string.app_disturb_notify);
			mDNDNotify.setVisibility(View.VISIBLE);
		} else {
			mDNDNotify.setVisibility(View.GONE);
		}
	}

	//compare time, show or hide disturb notify
	public void refreshDNDScheduleNotify() {
		SharedPreferences acerSP = getSharedPreferences("acerMobileExtension", MODE_PRIVATE);
		boolean isDNDSchedule = acerSP.getBoolean("do_not_disturb_schedule", false);
		if(!isDNDSchedule) {
			mDNDNotify.setVisibility(View.GONE);
			return;
		}

		String startTime = acerSP.getString("do_not_disturb_start_time", "19:00");
		String endTime = acerSP.getString("do_not_disturb_end_time", "07:00");

		Date nowDate = new Date();

		String[] startTimeArray = startTime.split(":");
		String[] endTimeArray = endTime.split(":");

		if(startTimeArray.length == 2 && endTimeArray.length == 2) {
			// Both dates start as now and get only their hour, minute and second replaced, so they
			// fall on today's date.
			Date startDate = new Date();
			Date endDate = new Date();
			startDate.setHours(Integer.parseInt(startTimeArray[0]));
			startDate.setMinutes(Integer.parseInt(startTimeArray[1]));
			startDate.setSeconds(0);

			endDate.setHours(Integer.parseInt(endTimeArray[0]));
			endDate.setMinutes(Integer.parseInt(endTimeArray[1]));
			endDate.setSeconds(0);

			if (startDate.before(endDate)) {
				if (nowDate.after(startDate) && nowDate.before(endDate)) {
					mDNDNotify.setVisibility(View.VISIBLE);
				} else {
					mDNDNotify.setVisibility(View.GONE);
				}
			} else {
				Calendar currTime = Calendar.getInstance();
				Calendar beginTime = Calendar.getInstance();
				Calendar endCalendar = Calendar.getInstance();

				currTime.setTime(nowDate);
				beginTime.setTime(startDate);
				endCalendar.setTime(endDate);

				if(currTime.after(beginTime)) {
					mDNDNotify.setVisibility(View.VISIBLE);
				} else if(currTime.before(endCalendar)) {
					mDNDNotify.setVisibility(View.VISIBLE);
				} else {
					mDNDNotify.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Runs on the timer thread, so the refresh is moved to the UI thread and skipped while paused.
	 */
	private TimerTask dndScheduleTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if(!mIsPaused) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshDNDScheduleNotify();
						}
					});
				}
			}
		};
	}

	/**
	 * Makes sure the manager, the core and the service all run. A missing manager is created; an
	 * existing one gets its DNS servers set and the core restarted if it is null. Failures are
	 * logged, not thrown.
	 */
	private void ensureServiceIsRunning() {
		if (!LinphoneManager.isInstanciated()) {
			try {
				LinphoneManager.createAndStart(this);
				LinphoneManager.getInstance().setDnsServers();
			} catch(Exception e) {
				Logger.d(TAG, "linphone create exception : " + e.getMessage());
			}
		} else {
			try {
				LinphoneManager.getInstance().setDnsServers();
				if (LinphoneManager.getLc() == null) {
					LinphoneManager.getInstance().startLibLinphone(this);
				}
			} catch(Exception e) {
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

	/**
	 * Consumes the go-to-message request for the first non-null fragment passed in, but opens the
	 * message page only if that fragment is the call log.
	 */
	private void setCallLogToMsg(Fragment fragment) {
		if(isGoToMsg && fragment != null) {
			isGoToMsg = false;
			if(fragment.getClass().equals(CallLogFragment.class)) {
				((CallLogFragment) fragment).goToMsgPage();
			}
		}
	}

	/**
	 * Reacts to changes under Settings.Global. The one-argument onChange ignores them while
	 * paused, otherwise it re-reads zen_mode and redraws the DND banner.
	 */
	private class ZenModeObserver extends ContentObserver {

		ZenModeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			if(mIsPaused)
				return;

			try {
				int zenMode = Settings.Global.getInt(getContentResolver(), "zen_mode");
				isSystemDnd = zenMode > 0;
				getDisturbStatus();
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Skips finish() when the activity is already finishing, since several paths here may try to
	 * close it.
	 */
	private void finishSelf() {
        if (!isFinishing()) {
            finish();
        }
    }

	/**
	 * The spinner is shown only on the call-log page; any other page hides it. Showing is skipped
	 * when it is already up or nothing is stored, and a five-second timer hides it so a lost
	 * response cannot leave it up.
	 */
	public void showProgressDialog(boolean toggle) {
        if (mProgressDialog == null) return;

	    if (!isCurrentCallLogFragment()) {
	        if (mProgressDialog.isShowing()) {
	            mProgressDialog.dismiss();
            }
	        return;
        }

	    if (toggle && mProgressDialog.isShowing()) return;
	    if (toggle && CallLogManager.INSTANCE.isStoredEmpty()) return;

        if (toggle) {
            mProgressDialog.show();
            SimpleTimer timer = SimpleTimer.Companion.build(SimpleTimer.TIMEOUT_FIVE_SECONDS);
            timer.register(() -> {
                mProgressDialog.dismiss();
                timer.unregister();
                return Unit.INSTANCE;
            });
        } else {
            mProgressDialog.dismiss();
        }
    }

    private boolean isCurrentCallLogFragment() {
	    if (mCurrFragment == null) return false;
	    return mCurrFragment.getClass().equals(CallLogFragment.class);
    }

	/**
	 * Called from HTTP callbacks, so the refresh is moved to the UI thread; it does nothing when
	 * another page is showing.
	 */
	private void refreshCallLogFragment() {
	    if (!isCurrentCallLogFragment()) return;
	    runOnUiThread(() -> {
            ((CallLogFragment) mCurrFragment).refresh();
        });
    }

	private void checkSyncCallLogsPolicies() {
        checkSyncCallLogsPolicies(false);
    }

    /**
     * Does nothing without cloud call-log support. A forced call, or the intent's
     * FORCE_SYNC_CALL_LOG extra, which is removed so it applies once, runs a full sync; otherwise
     * only the sync status is asked for.
     */
    public void checkSyncCallLogsPolicies(boolean force) {
        if (!CallLogManager.INSTANCE.isSupportSyncCallLog(this)) return;

        Intent intent = getIntent();
        if (intent.getBooleanExtra(FORCE_SYNC_CALL_LOG, false) || force) {
            intent.removeExtra(FORCE_SYNC_CALL_LOG);
            syncCloudCallLogs();
        } else {
            syncCloudCallLogsStatus();
        }
    }

    private void syncCloudCallLogsStatus() {
        // Ignores any non-200 status. A full sync runs when the server says one is needed or
        // nothing is stored locally; otherwise the page is only refreshed.
        CallLogManager.INSTANCE.fetchSyncCallLogStatus(this, ((success, statusCode, message, data) -> {
            Logger.i(TAG, "[APIs][call-log-check-sync-status], Success: " + success + " statusCode: " + statusCode +
                " , message: " + message + " , data: " + data);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return Unit.INSTANCE;
            }

            if (ModelCallLogSyncStatus.Companion.decode(data).getNeedToSync() ||
                CallLogManager.INSTANCE.isStoredEmpty()) {
                syncCloudCallLogs();
            } else {
                refreshCallLogFragment();
            }

            return Unit.INSTANCE;
        }));
    }

    /**
     * Replaces the core's call logs with the server's list: everything is removed before the
     * decoded entries are stored, so the two never mix. The spinner is hidden on success and on a
     * non-200 status.
     */
    public void syncCloudCallLogs() {
	    showProgressDialog(true);
        CallLogManager.INSTANCE.fetchSyncCallLog(this, ((success, statusCode, message, data) -> {
            Logger.i(TAG, "[APIs][call-log-sync], Success: " + success + " statusCode: " + statusCode +
                " , message: " + message + " , data: " + data);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                showProgressDialog(false);
                return Unit.INSTANCE;
            }
            CallLogManager.INSTANCE.removeAllLinphoneCallLogs(this);
            Lst<ModelUCCallLog> ucCallLogs = ModelUCCallLog.Companion.decode(data);
            CallLogManager.INSTANCE.storeToLinphoneCallLogs(this, ucCallLogs);
            refreshCallLogFragment();
            showProgressDialog(false);
            return Unit.INSTANCE;
        }));
    }
}

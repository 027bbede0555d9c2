/*
 * Splash screen that makes sure the background SIP service is running and then opens the main
 * activity. If the service is already ready, the hand-off is scheduled at once. Otherwise the
 * service is started along with a polling thread, which posts the hand-off to the UI thread once
 * the service reports ready. Each start of this activity also launches DefaultSettingService.
 */
package org.linphone.newstyle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import org.linphone.LinphoneService;
import org.linphone.R;

public class LaunchActivity extends BaseActivity {

    private Context mContext;
    /**
     * The handler is created with the activity on the main thread, so both the polling thread's
     * post and the delayed hand-off run there.
     */
    private Handler mHandler = new Handler();
    private ServiceWaitThread mThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);
        mContext = this;

        if ( LinphoneService.isReady() ) {
            onServiceReady();
        } else {
            // start linphone as background
            LinphoneService.start(this);
            mThread = new ServiceWaitThread();
            mThread.start();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every onStart; the service itself skips the steps whose flags are already
        // set.
        startService(new Intent(this, DefaultSettingService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void onServiceReady() {
        // There is a fixed one-second delay; the launching intent's action, data and extras are
        // forwarded to the main activity (a call link or notification that restarted the app).
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent main = new Intent(getIntent().getAction(), getIntent().getData()).setClass(LaunchActivity.this, LinphoneMainActivity.class);
                if (getIntent().getExtras() != null) main.putExtras(getIntent().getExtras());
                startActivity(main);
                finish();
            }
        }, 1000);
    }

    private class ServiceWaitThread extends Thread {
        public void run() {
            // The thread polls every 30 ms, and onServiceReady is posted through mHandler so that
            // it runs on the main thread rather than on this one.
            while (!LinphoneService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread with an exception instead of letting it keep
                    // waiting.
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceReady();
                }
            });
            mThread = null;
        }
    }

}

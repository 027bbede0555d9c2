package org.linphone.newstyle.dial;

import android.view.KeyEvent;

import org.linphone.newstyle.BaseActivity;

/**
 * The ringing screen of an incoming call (below API 29). TODO(skeleton)
 */
public class IncomingCallActivity extends BaseActivity {
    private static IncomingCallActivity instance;

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static IncomingCallActivity instance() {
        return instance;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event); // TODO(skeleton)
    }
}

package org.linphone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, for callers on worker threads such as the push service.
 */
public class UIThreadDispatcher {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void dispatch(Runnable r) {
        MAIN.post(r);
    }
}

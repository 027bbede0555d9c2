package org.linphone.newstyle.crashhandler;

import android.util.Log;

import org.linphone.newstyle.util.Logger;

/**
 * Writes an uncaught exception to the log (and so to the log files that feedback mails attach),
 * then hands it on to the handler that was installed before, so crash reporting still sees it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "[CrashHandler]";
    private static final CrashHandler sInstance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static CrashHandler getInstance() {
        return sInstance;
    }

    /**
     * Called on every start of the main screen; installing twice keeps the first previous handler.
     */
    public synchronized void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current == this) return;
        mDefaultHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.e(TAG, "Uncaught exception in " + thread.getName() + ": " + Log.getStackTraceString(ex));
        if (mDefaultHandler != null) mDefaultHandler.uncaughtException(thread, ex);
    }
}

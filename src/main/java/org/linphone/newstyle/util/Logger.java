/*
 * Wraps android.util.Log so each message is formatted and prefixed with the calling method and
 * line. The message then goes to logcat at the chosen level and, while file logging is on, also
 * through an SLF4J logger named after the tag. Every public level method goes through out(), and
 * the one-, two- and three-argument forms differ only in what they pass as args. enableFileLogger
 * and disableFileLogger switch file output through WRITE_TO_FILE and the LOG_DIR system property,
 * both of which out() also reads.
 */
package org.linphone.newstyle.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import org.slf4j.LoggerFactory;

public class Logger {
    private final static boolean DEBUG_FLAG = true;

    // system property key for the log directory
    private static final String LOG_DIR = "LOG_DIR";
    /**
     * Starts true, so messages go to the file branch even if enableFileLogger is never called.
     */
    private static boolean WRITE_TO_FILE = true;
    private static String DEFAULT_LOG_PATH = Environment.getDataDirectory()
            + "/data/${PACKAGE_NAME}/files/logs/";

    // define level for logging
    private final static int VERBOSE = Log.VERBOSE;
    private final static int DEBUG = Log.DEBUG;
    private final static int INFO = Log.INFO;
    private final static int WARN = Log.WARN;
    private final static int ERROR = Log.ERROR;
    private final static int ASSERT = Log.ASSERT;

    private static void out(int LEVEL, String TAG, String fmt, Object... args) {
        if ((fmt == null))
            fmt = "";
        try {
            // args is null only for the two-argument forms, which pass null explicitly. In that
            // case fmt is logged unformatted, so a "%" in it is kept as written. A format that
            // does not match its args, such as "%d" with "x", keeps fmt and adds " (format
            // error)".
            if (args != null)
                fmt = String.format(fmt, args);
        } catch (Exception e) {
            fmt += " (format error)";
        }

        try {
            StackTraceElement[] traces = new RuntimeException().getStackTrace();
            if (traces.length > 2) {
                StackTraceElement info = traces[2];
                fmt = info.getMethodName() + "():" + info.getLineNumber() + ": " + fmt;
            }
        } catch ( Exception e ) {
            fmt += " (stack trace error)";
        }

        // A LEVEL outside the six constants writes nothing to logcat but still reaches the file
        // branch below.
        switch (LEVEL) {
            case VERBOSE:
                Log.v(TAG, fmt);
                break;
            case DEBUG:
                Log.d(TAG, fmt);
                break;
            case INFO:
                Log.i(TAG, fmt);
                break;
            case WARN:
                Log.w(TAG, fmt);
                break;
            case ERROR:
                Log.e(TAG, fmt);
                break;
            case ASSERT:
                Log.wtf(TAG, fmt);
                break;
        }
        if (WRITE_TO_FILE) {
            try {
                // LOG_DIR is DEFAULT_LOG_PATH before every call to getLogger unless enableFileLogger
                // set another. The file entry is always written at info level, whatever the logcat level.
                System.setProperty(LOG_DIR, System.getProperty(LOG_DIR, DEFAULT_LOG_PATH));
                final org.slf4j.Logger fileLogger = LoggerFactory.getLogger(TAG);
                fileLogger.info(fmt);
            } catch (Exception e) {
                Log.e(TAG, "Log to file failed: " + e.getMessage());
            }
        }
    }

    /**
     * call this function when need to write log to file.
     *
     * @param logDir directory for logging (optional)
     */
    public static void enableFileLogger( String logDir ) {
        WRITE_TO_FILE = true;
        // An empty or null logDir falls back to DEFAULT_LOG_PATH. out() sets LOG_DIR only when it
        // is unset, so a directory chosen here stays in force for later messages.
        System.setProperty(LOG_DIR, android.text.TextUtils.isEmpty(logDir) ? DEFAULT_LOG_PATH : logDir);
    }

    public static void enableFileLogger() {
        enableFileLogger( DEFAULT_LOG_PATH );
    }

    /**
     * Only stops the file branch in out(). Logcat output continues, and LOG_DIR keeps its current
     * value.
     */
    public static void disableFileLogger() {
        WRITE_TO_FILE = false;
    }

    public static void v(String TAG) {
        if (DEBUG_FLAG) {
            // A null format with an empty args array logs only the caller prefix.
            out(VERBOSE, TAG, null);
        }
    }

    public static void v(String TAG, String fmt) {
        if (DEBUG_FLAG) {
            // The explicit null makes args itself null rather than an empty array, which skips
            // String.format in out().
            out(VERBOSE, TAG, fmt, null);
        }
    }

    public static void v(String TAG, String fmt, Object... args) {
        if (DEBUG_FLAG) {
            out(VERBOSE, TAG, fmt, args);
        }
    }

    public static void d(String TAG) {
        if (DEBUG_FLAG) {
            out(DEBUG, TAG, null);
        }
    }

    public static void d(String TAG, String fmt) {
        if (DEBUG_FLAG) {
            out(DEBUG, TAG, fmt, null);
        }
    }

    public static void d(String TAG, String fmt, Object... args) {
        if (DEBUG_FLAG) {
            out(DEBUG, TAG, fmt, args);
        }
    }

    public static void i(String TAG) {
        if (DEBUG_FLAG) {
            out(INFO, TAG, null);
        }
    }

    public static void i(String TAG, String fmt) {
        if (DEBUG_FLAG) {
            out(INFO, TAG, fmt, null);
        }
    }

    public static void i(String TAG, String fmt, Object... args) {
        if (DEBUG_FLAG) {
            out(INFO, TAG, fmt, args);
        }
    }

    public static void w(String TAG) {
        if (DEBUG_FLAG) {
            out(WARN, TAG, null);
        }
    }

    public static void w(String TAG, String fmt) {
        if (DEBUG_FLAG) {
            out(WARN, TAG, fmt, null);
        }
    }

    public static void w(String TAG, String fmt, Object... args) {
        if (DEBUG_FLAG) {
            out(WARN, TAG, fmt, args);
        }
    }

    public static void e(String TAG) {
        if (DEBUG_FLAG) {
            out(ERROR, TAG, null);
        }
    }

    public static void e(String TAG, String fmt) {
        if (DEBUG_FLAG) {
            out(ERROR, TAG, fmt, null);
        }
    }

    public static void e(String TAG, String fmt, Object... args) {
        if (DEBUG_FLAG) {
            out(ERROR, TAG, fmt, args);
        }
    }

    public static void wtf(String TAG) {
        if (DEBUG_FLAG) {
            out(ASSERT, TAG, null);
        }
    }

    public static void wtf(String TAG, String fmt) {
        if (DEBUG_FLAG) {
            out(ASSERT, TAG, fmt, null);
        }
    }

    public static void wtf(String TAG, String fmt, Object... args) {
        if (DEBUG_FLAG) {
            out(ASSERT, TAG, fmt, args);
        }
    }
}

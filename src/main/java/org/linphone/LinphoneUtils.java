/*
 * Groups static helpers used across the UI: loading a contact picture with fallbacks, building
 * call-log ids and SIP addresses, calendar tests, finding the ringing call, handling the volume
 * and back keys, and logging call, auth and proxy details. createLinphoneAddress and
 * onKeyVolumeAdjust read the core through LinphoneManager and cope with it being absent, while
 * getRingingCall accepts a null core.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.newstyle.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: contact pictures, call-log ids, dates, addresses and keys.
 */
public final class LinphoneUtils {
    private static final String TAG = "LinphoneUtils";

    private LinphoneUtils() {
    }

    /** The photo, else its thumbnail, else defaultImage. */
    public static void setImagePictureFromUri(Context c, ImageView view, Uri uri, Uri thumbnailUri, int defaultImage) {
        // Tries the full photo, then the thumbnail; a null uri is skipped, a stream that fails to
        // open or decodes to no bitmap moves on to the next, and try-with-resources closes each
        // stream.
        for (Uri picture : new Uri[] {uri, thumbnailUri}) {
            if (picture == null) continue;
            try (InputStream in = c.getContentResolver().openInputStream(picture)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                    return;
                }
            } catch (IOException | SecurityException e) {
                // Failures are logged at debug level only, since the default image still covers
                // them.
                Log.d(TAG, "setImagePictureFromUri " + picture + ": " + e.getMessage());
            }
        }
        view.setImageResource(defaultImage);
    }

    /** The log's id: Base64 of "timestamp-callId-from", so the first '-' field is the timestamp. */
    public static String encodeCallLogId(LinphoneCallLog log) {
        // Example: timestamp 42, call id abc and sender sip:1001@host give "42-abc-sip:1001@host"
        // before encoding.
        return Utility.encodeByBase64(log.getTimestamp() + "-" + log.getCallId() + "-" + log.getFrom().asStringUriOnly());
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        // Era, year and day of year must all match, so the same day of year in different years is
        // not the same day; a null on either side gives false.
        return cal1 != null && cal2 != null && cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Calendar cal) {
        // Compared with the current time in the default time zone and locale.
        return isSameDay(cal, Calendar.getInstance());
    }

    /** In the current calendar week. */
    public static boolean isSameWeekDates(Calendar cal) {
        Calendar week = Calendar.getInstance();
        // Steps back to the locale's first day of the week, and +7 keeps the remainder
        // non-negative. Example: Wednesday (4) with Sunday first (1) goes back 3 days; Sunday (1)
        // with Monday first (2) goes back (1-2+7)%7 = 6 days.
        week.add(Calendar.DAY_OF_YEAR, -((week.get(Calendar.DAY_OF_WEEK) - week.getFirstDayOfWeek() + 7) % 7));
        // Truncates to midnight so the range starts at the beginning of that day.
        for (int field : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
            week.set(field, 0);
        }
        long start = week.getTimeInMillis();
        // The range is half-open, from that midnight up to but not including the same moment seven
        // days later.
        week.add(Calendar.DAY_OF_YEAR, 7);
        return cal.getTimeInMillis() >= start && cal.getTimeInMillis() < week.getTimeInMillis();
    }

    public static String getDayOfWeek(Calendar cal) {
        // A localized long name, for example Monday in an English locale.
        return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    public static String timestampToHumanDate(Context context, long timestamp, String format) {
        // format is a SimpleDateFormat pattern and timestamp is milliseconds since the epoch,
        // rendered in the default locale and time zone.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timestamp));
    }

    /** sip:number@ the account's domain, or the PBX address (contacts_url) without an account. */
    public static LinphoneAddress createLinphoneAddress(Context context, String number) {
        LinphoneCore lc = LinphoneManager.getLc();
        // A missing core and a missing default proxy config both lead to the stored contacts URL
        // as the domain.
        LinphoneProxyConfig cfg = lc == null ? null : lc.getDefaultProxyConfig();
        String domain = cfg != null ? cfg.getDomain() : context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME,
                Context.MODE_PRIVATE).getString(Utility.PREF_KEY_CONTACT_URL, "");
        return LinphoneCoreFactory.instance().createLinphoneAddress(number, domain, null);
    }

    /** "userName" &lt;sip:number@ip&gt;. */
    public static LinphoneAddress createLinphoneAddress(String userName, String number, String ip) {
        // The factory takes user, domain and display name in that order, so the arguments are
        // passed reordered.
        return LinphoneCoreFactory.instance().createLinphoneAddress(number, ip, userName);
    }

    public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        // A fixed-size list backed by the core's array; adding or removing throws.
        return Arrays.asList(lc.getCalls());
    }

    /** The call still ringing (the latest, if several), or null; lc may be null. */
    public static LinphoneCall getRingingCall(LinphoneCore lc) {
        LinphoneCall ringing = null;
        // A null core iterates nothing and the method returns null; with several ringing calls, a
        // later one in the core's order replaces an earlier one.
        for (LinphoneCall call : lc == null ? new LinphoneCall[0] : lc.getCalls()) {
            if (call.getState() == LinphoneCall.State.IncomingReceived) ringing = call;
        }
        return ringing;
    }

    /** The volume keys set the call's volume while a call runs. */
    public static boolean onKeyVolumeAdjust(int keyCode) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // && binds tighter than ||, so any other key, a missing core or no calls returns false and
        // the key keeps its usual handling. Example: volume up during a call raises the voice-call
        // stream and returns true.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                || lc == null || lc.getCallsNb() == 0) {
            return false;
        }
        AudioManager audioManager = (AudioManager) LinphoneManager.context().getSystemService(Context.AUDIO_SERVICE);
        // FLAG_SHOW_UI shows the system volume slider.
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, keyCode == KeyEvent.KEYCODE_VOLUME_UP
                ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    /** Back sends the app to the background instead of closing the screen. */
    public static boolean onKeyBackGoHome(Activity activity, int keyCode, KeyEvent event) {
        // Auto-repeats of a held key are ignored; only the first press moves the task.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) return false;
        // moveTaskToBack(true) moves the whole task even when this activity is not its root.
        activity.moveTaskToBack(true);
        return true;
    }

    public static void printLinphoneCallInfo(LinphoneCall call, String tag) {
        Log.d(tag, "call " + call.getRemoteAddress() + ", state " + call.getState() + ", direction "
                + call.getDirection() + ", duration " + call.getDuration() + ", video "
                + call.getCurrentParams().getVideoEnabled());
    }

    public static void printLinphoneAuthInfo(LinphoneAuthInfo authInfo, String tag) {
        Log.d(tag, "auth info " + authInfo.getUsername() + ", user id " + authInfo.getUserId() + ", realm "
                + authInfo.getRealm() + ", domain " + authInfo.getDomain());
    }

    public static void printLinphoneProxyConfig(LinphoneProxyConfig proxyConfig, String tag) {
        // A null config is logged rather than dereferenced.
        if (proxyConfig == null) {
            Log.d(tag, "proxy config null");
            return;
        }
        Log.d(tag, "proxy config " + proxyConfig.getAddress() + ", proxy " + proxyConfig.getProxy() + ", expires "
                + proxyConfig.getExpires() + ", register " + proxyConfig.registerEnabled() + ", state "
                + proxyConfig.getState() + ", contact parameters " + proxyConfig.getContactParameters());
    }
}

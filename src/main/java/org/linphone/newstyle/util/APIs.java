/*
 * Holds fixed strings for a set of HTTP endpoints: log tags and relative request paths. Every API_
 * path has a TAG_ string with the same suffix, so a request and its log lines can be matched by
 * name, for example API_DND_STATE with TAG_DND_STATE. The class has only static final constants
 * and no behaviour. Adding an endpoint therefore means adding both constants with a matching
 * suffix.
 */
package org.linphone.newstyle.util;

public class APIs {
    /**
     * Every other TAG_ value begins with this same "[APIs]" prefix and adds one bracketed label.
     * Filtering logs on "[APIs]" catches all endpoint tags, and the label narrows the match to one
     * endpoint.
     */
    public static final String TAG = "[APIs]";
    public static final String TAG_GET_CERTIFICATE = "[APIs][get-certificate]";
    public static final String TAG_DEVICE_INFO = "[APIs][device-info]";
    public static final String TAG_AUTHENTICATION_LOGIN = "[APIs][login]";
    public final static String TAG_PHONE_BOOK = "[APIs][phone-book]";
    public final static String TAG_PHONE_BOOK_VERSION = "[APIs][phone-book-version]";
    public static final String TAG_PREFIX_CODE = "[APIs][prefix-code]";
    public static final String TAG_FEATURE_CODE_VOICE_MAIL = "[APIs][featurecode-voicemail]";
    public static final String TAG_FEATURE_CODE_MONITOR = "[APIs][featurecode-monitor]";
    public static final String TAG_RECORDING = "[APIs][recordings]";
    public static final String TAG_CUSTOMIZED_NOTIFICATION = "[APIs][customized-notification]";
    public static final String TAG_DND_STATE = "[APIs][dnd-state]";
    public static final String TAG_COMPANY_INFORMATION = "[APIs][company-information]";
    public static final String TAG_REQUIRE_INFO = "[APIs][required-info]";
    public static final String TAG_RESTRICTED_DEVICE_INFO = "[APIs][restricted-device-info]";
    public static final String TAG_CALL_LOG_SYNC = "[APIs][call-log-sync]";
    public static final String TAG_CALL_LOG_CHECK_SYNC_STATUS = "[APIs][call-log-check-sync-status]";
    public static final String TAG_CALL_LOG_DELETE_ALL = "[APIs][call-log-delete-all]";
    public static final String TAG_CALL_LOG_DELETE_BY_START_TIME = "[APIs][call-log-delete-by-start-time]";

    /**
     * Paths start with a slash and carry no scheme or host, so they have to be joined onto a base
     * address that is not held in this class.
     */
    public static final String API_AUTHENTICATION_LOGIN = "/authentication/login";
    public static final String API_GET_CERTIFICATE = "/mobile/certificate/android";
    public static final String API_DEVICE_INFO = "/mobile/device-info";
    public static final String API_PHONE_BOOK = "/phone-book";
    /**
     * Shares the "/phone-book" path of API_PHONE_BOOK and adds a "/version" segment.
     */
    public static final String API_PHONE_BOOK_VERSION = "/phone-book/version";
    public static final String API_PREFIX_CODE = "/mobile/prefix-code";
    public static final String API_RECORDING = "/mobile/recordings";
    public static final String API_FEATURE_CODE_VOICE_MAIL = "/mobile/featurecode/voicemail";
    public static final String API_FEATURE_CODE_MONITOR = "/mobile/featurecode/monitor";
    public static final String API_COMPANY_INFORMATION = "/company/information";
    public static final String API_REQUIRE_INFO = "/mobile/required-info";
    public static final String API_CUSTOMIZED_NOTIFICATION = "/mobile/customized-notification";
    public static final String API_DND_STATE = "/mobile/dnd-state";
    /**
     * The four call-log paths share the "/mobile/call-log/" prefix. The sync and checkSync paths
     * end in a "/mobile" segment; the two delete paths do not.
     */
    public static final String API_CALL_LOG_SYNC = "/mobile/call-log/sync/mobile";
    public static final String API_RESTRICTED_DEVICE_INFO = "/mobile/restricted-device-info";
    public static final String API_CALL_LOG_CHECK_SYNC_STATUS = "/mobile/call-log/checkSync/mobile";
    public static final String API_CALL_LOG_DELETE_ALL = "/mobile/call-log/delete/all";
    public static final String API_CALL_LOG_DELETE_BY_START_TIME = "/mobile/call-log/delete/bystarttime";
}

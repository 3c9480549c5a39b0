package com.zennenix.sdk.util;

/**
 * Shared keys and tuning values. Other components match these strings exactly, so changing a value
 * breaks any reader still using the old one.
 */
public class ZennenixConstant {

    // Used to specify the URL used by SDK.
    public static String API_URL = "https://sdk-service.example/api/";
    // This variable is for set the debug mode
    public static final boolean DEBUG_MODE = false;
    // This variable shows the version of SDK
    public static final String SDK_VERSION = "3.4.12";
    // This variable is for set the OS type to Android
    public static final String ANDROID = "2";
    // This variable is for set the build version number
    public static final String BUILD_V = "2";
    public static final String SCHEME_ZENNENIX_WEBURL = "http://";
    // This variable mark the start of scan (ble) in terms of milliseconds
    public static final long ZENNENIX_MIN_BETWEEN_SCAN_MILLISECONDS = 500;
    // This variable mark the stop of scan (ble) in terms of milliseconds
    public static final long ZENNENIX_MIN_SCAN_PERIOD_MILLISECONDS = 1000;
    // This variable mark the cycle time of scan and idle time (ble)
    public static final long ZENNENIX_DEFAULT_BETWEEN_SCAN_MILLISECONDS = 1000;
    // This variable mark the single scan period
    public static final long ZENNENIX_DEFAULT_SCAN_PERIOD_MILLISECONDS = 1100;
    // Minimum scan period on Android N
    public static final long ZENNENIX_ANDROID_N_MIN_SCAN_PERIOD_MILLISECONDS = 6000;
    // This variable mark the time interval of successive iBeacon event to be received from proximity service
    public static final long ZENNENIX_DEFAULT_GENERAL_INTERVAL_MILLISECONDS = 5000;
    //This variable mark this as enable/disable Geofence service
    public static boolean GEOFENCE_ENABLED = true;
    //This variable mark this as enable/disable PUSH Notification service
    public static boolean PUSH_ENABLED = true;
    //This variable mark this as enable/disable BLE (Zennenix Service) service
    public static boolean BLE_ENABLED = true;
    //This variable mark this as offline SDK
    public static boolean OFFLINE_SDK = false;
    //This variable mark the time interval of successive exit event to be received from proximity service
    public static final long ZENNENIX_DEFAULT_EXIT_EVENT_INTERVAL_MILLISECONDS = 30000;
    //This variable mark the time interval for location provider to update location
    public static final long ZENNENIX_LOCATION_REQUEST_INTERVAL_MILLISECONDS = 600000;
    //This variable mark the fastest time interval for location provider to update location
    public static final long ZENNENIX_LOCATION_FASTEST_INTERVAL_MILLISECONDS = 60000;
    //This variable mark the cycle time of enter search and exit search
    public static final long ZENNENIX_DEFAULT_SEARCH_INTERVAL_MILLISECONDS = 60000;
    //This variable store the maximum number of items in LRUCache
    public static final int ZENNENIX_LRU_CACHE_SIZE = 2048;

    public static final String ZENNENIX_HOST_APP_RUNNING_STATUS = "ZENNENIX_HOST_APP_RUNNING_STATUS";
    /**
     * Reordering these constants changes their ordinal values, and with them anything that stores
     * or compares ordinals.
     */
    public enum ZennenixState {
        ZennenixStateService, ZennenixStateForeground, ZennenixStateBackground, ZennenixStateUnknown;
    }

    /**
     * These three belong together: the action, an extra holding "enter" or "exit", and an extra
     * holding an ArrayList<String> of geofence request ids.
     */
    public static final String BROADCAST_ZENNENIX_GEO = "com.zennenix.sdk.BROADCAST_ZENNENIX_GEO";
    public static final String GEO_TRANSITION = "com.zennenix.sdk.GEO_TRANSITION";
    public static final String GEO_LIST = "com.zennenix.sdk.GEO_LIST";

    /**
     * Unlike the geo action these have no package prefix, so the bare string alone identifies the
     * action.
     */
    public static final String BROADCAST_INIT_SUCCESSFUL = "BROADCAST_INIT_SUCCESSFUL";
    public static final String BROADCAST_STOP_ZENNENIX = "BROADCAST_STOP_ZENNENIX";
    public static final String BROADCAST_CHANGE_STATE_ZENNENIX = "BROADCAST_CHANGE_STATE_ZENNENIX";

    /** For Intent start (request initialization) */
    public static final String BROADCAST_INIT = "BROADCAST_INIT";
    public static final String ZENNENIX_STATUS_INTENT = "ZENNENIX_STATUS_INTENT";
    public static final String ZENNENIX_STATUS = "ZENNENIX_STATUS";

    public static final String ZENNENIX_API_USER = "ZENNENIX_API_USER";
    public static final String ZENNENIX_ACCESS_TOKEN = "ZENNENIX_ACCESS_TOKEN";
    public static final String ZENNENIX_INTEGRATION_ID = "ZENNENIX_INTEGRATION_ID";
    public static final String ZENNENIX_AD_ID = "ZENNENIX_ADVERTISING_ID";
    public static final String ZENNENIX_AD_ID_UNKNOWN = "";
    public static final String ZENNENIX_INIT_MODEL = "ZENNENIX_INIT_MODEL";

    public static final String BATTERY_STATUS_UNKNOWN = "unknown";
    public static final String BATTERY_STATUS_UNPLUGGED = "unplugged";
    public static final String BATTERY_STATUS_FULL = "full";
    public static final String BATTERY_STATUS_PLUGGED = "plugged";

    public static final String BLUETOOTH_STOPPABLE = "bluetoothStoppable";
    public static final String PUSH_STOPPABLE = "pushStoppable";
    public static final String GEOFENCE_STOPPABLE = "geofenceStoppable";
    public static final String ENABLE_BLE = "enableBle";
    public static final String ENABLE_BUNDLE_LIST = "enableBundleList";
    /**
     * SimpleDateFormat pattern: HH is the 24-hour clock (00-23) and SSS is milliseconds padded to
     * three digits. Formatted text is always 23 characters.
     */
    public static final String TIME_STAMP_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String ZENNENIX_TIMESTAMP_LAST_INIT = "ZENNENIX_TIMESTAMP_LAST_INIT";
    /**
     * Given in hours, unlike the millisecond timings above: 24 h = 86,400,000 ms.
     */
    public static final long ZENNENIX_INIT_VALID_FOR_HOURS = 24;
    /**
     * 48 h = 172,800,000 ms, twice the online validity.
     */
    public static final long ZENNENIX_INIT_VALID_FOR_HOURS_OFFLINE = 48;

    // Preference key for the unique device id.
    public final static String PREF_UNIQUE_ID = "ZENNENIX_UNIQUE_SP_ID";

    public static final String ZENNENIX_SHARED_PARAMS = "ZENNENIX_SHARED_PARAMS";

    // Used to check if this is debugging or real
    public static final boolean ZENNENIX_TEMPLATE_DEBUG = false;

    // List of hosts app for which FEED is activated. For debugging.
    public static final String ZENNENIX_TEST_DEVICE_LIST_FEEDER = "ZENNENIX_TEST_DEVICE_LIST_FEEDER";
    public static final String ZENNENIX_TEST_FEED_CONTENT = "ZENNENIX_TEST_FEED_CONTENT";

    // These are started from the template webpage as result. You can register to take actions
    public static final String ZENNENIX_TEMPLATE_RESULT_ACTION = "com.zennenix.sdk.templateresultaction";
    public static final String ZENNENIX_ACTION_TYPE = "ZENNENIX_ACTION_TYPE";
    public static final String ZENNENIX_ACTION_VALUE = "ZENNENIX_ACTION_VALUE";

    /**
     * As with ZennenixState, the declaration order fixes each constant's ordinal.
     */
    public enum ZennenixNotifyServerType {ZENNENIX_NOTIFY_TEMPLATE_VIEW, ZENNENIX_NOTIFY_TEMPLATE_EVENT, ZENNENIX_NOTIFY_TEMPLATE_INFO, ZENNENIX_NOTIFY_TEMPLATE_CLOSE_IMAGE }
    public enum ZennenixActionButtonType {ZENNENIX_ACTION_BUTTON, ZENNENIX_CLOSE_BUTTON }
    public enum ZennenixTemplateType {ZENNENIX_TEMPLATE_TYPE_NORMAL, ZENNENIX_TEMPLATE_TYPE_PUSH_ONLY, ZENNENIX_TEMPLATE_TYPE_HTML5}

    // Template tags
    public static final String closeImage = "closeImage";
    public static final String closeButton = "closeButton";

    // Service stop flags
    public static final String ZENNENIX_STOP_SERVICE = "ZENNENIX_STOP_SERVICE";
    /**
     * ZennenixIntent.Builder writes these four keys as the same string literals with boolean values.
     * Renaming one here without also changing the builder breaks the match.
     */
    public static final String ZENNENIX_STOP_BLE = "ZENNENIX_STOP_BLE";
    public static final String ZENNENIX_STOP_PUSH = "ZENNENIX_STOP_PUSH";
    public static final String ZENNENIX_STOP_GEOFENCE = "ZENNENIX_STOP_GEOFENCE";

    // Key marking that geofences have been added
    public static final String GEOFENCES_ADDED_KEY = "com.zennenix.sdk.GEOFENCES_ADDED_KEY";

    // To indicate if app is backgrounded or forgrounded
    public static final String ZENNENIX_IS_HOST_APP_RUNNING = "ZENNENIX_IS_HOST_APP_RUNNING";

    // This tag show app is user opt out of AD service UUID
    public static final String ZENNENIX_AD_USER_OPTOUT = "optout";

    // Feedback values
    public final static String FEEDBACK_INFO_NEGATIVE_IRRELEVANT = "infoHideIrrelevant";
    /**
     * Feedback codes are plain strings, and case matters when they are compared.
     */
    public final static String FEEDBACK_INFO_NEGATIVE_DISTURBING = "infoHideDisturbing";
    public final static String FEEDBACK_INFO_NEGATIVE_ALWAYS = "infoHideAlways";
    public final static String FEEDBACK_INFO_POSITIVE = "infoLike";
    public final static String FEEDBACK_INFO_CLOSE = "infoClose";
    public final static String FEEDBACK_INFO_CANCEL = "infoHideCancel";

    public static final String ZENNENIX_HOST_APP = "com.zennenix.sdk.hostapp";

    /**
     * Tags that name field kinds in a template.
     */
    public static final String ZENNENIX_EDITTEXT = "textField";
    public static final String ZENNENIX_RATINGFIELD = "ratingField";

    /** Following must be same as the one defined in Host Service in host application.*/
    public static final String BROADCAST_GUID_TID_LIST_INTENT =  "com.zennenix.guid.tid.list.intent";
    public static final String ZENNENIX_GUID_TID_LIST_CONTENT =  "com.zennenix.guid.tid.list.content";

    public static final String ZENNENIX_ACTION_TEMPLATE_HTML5 =  "com.zennenix.template.html5";
    public static final String ZENNENIX_ACTION_TEMPLATE_NORMAL =  "com.zennenix.template.normal";
    public static final String ZENNENIX_ACTION_TEMPLATE_PUSH =  "com.zennenix.template.push";
    public static final String ZENNENIX_TEMPLATE_CONTENT_BATCH =  "com.zennenix.template.content.batch";
    public static final String ZENNENIX_TEMPLATE_CONTENT_SINGLE =  "com.zennenix.template.content.single";
    /** Above must be same as the one defined in Host Service in host application.*/
}

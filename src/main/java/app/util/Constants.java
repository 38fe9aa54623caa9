/*
 * Shared static values: endpoint strings, the SharedPreferences key names that AppPrefs reads and
 * writes, two action names, and two mutable flags. The key strings must stay unchanged, because
 * stored values are found only by these exact names.
 */
package app.util;

public class Constants {

    public static String PRIVACY_POLICY_URL = "https://www.vendor.example/privacy-policy";
    public static String SENDY_URL = "https://newsletter.vendor.example/sendy/api_to_send_android_app_locker.php?email=";
    public static String FEEDBACK_URL = "https://updateservice1.vendor.example/miscserviceDPR/MiscService.asmx";
    public static String STORE_DETAILS_URL = "https://play.google.com/store/apps/details?id=";
    public static String TRACK_INSTALL_URL = "https://tracking.example/InstallTracking.aspx?";
    public static String KEY_PASSWORD_SET = "isPasswordSet";
    public static String KEY_LOCK_TIME = "LockTime";
    public static String KEY_CURRENT_MILLI = "CurrentMiliSec";
    public static String KEY_LAST_ACCESS_PACKAGE = "LastAccessPackage";
    public static String KEY_RATE_APP_MILLI = "setRateAppMiliSec";
    public static String ACTION_ALLOW = "Action_Allow";
    public static String ACTION_DENY = "Action_Deny";
    public static String KEY_IS_PERMISSION = "isPermission";
    public static String KEY_USAGE_PERMISSION = "settingUsagePermission";
    public static String KEY_OVERLAY_PERMISSION = "settingOverlayPermission";
    public static String KEY_INSTALL_REFERRER = "InstallReferrer";
    public static String KEY_LOCK_COUNT_ADS = "LockCountForAds";
    public static String KEY_FIRST_TIME_LAUNCH = "firstTimeLaunch";

    /**
     * InterstitialAdLoader sets this from AppUtils.getTimeAfterSeconds(3) when an ad closes.
     */
    public static long lastInterstitialTime = 0;
    /**
     * When true, SettingsFragment logs the exceptions it catches and InterstitialAdLoader shows a
     * toast when an ad fails to load.
     */
    public static boolean debugMode = false;
}

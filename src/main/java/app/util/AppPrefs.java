/*
 * Static getters and setters over two SharedPreferences stores reached through
 * UILApplication.getInstance(). The app store holds permissions, recovery email, ad timing and
 * launch state, and the lock store holds passcodes, lock mode, and the first-lock and fingerprint
 * flags. Each setter writes one key with apply(), which updates memory at once and saves in the
 * background, so a getter called right after sees the new value. Every getter except
 * isFingerprintAuth defaults to false, 0 or the empty string for a missing key.
 */
package app.util;

import com.dalsafen.applocker.UILApplication;

public class AppPrefs {


    public static void setPermissionGranted(boolean isChecked) {
        // SettingsFragment sets this to true before it opens the password screen or the language
        // dialog.
        UILApplication.getInstance().getAppPreferences().edit().putBoolean(Constants.KEY_IS_PERMISSION, isChecked).apply();
    }

    public static void setLastAccessPackage(String lastAccessPackage) {
        UILApplication.getInstance().getAppPreferences().edit().putString(Constants.KEY_LAST_ACCESS_PACKAGE, lastAccessPackage).apply();
    }

    public static void setLockCountForAds(int count) {
        UILApplication.getInstance().getAppPreferences().edit().putInt(Constants.KEY_LOCK_COUNT_ADS, count).apply();
    }

    public static void setLockTime(long time) {
        UILApplication.getInstance().getAppPreferences().edit().putLong(Constants.KEY_LOCK_TIME, time).apply();
    }

    public static void setLocked(boolean isLocked) {
        // Stored under the literal key setLocked in the app store, not the lock store.
        UILApplication.getInstance().getAppPreferences().edit().putBoolean("setLocked", isLocked).apply();
    }

    /**
     * The keys "passCode" here and "Passcode" in setStoredPasscode differ only by case;
     * SharedPreferences keys are case-sensitive, so they hold two separate values.
     */
    public static void setPasscode(String passcode) {
        UILApplication.getInstance().getLockPreferences().edit().putString("passCode", passcode).apply();
    }

    public static void setStoredPasscode(String passcode) {
        UILApplication.getInstance().getLockPreferences().edit().putString("Passcode", passcode).apply();
    }

    /**
     * Only ever writes true; no method here sets the flag back to false.
     */
    public static void setPasswordSet() {
        UILApplication.getInstance().getAppPreferences().edit().putBoolean(Constants.KEY_PASSWORD_SET, true).apply();

    }


    public static void setRateAppMillis(long currentmillis) {
        UILApplication.getInstance().getAppPreferences().edit().putLong(Constants.KEY_RATE_APP_MILLI, currentmillis).apply();
    }

    public static void setRecoveryEmail(String email) {
        UILApplication.getInstance().getAppPreferences().edit().putString("RecoveryEmail", email).apply();
    }


    public static void setSerializedUsed(boolean isUsed) {
        UILApplication.getInstance().getLockPreferences().edit().putBoolean("isSerializedUsed", isUsed).apply();
    }

    /**
     * Lock mode flag: true selects passcode and false, the default, selects pattern, as
     * SettingsFragment reads it.
     */
    public static void setUsePasscode(boolean usePasscode) {
        UILApplication.getInstance().getLockPreferences().edit().putBoolean("use_passcode", usePasscode).apply();
    }

    public static void setOverlayPermission(boolean isChecked) {
        UILApplication.getInstance().getAppPreferences().edit().putBoolean(Constants.KEY_OVERLAY_PERMISSION, isChecked).apply();
    }

    public static void setUsagePermission(boolean isChecked) {
        UILApplication.getInstance().getAppPreferences().edit().putBoolean(Constants.KEY_USAGE_PERMISSION, isChecked).apply();
    }

    public static void setRecoveryEmailSkipped(boolean isSkipped) {
        UILApplication.getInstance().getAppPreferences().edit().putBoolean("RecoveryEmailSkipped", isSkipped).apply();
    }

    /**
     * SettingsFragment reads this each time it sets up its rows and again at each change-row
     * click.
     */
    public static boolean isUsePasscode() {
        return UILApplication.getInstance().getLockPreferences().getBoolean("use_passcode", false);
    }

    public static long getAdInterval() {
        return UILApplication.getInstance().getAppPreferences().getLong("AdInterval", 0);

    }

    /**
     * InterstitialAdLoader writes the current time plus 1000 ms here when an ad closes and no
     * callback was given.
     */
    public static long getCurrentMilli() {
        return UILApplication.getInstance().getAppPreferences().getLong(Constants.KEY_CURRENT_MILLI, 0);
    }

    public static String getImage() {
        return UILApplication.getInstance().getAppPreferences().getString("Img", "");
    }

    public static boolean isInstallReferrer() {
        return UILApplication.getInstance().getAppPreferences().getBoolean(Constants.KEY_INSTALL_REFERRER, false);

    }

    public static String getLastAccessPackage() {
        return UILApplication.getInstance().getAppPreferences().getString(Constants.KEY_LAST_ACCESS_PACKAGE, "");

    }

    public static int getLockCountForAds() {
        return UILApplication.getInstance().getAppPreferences().getInt(Constants.KEY_LOCK_COUNT_ADS, 0);
    }


    public static String getPasscode() {
        return UILApplication.getInstance().getLockPreferences().getString("passCode", "");
    }

    public static String getStoredPasscode() {
        return UILApplication.getInstance().getLockPreferences().getString("Passcode", "");
    }

    public static long getRateAppMillis() {
        return UILApplication.getInstance().getAppPreferences().getLong(Constants.KEY_RATE_APP_MILLI, 0);
    }

    /**
     * Returns an empty string when no email has been saved, and SettingsFragment shows a hint in
     * that case.
     */
    public static String getRecoveryEmail() {
        return UILApplication.getInstance().getAppPreferences().getString("RecoveryEmail", "");
    }

    public static boolean isFingerprintAuth() {
        // Unlike every other getter here this defaults to true, so the flag counts as on until
        // something stores false.
        return UILApplication.getInstance().getLockPreferences().getBoolean("fingure_auth", true);
    }

    public static boolean isFirstLocked() {
        return UILApplication.getInstance().getLockPreferences().getBoolean("isFirstLocked", false);
    }

    public static boolean isFirstTimeLaunch() {
        return UILApplication.getInstance().getAppPreferences().getBoolean(Constants.KEY_FIRST_TIME_LAUNCH, false);
    }

    public static boolean isLocked() {
        return UILApplication.getInstance().getAppPreferences().getBoolean("setLocked", false);
    }

    public static boolean isPasswordSet() {
        return UILApplication.getInstance().getAppPreferences().getBoolean(Constants.KEY_PASSWORD_SET, false);
    }

    public static boolean isPermissionGranted() {
        return UILApplication.getInstance().getAppPreferences().getBoolean(Constants.KEY_IS_PERMISSION, false);
    }

    public static boolean isRecoveryEmailSkipped() {
        return UILApplication.getInstance().getAppPreferences().getBoolean("RecoveryEmailSkipped", false);
    }

    public static boolean isSerializedUsed() {
        return UILApplication.getInstance().getLockPreferences().getBoolean("isSerializedUsed", false);
    }

    public static boolean isOverlayPermission() {
        return UILApplication.getInstance().getAppPreferences().getBoolean(Constants.KEY_OVERLAY_PERMISSION, false);
    }

    public static boolean isUsagePermission() {
        return UILApplication.getInstance().getAppPreferences().getBoolean(Constants.KEY_USAGE_PERMISSION, false);
    }


    public static void setImage(String image) {
        UILApplication.getInstance().getAppPreferences().edit().putString("Img", image).apply();
    }

    public static void setAdInterval(long interval) {
        UILApplication.getInstance().getAppPreferences().edit().putLong("AdInterval", interval).apply();
    }

    public static void setCurrentMilli(long currentMilli) {
        UILApplication.getInstance().getAppPreferences().edit().putLong(Constants.KEY_CURRENT_MILLI, currentMilli).apply();
    }

    public static void setFirstLocked(boolean isFirstLocked) {
        UILApplication.getInstance().getLockPreferences().edit().putBoolean("isFirstLocked", isFirstLocked).apply();
    }

    public static void setFirstTimeLaunch(boolean isFirstTimeLaunch) {
        UILApplication.getInstance().getAppPreferences().edit().putBoolean(Constants.KEY_FIRST_TIME_LAUNCH, isFirstTimeLaunch).apply();
    }

    public static void setInstallReferrer(boolean isInstallReferrer) {
        UILApplication.getInstance().getAppPreferences().edit().putBoolean(Constants.KEY_INSTALL_REFERRER, isInstallReferrer).apply();
    }
}

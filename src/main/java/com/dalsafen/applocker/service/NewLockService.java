/*
 * Runs a sticky background service that checks every 500 ms which app is in the foreground and,
 * when that app is in the locked list, shows the lock UI. It shows the lock through a global UI
 * broadcast and, on newer Android, through a lock activity started from a worker thread.
 * Foreground info comes from usage events (or running tasks before Lollipop) and lands in a shared
 * static map. The locked list loads asynchronously and reloads on a local MODIFY_APPS broadcast.
 * onStartCommand sets the static appContext the checks use before it starts polling and registers
 * the receivers. Screen receivers pause or resume polling, and destruction or task removal
 * schedules an immediate restart.
 */
package com.dalsafen.applocker.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.AppDataManager;
import app.data.AppInfo;
import app.data.AppsLoadedCallback;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.Constants;

import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.receiver.AppsReceiver;
import com.dalsafen.applocker.ui.AppLockPatternOverLay;
import com.dalsafen.applocker.ui.HomeActivity;
import com.dalsafen.applocker.ui.PasscodeLockActivity;
import com.dalsafen.applocker.ui.PatternLockActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("Registered")
public class NewLockService extends Service {

    /**
     * Shared map reused by both query methods under the keys "pkg" and "cls". Each query clears
     * and refills this same instance, so a later query overwrites what an earlier caller received.
     */
    public static HashMap<String, String> lastTaskInfo = new HashMap();
    /**
     * Created lazily by initLockOverlay and reset to null by clearLockOverlay, after which the
     * next check pass tries to create it again.
     */
    public static AppLockPatternOverLay lockOverlay;
    /**
     * Serves both as the foreground notification id and as the request code of the restart
     * PendingIntent.
     */
    private static int SERVICE_ID = 1;
    /**
     * Set in onStartCommand; before the first start it is null, and it is the context passed to
     * the permission checks and foreground queries.
     */
    public static Context appContext;
    public AppsReceiver appsReceiver;
    public ActionReceiver actionReceiver;
    /**
     * Package for which the lock was last shown; it is used to hide that lock and is passed to the
     * lock activity. It starts empty rather than null because ServiceHandler calls equals on it.
     */
    public String foregroundPkg = "";
    /**
     * Built without a looper argument, so it is bound to the thread that constructs the service,
     * and the polling loop runs there.
     */
    public Handler mainHandler = new Handler();
    public HandlerThread handlerThread;
    public ServiceHandler serviceHandler;
    public ScreenReceiver screenReceiver;
    public String tag = NewLockService.class.getSimpleName();

    /**
     * Its contents are replaced by the loadAppList callback. Membership is tested with contains on
     * a probe AppInfo, so a match depends on AppInfo's equality.
     */
    public List<AppInfo> lockedApps = new ArrayList();
    /**
     * Throttle for MODIFY_APPS: a reload pushes this one second ahead, and any other action resets
     * it to 0.
     */
    public long lastModifyTime = 0;

    public Runnable checkRunnable = new Runnable() {

        @Override
        public void run() {
            // The foreground check runs only when checkAndRedirect reports usage access granted.
            // Reposting in finally keeps the 500 ms cycle scheduled however the pass ends.
            try {
                if (checkAndRedirect()) {
                    checkForegroundApp();
                }
            } finally {
                //recursive runnable
                mainHandler.postDelayed(checkRunnable, 500);//app check runs every 500 Mili second
            }

        }
    };



    /**
     * Sets a one-shot alarm at the current elapsed time, so it fires at once and starts this
     * service again through PendingIntent.getService.
     */
    public void scheduleRestart() {
        Intent restartServiceIntent = new Intent(getApplicationContext(), NewLockService.class);
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(
                getApplicationContext(), SERVICE_ID, restartServiceIntent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(),
                restartServicePendingIntent);
    }

    /**
     * Sent as a global broadcast, not through LocalBroadcastManager, with visibility View.VISIBLE
     * or View.GONE.
     */
    public final void broadcastUiUpdate(String packageName, int visibility) {
        Intent updateIntent = new Intent("ACTION_UPDATE_UI");
        updateIntent.putExtra("pkg", packageName);
        updateIntent.putExtra("visibility", visibility);
        sendBroadcast(updateIntent);
    }

    /**
     * Example: locked app A comes to the front while the last access is B, so the lock is shown
     * and A is recorded. On the next pass A is unchanged and the locked flag is false, so nothing
     * happens and the lock appears once per entry. When unlocked app C comes to the front, the
     * lock for A is hidden and C is recorded.
     */
    public final void checkForegroundApp() {

        if (NewLockService.lockOverlay == null) {
            initLockOverlay();
        }

        // Null when usage access is missing.
        HashMap<String, String> foregroundTaskInfo = queryForegroundInfo(appContext);
        if (foregroundTaskInfo == null) {
            return;
        }

        String foregroundPackage = foregroundTaskInfo.get("pkg");
        // An empty package arrives when no foreground event fell inside the query window;
        // returning keeps the current lock state. The service's own package is skipped so its own
        // screens never hide the lock.
        if (foregroundPackage == null || lockedApps == null ||
                TextUtils.isEmpty(foregroundPackage) || foregroundPackage.equals(getPackageName())) {
            return;
        }
        // The location-settings dialog is only recorded as the last access, so it neither shows
        // nor hides the lock.
        if (foregroundPackage.equals("com.google.android.gms") && foregroundTaskInfo.get("cls").equals("com.google.android.location.settings.LocationSettingsCheckerActivity")) {
            AppPrefs.setLastAccessPackage(foregroundPackage);
            return;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setPackageName(foregroundPackage);
        appInfo.setLocked(true);
        boolean isLockedApp = lockedApps.contains(appInfo);
        if (isLockedApp && (!foregroundPackage.equals(AppPrefs.getLastAccessPackage()) || AppPrefs.isLocked())) {
            // While suspended, the last access is not updated, so the lock shows on the first pass
            // after suspension ends.
            if (!UILApplication.getInstance().lockSuspended) {
                this.foregroundPkg = foregroundPackage;
                updateLockState(foregroundPackage, View.VISIBLE);
                AppPrefs.setLastAccessPackage(foregroundPackage);
            }
        } else if (!isLockedApp) {
            updateLockState(this.foregroundPkg, View.GONE);
            AppPrefs.setLastAccessPackage(foregroundPackage);
            AppPrefs.setLocked(false);
        }

    }

    /**
     * When a permission flag is pending and that permission is now granted, it marks permission
     * granted and clears both flags so the redirect happens once. It then opens HomeActivity.
     */
    public final boolean checkAndRedirect() {
        boolean needsUsage = AppUtils.needsUsageStatsPermission(appContext);
        if ((AppPrefs.isUsagePermission() && !needsUsage) || (AppPrefs.isOverlayPermission() && !AppUtils.needsOverlayPermission(appContext))) {
            try {
                AppPrefs.setPermissionGranted(true);
                AppPrefs.setUsagePermission(false);
                AppPrefs.setOverlayPermission(false);
                Intent homeIntent = new Intent(this, HomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // True only when usage access is granted, which gates checkForegroundApp.
        return !needsUsage;
    }

    @Override
    public IBinder onBind(Intent bindIntent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Intent intent = new Intent("ACTION_ORIENTATION_CHANGE");
        intent.putExtra("orientation", newConfig.orientation);
        sendBroadcast(intent);
    }

    /**
     * On Q and above the list is cleared. Below Q, restartLockService is called if the service is
     * already running, and appContext here is whatever an earlier onStartCommand stored.
     * Exceptions from either path are caught.
     */
    public void onCreate() {
        super.onCreate();
        AppUtils.writeLog(NewLockService.class.getSimpleName() + " onCreate");
        Log.e("TAG", "onCreate chatList.size() : " + lockedApps.size());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.e(tag, "onClick: 29 or above");
                lockedApps.clear();
            } else {
                Log.e(tag, "onClick: 29 below");
                if (AppUtils.isServiceRunning(appContext, NewLockService.class)) {
                    AppUtils.restartLockService(appContext);
                    lockedApps.clear();
                    Log.e(tag, "onClick listdata.size() : " + lockedApps.size());
                }
            }
        } catch (Exception e) {
            if (Constants.debugMode)
                Log.e(tag, "onClick Exception : " + e.getMessage());
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started with startForegroundService must call startForeground promptly
                // on O and above.
                startForeground(SERVICE_ID, AppUtils.buildNotification(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "onCreate Exception >= 26 : " + e.getMessage());
        }
        // onCreate precedes onStartCommand, so serviceHandler exists before any check can send
        // message 2.
        startWorkerThread();
    }

    /**
     * Teardown runs in this order: clear suspension, unregister receivers, stop polling, quit the
     * worker thread and drop the notification. Only after that are two restart paths requested.
     */
    public void onDestroy() {
        super.onDestroy();

        Log.e("Service destroyed", "Service destroyed");
        UILApplication.getInstance().lockSuspended = false;
        unregisterReceivers();
        stopChecking();
        handlerThread.quit();
        stopForeground(true);
        AppUtils.writeLog("Service destroyed");

        scheduleRestart();
        AppUtils.restartLockService(this);
    }

    /**
     * Each start rebinds appContext, reloads the list, restarts polling through checkNow without
     * duplicating it and re-registers the receivers. START_STICKY asks the system to recreate the
     * service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.writeLog(NewLockService.class.getSimpleName() + " onStartCommand");
        appContext = this;
        loadAppList();
        initLockOverlay();
        startChecking();
        registerReceivers();
        return START_STICKY;
    }

    /**
     * Swiping the app from recents takes the same restart path as onDestroy, without the teardown.
     */
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        AppUtils.writeLog("task Removed called");
        UILApplication.getInstance().lockSuspended = false;
        scheduleRestart();
        AppUtils.restartLockService(this);

    }

    /**
     * If loading throws, it is only logged and the previous list stays in place.
     */
    public final void loadAppList() {
        try {
            new AppDataManager(this).loadApps(true, new AppsLoadedCallback() {
                @Override
                public void onAppsLoaded(List<AppInfo> result) {
                    lockedApps.clear();
                    lockedApps.addAll(result);
                }
            });
        } catch (Throwable th) {
            th.printStackTrace();
            Log.e(tag, "getList: " + th.getMessage());
        }
    }

    public void initLockOverlay() {
        Log.e("TAG", "Inside initialzeLock ");
        // The overlay stays null without overlay permission, and checkForegroundApp retries on
        // every pass.
        if (lockOverlay == null && !AppUtils.needsOverlayPermission(this)) {
            AppUtils.writeLog("initialize lock");
            NewLockService.lockOverlay = new AppLockPatternOverLay(this);
        }
    }

    /**
     * Unregisters first, so that repeated onStartCommand calls do not stack duplicate action,
     * screen and package receivers.
     */
    public final void registerReceivers() {
        unregisterReceivers();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction("com.dalsafen.applocker.action.MODIFY_APPS");
        filter.addAction("com.dalsafen.applocker.action.ACTION_ACTIVITY_SCREEN_OPEN");
        filter.addAction("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_CLOSED");
        filter.addAction("com.dalsafen.applocker.action.ACTION_LOCK_UNLOCK_SUCCESS");
        filter.addAction("ACTION_FINGERPRINT_NOT_WORKING");
        actionReceiver = new ActionReceiver();
        // Registered with LocalBroadcastManager, so these actions reach it only when sent through
        // that manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);

        // From O onward, package added and removed events reach AppsReceiver through this runtime
        // registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addDataScheme("package");
            appsReceiver = new AppsReceiver();
            registerReceiver(appsReceiver, packageFilter);
        }

        // Screen on, screen off and user present are delivered only to receivers registered at
        // runtime.
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenFilter);
    }

    public final void unregisterReceivers() {
        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        }
        if (appsReceiver != null) {
            unregisterReceiver(appsReceiver);
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
    }

    /**
     * This is the pre-Lollipop path. The top task's package is resolved through PackageManager, so
     * "cls" holds the application class name, not the activity. An unknown package leaves both
     * values empty.
     */
    public static HashMap<String, String> queryRunningTaskInfo(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        String topPackage = manager.getRunningTasks(1).get(0).topActivity.getPackageName();
        String className;
        String packageName;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(topPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        className = "";
        packageName = "";
        if (packageInfo != null) {
            packageName = packageInfo.applicationInfo.packageName;
            className = packageInfo.applicationInfo.className;
        }
        lastTaskInfo.clear();
        lastTaskInfo.put("pkg", packageName);
        lastTaskInfo.put("cls", className);
        return lastTaskInfo;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static HashMap<String, String> queryUsageForeground(Context context) {
        if (AppUtils.needsUsageStatsPermission(context)) {
            return null;
        }
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long timeCur = System.currentTimeMillis();
        UsageEvents usageEvents = usageStatsManager.queryEvents(timeCur - 10000, timeCur);
        UsageEvents.Event event = new UsageEvents.Event();
        String packageName = "";
        String className = "";
        while (usageEvents.hasNextEvent()) {

            usageEvents.getNextEvent(event);

            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = event.getPackageName();
                className = event.getClassName();
            }
        }
        lastTaskInfo.clear();
        lastTaskInfo.put("pkg", packageName);
        lastTaskInfo.put("cls", className);
        return lastTaskInfo;
    }

    /**
     * Uses usage events on Lollipop and later, and running tasks before that.
     */
    public static HashMap<String, String> queryForegroundInfo(Context context) {
        if (AppUtils.isLollipopOrLater()) {
            return queryUsageForeground(context);
        }
        return queryRunningTaskInfo(context);
    }

    public void startChecking() {
        checkNow();
    }

    /**
     * The first pass runs at once on the caller's thread, after which the runnable keeps
     * rescheduling itself.
     */
    public void checkNow() {
        // drop any pending run so only one check loop is active
        mainHandler.removeCallbacks(checkRunnable);
        checkRunnable.run();
    }

    public void startWorkerThread() {
        // This looper serves only ServiceHandler messages, so starting the lock activity happens
        // off the polling thread.
        handlerThread = new HandlerThread("ServiceThread");
        handlerThread.start();
        serviceHandler = new ServiceHandler(handlerThread);
    }

    public void stopChecking() {
        mainHandler.removeCallbacks(checkRunnable);
    }

    /**
     * Message 2 is sent only on the change from not shown to visible, so repeated VISIBLE calls do
     * not start the activity again. The UI broadcast goes out only when overlay permission is
     * granted.
     */
    public final void updateLockState(String pkg, int visibility) {
        try {
            if (!UILApplication.getInstance().lockShown) {
                UILApplication.getInstance().lockShown = visibility == View.VISIBLE;
                if (visibility == View.VISIBLE) {
                    serviceHandler.sendEmptyMessage(2);
                }
            }
            UILApplication.getInstance().lockShown = visibility == View.VISIBLE;

            if (AppUtils.needsOverlayPermission(this))
                return;
            broadcastUiUpdate(pkg, visibility);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Next check pass recreates the overlay through initLockOverlay.
     */
    public static void clearLockOverlay() {
        NewLockService.lockOverlay = null;
    }

    /**
     * Screen off stops polling; screen on or user present runs a check at once and resumes the
     * loop.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            AppUtils.writeLog(NewLockService.class.getSimpleName() + " [ScreenReceiver] " + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                AppUtils.writeLog(NewLockService.class.getSimpleName() + "  internal Screen ON");
                checkNow();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                AppUtils.writeLog(NewLockService.class.getSimpleName() + "  internal Screen Off");
                stopChecking();
            }
        }
    }

    /**
     * Does nothing up to Q. From R onward, message 2 starts the passcode or pattern lock activity
     * when the foreground package is Settings or fingerprint auth is enabled. By operator
     * precedence the Settings test holds only on R and above.
     */
    @SuppressLint("HandlerLeak")
    public class ServiceHandler extends Handler {

        public ServiceHandler(HandlerThread thread) {
            super(thread.getLooper());
        }

        @Override
        public void handleMessage(Message message) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                return;
            if (foregroundPkg.equals("com.android.settings") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || AppPrefs.isFingerprintAuth()) {
                if (message.what == 2) {
                    Intent intent = new Intent(getApplicationContext(), AppPrefs.isUsePasscode() ? PasscodeLockActivity.class : PatternLockActivity.class);

                    intent.putExtra("isClearStorage", false);
                    intent.putExtra("isLock", true);
                    intent.putExtra("pkg", foregroundPkg);
                    AppUtils.writeLog("start activity "+(message.what == 2 ? "start activity  " : "finish activity")+"pkg is "+foregroundPkg);
                    // This line is reached only when what is 2, so isFinish is false here.
                    intent.putExtra("isFinish", message.what != 2);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.handleMessage(message);
            }
        }
    }

    /**
     * Lock-screen closed records foregroundPkg as the last access, so the next pass does not lock
     * it again, and hides the UI. Screen open with isActivity hides the overlay because the lock
     * activity is in front; without isActivity, clearing lockShown lets the next locked app send
     * message 2 again.
     */
    public class ActionReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_CLOSED")) {
                AppPrefs.setLastAccessPackage(foregroundPkg);
                broadcastUiUpdate(foregroundPkg, View.GONE);
            } else if (intent.getAction().equals("com.dalsafen.applocker.action.MODIFY_APPS") && lastModifyTime < System.currentTimeMillis()) {
                // Example: a reload at t=1000 ms sets 2000, so MODIFY_APPS at 1500 is ignored
                // while one at 2001 reloads.
                lastModifyTime = System.currentTimeMillis() + 1000;
                loadAppList();
            } else if (intent.getAction().equals("com.dalsafen.applocker.action.ACTION_ACTIVITY_SCREEN_OPEN")) {
                if (intent.getBooleanExtra("isActivity", false)) {
                    broadcastUiUpdate(foregroundPkg, View.GONE);
                    AppUtils.writeLogAndPrint("remove lock activity is in front");
                } else {
                    if (serviceHandler != null) {
                        AppUtils.writeLogAndPrint("unlock success finish activity");
                        UILApplication.getInstance().lockShown = false;
                    }
                }
            } else {
                // Any other registered action, such as unlock success, resets the throttle so the
                // next MODIFY_APPS reloads at once.
                lastModifyTime = 0;
            }
        }
    }
}

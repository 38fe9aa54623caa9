/*
 * An accessibility service that tracks screen state and app installs on behalf of the lock
 * feature. onCreate assumes the screen is on and registers a ScreenReceiver, which updates
 * screenOn and restarts the lock service on every screen change. On Android 8 and up,
 * onServiceConnected registers an AppsReceiver for package broadcasts, and it opens HomeActivity
 * once if pendingHomeLaunch was set. handleEvent drops accessibility events unless the screen is
 * on and the lock type contains PASSCODE. Rotation changes hide or re-show the lock overlay using
 * lastOrientation and overlayShown.
 */
package com.dalsafen.applocker.service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import app.util.AppPrefs;
import app.util.AppUtils;

import com.lib.managers.AppLockActivityOverLay;
import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.receiver.AppsReceiver;
import com.dalsafen.applocker.ui.HomeActivity;

import java.util.ArrayList;

public class AccessibilityServiceHandler extends AccessibilityService {


    static {
        new ArrayList<>();
    }

    /**
     * Static, so it can be set without a service instance. onServiceConnected consumes it and
     * always resets it to false.
     */
    public static boolean pendingHomeLaunch = false;
    /**
     * Stays -1 until the first switch to landscape re-shows the overlay. After that, rotations
     * only hide a visible overlay.
     */
    public int lastOrientation = -1;
    public boolean overlayShown;
    public AppLockActivityOverLay lockOverlay;
    public String lockedPackage;
    public Context serviceContext;
    public Handler handler = new Handler();
    /**
     * Set true in onCreate and then kept current by the ScreenReceiver. handleEvent ignores every
     * event while it is false.
     */
    public boolean screenOn = false;
    public ScreenReceiver screenReceiver;
    public AppsReceiver appsReceiver;


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        try {
            // Exceptions from one event are printed and dropped so they do not escape the
            // accessibility callback.
            handleEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {


        return super.onUnbind(intent);
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        serviceContext = this;


        Log.e("onServiceConnnected", "onServiceConnected ");

        // From Android 8 these package broadcasts reach only receivers registered at runtime, so
        // the service hosts an AppsReceiver itself. Without the package data scheme the filter
        // would match none of these broadcasts, because they carry a data URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            // A reconnect replaces the receiver of the previous connection.
            if (appsReceiver != null)
                unregisterReceiver(appsReceiver);
            appsReceiver = new AppsReceiver();
            registerReceiver(appsReceiver, filter);
        }

        // Open HomeActivity if a launch is pending
        if (pendingHomeLaunch) {
            // The permission is recorded as granted before HomeActivity opens. A service context
            // needs NEW_TASK to start an activity.
            AppPrefs.setPermissionGranted(true);
            Intent homeIntent = new Intent(serviceContext, HomeActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);

        }
        pendingHomeLaunch = false;


    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        Log.e("key", "key " + event);
        return super.onKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The AppsReceiver exists only on Android 8 and up, hence the null check, while the screen
        // receiver is registered in every onCreate.
        if (appsReceiver != null)
            unregisterReceiver(appsReceiver);
        unregisterReceiver(screenReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-show the overlay on the first switch to landscape, otherwise hide it
        if (lastOrientation == -1 || (lockOverlay != null && lockOverlay.isOverlayVisible())) {
            if (lastOrientation == -1 && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && overlayShown) {
                lockOverlay.hideOverlay();
                lockOverlay.showOverlay();

                lastOrientation = newConfig.orientation;
                return;
            } else if (lockOverlay != null && lockOverlay.isOverlayVisible() && overlayShown) {
                lockOverlay.hideOverlay();
                overlayShown = false;
            }
        }


    }

    public final void handleEvent(AccessibilityEvent event) {
        // Events are dropped while the screen is off, when the lock type from UILApplication lacks
        // PASSCODE, or when the event has no package or class name.
        if (!screenOn)
            return;

        if (!UILApplication.getInstance().getLockType().contains("PASSCODE"))
            return;

        if (event.getPackageName() == null || event.getClassName() == null)
            return;


    }

    /**
     * SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime. The instance is kept so
     * onDestroy can unregister it.
     */
    public final void registerScreenReceiver() {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenStateFilter);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent itself is not read.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The screen is taken to be on at creation, because registering the receiver delivers no
        // broadcast for the current state.
        screenOn = true;
        registerScreenReceiver();
    }

    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.writeLog(AccessibilityServiceHandler.class.getSimpleName() + " [ScreenReceiver] " + intent.getAction());
            // USER_PRESENT counts as screen on, so unlocking also sets the flag. Either change
            // restarts the lock service, and other actions are ignored.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                AppUtils.writeLog(NewLockService.class.getSimpleName() + "  internal Screen ON");
                screenOn = true;
                AppUtils.restartLockService(context);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                AppUtils.writeLog(NewLockService.class.getSimpleName() + "  internal Screen Off");
                screenOn = false;
                AppUtils.restartLockService(context);
            }
        }
    }


}

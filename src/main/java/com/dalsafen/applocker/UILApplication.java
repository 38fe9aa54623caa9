package com.dalsafen.applocker;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.InterstitialAd;

import app.util.AppPrefs;
import app.util.InterstitialAdLoader;

/**
 * The application: holds the two preference stores read through AppPrefs (the lock store keeps
 * the passcode and lock settings, the app store everything else) and the flags the screens and
 * the lock service share while the process lives.
 */
public class UILApplication extends Application {

    public static UILApplication instance;

    public InterstitialAdLoader adManager;
    public InterstitialAd interstitialAd;
    public boolean appsModified;
    public boolean pendingUpdate;
    public boolean lockedTabOpened;
    public boolean adShowing;
    public boolean lockSuspended;
    public boolean lockShown;
    public boolean activityScreenOpen;
    public boolean dataCleared;
    public boolean splashShown;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        adManager = new InterstitialAdLoader(this);
    }

    public static UILApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public SharedPreferences getAppPreferences() {
        return getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences getLockPreferences() {
        return getSharedPreferences("LockPreferences", Context.MODE_PRIVATE);
    }

    /**
     * "PASSCODE" while the passcode is the lock, "PATTERN" otherwise.
     */
    public String getLockType() {
        return AppPrefs.isUsePasscode() ? "PASSCODE" : "PATTERN";
    }

    public float getDimensionPx(int dimenId) {
        return getResources().getDimension(dimenId);
    }
}

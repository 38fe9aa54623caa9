/*
 * AppCompatActivity base that reports each pause and resume to one shared static lifecycle
 * listener, and finishes itself on a local AppLockActivity.CANCEL_ACTION broadcast. The cancel
 * receiver is registered in onCreate and removed in onDestroy, so it covers the activity's whole
 * lifetime. The listener runs before the superclass callback, and only while one is set.
 */
package com.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.pincode.interfaces.ActivityLifecycleListener;

import com.lib.managers.AppLockActivity;

public class PinCompatActivity extends AppCompatActivity {

    /**
     * Static, so one listener covers every instance; setLockListener replaces it and
     * clearLockListener removes it.
     */
    public static ActivityLifecycleListener lockListener;

    public static void setLockListener(ActivityLifecycleListener newListener) {
        if (lockListener != null)
            lockListener = null;
        lockListener = newListener;
    }

    public static void clearLockListener() {
        lockListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter(AppLockActivity.CANCEL_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    }

    /**
     * Built by a field initializer, so it exists before onCreate registers it.
     */
    public final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onPause() {
        if (lockListener != null)
            lockListener.onActivityPaused(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        if (lockListener != null)
            lockListener.onActivityResumed(this);
        super.onResume();
    }
}

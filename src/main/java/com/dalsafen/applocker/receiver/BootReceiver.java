/*
 * Starts the lock service through AppUtils.startLockService for any broadcast it receives, without
 * checking the action, and prints and swallows any exception so a failed start does not crash the
 * receiver.
 */
package com.dalsafen.applocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppUtils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            AppUtils.startLockService(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

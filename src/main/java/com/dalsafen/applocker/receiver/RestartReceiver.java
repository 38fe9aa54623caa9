/*
 * Restarts the lock service through AppUtils.restartLockService for every broadcast it receives,
 * without checking the action or catching errors.
 */
package com.dalsafen.applocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppUtils;

public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.restartLockService(context);
    }

}

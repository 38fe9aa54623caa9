/*
 * Turns an intent into one dialog shown over a title-less activity, passing the "pkg_name" and
 * "app_name" extras to the lock confirmation. The activity closes on back and on every stop, and
 * each stop also records the current time as the lock time.
 */
package com.dalsafen.applocker.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import app.fragment.LockConfirmDialog;
import app.fragment.RateUsDialog2;
import app.util.AppPrefs;

/**
 * Title-less host. It shows the rating dialog when the "isRateusDialog"
 * extra is present, otherwise the lock confirmation for an app.
 */
public class RateUsDialog extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getIntent() != null && getIntent().hasExtra("isRateusDialog")){
            new RateUsDialog2().show(this);
        }else {
            LockConfirmDialog lockConfirmDialog = new LockConfirmDialog();
            // A missing "pkg_name" or "app_name" extra leaves that value as an empty string before
            // setAppInfo is called.
            String pkg="";
            if (getIntent() != null && getIntent().hasExtra("pkg_name")){
                pkg=getIntent().getStringExtra("pkg_name");
            }
            String appName="";
            if (getIntent() != null && getIntent().hasExtra("app_name")){
                appName=getIntent().getStringExtra("app_name");
            }
            lockConfirmDialog.setAppInfo(pkg,appName);
            lockConfirmDialog.showDialog(this);
        }
    }


    /**
     * Any stop, such as leaving for the home screen, records the lock time and closes this host,
     * so the dialog does not linger in the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppPrefs.setLockTime(System.currentTimeMillis());
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the window are reported as not handled.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}

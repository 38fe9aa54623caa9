package com.dalsafen.applocker.ui;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.fragment.LockConfirmDialog;
import app.fragment.RateUsDialog2;
import app.util.AppPrefs;

/**
 * Title-less host (feature 1 is no-title). It shows the rating dialog when the "isRateusDialog"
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
        requestWindowFeature(1);
        if (getIntent() != null && getIntent().hasExtra("isRateusDialog")){
            new RateUsDialog2().show(this);
        }else {
            LockConfirmDialog lockConfirmDialog = new LockConfirmDialog();
            // Missing extras fall back to empty strings.
            String pkg="";
            if (getIntent() != null && getIntent().hasExtra("pkg_name")){
                pkg=getIntent().getStringExtra("pkg_name");
            }
            String app_name="";
            if (getIntent() != null && getIntent().hasExtra("app_name")){
                app_name=getIntent().getStringExtra("app_name");
            }
            lockConfirmDialog.setAppInfo(pkg,app_name);
            lockConfirmDialog.showDialog(this);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Leaving stamps the lock time and closes the host together with its dialog.
        AppPrefs.setLockTime(System.currentTimeMillis());
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Action 4 is ACTION_OUTSIDE. Touches outside the window are reported as not handled.
        if (4 == event.getAction()) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}

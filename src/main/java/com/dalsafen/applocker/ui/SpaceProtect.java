/*
 * Keeps the lock short-lived: the screen finishes on every pause, so coming back after another
 * activity or app has taken the front requires a new launch and a new PIN entry. The size passed
 * to onResultReady is ignored, and any successful entry leads to Appbackup. A back press follows
 * the "flag" extra, and a forgotten PIN offers an email through AppUtils.
 */
package com.dalsafen.applocker.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;

import app.util.AppUtils;

import com.lib.managers.AppLockActivity;
import com.dalsafen.applocker.R;

import lib.dialog.alert.confirm.ConfirmDialog;
import lib.dialog.alert.confirm.DialogOptions;

/**
 * Lock screen in front of Appbackup. A successful entry in onResultReady(int) opens it and closes
 * this screen.
 */
public class SpaceProtect extends AppLockActivity {
    @Override
    public int getPinLength() {

        return super.getPinLength();
    }
    @Override
    public void onResultReady(int size) {
        Intent intent = new Intent(this, Appbackup.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Another activity or app coming to the front ends this lock screen, including the start of
     * Appbackup after a successful entry.
     */
    @Override
    public void onPause() {
        super.onPause();
        finish();
    }

    /**
     * With "flag" false, as SpaceManager sends it, back moves the whole task to the background;
     * with "flag" true it only finishes.
     */
    @Override
    public void onBackPressed() {
        Log.e("onback","onback "+getIntent().getBooleanExtra("flag", false));
        if (!getIntent().getBooleanExtra("flag", false)) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    /**
     * Failed attempts are ignored here; nothing is counted or stored.
     */
    @Override
    public void onAttemptFailed(int length) {

    }

    @Override
    public void onForgotPinRequested() {
            // Same dialog as PinShowActivity.onForgotPinRequested(): one button sends an email and
            // the other does nothing.
            Resources resources = SpaceProtect.this.getResources();
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(SpaceProtect.this, resources.getString(R.string.activity_dialog_title),
                    resources.getString(R.string.activity_dialog_accept));
            builder.setMessage(resources.getString(R.string.activity_dialog_content));
            builder.setNegativeButton(resources.getString(R.string.activity_dialog_decline));
            builder.setCancelable(false);
            builder.setTypeface(Typeface.SANS_SERIF);
            builder.setTitleColor(SpaceProtect.this.getResources().getColor(R.color.light_blue_500));
            builder.setButtonColor(SpaceProtect.this.getResources().getColor(R.color.light_blue_500));
            builder.setCanceledOnTouchOutside(false);
            builder.setTitleGravity(DialogOptions.Gravity.CENTER);
            builder.setMessageGravity(DialogOptions.Gravity.CENTER);
            builder.setShowDivider(false);
            ConfirmDialog dialog = builder.build();
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setListener(new ConfirmDialog.Listener() {
                @Override
                public void onDecline() {
                }

                @Override
                public void onAccept() {
                    AppUtils.sendEmail(SpaceProtect.this);
                }
            });
            dialog.show();
        }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                moveTaskToBack(true);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

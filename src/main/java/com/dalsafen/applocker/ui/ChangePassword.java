/*
 * A PIN-entry screen built on AppLockActivity. Each result stores the current time as the lock
 * time. The first result also shows a confirmation toast and marks the password as set. Forgot-PIN
 * requests open a confirm dialog whose accept button sends an email through AppUtils.sendEmail.
 */
package com.dalsafen.applocker.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.Toast;

import app.util.AppPrefs;
import app.util.AppUtils;

import com.lib.managers.AppLockActivity;
import com.dalsafen.applocker.R;

import lib.dialog.alert.confirm.ConfirmDialog;
import lib.dialog.alert.confirm.DialogOptions;

public class ChangePassword extends AppLockActivity {

    @Override
    public int getPinLength() {
        // Keeps the base class's PIN length.
        return super.getPinLength();
    }

    /**
     * Failed attempts get no reaction on this screen.
     */
    @Override
    public void onAttemptFailed(int numFailedAttempts) {

    }

    @Override
    public void onResultReady(int result) {
        // Runs for every result, before the password-set check; the result value itself is not
        // read.
        AppPrefs.setLockTime(System.currentTimeMillis());
        // The toast appears only while the flag is unset. After setPasswordSet, later results only
        // update the lock time.
        if (!AppPrefs.isPasswordSet()) {
            Toast.makeText(ChangePassword.this, R.string.passcode_changed, Toast.LENGTH_SHORT)
                    .show();
            AppPrefs.setPasswordSet();
        }
    }

    @Override
    public void onForgotPinRequested() {
        Resources resources = getResources();
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(
                ChangePassword.this,
                resources.getString(R.string.activity_dialog_title),
                resources.getString(R.string.activity_dialog_accept));
        builder.setMessage(resources.getString(R.string.activity_dialog_content));
        builder.setNegativeButton(resources.getString(R.string.activity_dialog_decline));
        builder.setCancelable(false);
        builder.setTypeface(Typeface.SANS_SERIF);
        builder.setTitleColor(resources.getColor(R.color.light_blue_500));
        builder.setButtonColor(resources.getColor(R.color.light_blue_500));
        builder.setCanceledOnTouchOutside(false);
        builder.setTitleGravity(DialogOptions.Gravity.CENTER);
        builder.setMessageGravity(DialogOptions.Gravity.CENTER);
        builder.setShowDivider(false);
        ConfirmDialog dialog = builder.build();
        // Applied to the built dialog again, in addition to the builder setting.
        dialog.setCanceledOnTouchOutside(false);

        // A transparent window background leaves only the dialog's own drawn content visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onAccept() {
                AppUtils.sendEmail(ChangePassword.this);
            }

            @Override
            public void onDecline() {
            }
        });

        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The Home key sends the task to the background and consumes the event; all other keys
            // go to the base class.
            case KeyEvent.KEYCODE_HOME:
                moveTaskToBack(true);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}

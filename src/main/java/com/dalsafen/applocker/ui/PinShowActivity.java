/*
 * Serves as the PIN lock screen on top of AppLockActivity, and its behaviour after a correct entry
 * depends on intent extras. With "AppLock" true it reports the lock screen closed, may show an
 * interstitial, and finishes. Otherwise it records the lock time, marks the password as set, and
 * then either prompts for a recovery email or goes to HomeActivity. Both prompt buttons set the
 * skipped flag that Splash later reads. A forgotten-PIN request offers to send an email through
 * AppUtils, and back either leaves for the home screen or just finishes, depending on the "flag"
 * extra.
 */
package com.dalsafen.applocker.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.Constants;

import com.lib.managers.AppLockActivity;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;

import lib.dialog.alert.confirm.ConfirmDialog;
import lib.dialog.alert.confirm.DialogOptions;

/**
 * Lock screen. onResultReady(int) handles a successful entry and clears the locked flag before
 * deciding where to go.
 */
public class PinShowActivity extends AppLockActivity {

    /**
     * Kept as a field so showRecoveryDialog() can see whether a prompt is already showing and the
     * decline handler can dismiss it.
     */
    public ConfirmDialog recoveryDialog;

    /**
     * Starts the target with a fade and finishes this screen, so the lock screen does not stay
     * beneath the destination.
     */
    public final void startAndFinish(Intent intent) {
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells local receivers the lock screen opened. The matching "closed" broadcast is sent
        // from onResultReady() only on the "AppLock" path.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_OPEN"));
    }

    /**
     * Failed attempts are ignored here; nothing is counted or stored.
     */
    @Override
    public void onAttemptFailed(int length) {

    }

    /**
     * Builds a non-cancelable confirm dialog; accepting hands off to AppUtils.sendEmail, and
     * declining only closes it.
     */
    @Override
    public void onForgotPinRequested() {
        Resources resources = PinShowActivity.this.getResources();
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(PinShowActivity.this, resources.getString(R.string.activity_dialog_title),
                resources.getString(R.string.activity_dialog_accept));
        builder.setMessage(resources.getString(R.string.activity_dialog_content));
        builder.setNegativeButton(resources.getString(R.string.activity_dialog_decline));
        builder.setCancelable(false);
        builder.setTypeface(Typeface.SANS_SERIF);
        builder.setTitleColor(PinShowActivity.this.getResources().getColor(R.color.light_blue_500));
        builder.setButtonColor(PinShowActivity.this.getResources().getColor(R.color.light_blue_500));
        builder.setCanceledOnTouchOutside(false);
        builder.setTitleGravity(DialogOptions.Gravity.CENTER);
        builder.setMessageGravity(DialogOptions.Gravity.CENTER);
        builder.setShowDivider(false);
        ConfirmDialog dialog = builder.build();
        dialog.setCanceledOnTouchOutside(false);
        // The transparent window background leaves only the dialog's own layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onDecline() {
            }

            @Override
            public void onAccept() {
                AppUtils.sendEmail(PinShowActivity.this);
            }
        });
        dialog.show();
    }

    @Override
    public void onResultReady(int size) {

        // Cleared first, so every success path below, including the early return for the recovery
        // prompt, leaves the app unlocked.
        AppPrefs.setLocked(false);

        // Taken only when "AppLock" is present and true; a missing or false extra falls into the
        // else branch.
        if (getIntent().hasExtra("AppLock") && getIntent().getBooleanExtra("AppLock", false)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_CLOSED"));
            // Ad errors are caught and printed so the screen still finishes.
            try {
                showInterstitialIfDue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        } else {
            // Records the current time as the lock time before the first-setup and normal paths
            // split.
            AppPrefs.setLockTime(System.currentTimeMillis());

            // With "flag" true the password is marked set and nothing else happens, so this screen
            // stays open.
            if (getIntent().getBooleanExtra("flag", false)) {
                if (!AppPrefs.isPasswordSet())
                    AppPrefs.setPasswordSet();
            } else {
                if (!AppPrefs.isPasswordSet())
                    AppPrefs.setPasswordSet();
                if (!AppPrefs.isPasswordSet())
                    AppPrefs.setPasswordSet();

                // Prompts only while no email is stored and the prompt has not been skipped;
                // returning here leaves further navigation to the dialog's buttons.
                if (!AppPrefs.isRecoveryEmailSkipped() && AppPrefs.getRecoveryEmail().isEmpty()) {
                    showRecoveryDialog();
                    return;
                }
                try {
                    // Throttles on the static field Constants.lastInterstitialTime rather than the
                    // AppPrefs value that showInterstitialIfDue() uses, so this limit starts over
                    // from the field's initial value whenever the process restarts.
                    if (System.currentTimeMillis() > Constants.lastInterstitialTime) {
                        Constants.lastInterstitialTime = AppUtils.getTimeAfterSeconds(3);
                        UILApplication.getInstance().adManager.showInterstitial(null, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startAndFinish(new Intent(PinShowActivity.this, HomeActivity.class));
            }
        }
    }

    public final void showInterstitialIfDue() {
        // When now has passed the stored next-allowed time, that time is pushed forward by
        // getTimeAfterSeconds(7200) before the show, so a show that fails still uses up the slot.
        if (System.currentTimeMillis() > AppPrefs.getAdInterval()) {
            AppPrefs.setAdInterval(AppUtils.getTimeAfterSeconds(7200));
            UILApplication.getInstance().adManager.showInterstitial(null, false);
        }
    }

    public final void showRecoveryDialog() {
        // Prevents stacking a second prompt if onResultReady() runs again while one is showing.
        if (recoveryDialog != null && recoveryDialog.isShowing()) {
            return;
        }
        Resources resources = getResources();

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(PinShowActivity.this, resources.getString(R.string.passocoderecoveryemail), resources.getString(R.string.setup));
        builder.setMessage(resources.getString(R.string.recoveryemailmsg));
        builder.setNegativeButton(resources.getString(R.string.skip));
        builder.setCancelable(false);
        builder.setTypeface(Typeface.SANS_SERIF);
        builder.setTitleColor(getResources().getColor(R.color.light_blue_500));
        builder.setButtonColor(getResources().getColor(R.color.light_blue_500));
        builder.setCanceledOnTouchOutside(false);
        builder.setTitleGravity(DialogOptions.Gravity.CENTER);
        builder.setMessageGravity(DialogOptions.Gravity.CENTER);
        builder.setShowDivider(false);
        recoveryDialog = builder.build();
        recoveryDialog.setCancelable(false);
        recoveryDialog.setCanceledOnTouchOutside(false);
        recoveryDialog.setCanceledOnTouchOutside(false);
        recoveryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Both buttons set the skipped flag, so after either choice the prompt does not return and
        // Splash routes straight to HomeActivity.
        recoveryDialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onAccept() {
                AppPrefs.setRecoveryEmailSkipped(true);
                // Opens PasswordActivity in a fresh task without "isEmailChange", so it runs in
                // first-set mode and goes on to HomeActivity after a save.
                startAndFinish(new Intent(PinShowActivity.this, PasswordActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                );
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            @Override
            public void onDecline() {
                AppPrefs.setRecoveryEmailSkipped(true);
                AppPrefs.setLockTime(System.currentTimeMillis() + 1000);
                // Dismissed before the 150 ms delayed start, so the dialog is gone before
                // HomeActivity opens and this screen finishes.
                recoveryDialog.dismiss();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAndFinish(new Intent(PinShowActivity.this, HomeActivity.class));
                    }
                }, 150);
            }
        });
        recoveryDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Without "flag", back records the lock time and launches the home screen while leaving
        // this activity in place; with "flag" it simply finishes.
        if (!getIntent().getBooleanExtra("flag", false)) {
            AppPrefs.setLockTime(System.currentTimeMillis());
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    public int getPinLength() {

        return super.getPinLength();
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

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

import i.a.a.a.a_2;
import i.a.a.a.b_2;

/**
 * Lock screen. u(int) handles a successful entry and clears the locked flag before deciding where
 * to go.
 */
public class PinShowActivity extends AppLockActivity {

    public b_2 recoveryDialog;

    /**
     * Finishes after starting the target so this lock screen is not left underneath it.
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
        // from u() only on the "AppLock" path.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_OPEN"));
    }

    @Override
    public void t(int length) {

    }

    @Override
    public void x() {
        // Dialog that cannot be dismissed by touching outside it. One button callback sends an
        // email and the other does nothing.
        Resources resources = PinShowActivity.this.getResources();
        b_2.c_2 builder = new b_2.c_2(PinShowActivity.this, resources.getString(R.string.activity_dialog_title),
                resources.getString(R.string.activity_dialog_accept));
        builder.w(resources.getString(R.string.activity_dialog_content));
        builder.z(resources.getString(R.string.activity_dialog_decline));
        builder.x(false);
        builder.E(Typeface.SANS_SERIF);
        builder.A(PinShowActivity.this.getResources().getColor(R.color.light_blue_500));
        builder.y(PinShowActivity.this.getResources().getColor(R.color.light_blue_500));
        builder.B(false);
        builder.D(a_2.b_2.CENTER);
        builder.v(a_2.b_2.CENTER);
        builder.C(false);
        b_2 dialog = builder.u();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.h(new b_2.d_2() {
            @Override
            public void b() {
            }

            @Override
            public void a() {
                AppUtils.sendEmail(PinShowActivity.this);
            }
        });
        dialog.show();
    }

    @Override
    public void u(int size) {

        AppPrefs.setLocked(false);

        // When "AppLock" is true, the close is broadcast and this screen just finishes. Ad errors
        // are caught so they cannot stop the finish.
        if (getIntent().hasExtra("AppLock") && getIntent().getBooleanExtra("AppLock", false)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_CLOSED"));
            try {
                renewSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        } else {
            // Otherwise the app itself is being opened. The unlock time is recorded and the
            // password is marked as set.
            AppPrefs.setLockTime(System.currentTimeMillis());

            if (getIntent().getBooleanExtra("flag", false)) {
                if (!AppPrefs.isPasswordSet())
                    AppPrefs.setPasswordSet();
            } else {
                if (!AppPrefs.isPasswordSet())
                    AppPrefs.setPasswordSet();
                if (!AppPrefs.isPasswordSet())
                    AppPrefs.setPasswordSet();

                // If no recovery email is stored and it was never skipped, the prompt is shown and
                // this method returns. The dialog's buttons then decide the next screen.
                if (!AppPrefs.isRecoveryEmailSkipped() && AppPrefs.getRecoveryEmail().isEmpty()) {
                    showRecoveryDialog();
                    return;
                }
                try {
                    // Limits interstitials to one per 3 seconds using the shared static timestamp.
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

    /**
     * Shows an interstitial at most once every 7200 seconds (2 hours). The next allowed time is
     * kept in prefs, so the limit holds across restarts.
     */
    public final void renewSession() {
        if (System.currentTimeMillis() > AppPrefs.getAdInterval()) {
            AppPrefs.setAdInterval(AppUtils.getTimeAfterSeconds(7200));
            UILApplication.getInstance().adManager.showInterstitial(null, false);
        }
    }

    public final void showRecoveryDialog() {
        // Prevents stacking a second prompt if u() runs again while one is showing.
        if (recoveryDialog != null && recoveryDialog.isShowing()) {
            return;
        }
        Resources resources = getResources();

        b_2.c_2 builder = new b_2.c_2(PinShowActivity.this, resources.getString(R.string.passocoderecoveryemail), resources.getString(R.string.setup));
        builder.w(resources.getString(R.string.recoveryemailmsg));
        builder.z(resources.getString(R.string.skip));
        builder.x(false);
        builder.E(Typeface.SANS_SERIF);
        builder.A(getResources().getColor(R.color.light_blue_500));
        builder.y(getResources().getColor(R.color.light_blue_500));
        builder.B(false);
        builder.D(a_2.b_2.CENTER);
        builder.v(a_2.b_2.CENTER);
        builder.C(false);
        recoveryDialog = builder.u();
        // Back and outside touches are both blocked, so one of the two buttons must be chosen.
        recoveryDialog.setCancelable(false);
        recoveryDialog.setCanceledOnTouchOutside(false);
        recoveryDialog.setCanceledOnTouchOutside(false);
        recoveryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        recoveryDialog.h(new b_2.d_2() {
            @Override
            public void a() {
                // Both buttons mark the prompt as skipped, so it is not shown again even when the
                // user goes on to set an email.
                AppPrefs.setRecoveryEmailSkipped(true);
                startAndFinish(new Intent(PinShowActivity.this, PasswordActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                );
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            @Override
            public void b() {
                AppPrefs.setRecoveryEmailSkipped(true);
                AppPrefs.setLockTime(System.currentTimeMillis() + 1000);
                recoveryDialog.dismiss();
                // Waits 150 ms after the dismiss before switching screens.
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
        // Without "flag", back records the lock time and opens the launcher instead of revealing
        // what lies under the lock. With "flag", it simply closes.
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
    public int i() {

        return super.i();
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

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

import i.a.a.a.a_2;
import i.a.a.a.b_2;

public class ChangePassword extends AppLockActivity {

    @Override
    public int i() {
        return super.i();
    }

    /**
     * Failed attempts need no handling on this screen.
     */
    @Override
    public void t(int numFailedAttempts) {

    }

    @Override
    public void u(int result) {
        // Lock time is stored on every result, before the first-time check below.
        AppPrefs.setLockTime(System.currentTimeMillis());
        // The toast and the flag happen only once, while no password is recorded yet.
        if (!AppPrefs.isPasswordSet()) {
            Toast.makeText(ChangePassword.this, R.string.passcode_changed, Toast.LENGTH_SHORT)
                    .show();
            AppPrefs.setPasswordSet();
        }
    }

    @Override
    public void x() {
        Resources resources = getResources();
        b_2.c_2 builder = new b_2.c_2(
                ChangePassword.this,
                resources.getString(R.string.activity_dialog_title),
                resources.getString(R.string.activity_dialog_accept));
        builder.w(resources.getString(R.string.activity_dialog_content));
        builder.z(resources.getString(R.string.activity_dialog_decline));
        builder.x(false);
        builder.E(Typeface.SANS_SERIF);
        builder.A(resources.getColor(R.color.light_blue_500));
        builder.y(resources.getColor(R.color.light_blue_500));
        builder.B(false);
        builder.D(a_2.b_2.CENTER);
        builder.v(a_2.b_2.CENTER);
        builder.C(false);
        b_2 dialog = builder.u();
        dialog.setCanceledOnTouchOutside(false);

        // A transparent window lets the dialog's own background and shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Accepting sends an email; declining does nothing beyond closing the dialog.
        dialog.h(new b_2.d_2() {
            @Override
            public void a() {
                AppUtils.sendEmail(ChangePassword.this);
            }

            @Override
            public void b() {
            }
        });

        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Moves the task to the background rather than passing the key up.
            case KeyEvent.KEYCODE_HOME:
                moveTaskToBack(true);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}

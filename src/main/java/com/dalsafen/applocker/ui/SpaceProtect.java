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

import i.a.a.a.a_2;
import i.a.a.a.b_2;

/**
 * Lock screen in front of Appbackup. A successful entry in u(int) opens it and closes this screen.
 */
public class SpaceProtect extends AppLockActivity {
    @Override
    public int i() {

        return super.i();
    }
    @Override
    public void u(int size) {
        Intent hi = new Intent(this, Appbackup.class);
        startActivity(hi);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on every pause means coming back requires going through SpaceManager again.
        // The lock is not left half-entered in the background.
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.e("onback","onback "+getIntent().getBooleanExtra("flag", false));
        // Same "flag" rule as PinShowActivity. Launches from SpaceManager always pass false, so
        // back moves the task to the background.
        if (!getIntent().getBooleanExtra("flag", false)) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    @Override
    public void t(int length) {

    }

    @Override
    public void x() {
            // Same dialog as PinShowActivity.x(): one button sends an email and the other does
            // nothing.
            Resources resources = SpaceProtect.this.getResources();
            b_2.c_2 builder = new b_2.c_2(SpaceProtect.this, resources.getString(R.string.activity_dialog_title),
                    resources.getString(R.string.activity_dialog_accept));
            builder.w(resources.getString(R.string.activity_dialog_content));
            builder.z(resources.getString(R.string.activity_dialog_decline));
            builder.x(false);
            builder.E(Typeface.SANS_SERIF);
            builder.A(SpaceProtect.this.getResources().getColor(R.color.light_blue_500));
            builder.y(SpaceProtect.this.getResources().getColor(R.color.light_blue_500));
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

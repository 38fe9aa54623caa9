/*
 * Runs the startup screen. On first launch it stores the index of the language that matches the
 * device locale, and on every launch it applies the saved language, moves any old passcode value
 * into the stored passcode, and resets several AppPrefs values. It animates the icon, fades in the
 * texts and logo when that animation ends, and starts app loading, the install-referrer check and
 * launch setup through AppUtils. NavigateRunnable is posted 2500 ms after onResume, or after the
 * icon animation ends while the screen is resumed, and onPause removes it. It opens HomeActivity
 * once the recovery email prompt has been skipped and PasswordActivity otherwise.
 */
package com.dalsafen.applocker.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.util.AppPrefs;
import app.util.AppUtils;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;

import java.util.Locale;

public class Splash extends AppCompatActivity {
    public ImageView splashIcon;
    public Animation fadeInAnimation;
    public Handler handler;
    public Runnable navigateRunnable;
    public TextView splashText;
    public TextView poweredText;
    public ImageView logoImage;
    /**
     * True between onResume and onPause, so the animation listener schedules navigation only while
     * the screen is in front.
     */
    public boolean resumed;

    public SharedPreferences prefs;
    public String[] languageCodes;
    /**
     * Index into languageCodes of the device language; stays 0 when nothing matches.
     */
    public int existingLanguage = 0;
    /**
     * Runs when the icon's translation ends; a single 1000 ms fade-in animation is shared by the
     * text, the powered-by text and the logo.
     */
    public AnimatorListenerAdapter animationEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {


            fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
            fadeInAnimation.setDuration(1000);

            splashText.setAnimation(fadeInAnimation);
            splashText.setVisibility(View.VISIBLE);

            poweredText.setAnimation(fadeInAnimation);
            poweredText.setVisibility(View.VISIBLE);

            logoImage.setAnimation(fadeInAnimation);
            logoImage.setVisibility(View.VISIBLE);
            if (resumed)
                handler.postDelayed(navigateRunnable, 2500);
        }
    };

    public void startIconAnimation() {
        // Translates the icon along Y by a dimension resource converted to pixels over 1500 ms,
        // and animationEndListener continues the sequence.
        float translationPx = UILApplication.getInstance().getDimensionPx(R.dimen.splashtextanimation);

        splashIcon.animate()
                .translationY(translationPx)
                .setDuration(1500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(animationEndListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        languageCodes = getResources().getStringArray(R.array.multilanguagecode_array);
        // When isFirstTimeLaunch() returns false, the one-time setup runs and the flag is set to
        // true, so later launches skip this block.
        if (!AppPrefs.isFirstTimeLaunch()) {
            AppPrefs.setFirstTimeLaunch(true);
            prefs = AppUtils.getLanguagePrefs(this);
            // commit() writes synchronously, so the cleared language preferences are stored before
            // the new index is put below.
            prefs.edit().clear().commit();

            // The last matching index wins: with codes {"en","fr","de"} and a French device
            // locale, existingLanguage becomes 1 and 1 is stored.
            for (int i = 0; i < languageCodes.length; i++) {
                if (Locale.getDefault().getLanguage().equals(languageCodes[i])) {
                    Log.e("language", Locale.getDefault().getDisplayLanguage()+"------"+Locale.getDefault().getLanguage());
                    existingLanguage = i;
                }
                Log.e("out language", languageCodes[i]);
            }
            // Both branches store the value of existingLanguage, so when nothing matched, index 0
            // is stored.
            if (existingLanguage != 0) {
                Log.e("final language", existingLanguage + "");
                prefs.edit().putInt("multilangcode", existingLanguage).apply();
            } else {
                prefs.edit().putInt("multilangcode", 0).apply();
            }
        }
        AppUtils.applySavedLanguage(this);

        setContentView(R.layout.activity_splash);

        splashText = findViewById(R.id.splash_text);
        splashIcon = findViewById(R.id.splash_icon);
        logoImage = findViewById(R.id.dalsafen);
        poweredText = findViewById(R.id.powered);
        UILApplication.getInstance().splashShown = true;
        // Reset on every launch, as is the lock count for ads below.
        AppPrefs.setPermissionGranted(false);

        // Moves a non-empty passcode from the old key into the stored passcode, turns passcode use
        // on, and blanks the old key so the move does not repeat.
        if (!TextUtils.isEmpty(AppPrefs.getPasscode())) {
            AppPrefs.setUsePasscode(true);
            AppPrefs.setStoredPasscode(AppPrefs.getPasscode());
            AppPrefs.setPasscode("");
        }
        AppPrefs.setLockCountForAds(0);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        getSupportActionBar().hide();
        handler = new Handler();
        navigateRunnable = new Splash.NavigateRunnable();

        getSupportActionBar().hide();
        new AppUtils.LoadAppsTask(this).execute();
        startIconAnimation();
        // Skipped once AppPrefs reports the install referrer as handled.
        if(!AppPrefs.isInstallReferrer()){
            AppUtils.checkInstallReferrer(this);
        }
        AppUtils.initOnLaunch(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
        // Removing pending posts stops navigation from firing while paused; onResume posts it
        // again with a fresh 2500 ms delay.
        if (handler != null && navigateRunnable != null) {
            handler.removeCallbacks(navigateRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
        if (handler != null && navigateRunnable != null) {
            handler.postDelayed(navigateRunnable, 2500);
        }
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

    public class NavigateRunnable implements Runnable {
        @Override
        public void run() {
            // PinShowActivity's recovery prompt sets the skipped flag on either button, after
            // which launches go straight to HomeActivity.
            Class targetClass = AppPrefs.isRecoveryEmailSkipped() ? HomeActivity.class : PasswordActivity.class;
            startActivity(new Intent(Splash.this, targetClass));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }
}

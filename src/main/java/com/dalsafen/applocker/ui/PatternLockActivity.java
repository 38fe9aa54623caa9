/*
 * Runs a pattern-lock screen that checks a drawn pattern against the one stored in lock
 * preferences, or records a new one in two steps. The drawn pattern reaches onComplete, which
 * hands it to advanceLockState; that method branches on lockType (UNLOCK, CREATE_PASSWORD,
 * CONFIRM_PASSWORD), while originalLockType keeps the mode the screen was opened for, so a change
 * request first unlocks and then creates. Every success path ends in finishWithSuccess, which may
 * first ask for a recovery email, and when launched as a lock screen it broadcasts the close and
 * clears the app-wide lockShown flag. Fingerprint listening, a biometric recovery prompt, a
 * forgot-pattern flow and an ad banner hang off the same state.
 */
package com.dalsafen.applocker.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.pincode.managers.FingerprintHelper;
import app.util.PasswordMode;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.Constants;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.andrognito.rxpatternlockview.RxPatternLockView;
import com.andrognito.rxpatternlockview.events.PatternLockCompleteEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Executor;

import io.reactivex.functions.Consumer;
import lib.dialog.alert.confirm.ConfirmDialog;
import lib.dialog.alert.confirm.DialogOptions;

/**
 * Activity that serves as both the lock screen in front of a protected app (isLock extra) and the
 * pattern setup or change screen; it listens to its own PatternLockView and to fingerprint
 * callbacks.
 */
public class PatternLockActivity extends AppCompatActivity implements PatternLockViewListener, FingerprintHelper.Callback {

    public LinearLayout keyboardLayout;
    public TextView titleText, fingerprintText;
    public ImageView threeDotIcon, fingerprintIcon;
    public PatternLockView patternLockView;

    /**
     * Current step of the state machine; onCreate replaces this default from the lock_type extra,
     * and CHANGE_PASSWORD is never kept here, only in originalLockType.
     */
    public PasswordMode lockType = PasswordMode.UNLOCK;
    /**
     * Mode the screen was opened for; it decides the toast text after confirmation and whether a
     * correct unlock leads on to creating a new pattern instead of finishing.
     */
    public PasswordMode originalLockType;

    /**
     * Last completed pattern as a string; in CREATE_PASSWORD it is copied into confirmPattern, and
     * savePin writes this value.
     */
    public String pattern = "";
    public String confirmPattern = "";
    /**
     * Consecutive wrong patterns in UNLOCK; reset to zero on a correct pattern and each time it
     * reaches three.
     */
    public int failedAttempts;

    public Animation shakeAnimation, fadeInAnimation;

    public AdView adView;

    /**
     * isLockScreen comes from the isLock extra, fromSettings forces create mode, and clearStorage
     * makes back return RESULT_OK instead of navigating.
     */
    public boolean isLockScreen, fromSettings, clearStorage;
    public FingerprintHelper fingerprintHandler;
    public FingerprintManager fingerprintManager;

    public ConfirmDialog recoveryDialog;
    public ScreenOpenReceiver screenOpenReceiver;

    public Executor executor;
    public BiometricPrompt biometricPrompt;
    public BiometricPrompt.PromptInfo promptInfo;

    /**
     * Passed to canUseBiometric as its noDialog flag and read by the biometric callbacks: true
     * means the prompt unlocks, false means it recovers a forgotten pattern and switches to
     * creating a new one.
     */
    public boolean authenticating;

    /**
     * Clears the pattern only after the dot animation duration (250 ms as set in
     * configurePatternView), so the last dot and the shake can still be seen; with refreshTitle
     * the heading is updated afterwards for the new step.
     */
    public final void clearPatternWithDelay(final boolean refreshTitle) {
        patternLockView.clearAnimation();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                patternLockView.clearPattern();
                if (!refreshTitle) {
                    return;
                }
                updateTitle();
            }
        }, patternLockView.getDotAnimationDuration());
    }

    /**
     * Compresses the bitmap to PNG at quality 100 and returns it as Base64 text, so it can be
     * stored as a string preference.
     */
    public String encodeBitmap(Bitmap bitmap) throws UnsupportedEncodingException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        String data = Base64.encodeToString(byteArrayOutputStream.toByteArray(),
                Base64.DEFAULT);
        URLEncoder.encode(data, "UTF-8");
        return data;
    }

    /**
     * Called when the finger lifts; in create mode a pattern string shorter than four characters
     * is rejected and cleared at once without changing state, otherwise it is saved to pattern and
     * passed to advanceLockState.
     */
    @Override
    public void onComplete(List<PatternLockView.Dot> list) {
        String patternText = PatternLockUtils.patternToString(patternLockView, list);
        Log.w(PatternLockActivity.class.getName(),
                "Pattern complete");

        if (lockType == PasswordMode.CREATE_PASSWORD && patternText.length() < 4) {
            if (lockType == PasswordMode.CREATE_PASSWORD) {
                titleText.setText(getString(R.string.connect4dots));
            }
            patternLockView.clearAnimation();
            patternLockView.clearPattern();
            return;
        }
        pattern = patternText;
        advanceLockState();
    }

    /**
     * Returns a bitmap of the view's drawing cache, or null when the view has no size yet or the
     * capture throws.
     */
    public final Bitmap captureViewBitmap(View view) {
        try {
            int width = view.getWidth();
            int height = view.getHeight();

            if (width > 0 && height > 0) {
                view.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                view.setDrawingCacheEnabled(false);
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onProgress(List<PatternLockView.Dot> list) {
        Log.w(PatternLockActivity.class.getName(),
                "Pattern progress");
    }

    /**
     * Binds the fingerprint icon and text, and on API 23 and above builds a FingerprintHelper that
     * reports back to this activity and starts listening; older devices just hide both views.
     */
    public void setupFingerprint() {
        try {
            fingerprintIcon = findViewById(R.id.pin_code_fingerprint_imageview);
            fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
            fingerprintText = findViewById(R.id.pin_code_fingerprint_textview);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Once this manager is set, toggleFingerprintListening stops being a no-op.
                this.fingerprintManager = (FingerprintManager)
                        getSystemService(Context.FINGERPRINT_SERVICE);
                this.fingerprintHandler = new FingerprintHelper.Builder(fingerprintManager).build(fingerprintIcon, fingerprintText, this);
                toggleFingerprintListening(View.VISIBLE);
            } else {
                fingerprintIcon.setVisibility(View.GONE);
                fingerprintText.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up a 3 by 3 grid with sizes from dimension resources; the 250 ms dot animation duration
     * set here is also the delay used by clearPatternWithDelay.
     */
    public final void configurePatternView() {
        patternLockView.setDotCount(3);
        patternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_size));
        patternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_selected_size));
        patternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_path_width));
        patternLockView.setAspectRatioEnabled(true);
        patternLockView.setAspectRatio(2);
        patternLockView.setViewMode(0);
        patternLockView.setDotAnimationDuration(250);
        patternLockView.setPathEndAnimationDuration(200);
        patternLockView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.white));
        patternLockView.setInStealthMode(false);
        patternLockView.setTactileFeedbackEnabled(true);
        patternLockView.setInputEnabled(true);
        // Registers this activity so onStarted, onProgress, onComplete and onCleared receive the
        // drawing events.
        patternLockView.addPatternLockListener(this);
    }

    @Override
    public void onFingerprintError() {
    }

    @Override
    public void onCleared() {
        Log.w(PatternLockActivity.class.getName(), "Pattern has been cleared");
    }

    @Override
    public void onStarted() {
        Log.w(PatternLockActivity.class.getName(), "Pattern drawing started");
    }

    /**
     * A recognised fingerprint unlocks the same way as a correct pattern.
     */
    @Override
    public void onFingerprintSucceeded() {
        finishWithSuccess();
    }

    /**
     * Core state machine that acts on the pattern just drawn according to the current step.
     */
    public void advanceLockState() {
        switch (lockType) {
            case UNLOCK:
                // Compares with the stored "pin" value; with no stored pattern the stored default
                // is empty and nothing matches, though onCreate has already switched to create
                // mode in that case.
                if (isPinCorrect()) {
                    failedAttempts = 0;
                    handleCorrectPattern();
                } else {
                    failedAttempts++;
                    keyboardLayout.startAnimation(shakeAnimation);
                    clearPatternWithDelay(false);
                    // Example: the third wrong pattern in a row brings the count to 3, so it is
                    // reset to 0 and the forgot-pattern dialog is shown; the next dialog needs
                    // three more failures.
                    if (failedAttempts >= 3) {
                        failedAttempts = 0;
                        showForgotPatternDialog();
                    }
                }
                break;
            case CREATE_PASSWORD:
                // The first drawing is kept for comparison, and the screen moves to the confirm
                // step with a refreshed title.
                confirmPattern = pattern;
                lockType = PasswordMode.CONFIRM_PASSWORD;
                // lockType is CONFIRM_PASSWORD here, so this passes GONE and fingerprint listening
                // is turned off during setup.
                toggleFingerprintListening(lockType != PasswordMode.UNLOCK ? View.GONE : View.VISIBLE);
                clearPatternWithDelay(true);
                break;
            case CONFIRM_PASSWORD:
                // Only an exact string match with the first drawing saves the pattern.
                if (confirmPattern.equals(pattern)) {
                    savePin();
                    clearPatternWithDelay(false);
                    AppUtils.showToast(this, getString(originalLockType == PasswordMode.CHANGE_PASSWORD ? R.string.pattern_changed : R.string.pattern_set));
                    // Switching the passcode flag off makes the pattern, not a passcode, the
                    // active lock method.
                    AppPrefs.setUsePasscode(false);
                    // Runs before the delayed clear posted just above has fired, so the capture
                    // still shows the drawn pattern.
                    uploadPatternScreenshot();
                    finishWithSuccess();
                } else {
                    // On mismatch the step stays CONFIRM_PASSWORD with the same first drawing;
                    // only the back button returns to CREATE_PASSWORD.
                    keyboardLayout.startAnimation(shakeAnimation);
                    clearPatternWithDelay(false);
                }
                break;
        }
    }

    /**
     * Captures keyboardLayout as a bitmap and stores it through AppPrefs.setImage as Base64 PNG;
     * nothing is stored when the view has no size yet.
     */
    public final void uploadPatternScreenshot() {
        //call this method on setup complete
        Bitmap bitmap = captureViewBitmap(keyboardLayout);
        if (bitmap == null)
            return;

        try {
            AppPrefs.setImage(encodeBitmap(bitmap));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public final void savePin() {
        // The pattern string is stored under the "pin" key, the same key isPinCorrect and
        // hasPinSet read; apply writes it asynchronously.
        UILApplication.getInstance().getLockPreferences().edit().putString("pin", pattern).apply();
    }

    public final boolean isPinCorrect() {
        return UILApplication.getInstance().getLockPreferences().getString("pin", "").equals(pattern);
    }

    /**
     * An empty or missing "pin" value counts as no pattern set.
     */
    public final boolean hasPinSet() {
        return !UILApplication.getInstance().getLockPreferences().getString("pin", "").isEmpty();
    }

    /**
     * Back on the lock screen sends the user to the launcher instead of revealing the locked app.
     */
    @Override
    public void onBackPressed() {
        if (isLockScreen) {
            goToHome();
            return;
        }
        // Clear-storage requests report success to the caller on back.
        if (clearStorage) {
            toggleFingerprintListening(View.GONE);
            setResult(RESULT_OK, new Intent());
            finish();
            return;
        }
        // Back during confirmation drops to the create step so the first pattern can be redrawn;
        // the fingerprint check here turns listening off.
        if (lockType == PasswordMode.CONFIRM_PASSWORD) {
            lockType = PasswordMode.CREATE_PASSWORD;
            toggleFingerprintListening(lockType == PasswordMode.UNLOCK ? View.VISIBLE : View.GONE);
            clearPatternWithDelay(true);
        } else {
            // Leaving a change or a settings flow records the current time before returning; any
            // other case goes to the launcher.
            if (originalLockType == PasswordMode.CHANGE_PASSWORD) {
                toggleFingerprintListening(View.GONE);
                AppPrefs.setCurrentMilli(System.currentTimeMillis());
                super.onBackPressed();
            } else {
                boolean isFromSettings = this.fromSettings;
                toggleFingerprintListening(View.GONE);
                if (isFromSettings) {
                    AppPrefs.setCurrentMilli(System.currentTimeMillis());
                    super.onBackPressed();
                } else {
                    goToHome();
                }
            }
        }
    }

    /**
     * Starts the home launcher with ACTION_MAIN and CATEGORY_HOME and then finishes this activity.
     */
    public final void goToHome() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
        AppUtils.writeLogAndPrint("move task to back finishing activity");
        finish();
    }

    /**
     * Reads the launch extras, decides whether this is a lock screen and which step to start in,
     * binds views, and then sets up ads and, only in unlock mode with fingerprint enabled,
     * fingerprint listening.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppUtils.applySavedLanguage(this);
            AppPrefs.setLastAccessPackage(getPackageName());
            isLockScreen = getIntent() != null && getIntent().hasExtra("isLock") && getIntent().getBooleanExtra("isLock", false);
            // A lock screen is shown only while the app-wide lockShown flag is set; otherwise it
            // reports a close with isUnlock false and finishes before any receiver is registered,
            // which is why onDestroy checks for null.
            if (isLockScreen && !UILApplication.getInstance().lockShown) {
                AppUtils.writeLog("on create finishing lock visible false ");
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_CLOSED").putExtra("isUnlock", false));
                finish();
                return;
            }
            // The flag is consumed here, so each lockShown request yields at most one lock screen.
            if (isLockScreen)
                UILApplication.getInstance().lockShown = false;
            screenOpenReceiver = new ScreenOpenReceiver();
            // Registered before the layout is set; any SCREEN_OPEN broadcast without isActivity
            // true finishes this screen.
            LocalBroadcastManager.getInstance(this).registerReceiver(screenOpenReceiver, new IntentFilter("com.dalsafen.applocker.action.ACTION_ACTIVITY_SCREEN_OPEN"));
            setContentView(R.layout.pattern_lock_activity);

            lockType = (PasswordMode) getIntent().getSerializableExtra("lock_type");
            fromSettings = getIntent().hasExtra("isFromSettings")
                    ? getIntent().getBooleanExtra("isFromSettings", false) : false;
            clearStorage = getIntent().getBooleanExtra("isClearStorage", false);

            if (lockType == null) {
                lockType = PasswordMode.UNLOCK;
            }

            originalLockType = lockType;
            // Example: lock_type CHANGE_PASSWORD gives originalLockType CHANGE_PASSWORD and
            // lockType UNLOCK, so the old pattern must be drawn first.
            lockType = (lockType == PasswordMode.CHANGE_PASSWORD) ? PasswordMode.UNLOCK : lockType;

            shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
            fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

            keyboardLayout = findViewById(R.id.keyboardLayout);
            titleText = findViewById(R.id.titleText);
            patternLockView = findViewById(R.id.patter_lock_view);
            threeDotIcon = findViewById(R.id.three_dot_icon);
            fingerprintText = findViewById(R.id.pin_code_fingerprint_textview);
            if (isLockScreen) {
                // Announces this lock screen with isActivity true, which ScreenOpenReceiver
                // instances ignore.
                LocalBroadcastManager.getInstance(PatternLockActivity.this).sendBroadcast(new Intent("com.dalsafen.applocker.action.ACTION_ACTIVITY_SCREEN_OPEN").putExtra("isActivity", true));

                // Shows the icon of the package named in the "pkg" extra; an unknown package name
                // leaves the layout's logo.
                try {
                    ((ImageView) findViewById(R.id.logoImage)).setImageDrawable(getPackageManager().getApplicationIcon(getIntent().getStringExtra("pkg")));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            threeDotIcon.setVisibility(isLockScreen ? View.GONE : View.VISIBLE);
            configurePatternView();

            // With no stored pattern, or when opened from settings, both step fields are forced to
            // create mode whatever was requested.
            if ((!hasPinSet() || fromSettings)) {
                lockType = PasswordMode.CREATE_PASSWORD;
                originalLockType = PasswordMode.CREATE_PASSWORD;
            }

            // The option to switch to a passcode is shown only during first-time creation outside
            // settings.
            if (!fromSettings && originalLockType == PasswordMode.CREATE_PASSWORD) {
                findViewById(R.id.switchLayout).setVisibility(View.VISIBLE);
            }

            // Opens the passcode screen in create mode, excluded from recents, and closes this
            // one.
            View passcodeSwitch = findViewById(R.id.try_pattern);
            passcodeSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startActivity(
                            new Intent(PatternLockActivity.this, PasscodeLockActivity.class)
                                    .putExtra("isClearStorage", false)
                                    .putExtra("lock_type", PasswordMode.CREATE_PASSWORD)
                                    .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    );
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
            });
            updateTitle();

            RxPatternLockView.patternComplete(this.patternLockView).subscribe(new Consumer<PatternLockCompleteEvent>() {
                @Override
                public void accept(PatternLockCompleteEvent pinLockEvent) {
                    String msg = "Complete: " + pinLockEvent.getPattern().toString();
                }
            });

            threeDotIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showForgotPopupMenu();
                }
            });
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            loadAdBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Uses lockType after the create override, so a fresh setup never starts fingerprint
            // listening; a change request still starts in UNLOCK and can use it.
            if (lockType == PasswordMode.UNLOCK && AppPrefs.isFingerprintAuth()) {
                setupFingerprint();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a banner only when Play services are available; the holder stays hidden until an ad
     * loads and is hidden again when the ad closes.
     */
    public final void loadAdBanner() {
        if (!AppUtils.checkPlayServices(this)) return;
        AdRequest adRequest = new AdRequest.Builder().build();
        RelativeLayout adHolder = findViewById(R.id.ad_holder);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_unit_id));
        adHolder.addView(adView);
        adView.setAdSize(AppUtils.getAdSize(this));
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                // The failure toast appears only in debug builds.
                if (Constants.debugMode)
                    Toast.makeText(PatternLockActivity.this, "onAdFailedToLoad " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdLoaded() {
                adHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
                adHolder.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Finishes whenever the activity stops being visible, so going to another app discards the
     * lock or setup state and a later visit starts a new instance.
     */
    @Override
    public void onStop() {
        super.onStop();
        toggleFingerprintListening(View.GONE);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (screenOpenReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(screenOpenReceiver);
    }

    /**
     * Starts fingerprint listening only for VISIBLE when the "fingure_auth" preference (default
     * true) is on, the hardware is present and the helper reports availability; any other case
     * stops listening and hides the icon and text.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void toggleFingerprintListening(int visibility) {
        // Null on devices below API 23 or when setupFingerprint was never called, so callers may
        // use this freely.
        if (fingerprintManager == null) {
            return;
        }

        try {
            if (visibility == View.VISIBLE && UILApplication.getInstance().getLockPreferences().getBoolean("fingure_auth", true) && visibility == View.VISIBLE
                    && fingerprintManager.isHardwareDetected() && fingerprintHandler.isAvailable()) {
                fingerprintHandler.startListening();
            } else {
                fingerprintHandler.stopListening();
                fingerprintIcon.setVisibility(View.GONE);
                fingerprintText.setVisibility(View.GONE);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            fingerprintIcon.setVisibility(View.GONE);
            fingerprintText.setVisibility(View.GONE);
        }
    }

    /**
     * In change mode the correct old pattern is not saved; it moves the screen to creating the new
     * pattern and stops fingerprint listening. In other modes the matching pattern is written back
     * and the screen finishes.
     */
    public final void handleCorrectPattern() {
        if (originalLockType == PasswordMode.CHANGE_PASSWORD) {
            lockType = PasswordMode.CREATE_PASSWORD;
            toggleFingerprintListening(View.GONE);
            clearPatternWithDelay(true);
        } else {
            savePin();
            clearPatternWithDelay(false);
            finishWithSuccess();
        }
    }

    /**
     * Sets the heading for the current step and fades it in; the forgot-pattern menu icon appears
     * only in UNLOCK and not on the lock screen.
     */
    public final void updateTitle() {
        switch (lockType) {
            case UNLOCK:
                threeDotIcon.setVisibility(isLockScreen ? View.GONE : View.VISIBLE);
                titleText.setText(getString(R.string.draw_pattern));
                break;
            case CREATE_PASSWORD:
                threeDotIcon.setVisibility(View.GONE);
                titleText.setText(getString(R.string.create_pattern));
                break;
            case CONFIRM_PASSWORD:
                threeDotIcon.setVisibility(View.GONE);
                titleText.setText(getString(R.string.confirm_pattern));
                break;
        }
        titleText.startAnimation(fadeInAnimation);
    }

    /**
     * Closes this screen when another part of the app reports an opened screen, and clears
     * lockShown so no second lock screen appears.
     */
    public class ScreenOpenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsafen.applocker.action.ACTION_ACTIVITY_SCREEN_OPEN")) {
                if (!intent.getBooleanExtra("isActivity", false)) {
                    UILApplication.getInstance().lockShown = false;
                    finish();
                }
            }
        }
    }

    /**
     * Shows the biometric prompt, building it and its callback once and reusing them on later
     * calls; the main executor keeps callbacks on the UI thread.
     */
    public final void authenticateWithBiometric() {
        try {
            // When authenticating is true the availability check shows no dialog.
            if (!canUseBiometric(authenticating)) return;
            if (biometricPrompt == null) {

                executor = ContextCompat.getMainExecutor(this);
                biometricPrompt = new BiometricPrompt(PatternLockActivity.this,
                        executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                  @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        AppUtils.writeLogAndPrint("onAuthenticationError cancel error code " + errorCode);
                        // Only a permanent lockout keeps the error text on screen; while
                        // recovering it also shows a dialog, and every other error (such as a
                        // cancel) just hides the text.
                        if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                            fingerprintText.setText(errString);
                            fingerprintText.setVisibility(View.VISIBLE);
                            if (!authenticating)
                                showMessageDialog(errString.toString());
                        } else {
                            fingerprintText.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Toast.makeText(getApplicationContext(),
                                "Authentication failed",
                                Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // While recovering, success skips the old pattern and switches both step
                        // fields to create mode so a new pattern can be drawn.
                        if (authenticating) {
                            finishWithSuccess();
                        } else {
                            lockType = PasswordMode.CREATE_PASSWORD;
                            originalLockType = PasswordMode.CREATE_PASSWORD;
                            fingerprintText.setVisibility(View.GONE);
                            clearPatternWithDelay(true);
                            showAlertWithOptions(getString(R.string.auth_success), getString(R.string.can_create_pattern), false);
                        }
                    }
                });

                BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
                builder.setTitle(getString(R.string.fingerprint_auth));
                if (authenticating) {
                    builder.setSubtitle(getString(R.string.auth_recover_pass));
                } else {
                    builder.setSubtitle(getString(R.string.auth_recover_pass));
                }
                builder.setNegativeButtonText(getString(R.string.cancel));
                promptInfo = builder.build();

            }
            biometricPrompt.authenticate(promptInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps the BiometricManager status to a boolean; noDialog suppresses the alerts, and any
     * unlisted status or an exception yields false.
     */
    public final boolean canUseBiometric(boolean noDialog) {
        try {
            int status = BiometricManager.from(this).canAuthenticate();
            if (status == BiometricManager.BIOMETRIC_SUCCESS) {
                AppUtils.writeLog("App can authenticate using biometrics.");
                return true;
            } else if (status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
                AppUtils.writeLog("Biometric features are currently unavailable.");
                if (!noDialog) {
                    showAlertWithOptions("", getString(R.string.fingerprint_error_hw_not_available), false);
                }
                return false;
            } else if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                if (!noDialog) {
                    showAlertWithOptions("", getString(R.string.fingerprint_error_no_fingerprints), false);
                }
                return false;
            } else if (status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                AppUtils.writeLog("No biometric features available on this device.");
                if (!noDialog) {
                    showAlertWithOptions("", getString(R.string.fingerprint_error_hw_not_available), false);
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows a non-cancelable message with a single OK button, using the Material light alert theme
     * on API 21 and above.
     */
    public final void showMessageDialog(String message) {
        try {
            AlertDialog.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * On the lock screen it shows the too-many-attempts dialog that sends the user home.
     * Elsewhere, with no recovery email, it shows either a plain notice or an offer of fingerprint
     * recovery depending on biometric availability; the email dialog is reached when a recovery
     * email is stored.
     */
    public void showForgotPatternDialog() {
        if (isLockScreen) {
            showTooManyAttemptsDialog(PatternLockActivity.this, getString(R.string.toomanyattempts));
        } else {
            if (TextUtils.isEmpty(AppPrefs.getRecoveryEmail()) && !canUseBiometric(true)) {

                showAlertWithOptions(getString(R.string.forgot_pattern_title), getString(R.string.forgot_msg), false);
            } else if (TextUtils.isEmpty(AppPrefs.getRecoveryEmail()) && canUseBiometric(false)) {
                showAlertWithOptions(getString(R.string.forgot_pattern_title), getString(R.string.auth_with_fingerprint), true);

            } else {
                Resources res = getResources();

                ConfirmDialog.Builder dialogBuilder = new ConfirmDialog.Builder(PatternLockActivity.this, res.getString(R.string.forgot_pattern_title), res.getString(R.string.activity_dialog_accept));
                dialogBuilder.setMessage(res.getString(R.string.activity_dialog_content_pattern));
                dialogBuilder.setNegativeButton(res.getString(R.string.activity_dialog_decline));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTypeface(Typeface.SANS_SERIF);
                dialogBuilder.setTitleColor(res.getColor(R.color.light_blue_500));
                dialogBuilder.setButtonColor(res.getColor(R.color.light_blue_500));
                dialogBuilder.setCanceledOnTouchOutside(false);
                dialogBuilder.setTitleGravity(DialogOptions.Gravity.CENTER);
                dialogBuilder.setMessageGravity(DialogOptions.Gravity.CENTER);
                dialogBuilder.setShowDivider(false);

                ConfirmDialog dialog = dialogBuilder.build();
                dialog.setCanceledOnTouchOutside(false);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.setListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onAccept() {
                        // Accepting hands off to AppUtils.sendEmail; declining only closes the
                        // dialog.
                        AppUtils.sendEmail(PatternLockActivity.this);
                    }

                    @Override
                    public void onDecline() {

                    }
                });

                dialog.show();
            }


        }
    }

    /**
     * Offers to set a recovery email after a successful setup or unlock; the early return keeps a
     * second dialog from stacking on a showing one.
     */
    public final void showRecoveryEmailDialog() {
        if (recoveryDialog != null && recoveryDialog.isShowing()) {
            return;
        }

        Resources res = getResources();

        ConfirmDialog.Builder dialogBuilder = new ConfirmDialog.Builder(PatternLockActivity.this, res.getString(R.string.passocoderecoveryemail),
                res.getString(R.string.setup));
        dialogBuilder.setMessage(res.getString(R.string.recoveryemailmsg));
        dialogBuilder.setNegativeButton(res.getString(R.string.skip));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTypeface(Typeface.SANS_SERIF);
        dialogBuilder.setTitleColor(res.getColor(R.color.light_blue_500));
        dialogBuilder.setButtonColor(res.getColor(R.color.light_blue_500));
        dialogBuilder.setCanceledOnTouchOutside(false);
        dialogBuilder.setTitleGravity(DialogOptions.Gravity.CENTER);
        dialogBuilder.setMessageGravity(DialogOptions.Gravity.CENTER);
        dialogBuilder.setShowDivider(false);

        recoveryDialog = dialogBuilder.build();
        recoveryDialog.setCancelable(false);
        recoveryDialog.setCanceledOnTouchOutside(false);
        recoveryDialog.setCanceledOnTouchOutside(false);
        recoveryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        recoveryDialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onAccept() {
                // Both buttons mark the prompt as skipped, so finishWithSuccess will not show it
                // again.
                AppPrefs.setRecoveryEmailSkipped(true);
                startActivity(new Intent(PatternLockActivity.this, PasswordActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                AppPrefs.setCurrentMilli(System.currentTimeMillis());
                finish();
            }

            @Override
            public void onDecline() {
                AppPrefs.setRecoveryEmailSkipped(true);
                // Sets the lock time one second ahead and opens the home screen 150 ms after the
                // dialog is dismissed.
                AppPrefs.setLockTime(System.currentTimeMillis() + 1000);
                recoveryDialog.dismiss();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(PatternLockActivity.this, HomeActivity.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        AppPrefs.setCurrentMilli(System.currentTimeMillis());
                        finish();
                    }
                }, 150);
            }
        });

        recoveryDialog.show();
    }


    /**
     * Anchors a popup to the three-dot icon, retitles its first item, and any item click opens the
     * forgot-pattern flow.
     */
    public final void showForgotPopupMenu() {
        PopupMenu popup = new PopupMenu(this, threeDotIcon);
        popup.getMenuInflater().inflate(R.menu.forgot_pass_menu, popup.getMenu());
        popup.getMenu().getItem(0).setTitle(getString(R.string.forgot_pattern));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showForgotPatternDialog();
                return true;
            }
        });
        popup.show();
    }

    /**
     * With authenticateRecovery true the alert is cancelable with Yes and Cancel, and Yes starts
     * the biometric prompt in recovery mode; with false it is a non-cancelable OK notice.
     */
    public final void showAlertWithOptions(String title, String message, boolean authenticateRecovery) {
        try {
            AlertDialog.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(authenticateRecovery);
            builder.setPositiveButton(authenticateRecovery ? getString(R.string.yes) : getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (authenticateRecovery) {
                        // Clearing authenticating before the prompt makes success switch to
                        // creating a new pattern instead of unlocking.
                        authenticating = false;
                        authenticateWithBiometric();
                    }
                }
            });
            if (authenticateRecovery) {
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Uses the overlay window type from AppUtils for the dialog; OK dismisses it and launches the
     * home screen, with FLAG_ACTIVITY_NEW_TASK so it works from whatever Context is passed.
     */
    public void showTooManyAttemptsDialog(Context context, String message) {
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        final AlertDialog alert = builder.create();
        alert.getWindow().setType(AppUtils.getOverlayWindowType());
        alert.show();
    }

    /**
     * Outside the lock screen, when no recovery email is stored and the prompt was never skipped,
     * the recovery dialog is shown instead and its buttons do the navigation. Otherwise it stops
     * fingerprint listening and records the current time; on the lock screen it also clears
     * lockShown and broadcasts the close with isUnlock true before finishing.
     */
    public final void finishWithSuccess() {
        if (!isLockScreen && !AppPrefs.isRecoveryEmailSkipped() && AppPrefs.getRecoveryEmail().isEmpty()) {
            showRecoveryEmailDialog();
        } else {
            toggleFingerprintListening(View.GONE);
            AppPrefs.setCurrentMilli(System.currentTimeMillis());
            if (isLockScreen) {
                UILApplication.getInstance().lockShown = false;
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_CLOSED").putExtra("isUnlock", true));
            }
            AppUtils.writeLogAndPrint("success() of pattern finishing activity");
            finish();
        }
    }
}

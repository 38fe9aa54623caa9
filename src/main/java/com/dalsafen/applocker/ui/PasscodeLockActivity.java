/*
 * Shows a four-digit PIN screen that either checks the stored passcode or leads the user through
 * creating, confirming or changing one. The intent extras choose the flow in onCreate. Keypad taps
 * build up enteredPasscode, and at four digits handlePasscodeComplete moves between UNLOCK,
 * CREATE_PASSWORD and CONFIRM_PASSWORD, with scheduleInputResetDelayed clearing the input between
 * steps. In lock mode the screen reports its outcome through local broadcasts and uses the shared
 * UILApplication lockShown flag to decide whether it may appear at all. Fingerprint unlock,
 * biometric recovery, a recovery-email prompt and an ad banner all hang off the same state, and
 * the activity finishes whenever it stops.
 */
package com.dalsafen.applocker.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.Constants;
import app.util.PasswordMode;

import lib.dialog.alert.confirm.ConfirmDialog;
import lib.dialog.alert.confirm.DialogOptions;
import app.pincode.interfaces.KeyboardButtonClickedListener;
import app.pincode.keyboard.KeyboardButton;
import app.pincode.managers.FingerprintHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.lib.views.KeyboardView;
import com.lib.views.PinCodeRoundView;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;

import java.util.concurrent.Executor;

/**
 * Receives keypad taps through KeyboardButtonClickedListener and fingerprint results through
 * FingerprintHelper.Callback, and both feed into unlockAndFinish.
 */
public class PasscodeLockActivity extends AppCompatActivity implements KeyboardButtonClickedListener, FingerprintHelper.Callback {
    /**
     * Current step of the entry flow. handlePasscodeComplete switches on it, and updateTitle picks
     * the heading from it.
     */
    private PasswordMode lockType = PasswordMode.UNLOCK;
    /**
     * The flow as requested, or as forced to CREATE_PASSWORD in onCreate. Unlike lockType, it
     * stays CHANGE_PASSWORD while the old passcode is checked, which is how resetForPasswordChange
     * and the confirmation toast know a change is under way.
     */
    private PasswordMode initialLockType;
    /**
     * Digits typed so far, at most four. Only updatePasscodeDots writes it, so the dot view stays
     * in step with it.
     */
    private String enteredPasscode = "";
    /**
     * Entry from the CREATE_PASSWORD step, compared with the CONFIRM_PASSWORD entry.
     */
    private String firstPasscode = "";
    private TextView titleText;
    private PinCodeRoundView pinCodeRoundView;
    private KeyboardView keyboardView;
    private Animation shakeAnimation;
    private ImageView threeDotIcon;
    /**
     * Wrong UNLOCK entries since the last success or recovery dialog. It goes back to zero on the
     * third miss.
     */
    private int failedAttempts = 0;
    /**
     * Set while a four-digit entry is being handled, so that extra taps cannot run
     * handlePasscodeComplete twice. It is cleared after the reset delay plus the shake duration,
     * or by the next tap that edits fewer than four digits.
     */
    private boolean isProcessing = false;
    private AdView adView;
    private boolean isFromSettings;
    private ConfirmDialog recoveryDialog;
    private LinearLayout keyboardLayout;
    /**
     * Taken from the isClearStorage extra. When true, back returns RESULT_OK instead of following
     * the usual back rules.
     */
    private boolean clearStorage;
    /**
     * True only when started with isLock set to true. The screen then shows the icon of the pkg
     * package and hides the menu icon, and both back and lockout send the user to the home screen.
     */
    private boolean isLockMode;
    /**
     * Assigned only after onCreate passes its early-finish check, hence the null test in
     * onDestroy.
     */
    private ScreenOpenReceiver screenOpenReceiver;


    private Executor executor;
    /**
     * Built on the first showBiometricPrompt call and reused after that, together with executor
     * and promptInfo.
     */
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Starts fingerprint listening only for a VISIBLE request when the fingure_auth lock
     * preference (default true), the hardware and the helper all allow it. Any other case stops
     * listening and hides the fingerprint views. It returns at once while fingerprintManager is
     * null, which includes whenever initFingerprint has not run, so every step can call it freely.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void updateFingerprintState(int visibility) {
        if (fingerprintManager == null) {
            return;
        }
        try {
            if (visibility == View.VISIBLE && UILApplication.getInstance().getLockPreferences().getBoolean("fingure_auth", true)) {
                if (visibility == View.VISIBLE && fingerprintManager.isHardwareDetected() && fingerprintHelper.isAvailable()) {
                    fingerprintHelper.startListening();
                    return;
                }
            }
            // Reached for GONE requests or when any of the conditions above fails.
            fingerprintHelper.stopListening();
            fingerprintImage.setVisibility(View.GONE);
            fingerprintText.setVisibility(View.GONE);
        } catch (SecurityException e) {
            e.printStackTrace();
            fingerprintImage.setVisibility(View.GONE);
            fingerprintText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applySavedLanguage(this);
        AppPrefs.setLastAccessPackage(getPackageName());
        // Lock mode needs the extra to be present and true. A missing intent or extra means an
        // ordinary in-app screen.
        isLockMode = (getIntent() != null && getIntent().hasExtra("isLock"))
                && getIntent().getBooleanExtra("isLock", false);

        // A lock screen may only appear while the application's lockShown flag is set. Otherwise
        // it broadcasts ACTION_LOCK_SCREEN_CLOSED with isUnlock false and finishes before any view
        // or receiver is set up.
        if (isLockMode && !UILApplication.getInstance().lockShown) {
            AppUtils.writeLog("on create finishing lock visible false ");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_CLOSED").putExtra("isUnlock", false));
            this.finish();
            return;
        }
        // Clearing the flag consumes it, so a second launch for the same lock takes the
        // early-finish path above.
        if (isLockMode)
            UILApplication.getInstance().lockShown = false;
        screenOpenReceiver = new ScreenOpenReceiver();
        // Registered before this instance sends its own ACTION_ACTIVITY_SCREEN_OPEN below. That is
        // why that broadcast carries isActivity true: ScreenOpenReceiver ignores it and closes
        // only on broadcasts without the flag.
        LocalBroadcastManager.getInstance(this).registerReceiver(screenOpenReceiver, new IntentFilter("com.dalsafen.applocker.action.ACTION_ACTIVITY_SCREEN_OPEN"));
        this.setContentView(R.layout.passcode_lock_activity);
        this.lockType = (PasswordMode) getIntent().getSerializableExtra("lock_type");
        this.isFromSettings = getIntent().hasExtra("isFromSettings") && this.getIntent().getBooleanExtra("isFromSettings", false);
        clearStorage = getIntent().getBooleanExtra("isClearStorage", false);
        if (this.lockType == null) {
            this.lockType = PasswordMode.UNLOCK;
        }
        initialLockType = this.lockType;
        // A change first checks the current passcode, so the screen starts in UNLOCK while
        // initialLockType keeps CHANGE_PASSWORD. For example: CHANGE_PASSWORD → UNLOCK → (correct
        // entry) CREATE_PASSWORD → CONFIRM_PASSWORD → saved.
        this.lockType = (initialLockType == PasswordMode.CHANGE_PASSWORD ? PasswordMode.UNLOCK : this.lockType);
        this.shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        this.keyboardLayout = findViewById(R.id.keyboardLayout);
        this.titleText = findViewById(R.id.titleText);
        this.keyboardView = findViewById(R.id.pin_code_keyboard_view);
        this.threeDotIcon = findViewById(R.id.three_dot_icon);
        fingerprintText = findViewById(R.id.pin_code_fingerprint_textview);
        if (isLockMode) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalsafen.applocker.action.ACTION_ACTIVITY_SCREEN_OPEN").putExtra("isActivity", true));
            try {
                ImageView logoImage = findViewById(R.id.logoImage);
                // Shows the icon of the package named by the pkg extra. An unknown name only logs
                // the exception and leaves the layout's image.
                logoImage.setImageDrawable(getPackageManager().getApplicationIcon(getIntent().getStringExtra("pkg")));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        this.threeDotIcon.setVisibility(isLockMode ? View.GONE : View.VISIBLE);
        this.keyboardView.setKeyboardButtonClickedListener(this);
        this.pinCodeRoundView = findViewById(R.id.pin_code_round_view);
        // Four dots, matching the fixed length of 4 checked in onKeyboardClick.
        this.pinCodeRoundView.setPinLength(4);
        // With no stored passcode, or when opened from settings, creation starts directly,
        // whatever mode was requested, CHANGE_PASSWORD included.
        if (!hasPasscodeSet() || isFromSettings) {
            this.initialLockType = lockType = PasswordMode.CREATE_PASSWORD;
        }

        // The switch to pattern creation is offered only for a fresh setup outside settings.
        if (!isFromSettings && initialLockType == PasswordMode.CREATE_PASSWORD)
            findViewById(R.id.switchLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.try_pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens pattern creation in place of this screen, and the finish() call below
                // keeps this screen off the back stack.
                startActivity(new Intent(PasscodeLockActivity.this, PatternLockActivity.class)
                        .putExtra("isClearStorage", false)
                        .putExtra("lock_type", PasswordMode.CREATE_PASSWORD)
                        .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
        this.updateTitle();
        this.threeDotIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotMenu();
            }
        });

        // A failure while setting up the ad is only logged and never stops the screen from
        // opening.
        try {
            loadAdBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fingerprint is set up only for an unlock with the preference on. For the other steps
        // fingerprintManager stays null, so updateFingerprintState does nothing.
        if (lockType == PasswordMode.UNLOCK && AppPrefs.isFingerprintAuth())
            initFingerprint();
    }

    ImageView fingerprintImage;
    TextView fingerprintText;

    /**
     * Binds the fingerprint views. On API 23 and later it builds a FingerprintHelper with this
     * activity as the callback and starts listening; on older devices it hides the views. Any
     * exception is only logged.
     */
    public void initFingerprint() {
        try {
            fingerprintImage = findViewById(R.id.pin_code_fingerprint_imageview);
            fingerprintImage.setImageResource(R.drawable.ic_fingerprint_white);
            fingerprintText = findViewById(R.id.pin_code_fingerprint_textview);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                fingerprintHelper = (new FingerprintHelper.Builder(fingerprintManager)).build(fingerprintImage, fingerprintText, this);
                updateFingerprintState(View.VISIBLE);
            } else {
                fingerprintImage.setVisibility(View.GONE);
                fingerprintText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    FingerprintManager fingerprintManager;
    FingerprintHelper fingerprintHelper;

    /**
     * Returns true only when BiometricManager reports BIOMETRIC_SUCCESS. For no enrolled
     * fingerprints, or no or unavailable hardware, it also shows an explaining alert, but only
     * when fingerprintEnabled is false. Any other status returns false without a message.
     */
    private boolean checkFingerprintAvailable(boolean fingerprintEnabled) {
        BiometricManager biometricManager = BiometricManager.from(this);
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                if (!fingerprintEnabled) {
                    showAlertDialog("", getString(R.string.fingerprint_error_no_fingerprints), false);
                }
                return false;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                if (!fingerprintEnabled) {
                    showAlertDialog("", getString(R.string.fingerprint_error_hw_not_available), false);
                }
                return false;
            case BiometricManager.BIOMETRIC_SUCCESS:
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                if (!fingerprintEnabled) {
                    showAlertDialog("", getString(R.string.fingerprint_error_hw_not_available), false);
                }
                return false;
            default:
                return false;
        }
        return true;
    }

    /**
     * Reads the Passcode key from the lock preferences. An absent or empty value counts as no
     * passcode and makes onCreate start creation.
     */
    private boolean hasPasscodeSet() {
        return !UILApplication.getInstance().getLockPreferences().getString("Passcode", "").isEmpty();
    }

    @Override
    public void onBackPressed() {
        if (isLockMode) {
            goToHome();
        } else if (clearStorage) {
            updateFingerprintState(View.GONE);
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else if ((lockType == PasswordMode.CONFIRM_PASSWORD)) {
            // Only the step changes. firstPasscode is overwritten by the next CREATE_PASSWORD
            // entry.
            lockType = PasswordMode.CREATE_PASSWORD;
            // lockType was just set to CREATE_PASSWORD, so this always hides the fingerprint
            // views.
            updateFingerprintState(lockType == PasswordMode.UNLOCK ? View.VISIBLE : View.GONE);
            scheduleInputResetDelayed(true);
        } else if (initialLockType == PasswordMode.CHANGE_PASSWORD) {
            updateFingerprintState(View.GONE);
            AppPrefs.setCurrentMilli(System.currentTimeMillis());
            super.onBackPressed();
        } else {
            boolean fromSettings = isFromSettings;
            updateFingerprintState(View.GONE);
            if (fromSettings) {
                AppPrefs.setCurrentMilli(System.currentTimeMillis());
                super.onBackPressed();
            } else {
                goToHome();
            }
        }
    }

    /**
     * Starts the home screen and finishes, so whatever was behind this screen is left in the
     * background.
     */
    private void goToHome() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
        finish();
    }

    /**
     * Skips the ad when Play Services are unavailable. The holder becomes visible only once an ad
     * loads and hides again when the ad closes. A failed load shows a toast only in debug mode.
     */
    private void loadAdBanner() {
        if (!AppUtils.checkPlayServices(this))
            return;
        AdRequest adRequest = new AdRequest.Builder().build();
        RelativeLayout adHolder = findViewById(R.id.ad_holder);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_unit_id));
        adHolder.addView(adView);
        adView.setAdSize(AppUtils.getAdSize(this));
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                adHolder.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (Constants.debugMode) {
                    Toast.makeText(PasscodeLockActivity.this, "onAdFailedToLoad " + loadAdError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAdLoaded() {
                adHolder.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onKeyboardAnimationEnd() {
    }

    @Override
    public void onKeyboardClick(KeyboardButton keyboardButton) {
        String newPasscode = "";
        if (enteredPasscode.length() < 4) {
            // Any edit below four digits turns handling back on, so a new entry works even before
            // the delayed flag reset runs.
            isProcessing = false;
            int buttonValue = keyboardButton.getButtonValue();
            if (buttonValue == KeyboardButton.BUTTON_CLEAR.getButtonValue()) {
                if (!this.enteredPasscode.isEmpty()) {
                    newPasscode = this.enteredPasscode.substring(0, this.enteredPasscode.length() - 1);
                }
            } else {
                newPasscode = this.enteredPasscode + buttonValue;
            }
            updatePasscodeDots(newPasscode);
        }
        if (this.enteredPasscode.length() == 4 && !isProcessing) {
            isProcessing = true;
            this.handlePasscodeComplete();
        }
    }

    public void handlePasscodeComplete() {
        // Handles a complete entry by the current step. Each path ends either in a delayed reset
        // or in finishing the screen.
        switch (this.lockType) {
            case UNLOCK:
                if (this.isPasscodeCorrect()) {
                    failedAttempts = 0;
                    this.resetForPasswordChange();
                } else {
                    // A wrong entry shakes the keypad and clears it. The title is kept because the
                    // step does not change.
                    failedAttempts = failedAttempts + 1;
                    keyboardLayout.startAnimation(shakeAnimation);
                    this.scheduleInputResetDelayed(false);
                    // Every third miss opens the recovery or lockout dialog and restarts the
                    // count. For example, misses 1, 2 and 3 bring the dialog, and misses 4, 5 and
                    // 6 bring it again.
                    if (failedAttempts >= 3) {
                        failedAttempts = 0;
                        showTooManyAttemptsDialog();
                    }
                }
                break;
            case CONFIRM_PASSWORD:
                // A match saves the confirmed passcode and closes the flow. The toast says changed
                // or set depending on initialLockType.
                if (this.firstPasscode.equals(this.enteredPasscode)) {
                    this.savePasscode();
                    this.scheduleInputResetDelayed(false);
                    int id = initialLockType == PasswordMode.CHANGE_PASSWORD ? R.string.passcode_changed : R.string.passcode_set;
                    AppUtils.showToast(this, getString(id));
                    AppPrefs.setUsePasscode(true);
                    this.unlockAndFinish();
                    break;
                }
                // A mismatch stays in CONFIRM_PASSWORD and keeps firstPasscode, so the user
                // retries the confirmation instead of starting over.
                keyboardLayout.startAnimation(shakeAnimation);
                this.scheduleInputResetDelayed(false);
                break;
            case CREATE_PASSWORD:
                // Keeps the first entry and moves to confirmation. The title refresh in the reset
                // then shows the confirm heading.
                firstPasscode = enteredPasscode;
                lockType = PasswordMode.CONFIRM_PASSWORD;
                updateFingerprintState(lockType == PasswordMode.UNLOCK ? View.VISIBLE : View.GONE);
                this.scheduleInputResetDelayed(true);
                break;
        }
    }

    /**
     * Called after a correct UNLOCK entry. In a change flow it moves on to creating the new
     * passcode. Otherwise it writes the entered value, which equals the stored one here, and
     * unlocks.
     */
    private void resetForPasswordChange() {
        if (initialLockType == PasswordMode.CHANGE_PASSWORD) {
            this.lockType = PasswordMode.CREATE_PASSWORD;
            updateFingerprintState(View.GONE);
            this.scheduleInputResetDelayed(true);
        } else {
            // Saved before the reset because the reset clears enteredPasscode 300 ms later.
            this.savePasscode();
            this.scheduleInputResetDelayed(false);
            this.unlockAndFinish();
        }
    }

    // Clears the entered digits shortly after input, and re-enables input once the shake animation is over
    private void scheduleInputResetDelayed(final boolean refreshTitle) {
        // Keeps the full entry visible for 300 ms before clearing it. The second delay equals the
        // shake animation's length, so handling stays blocked until the shake ends. With
        // refreshTitle, the heading follows the new lockType, which callers set before scheduling.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePasscodeDots("");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isProcessing = false;
                    }
                }, shakeAnimation.getDuration());
                if (refreshTitle) {
                    updateTitle();
                }
            }
        }, 300L);
    }

    private boolean isPasscodeCorrect() {
        // Exact string comparison with the passcode stored through AppPrefs.
        return AppPrefs.getStoredPasscode().equals(this.enteredPasscode);
    }

    private void savePasscode() {
        // Writes to the same AppPrefs value that isPasscodeCorrect reads.
        AppPrefs.setStoredPasscode(this.enteredPasscode);

    }

    private void updatePasscodeDots(String passcode) {
        // The only writer of enteredPasscode, keeping the dot count equal to its length.
        this.enteredPasscode = passcode;
        this.pinCodeRoundView.refresh(this.enteredPasscode.length());
    }

    /**
     * Picks the heading for the current step, and shows the menu icon only for an unlock outside
     * lock mode. UNLOCK keeps the default enter-passcode text. Any other mode returns without
     * touching the title.
     */
    private void updateTitle() {
        int titleRes = R.string.enter_passcode;
        switch (this.lockType) {
            case CONFIRM_PASSWORD:
                this.threeDotIcon.setVisibility(View.GONE);
                titleRes = R.string.confirm_passcode;
                break;
            case CREATE_PASSWORD:
                this.threeDotIcon.setVisibility(View.GONE);
                titleRes = R.string.create_passcode;
                break;
            case UNLOCK:
                this.threeDotIcon.setVisibility(isLockMode ? View.GONE : View.VISIBLE);
                break;
            default:
                return;
        }
        titleText.setText(this.getString(titleRes));
    }

    /**
     * Shows the androidx biometric prompt once checkFingerprintAvailable passes. A success depends
     * on fingerprintEnabled: true unlocks, while false, the value showAlertDialog sets before
     * calling here, treats it as passcode recovery. Recovery switches to CREATE_PASSWORD and tells
     * the user a new passcode can be made.
     */
    private void showBiometricPrompt() {
        if (!checkFingerprintAvailable(fingerprintEnabled)) {
            return;
        }
        if (biometricPrompt == null) {
            executor = ContextCompat.getMainExecutor(this);
            biometricPrompt = new BiometricPrompt(PasscodeLockActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    AppUtils.writeLogAndPrint("onAuthenticationError cancel error code " + errorCode);
                    // Only a permanent lockout is reported, in the fingerprint text and, during
                    // recovery, in a dialog. Other errors, such as the user cancelling, just hide
                    // the text.
                    if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                        fingerprintText.setText(errString);
                        fingerprintText.setVisibility(View.VISIBLE);
                        if (!fingerprintEnabled)
                            showMessageDialog(errString.toString());
                    } else {
                        fingerprintText.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    if (fingerprintEnabled) {
                        unlockAndFinish();
                    } else {
                        // Both fields become CREATE_PASSWORD, so the later confirmation saves the
                        // entry as a fresh setup.
                        lockType = initialLockType = PasswordMode.CREATE_PASSWORD;
                        fingerprintText.setVisibility(View.GONE);
                        scheduleInputResetDelayed(true);
                        showAlertDialog(getString(R.string.auth_success), getString(R.string.can_create_pattern), false);
                    }
                }
            });

            BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
            builder.setTitle(getString(R.string.fingerprint_auth));
            builder.setSubtitle(getString(R.string.auth_recover_pass));
            builder.setNegativeButtonText(getString(R.string.cancel));
            promptInfo = builder.build();
        }
        // authenticate runs on every call; only the prompt object and its info are cached.
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Message dialog that cannot be cancelled and has a single OK button. If it fails to show, the
     * exception is only logged.
     */
    private void showMessageDialog(String message) {
        try {
            AlertDialog.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(
                    R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the recovery route. In lock mode it only shows the lockout dialog, which sends the
     * user home. Otherwise it has three cases: no recovery email and no usable biometrics gives a
     * plain forgot-password notice; no email but usable biometrics offers fingerprint recovery;
     * with an email set, a confirm dialog's accept sends the recovery email.
     */
    void showTooManyAttemptsDialog() {
        if (isLockMode) {
            showLockoutDialog(this, getString(R.string.toomanyattempts));
            return;
        }
        // Running checkFingerprintAvailable with false here may also raise its own error alert.
        if (TextUtils.isEmpty(AppPrefs.getRecoveryEmail()) && !checkFingerprintAvailable(false)) {
            showAlertDialog(getString(R.string.forgot_password_title), getString(R.string.forgot_msg), false);
        } else if (TextUtils.isEmpty(AppPrefs.getRecoveryEmail()) && checkFingerprintAvailable(false)) {
            showAlertDialog(getString(R.string.forgot_password_title), getString(R.string.auth_with_fingerprint), true);
        } else {
            Resources resources = getResources();
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this, resources.getString(R.string.activity_dialog_title), resources.getString(R.string.activity_dialog_accept));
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
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setListener(new ConfirmDialog.Listener() {
                public void onAccept() {
                    AppUtils.sendEmail(PasscodeLockActivity.this);
                }

                public void onDecline() {
                }
            });
            dialog.show();
        }
    }

    private void showForgotMenu() {
        // Any item in the forgot menu opens the same recovery dialog as three misses.
        PopupMenu popupMenu = new PopupMenu(PasscodeLockActivity.this, this.threeDotIcon);
        popupMenu.getMenuInflater().inflate(R.menu.forgot_pass_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                PasscodeLockActivity.this.showTooManyAttemptsDialog();
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Sets what a biometric success means in showBiometricPrompt: true unlocks, false runs
     * passcode recovery. Within this class it is only ever assigned false, in showAlertDialog.
     */
    boolean fingerprintEnabled;

    /**
     * With askPermission false this is a notice that cannot be cancelled, with OK only. With it
     * true the dialog can be cancelled and offers yes and cancel, and yes starts biometric
     * recovery with fingerprintEnabled cleared.
     */
    private void showAlertDialog(String title, String message, final boolean askPermission) {
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(askPermission);
        builder.setPositiveButton(getString(askPermission ? R.string.yes : R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (askPermission) {
                            fingerprintEnabled = false;
                            showBiometricPrompt();
                        }
                    }
                });
        if (askPermission) {
            builder.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        builder.create().show();
    }

    /**
     * Asks for a recovery email when a flow ends outside lock mode. It returns if the dialog is
     * already showing. Setup opens PasswordActivity. Skip sets a lock time one second ahead,
     * closes the dialog and opens HomeActivity after 150 ms. Both paths finish this screen.
     */
    private void showRecoveryEmailDialog() {
        if (recoveryDialog != null && recoveryDialog.isShowing())
            return;

        Resources resources = getResources();
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this, resources.getString(R.string.passocoderecoveryemail), resources.getString(R.string.setup));
        builder.setMessage(resources.getString(R.string.recoveryemailmsg));
        builder.setNegativeButton(resources.getString(R.string.skip));
        builder.setCancelable(false);
        builder.setTypeface(Typeface.SANS_SERIF);
        builder.setTitleColor(resources.getColor(R.color.light_blue_500));
        builder.setButtonColor(resources.getColor(R.color.light_blue_500));
        builder.setCanceledOnTouchOutside(false);
        builder.setTitleGravity(DialogOptions.Gravity.CENTER);
        builder.setMessageGravity(DialogOptions.Gravity.CENTER);
        builder.setShowDivider(false);
        recoveryDialog = builder.build();
        recoveryDialog.setCancelable(false);
        recoveryDialog.setCanceledOnTouchOutside(false);
        recoveryDialog.setCanceledOnTouchOutside(false);
        recoveryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        recoveryDialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onAccept() {
                AppPrefs.setRecoveryEmailSkipped(true);
                startActivity(new Intent(PasscodeLockActivity.this, PasswordActivity.class));
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                AppPrefs.setCurrentMilli(System.currentTimeMillis());
                finish();
            }

            @Override
            public void onDecline() {
                AppPrefs.setRecoveryEmailSkipped(true);
                AppPrefs.setLockTime(System.currentTimeMillis() + 1000);
                recoveryDialog.dismiss();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(PasscodeLockActivity.this, HomeActivity.class));
                        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                        AppPrefs.setCurrentMilli(System.currentTimeMillis());
                        finish();
                    }
                }, 150);
            }
        });
        // The skipped flag is set before showing, so unlockAndFinish will not offer the dialog
        // again even if the screen closes without an answer.
        AppPrefs.setRecoveryEmailSkipped(true);
        recoveryDialog.show();
    }

    /**
     * The screen never survives being hidden: fingerprint listening stops and the activity
     * finishes, so coming back needs a new launch.
     */
    public void onStop() {
        super.onStop();
        updateFingerprintState(View.GONE);
        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is null when onCreate finished early, so only instances that registered one
        // unregister it.
        if (screenOpenReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(screenOpenReceiver);
    }

    @Override
    public void onFingerprintSucceeded() {
        this.unlockAndFinish();
    }

    /**
     * Ends a successful flow. Outside lock mode, with no recovery email and the prompt not yet
     * skipped, it shows the recovery dialog instead, and that dialog's buttons finish the screen.
     * Otherwise it stops fingerprint listening and records the time. In lock mode it also clears
     * lockShown and broadcasts ACTION_LOCK_SCREEN_CLOSED with isUnlock true before finishing.
     */
    private void unlockAndFinish() {
        if (!isLockMode && !AppPrefs.isRecoveryEmailSkipped() && AppPrefs.getRecoveryEmail().isEmpty()) {
            showRecoveryEmailDialog();
            return;
        }
        updateFingerprintState(View.GONE);
        AppPrefs.setCurrentMilli(System.currentTimeMillis());
        if (isLockMode) {
            UILApplication.getInstance().lockShown = false;
            LocalBroadcastManager.getInstance(this).
                    sendBroadcast(new Intent("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_CLOSED").putExtra("isUnlock", true));
        }
        this.finish();
    }

    @Override
    public void onFingerprintError() {
    }

    /**
     * Notice that cannot be cancelled, shown with the window type from
     * AppUtils.getOverlayWindowType. OK closes it and starts the home screen with
     * FLAG_ACTIVITY_NEW_TASK from the given context.
     */
    public void showLockoutDialog(final Context context, String message) {
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent homescreen = new Intent(Intent.ACTION_MAIN);
                        homescreen.addCategory(Intent.CATEGORY_HOME);
                        homescreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(homescreen);
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        dialog.show();
    }

    /**
     * Closes this screen when a sender reports ACTION_ACTIVITY_SCREEN_OPEN without isActivity
     * true, clearing lockShown first. Lock-mode instances send it with isActivity true, so their
     * own broadcasts never close any instance.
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
}

/*
 * Runs a full-screen PIN screen whose step is pinType: 0 create, 1 disable, 2 change, 3 confirm, 4
 * unlock. initFromIntent reads the "type" extra, resets the entered PIN, binds the views and
 * starts the LockManager session. onCreate and onNewIntent call it, and so does onResume unless
 * onCreate has just done so. Keypad digits build the static pin through setPin. A full PIN reaches
 * onPinEntered after a short delay, which advances the step, reports success through notifyResult,
 * or counts a failure in onPinMismatch. finish closes the session only after notifyResult has set
 * resultDelivered.
 */
package com.lib.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.Constants;
import app.pincode.interfaces.KeyboardButtonClickedListener;
import app.pincode.keyboard.KeyboardButton;
import app.pincode.managers.FingerprintHelper;
import app.pincode.managers.LockManager;
import app.pincode.managers.LockSession;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.lib.PinActivity;
import com.lib.views.KeyboardView;
import com.lib.views.PinCodeRoundView;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;

/**
 * A class that supports security features such as setting a 4 digit PIN and fingerprint scanning.
 */

public abstract class AppLockActivity extends PinActivity implements KeyboardButtonClickedListener, View.OnClickListener,
        FingerprintHelper.Callback {

    /**
     * Static so that the static setPin can refresh it; it holds the view bound by the most recent
     * initFromIntent of any instance.
     */
    public static PinCodeRoundView pinView;

    public static final String TAG = AppLockActivity.class.getSimpleName();
    /**
     * Broadcast action on which each screen built on PinActivity, PinCompatActivity or
     * PinFragmentActivity finishes itself.
     */
    public static final String CANCEL_ACTION = TAG + ".actionCancelled";

    public static LockManager lockManager;

    /**
     * Number of the current attempt, starting at 1; onPinMismatch passes it on and then increments
     * it, and notifyResult resets it.
     */
    public int attempts;
    public static String pin; // current PIN
    public int pinType;
    /**
     * Step type given by the intent; pinType moves through create and confirm, but this keeps the
     * starting value, so the confirm step can tell a change flow (2) from a plain create.
     */
    public int initialType;
    /**
     * Set by notifyResult and cleared by finish; finish closes the lock session only while this
     * is true.
     */
    public static boolean resultDelivered = false;
    public static String confirmPin; // Used for confirming PIN matches

    public TextView stepText; // Text at the top of screen hinting at next action
    public KeyboardView keyboardView;
    public ImageView fingerprintIcon;
    public TextView fingerprintText;
    public FingerprintManager fingerprintManager;
    public FingerprintHelper fingerprintHelper;
    public ViewGroup overlayNag;
    /**
     * One-shot flag set when a change flow has verified the old PIN; getStepText clears it after
     * returning the create-new hint once.
     */
    public boolean creatingNew = false;
    public com.google.android.gms.ads.AdView adView;
    public ImageView menuIcon;

    /**
     * If activity was created from intent, onCreate was already called.
     * Set this flag to true in onCreate when using setIntent
     */
    public boolean intentHandled;

    /**
     * Starts in unlock mode with the attempt count at 1 until an intent's "type" extra says
     * otherwise.
     */
    public AppLockActivity() {
        pinType = 4;
        initialType = 4;
        attempts = 1;
        intentHandled = false;
    }

    /**
     * Used as a replacement for onCreate. This is to allow initialization from
     * a new intent because onCreate is not called if activity already exists.
     */
    public void initFromIntent(Intent intent) {
        try {
            // Replaces the enter transition with the nothing animation, so the screen appears in
            // place.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                overridePendingTransition(R.anim.nothing, R.anim.nothing);

            Bundle bundle = intent.getExtras();
            // Without extras, pinType and initialType keep their current values, either the
            // constructor defaults or those of an earlier intent; with extras but no "type",
            // unlock (4) is used.
            if (bundle != null) {
                pinType = bundle.getInt("type", 4);
                initialType = pinType;
            }
            lockManager = LockManager.getInstance();
            // Both PIN buffers are cleared so each (re)initialization begins a fresh entry.
            pin = "";
            confirmPin = "";

            initLockManager();
            // The session is set inactive while the views are bound and is started once setup is
            // done.
            lockManager.getSession().setActive(false);

            stepText = findViewById(R.id.pin_code_step_textview);

            pinView = findViewById(R.id.pin_code_round_view);
            // getPinLength also sets the completion threshold in onKeyboardClick, so an override
            // changes the dots and the threshold together.
            pinView.setPinLength(getPinLength());

            keyboardView = findViewById(R.id.pin_code_keyboard_view);
            keyboardView.setKeyboardButtonClickedListener(this);
            menuIcon = findViewById(R.id.three_dot_icon);
            ImageView logoView = findViewById(R.id.pin_code_logo_imageview);
            // Shows the icon of the app named by the current intent's "pkg" extra; it falls back
            // to the bundled icon when the extra is absent or that package is not installed.
            try {
                if (getIntent().hasExtra("pkg"))
                    logoView.setImageDrawable(
                            getPackageManager().getApplicationIcon(getIntent().getStringExtra("pkg"))
                    );
                else
                    logoView.setImageResource(R.drawable.app_locker_small_icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                logoView.setImageResource(R.drawable.app_locker_small_icon);
            }

            overlayNag = findViewById(R.id.overlaynag);
            // Opens the system screen for granting this app the draw-over-other-apps permission;
            // onResume decides whether the nag is visible.
            overlayNag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    overlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(overlayIntent, 1010);
                }
            });

            // Other step types leave the icon's visibility as the layout sets it.
            if (pinType == 4) {
                // menu icon is only shown when unlocking
                menuIcon.setVisibility(View.VISIBLE);
            }
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMenuIconClicked(AppLockActivity.this);
                }
            });

            lockManager.getSession().start();
            updateStepText();
            // Ad errors are caught here and only printed; any other exception in setup skips the
            // remaining steps and is printed by the outer catch.
            try {
                loadAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onMenuIconClicked(AppLockActivity activity) {
        activity.showForgotPassMenu();
    }

    /**
     * Initializes the manager with this screen's class only when it has no session yet; exceptions
     * are ignored.
     */
    public final void initLockManager() {
        try {
            if (lockManager.getSession() == null) {
                lockManager.initialize(this, getActivityClass());
            }
        } catch (Exception e) {
        }
    }

    public int getLayoutId() {
        return R.layout.activity_pin_code;
    }

    /**
     * Fingerprint is offered only for unlock on API 23 and later, and only when the "fingure_auth"
     * preference (default true), the hardware, the helper and the enabled session all allow it.
     * Any other case, or an exception, hides the icon and text. onResume calls this each time, and
     * onPause stops listening.
     */
    public void updateFingerprint() {
        fingerprintIcon = findViewById(R.id.pin_code_fingerprint_imageview);
        fingerprintText = findViewById(R.id.pin_code_fingerprint_textview);

        if (pinType == 4 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager)
                    getSystemService(Context.FINGERPRINT_SERVICE);
            fingerprintHelper = new FingerprintHelper.Builder(fingerprintManager).build(fingerprintIcon,
                    fingerprintText, this);
            try {
                if (UILApplication.getInstance().getLockPreferences().getBoolean("fingure_auth", true) && fingerprintManager != null &&
                        fingerprintManager.isHardwareDetected() &&
                        fingerprintHelper.isAvailable() &&
                        lockManager.getSession().isEnabled()) {
                    fingerprintIcon.setVisibility(View.VISIBLE);
                    fingerprintText.setVisibility(View.VISIBLE);
                    fingerprintHelper.startListening();
                    return;
                }
            } catch (Exception e) {
            }
        }
        fingerprintIcon.setVisibility(View.GONE);
        fingerprintText.setVisibility(View.GONE);
    }

    /**
     * The session is closed only if notifyResult has run, so a finish from the cancel broadcast or
     * elsewhere without success leaves it open. The flag is then reset so the next screen starts
     * without it.
     */
    @Override
    public void finish() {
        super.finish();

        if (resultDelivered && lockManager != null) {
            LockSession session = lockManager.getSession();
            if (session != null)
                session.close();
        }
        resultDelivered = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            overridePendingTransition(R.anim.nothing, R.anim.slide_down);

    }

    public Class<? extends AppLockActivity> getActivityClass() {
        return getClass();
    }

    @Override
    public void onFingerprintError() {
        Log.e(TAG, "Fingerprint READ ERROR!!!");
    }

    /**
     * A recognized fingerprint counts as a correct unlock; unlike the PIN unlock branch, this also
     * finishes the screen.
     */
    @Override
    public void onFingerprintSucceeded() {
        setResult(RESULT_OK);
        notifyResult();
        finish();
    }

    public final void loadAd() {

        // Without Play Services the method returns before any banner is created.
        if (!AppUtils.checkPlayServices(this))
            return;
        AdRequest adRequest = new AdRequest.Builder().build();
        final RelativeLayout adHolder = findViewById(R.id.ad_holder);
        // A rebuilt screen replaces the banner of the previous build.
        if (adView != null) {
            adHolder.removeView(adView);
            adView.destroy();
        }
        adView = new com.google.android.gms.ads.AdView(this);
        adView.setAdUnitId(getString(R.string.admob_unit_id));
        adHolder.addView(adView);
        adView.setAdSize(AppUtils.getAdSize(this));
        adView.loadAd(adRequest);
        // The holder becomes visible only when a banner loads and is hidden when the ad is closed;
        // load errors show a toast only in debug mode.
        adView.setAdListener( new AdListener() {
            @Override
            public void onAdClosed() {
                adHolder.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (Constants.debugMode)
                    Toast.makeText(AppLockActivity.this, "onAdFailedToLoad " + loadAdError.getMessage(), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onAdLoaded() {
                Toast.makeText(getApplicationContext(), "onAdLoaded", Toast.LENGTH_SHORT).show();
                adHolder.setVisibility(View.VISIBLE);
            }
        });


    }

    /**
     * Back presses are ignored, so this screen cannot be left with the back key.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Any view using this activity as its click listener starts the forgot-PIN flow.
     */
    @Override
    public void onClick(View view) {
        onForgotPinRequested();
    }

    public abstract void onForgotPinRequested();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so the title removal and
        // fullscreen flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(getLayoutId());

        initFromIntent(getIntent());
        // Tells the onResume that follows creation to skip a second initFromIntent.
        intentHandled = true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first because initFromIntent and onResume read the "pkg" extra through
        // getIntent. intentHandled stays false here, so the following onResume runs initFromIntent
        // again.
        setIntent(intent);
        initFromIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Fingerprint listening stops while paused; updateFingerprint restarts it on resume.
        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
        }
        if (adView != null)
            adView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (!intentHandled)
                initFromIntent(getIntent());
            // Cleared after each resume, so every later resume reinitializes the screen and
            // discards any partly entered PIN.
            intentHandled = false;
            updateFingerprint();
            // The overlay nag shows only for a locked app other than the system settings app, and
            // only while overlay permission is still needed.
            if (getIntent().hasExtra("pkg") &&
                    !getIntent().getStringExtra("pkg").equals("com.android.settings")
                    && AppUtils.needsOverlayPermission(this))
                overlayNag.setVisibility(View.VISIBLE);
            else
                overlayNag.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (adView != null)
            adView.resume();
    }

    /**
     * Default amount of pin digits.
     *
     * @return amount of digits for the pin (default = 4)
     */
    public int getPinLength() {
        // Used for the dot count, the hint text and the completion check in onKeyboardClick.
        return 4;
    }

    /**
     * Get hint text describing the next action
     *
     * @param type step type (0 create, 1 disable, 2 change, 3 confirm, 4 unlock)
     * @return text describing current state of pin setup
     */
    @SuppressLint("StringFormatInvalid")
    public String getStepText(int type) {
        Context context = this;
        switch (type) {
            case 0:
                // Example: in a change flow, the first create hint after the old PIN is verified
                // is the create-new text. If confirmation then fails, pinType returns to 0 with
                // creatingNew already false, so the plain create text shows.
                if (creatingNew) {
                    creatingNew = false;
                    return context.getString(R.string.pin_code_step_create_new, getPinLength());
                } else {
                    return context.getString(R.string.pin_code_step_create, getPinLength());
                }
            case 4:
                return context.getString(R.string.pin_code_step_unlock, getPinLength());
            case 3:
                return context.getString(R.string.pin_code_step_enable_confirm,
                        getPinLength());
            case 1:
                return context.getString(R.string.pin_code_step_disable, getPinLength());
            case 2:
                return context.getString(R.string.pin_code_step_change, getPinLength());
            // Unknown types give null, which leaves the step text empty.
            default:
                return null;
        }
    }

    @Override
    public void onKeyboardClick(KeyboardButton keyContent) {
        // Update current pin with key pressed
        if (pin.length() < getPinLength()) {
            String newPin;
            // Clear removes the last digit and does nothing on an empty PIN; any other key appends
            // its value, e.g. "12" plus 3 gives "123".
            int value = keyContent.getButtonValue();

            // Update pin code based on button pressed
            if (value == KeyboardButton.BUTTON_CLEAR.getButtonValue()) {
                if (!pin.isEmpty()) // Newpin control. Removing character from blank pin may return exception
                    newPin = pin.substring(0, pin.length() - 1);
                else
                    newPin = "";
            } else
                newPin = pin + value;

            setPin(newPin); // Update pin
        } else {
            // The PIN is complete and its check is already posted.
            return;
        }

        // Reaching the length, e.g. the fourth digit of "1234", posts onPinEntered 300 ms later on
        // the calling thread's looper; keys pressed in the meantime hit the full-PIN return.
        if (pin.length() == getPinLength()) { // PIN entered
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    onPinEntered();
                }
            }, 300);
        }
    }

    /**
     * Example: the first failure passes 1 to onAttemptFailed and leaves attempts at 2. In unlock
     * mode the third failure makes it 4, so it resets to 1 and the forgot-PIN flow starts; other
     * modes keep counting until notifyResult resets it.
     */
    public void onPinMismatch() {
        // Notify extending classes of an attempt at open/unlock. This value is reset after too
        // many failed attempts.
        onAttemptFailed(attempts++);
        if (attempts > 3 && pinType == 4) {
            attempts = 1;
            onForgotPinRequested();
        }

        // Show error animation && clear views
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                pin = "";
                pinView.refresh(pin.length());

                Animation shakeAnimation = AnimationUtils.loadAnimation(AppLockActivity.this, R.anim.shake);
                keyboardView.startAnimation(shakeAnimation);
            }
        });
    }

    public void onPinEntered() {
        switch (pinType) {
            case 0: // create
                // Create keeps the first entry in confirmPin and moves to the confirm step.
                confirmPin = pin;
                setPin(""); // Clear view and reset proper pin code
                pinType = 3;
                updateStepText();
                break;
            case 1: // disable
                if (lockManager.getSession().verifyPin(pin)) {
                    setResult(RESULT_OK);
                    // Disabling stores a null PIN once the old one is verified.
                    lockManager.getSession().savePin(null);
                    notifyResult();
                    break;
                }
                onPinMismatch();
                break;
            case 2: // change
                if (lockManager.getSession().verifyPin(pin)) {
                    pinType = 0;
                    creatingNew = true;
                    updateStepText();
                    setPin(""); // Clear view and reset proper pin code
                    // Success is reported as soon as the old PIN matches, before the new PIN
                    // exists; this also sets resultDelivered, so a later finish closes the
                    // session.
                    notifyResult();
                    break;
                }
                onPinMismatch();
                break;
            case 3: // confirm
                if (pin.equals(confirmPin)) {
                    setResult(RESULT_OK);
                    // Saves the confirmed PIN; only a flow that began as change (initialType 2)
                    // finishes here.
                    lockManager.getSession().savePin(pin);

                    if (initialType == 2)
                        Toast.makeText(AppLockActivity.this, "Your passcode changed successfully.", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(AppLockActivity.this, R.string.passcode_set_toast, Toast.LENGTH_SHORT).show();

                    notifyResult();
                    if (initialType == 2)
                        finish();
                    break;
                }
                // A mismatch restarts from the create step and also counts as a failed attempt.
                confirmPin = "";
                setPin(""); // Clear view and reset proper pin code
                pinType = 0;
                updateStepText();
                onPinMismatch();
                break;
            case 4: // unlock
                // Unlock reports success without finishing the screen; any other pinType value
                // does nothing.
                if (lockManager.getSession().verifyPin(pin)) {
                    setResult(RESULT_OK);
                    notifyResult();
                    break;
                }
                onPinMismatch();
                break;
        }
    }

    public void notifyResult() {
        // The flag is set before the callback, so a finish called from onResultReady closes the
        // session. The callback receives the attempt count, which is then reset to 1.
        resultDelivered = true;
        onResultReady(attempts);
        attempts = 1; // reset attempts
    }

    public void updateStepText() {
        stepText.setText(getStepText(pinType));
    }

    public int getPinType() {
        return pinType;
    }

    /**
     * Triggered when entered PIN does not match.
     *
     * @param attempts current number of attempts
     */
    public abstract void onAttemptFailed(int attempts);

    /**
     * Triggered when proper PIN is entered. This could be triggered when a PIN is
     * attempted to be changed or disabled even if the entered PIN matches.
     *
     * @param attempts number of attempts as they were counted
     */
    public abstract void onResultReady(int attempts);

    /**
     * Static and synchronized on the class; it replaces the shared pin and redraws the shared
     * pinView with the new length, so pinView must already be bound.
     */
    public static synchronized void setPin(String newPin) {
        pin = newPin;

        Log.e("setpin", "setpin length " + pin.length());
        pinView.refresh(pin.length());
    }

    public final void showForgotPassMenu() {
        // Anchored to the three-dot icon; choosing any item starts the forgot-PIN flow.
        PopupMenu popupMenu = new PopupMenu(this, menuIcon);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.forgot_pass_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onForgotPinRequested();
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onKeyboardAnimationEnd() {

    }

}

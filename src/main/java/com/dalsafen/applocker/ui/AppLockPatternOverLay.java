/*
 * Shows a full-screen lock overlay through the window manager that asks for a pattern or a
 * four-key passcode before another app can be used, with optional fingerprint unlock up to Android
 * 10 and a banner ad. A constructor inflates the layout for the current orientation, attaches it
 * to the window and hides it. From then on an UpdateReceiver broadcast drives updateVisibility and
 * handleOrientationChange. Input from the pattern view or the keypad reaches onPinEntered, which
 * compares it with the stored secret. A match goes through onUnlockSuccess, which hides the
 * overlay and may open a rating screen or an interstitial; a mismatch counts a failed attempt.
 * Views, the typed passcode and the attempt counter are shared fields, and a re-inflation replaces
 * the view fields.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.pincode.interfaces.KeyboardButtonClickedListener;
import app.pincode.keyboard.KeyboardButton;
import app.pincode.managers.FingerprintHelper;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.Constants;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.lib.views.KeyboardView;
import com.lib.views.PinCodeRoundView;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.service.NewLockService;

import lib.dialog.alert.confirm.ConfirmDialog;
import lib.dialog.alert.confirm.DialogOptions;

import java.util.List;

/**
 * Implements three listener interfaces so one instance receives fingerprint results, pattern
 * events and keypad clicks.
 */
public class AppLockPatternOverLay implements FingerprintHelper.Callback, PatternLockViewListener, KeyboardButtonClickedListener {


    public final String TAG = AppLockPatternOverLay.class.getSimpleName();

    /**
     * Package whose icon is shown. While empty, inflateLayout keeps the layout's default logo, and
     * setLockVisibility empties it whenever the overlay hides.
     */
    public String lockedPackage = "";
    /**
     * The service or activity given to the constructor, used as the context for resources, system
     * services, local broadcasts and activity starts.
     */
    public Context lockService;
    public PatternLockView patternLockView;
    public LayoutInflater layoutInflater;
    /**
     * Reset to 1 on every show or hide and on success; onPinEntered increments it before testing
     * >= 4. Trace: 1, wrong entry 2, wrong entry 3, wrong entry 4, dialog, back to 1, so the third
     * consecutive miss opens the dialog.
     */
    public int attemptCount = 1;
    public ImageView logoImage;
    public TextView titleText;
    public ImageView threeDotIcon;
    /**
     * Orientation the current rootView was inflated for; compared with the live configuration to
     * decide on re-inflation, and setupAds skips the banner when it is landscape.
     */
    public int orientation = Configuration.ORIENTATION_PORTRAIT;
    public WindowManager windowManager;
    public FingerprintManager fingerprintManager;
    public FingerprintHelper fingerprintHandler;
    public ImageView fingerprintImage;
    public TextView fingerprintText;
    public View rootView;
    // The view that the window manager holds now; rootView may already be a newer inflation.
    public View attachedView;
    /**
     * Written only by PinUpdateTask, so a keypad click sees its new digit only once that posted
     * task has run.
     */
    public String passcodeInput = "";
    /**
     * Each keypad click posts its own delayed check; this flag lets only the first of them submit
     * a given four-key entry.
     */
    public boolean pinSubmitted = false;
    public KeyboardView keyboardView;
    public PinCodeRoundView pinCodeRoundView;
    /**
     * Last too-many-attempts dialog; setLockVisibility dismisses it when the overlay hides.
     */
    public AlertDialog dialog;
    public Animation shakeAnimation;
    public LinearLayout keyboardLayout;
    public AdView adView;


    /**
     * Asks the service to stop checking and to schedule a restart, registers the UI receiver, then
     * builds the overlay. The inflater comes from the application instance and the window manager
     * from the application context. initLayout leaves the overlay attached but GONE until an
     * update broadcast shows it.
     */
    public AppLockPatternOverLay(NewLockService service) {

        Log.e(TAG, "Inside AppLockPatternOverLay ");
        AppUtils.applySavedLanguage(service);
        service.stopChecking();
        service.scheduleRestart();
        lockService = service;

        IntentFilter filter = new IntentFilter(UpdateReceiver.ACTION_UPDATE_UI);
        filter.addAction(UpdateReceiver.ACTION_ORIENTATION_CHANGE);

        registerUpdateReceiver(service, new UpdateReceiver(), filter);



        shakeAnimation = AnimationUtils.loadAnimation(service, R.anim.shake);

        layoutInflater = (LayoutInflater) UILApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) service.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        initLayout();
    }

    /**
     * Same setup as the service constructor without the service calls; the overlay is still a
     * window-manager view, not part of the activity's own layout.
     */
    public AppLockPatternOverLay(Activity activity) {

        Log.e(TAG, "Inside AppLockPatternOverLay ");
        AppUtils.applySavedLanguage(activity);
        lockService = activity;

        IntentFilter filter = new IntentFilter(UpdateReceiver.ACTION_UPDATE_UI);
        filter.addAction(UpdateReceiver.ACTION_ORIENTATION_CHANGE);

        registerUpdateReceiver(activity, new UpdateReceiver(), filter);

        shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);

        layoutInflater = (LayoutInflater) UILApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        initLayout();
    }

    /**
     * From Android 13 the exported flag can be passed at registration; RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps out of this receiver.
     */
    private static void registerUpdateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Clears the app's screen-open flag, tells local listeners via the isActivity extra, hides the
     * overlay, then runs the rating schedule. Trace: a stored 0 becomes now plus one day, so the
     * following test fails; a dismissal after that moment pushes the time a week ahead and opens
     * RateUsDialog. A stored -1 never passes the test. FLAG_ACTIVITY_NEW_TASK is needed because
     * lockService may be a service.
     */
    public final void onLockDismissed() {
        UILApplication.getInstance().activityScreenOpen = false;

        LocalBroadcastManager.getInstance(lockService)
                .sendBroadcast(
                        new Intent("com.dalsafen.applocker.action.ACTION_ACTIVITY_SCREEN_OPEN")
                                .putExtra("isActivity", false));


        // Passing GONE leads setLockVisibility to empty lockedPackage and restore the default
        // logo.
        updateVisibility(lockService, lockedPackage, View.GONE);

        if (AppPrefs.getRateAppMillis() == 0) {
            // one day from now
            AppPrefs.setRateAppMillis(System.currentTimeMillis() + 86400000L);
        }

        if (AppPrefs.getRateAppMillis() < System.currentTimeMillis() && AppPrefs.getRateAppMillis() != -1) {
            // one week from now
            AppPrefs.setRateAppMillis(System.currentTimeMillis() + 604800000L);

            Log.e("opening dialog", "opening dialog ");
            lockService.startActivity(new Intent(lockService, RateUsDialog.class)
                    .putExtra("isRateusDialog", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Acts only when the orientation really changed, a view exists and the overlay is not meant to
     * be hidden. When hidden, the field keeps the old value, so the next VISIBLE request in
     * updateVisibility notices the mismatch and re-inflates then.
     */
    public final void handleOrientationChange(int orientation, int visibility) {
        if (this.orientation != orientation) {
            if (rootView != null && visibility != View.GONE) {
                this.orientation = orientation;
                Log.w("gone orientationChanged", "gone orientationChanged " + orientation);
                rootView.setVisibility(View.GONE);
                inflateLayout();
                // Detaches the previous inflation, tracked in attachedView, and attaches the new
                // rootView, so only one overlay is in the window.
                refreshWindowView();
                rootView.setVisibility(View.VISIBLE);
                this.orientation = orientation;
            }
        }
    }

    /**
     * Chooses the passcode or pattern layout from the preference, binds the shared view fields,
     * sets title and icon, and wires the keypad or pattern view, fingerprint and ads. Any
     * exception is printed and swallowed, so a missing view can leave fields from an older
     * inflation alongside a new, unattached rootView.
     */
    public final void inflateLayout() {
        try {

            AppUtils.applySavedLanguage(lockService);

            if (AppPrefs.isUsePasscode()) {
                // Inflated with no parent; the window layout params come later from
                // createLayoutParams in refreshWindowView.
                rootView = layoutInflater.inflate(R.layout.passcode_lock_activity, null);

            } else {

                rootView = layoutInflater.inflate(R.layout.pattern_lock_activity, null);

            }

            keyboardLayout = rootView.findViewById(R.id.keyboardLayout);

            titleText = rootView.findViewById(R.id.titleText);
            threeDotIcon = rootView.findViewById(R.id.three_dot_icon);
            logoImage = rootView.findViewById(R.id.logoImage);

            threeDotIcon.setVisibility(View.GONE);
            titleText.setText(AppPrefs.isUsePasscode() ? lockService.getString(R.string.enter_passcode) : lockService.getString(R.string.draw_pattern));
            try {
                // On the first inflation from a constructor no package is known yet, so the
                // layout's own logo stays.
                if (!lockedPackage.isEmpty()) {
                    Drawable appIcon = lockService.getPackageManager().getApplicationIcon(lockedPackage);

                    logoImage.setImageDrawable(appIcon);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            threeDotIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForgotMenu();
                }
            });

            fingerprintImage = rootView.findViewById(R.id.pin_code_fingerprint_imageview);

            fingerprintImage.setImageResource(R.drawable.ic_fp_40px);
            fingerprintText = rootView.findViewById(R.id.pin_code_fingerprint_textview);
            if (AppPrefs.isUsePasscode()) {
                keyboardView = rootView.findViewById(R.id.pin_code_keyboard_view);
                keyboardView.setKeyboardButtonClickedListener(this);
                pinCodeRoundView = rootView.findViewById(R.id.pin_code_round_view);
                // Length 4 matches the hard-coded 4 in onKeyboardClick, which stops input and
                // triggers submission at that length.
                pinCodeRoundView.setPinLength(4);

            } else {
                patternLockView = rootView.findViewById(R.id.patter_lock_view);

                setupPatternView();
            }
            initFingerprint();
            setupAds();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * new Handler() binds to the calling thread's looper. With delay true the update waits the
     * shake duration so the dots clear after the shake; with false it runs with zero delay, still
     * after the current click handling returns.
     */
    public final void schedulePinUpdate(String pin, boolean delay) {
        new Handler().postDelayed(new PinUpdateTask(pin), delay ? shakeAnimation.getDuration() : 0);
    }

    /**
     * Does nothing when there is no view or it already has the requested visibility. Example:
     * built in portrait (1), device now landscape (2), VISIBLE requested, so
     * handleOrientationChange(2, VISIBLE) runs instead of setLockVisibility. lockedPackage is
     * stored first so the re-inflation picks up that app's icon.
     */
    public void updateVisibility(Context context, String packageName, int visibility) {
        AppUtils.applySavedLanguage(context);

        if (rootView != null && rootView.getVisibility() != visibility) {
            try {
                Log.e("which showing lock", "Visibility " + visibility + "  which shwing lock  " + orientation + " system ore " + context.getResources().getConfiguration().orientation);

                if (visibility == View.VISIBLE && (orientation != context.getResources().getConfiguration().orientation)) {
                    this.lockedPackage = packageName;
                    handleOrientationChange(context.getResources().getConfiguration().orientation, visibility);
                    return;
                }

                setLockVisibility(visibility, packageName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Works only up to Android 10. Unless the overlay is visible, the fingerprint preference is
     * on, hardware exists and the helper reports availability, listening stops and both
     * fingerprint views are hidden. FingerprintManager calls can throw SecurityException without
     * the permission, which is only logged.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void updateFingerprintState(int visibility) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) return;
        if (fingerprintManager == null) {
            return;
        }
        try {
            if (visibility != View.VISIBLE || !AppPrefs.isFingerprintAuth() || !fingerprintManager.isHardwareDetected() || !fingerprintHandler
                    .isAvailable()) {
                fingerprintHandler.stopListening();
                fingerprintImage.setVisibility(View.GONE);
                fingerprintText.setVisibility(View.GONE);
            } else {
                fingerprintHandler.startListening();
            }
        } catch (SecurityException ex) {
            Log.e(TAG, ex.toString());
        }
    }


    /**
     * Non-cancelable confirm dialog whose title and message depend on passcode or pattern mode.
     * Accept hands this overlay to AppUtils.sendEmailFromOverlay; decline only closes it.
     */
    public void showForgotDialog() {
        Log.e("showForgotDialog", "showForgotDialog ");

        Resources res = lockService.getResources();
        ConfirmDialog.Builder builder;
        builder = (new ConfirmDialog.Builder(lockService, res.getString(AppPrefs.isUsePasscode() ? R.string.activity_dialog_title : R.string.activity_dialog_pattern_title),
                res.getString(R.string.activity_dialog_accept)));
        builder.setMessage(res.getString(AppPrefs.isUsePasscode() ? R.string.activity_dialog_content :
                R.string.activity_dialog_content_pattern));
        builder.setNegativeButton(res.getString(R.string.activity_dialog_decline));
        builder.setCancelable(false);
        builder.setTypeface(Typeface.SANS_SERIF);
        builder.setTitleColor(res.getColor(R.color.light_blue_500));
        builder.setButtonColor(res.getColor(R.color.light_blue_500));
        builder.setCanceledOnTouchOutside(false);
        builder.setTitleGravity(DialogOptions.Gravity.CENTER);
        builder.setMessageGravity(DialogOptions.Gravity.CENTER);
        builder.setShowDivider(false);
        ConfirmDialog infoDialog = builder.build();
        infoDialog.setCanceledOnTouchOutside(false);
        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        infoDialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onAccept() {

                AppUtils.sendEmailFromOverlay(lockService, AppLockPatternOverLay.this);
            }

            @Override
            public void onDecline() {
            }
        });

        // A dialog built on a non-activity context has no window token; the overlay window type
        // lets it show above other apps and above the lock overlay.
        infoDialog.getWindow()
                .setType(AppUtils.getOverlayWindowType());

        if (!infoDialog.isShowing()) {
            infoDialog.show();
        }
    }

    /**
     * The theme wrapper gives the popup an app theme even when lockService is a service. Only the
     * first item's title is replaced by mode, and any item opens the forgot dialog.
     */
    public final void showForgotMenu() {

        PopupMenu menuOverflow;
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(lockService, R.style.BaseAppTheme);
        // The constructor that takes a gravity exists only from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            menuOverflow = new PopupMenu(contextThemeWrapper, threeDotIcon, Gravity.RIGHT);
        } else {
            menuOverflow = new PopupMenu(contextThemeWrapper, threeDotIcon);
        }

        menuOverflow.getMenuInflater().inflate(R.menu.forgot_pass_menu, menuOverflow.getMenu());
        menuOverflow.getMenu().getItem(0).setTitle(AppPrefs.isUsePasscode() ? lockService.getString(R.string.forgot_password) : lockService.getString(R.string.forgot_pattern));

        menuOverflow.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showForgotDialog();
                return true;
            }
        });
        menuOverflow.show();

    }

    /**
     * Kept in the dialog field so hiding the overlay can dismiss it. OK sends the user to the home
     * screen; NEW_TASK is required when context is not an activity.
     */
    public void showMessageDialog(final Context context, String message) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });

        dialog = builder.create();

        dialog.getWindow()
                .setType(AppUtils.getOverlayWindowType());
        dialog.show();
    }

    @Override
    public void onProgress(List<PatternLockView.Dot> pattern) {

    }

    @Override
    public void onFingerprintSucceeded() {
        // onUnlockSuccess already hides the overlay through onLockDismissed, so the following GONE
        // request normally finds it hidden and returns at once.
        onUnlockSuccess();
        updateVisibility(lockService, "", View.GONE);

    }


    /**
     * The stored value is the earliest time for the next interstitial. Once the clock passes it,
     * the threshold moves ahead by AppUtils.getTimeAfterSeconds(7200) before showing, so rapid
     * unlocks request at most one ad per interval.
     */
    public final void showInterstitialAd() {
        try {
            if (System.currentTimeMillis() > AppPrefs.getAdInterval()) {
                AppPrefs.setAdInterval(AppUtils.getTimeAfterSeconds(7200));
                UILApplication.getInstance()
                        .adManager.showInterstitial(null, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "ShowIAds Exception : " + ex.getMessage());
        }
    }

    @Override
    public void onFingerprintError() {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onCleared() {

    }

    /**
     * Edits happen only below four keys; the new string is posted through schedulePinUpdate, then
     * a 150 ms check runs. Trace: input "123", click 4, "1234" posted at zero delay; 150 ms later
     * the length is 4 and not yet submitted, so onPinEntered("1234"). At four keys even the clear
     * key is ignored until a PinUpdateTask resets the input.
     */
    @Override
    public void onKeyboardClick(KeyboardButton keyboardButtonEnum) {
        if (passcodeInput.length() < 4) {
            pinSubmitted = false;
            int buttonValue = keyboardButtonEnum.getButtonValue();
            String pin;
            if (buttonValue == KeyboardButton.BUTTON_CLEAR.getButtonValue()) {
                // remove the last entered digit
                if (!passcodeInput.isEmpty()) {
                    pin = passcodeInput.substring(0, passcodeInput.length() - 1);
                } else {
                    pin = "";
                }
            } else {
                // The button's integer value is appended as decimal text.
                pin = passcodeInput + buttonValue;
            }
            schedulePinUpdate(pin, false);
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (passcodeInput.length() == 4 && !pinSubmitted) {
                    pinSubmitted = true;
                    onPinEntered(passcodeInput);
                }
            }
        }, 150);
    }

    @Override
    public void onComplete(List<PatternLockView.Dot> pattern) {
        Log.w(AppLockPatternOverLay.class.getName(), "Pattern complete: " + PatternLockUtils.patternToString(patternLockView, pattern));
        // The library turns the dot list into a string, which checkPin compares with the value
        // stored under the pattern key.
        onPinEntered(PatternLockUtils.patternToString(patternLockView, pattern));
    }

    @Override
    public void onKeyboardAnimationEnd() {
        Log.e("len", "len " + passcodeInput.length());
    }

    /**
     * Overrides onConfigurationChanged with an empty body, so LinearLayout's own handling of
     * configuration changes does not run.
     */
    public class CustomLayout extends LinearLayout {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        protected CustomLayout(Context context) {
            super(context);
        }
    }


    /**
     * Records the live orientation, inflates, attaches to the window and hides. Called by the
     * constructors and by setLockVisibility when the current mode's view field is null; because it
     * ends GONE, the caller sets the final visibility afterwards.
     */
    public void initLayout() {
        try {
            orientation = lockService.getResources().getConfiguration().orientation;
            inflateLayout();
            refreshWindowView();
            Log.w("gone initLayout", "gone initLayout ");
            rootView.setVisibility(View.GONE);
        } catch (Exception ex) {
            AppUtils.writeLog("error in inflate layout");
            ex.printStackTrace();
        }
    }

    /**
     * Skips Android 11 and later and runs only with a view. From Android 6 it binds a new helper
     * to this inflation's fingerprint views and calls updateFingerprintState(GONE), which stops
     * listening and hides those views; older versions just hide them.
     */
    public void initFingerprint() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) return;
            if (rootView == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintManager = (FingerprintManager) lockService.getSystemService(Context.FINGERPRINT_SERVICE);

                fingerprintHandler = new FingerprintHelper.Builder(fingerprintManager).build(fingerprintImage, fingerprintText, this);
                updateFingerprintState(View.GONE);
            } else {
                fingerprintImage.setVisibility(View.GONE);
                fingerprintText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Detects a mode switch by the view field of the current mode being null. Example: last shown
     * in pattern mode, user switches to passcode, pinCodeRoundView is null, so initLayout inflates
     * the passcode layout. Nulling the other mode's view makes the next switch detectable.
     * Passcode input clears after the shake duration; a pattern clears at once.
     */
    public void setLockVisibility(int visibility, String pkg) {

        try {

            if (AppPrefs.isUsePasscode()) {
                if (pinCodeRoundView == null) {
                    initLayout();
                }

                schedulePinUpdate("", true);
                patternLockView = null;
            } else {
                if (patternLockView == null) {
                    initLayout();
                }

                patternLockView.clearPattern();
                pinCodeRoundView = null;
            }
            attemptCount = 1;


            // The attempts dialog outlives a show but not a hide.
            if (dialog != null && dialog.isShowing() && visibility == View.GONE) {
                dialog.dismiss();
            }

            Log.w("initViewAndFingerPrint", " initViewAndFingerPrint " + (visibility == View.VISIBLE ? "Visible" : "Gone"));

            rootView.setVisibility(visibility);
            // Showing with a package sets its icon; a hide, or a show without a package, empties
            // lockedPackage and shows the bundled small icon.
            if (visibility == View.VISIBLE && !pkg.isEmpty()) {
                this.lockedPackage = pkg;
                try {
                    Drawable appIcon = lockService.getPackageManager().getApplicationIcon(pkg);

                    logoImage.setImageDrawable(appIcon);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            } else {
                this.lockedPackage = "";
                logoImage.setImageResource(R.drawable.app_locker_small_icon);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void setupPatternView() {
        // A dot count of 3 gives a 3 by 3 grid; sizes and path width come from dimension
        // resources, and this instance becomes the listener for onComplete.
        patternLockView.setDotCount(3);
        patternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(lockService, R.dimen.pattern_lock_dot_size));
        patternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(lockService, R.dimen.pattern_lock_dot_selected_size));
        patternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(lockService, R.dimen.pattern_lock_path_width));
        patternLockView.setAspectRatioEnabled(true);
        patternLockView.setAspectRatio(2);
        patternLockView.setViewMode(0);
        patternLockView.setDotAnimationDuration(250);
        patternLockView.setPathEndAnimationDuration(200);
        patternLockView.setCorrectStateColor(ResourceUtils.getColor(lockService, R.color.white));
        patternLockView.setInStealthMode(false);
        patternLockView.setTactileFeedbackEnabled(true);
        patternLockView.setInputEnabled(true);
        patternLockView.addPatternLockListener(this);
    }


    /**
     * Applies a posted passcode value. It clears pinSubmitted so a fresh four-key entry can be
     * submitted again, and needs pinCodeRoundView, which only passcode layouts set.
     */
    public class PinUpdateTask implements Runnable {
        public String pin;

        public PinUpdateTask(String pin) {
            this.pin = pin;
        }

        @Override
        public void run() {
            pinSubmitted = false;
            passcodeInput = pin;
            Log.e("setpin", "setpin value " + pin);

            pinCodeRoundView.refresh(passcodeInput.length());
        }
    }

    public class UpdateReceiver extends BroadcastReceiver {
        /**
         * Both constructors build their filters from these two strings, so senders must use them
         * exactly.
         */
        private static final String ACTION_UPDATE_UI = "ACTION_UPDATE_UI";
        private static final String ACTION_ORIENTATION_CHANGE = "ACTION_ORIENTATION_CHANGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.applySavedLanguage(context);

            if (intent.getAction().equals(ACTION_UPDATE_UI)) {
                // A missing visibility extra means VISIBLE.
                updateVisibility(context, intent.getStringExtra("pkg"), intent.getIntExtra("visibility", View.VISIBLE));
            } else if (intent.getAction().equals(ACTION_ORIENTATION_CHANGE)) {
                // The current visibility is passed so a hidden overlay is not re-inflated now; the
                // check in updateVisibility catches the change later.
                handleOrientationChange(intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT), rootView.getVisibility());
            }
        }
    }

    /**
     * The preference key depends on the mode, so a pattern and a passcode are stored apart; the
     * read has an empty default and the comparison is exact string equality.
     */
    public final boolean checkPin(String value) {
        SharedPreferences sharedPreferences = UILApplication.getInstance().getLockPreferences();
        String pin = sharedPreferences.getString(AppPrefs.isUsePasscode() ? "Passcode" : "pin", "");

        return pin.equals(value);
    }

    /**
     * WRAP_CONTENT is widened by the gravity: LEFT|RIGHT is 3|5 = 7, FILL_HORIZONTAL, and
     * TOP|BOTTOM is 48|80 = 112, FILL_VERTICAL, so the window fills its area. NOT_FOCUSABLE keeps
     * key focus with other windows, NOT_TOUCH_MODAL passes touches outside the window on, and
     * TRANSLUCENT allows alpha.
     */
    public final WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, AppUtils.getOverlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP | Gravity.RIGHT | Gravity.BOTTOM;
        return layoutParams;
    }

    /**
     * In landscape the holder is hidden and no banner is made. Otherwise a new AdView goes into
     * this inflation's holder; the holder appears on load, hides when the ad closes, and failures
     * toast only in debug mode. A missing holder throws into inflateLayout's catch.
     */
    public final void setupAds() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                RelativeLayout adHolder = rootView.findViewById(R.id.ad_holder);
                if (adHolder != null) {
                    adHolder.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return;

        }
        AdRequest adRequest = new AdRequest.Builder()
                .build();


        final RelativeLayout adHolder = rootView.findViewById(R.id.ad_holder);
        // The banner of the previous inflation goes with its layout.
        if (adView != null)
            adView.destroy();
        adView = new AdView(lockService);
        adView.setAdUnitId(lockService.getString(R.string.admob_unit_id));

        adHolder.addView(adView);
        adView.setAdSize(AppUtils.getAdSizeFromManager(windowManager, lockService));

        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {


            @Override
            public void onAdClosed() {
                adHolder.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

                super.onAdFailedToLoad(loadAdError);
                if (Constants.debugMode)

                    Toast.makeText(lockService, "onAdFailedToLoad " + loadAdError.getMessage(), Toast.LENGTH_SHORT)
                            .show();
            }

            @Override
            public void onAdLoaded() {
                adHolder.setVisibility(View.VISIBLE);

            }
        });

    }

    /**
     * Both removals share one try, so if the first throws the second is skipped; when the first
     * succeeds the view is already out. attachedView changes only after addView succeeds.
     */
    public final void refreshWindowView() {
        WindowManager.LayoutParams layoutParams = createLayoutParams();

        try {
            windowManager.removeViewImmediate(attachedView);
            windowManager.removeView(attachedView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {

            windowManager.addView(rootView, layoutParams);
            attachedView = rootView;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A match unlocks. A miss counts an attempt, resets the input (passcode after the shake,
     * pattern at once), shakes the keyboard layout and opens the attempts dialog at the limit.
     */
    public void onPinEntered(String value) {
        if (checkPin(value)) {
            onUnlockSuccess();
        } else {

            attemptCount++;
            if (AppPrefs.isUsePasscode()) {
                schedulePinUpdate("", true);
            } else {
                patternLockView.clearPattern();
            }

            try {


                keyboardLayout.startAnimation(shakeAnimation);

                if (attemptCount >= 4) {
                    attemptCount = 1;
                    showMessageDialog(lockService, lockService.getString(R.string.toomanyattempts));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Counter is reset before the overlay hides; ad failures are caught here as well as inside
     * showInterstitialAd.
     */
    public void onUnlockSuccess() {
        attemptCount = 1;
        onLockDismissed();
        try {
            showInterstitialAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


}

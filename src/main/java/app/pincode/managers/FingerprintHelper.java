/*
 * Listens for a fingerprint and mirrors each stage on one icon and one text view. startListening
 * opens a fresh FingerprintManager session whose callbacks land on this object; failures and help
 * messages repaint both views and post resetHintRunnable on the icon, which brings the hint back
 * after ERROR_TIMEOUT_MILLIS. A match or a hard error is passed on to Callback. stopListening must
 * be called to end a session, and its selfCancelled flag keeps the cancel error it triggers from
 * being reported.
 */
package app.pincode.managers;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsafen.applocker.R;

/**
 * Listens for a fingerprint through FingerprintManager while a lock screen shows, shows the state
 * on the screen's fingerprint icon and text, and tells the callback of a match or an error.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * How long an error stays on the icon and text before the hint comes back.
     */
    public static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Applied to both the icon's color filter and the text color, so icon and message always
     * change together.
     */
    public static final int COLOR_SUCCESS = 0xFF4CAF50;
    public static final int COLOR_ERROR = 0xFFF44336;

    public final FingerprintManager fingerprintManager;
    public final ImageView icon;
    public final TextView text;
    public final Callback callback;
    /**
     * The text and color the layout gave the view, shown again once an error has gone.
     */
    public final CharSequence hintText;
    public final int hintColor;
    /**
     * Null before startListening and after stopListening; a cancelled signal stays cancelled, so
     * each start creates a new one.
     */
    public CancellationSignal cancellationSignal;
    /**
     * Set by stopListening, so the cancel error it causes is not reported.
     */
    public boolean selfCancelled;

    /**
     * The hint is whatever the text view holds at construction, so build the helper after the
     * layout has set the hint text and color.
     */
    public FingerprintHelper(FingerprintManager fingerprintManager, ImageView icon, TextView text, Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.text = text;
        this.callback = callback;
        this.hintText = text.getText();
        this.hintColor = text.getCurrentTextColor();
    }

    /**
     * Both checks are needed: hardware with no enrolled fingerprints can never match.
     */
    public boolean isAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening() {
        // Without hardware or enrolled prints it returns before touching the views, so their
        // visibility stays as the layout set it and no callback ever fires.
        if (!isAvailable())
            return;
        cancellationSignal = new CancellationSignal();
        // Cleared so errors from this new session are reported again after an earlier
        // stopListening.
        selfCancelled = false;
        fingerprintManager.authenticate(null, cancellationSignal, 0, this, null);
        icon.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);
        showHint();
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            // Set before cancel, so the cancel error that follows is swallowed in
            // onAuthenticationError.
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (selfCancelled)
            return;
        showError(errString);
        // Only hard errors reach the callback; help and failed attempts just show text while the
        // sensor keeps listening.
        callback.onFingerprintError();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError("Fingerprint not recognized. Try again.");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Drops any queued reset, otherwise an earlier error's timer would overwrite the success
        // text with the hint.
        icon.removeCallbacks(resetHintRunnable);
        icon.setColorFilter(COLOR_SUCCESS);
        text.setTextColor(COLOR_SUCCESS);
        text.setText(text.getContext().getString(R.string.auth_success));
        callback.onFingerprintSucceeded();
    }

    public void showError(CharSequence error) {
        icon.setColorFilter(COLOR_ERROR);
        text.setTextColor(COLOR_ERROR);
        text.setText(error);
        // Removing before posting restarts the timer: an error at 0 ms and another at 1000 ms keep
        // the error showing until 2600 ms.
        icon.removeCallbacks(resetHintRunnable);
        icon.postDelayed(resetHintRunnable, ERROR_TIMEOUT_MILLIS);
    }

    public void showHint() {
        icon.removeCallbacks(resetHintRunnable);
        icon.clearColorFilter();
        text.setTextColor(hintColor);
        text.setText(hintText);
    }

    /**
     * One shared instance, so removeCallbacks can find and cancel the posts made earlier.
     */
    public final Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            showHint();
        }
    };

    public interface Callback {

        void onFingerprintSucceeded();

        void onFingerprintError();
    }

    public static class Builder {

        public final FingerprintManager fingerprintManager;

        public Builder(FingerprintManager fingerprintManager) {
            this.fingerprintManager = fingerprintManager;
        }

        public FingerprintHelper build(ImageView icon, TextView text, Callback callback) {
            return new FingerprintHelper(fingerprintManager, icon, text, callback);
        }
    }
}

/*
 * Tests the "forgot pattern/passcode" flows on the lock screens against a local HTTP test server.
 * LocalServer's static lists record each address and request received. setUp stores a pattern in
 * the lock preferences and marks the recovery email as skipped; each test then sets its own email,
 * passcode or biometric state. The helpers open a lock screen in change-password mode, pick the
 * overflow menu's first entry, draw patterns with synthetic touches, and find dialogs and buttons.
 * Sending happens off the main thread and posts back, so results are awaited with waitFor rather
 * than a single idle.
 */
package com.dalsafen.applocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;

import app.util.AppPrefs;
import app.util.PasswordMode;
import app.pincode.keyboard.KeyboardButton;

import com.andrognito.patternlockview.PatternLockView;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;
import com.sun.net.httpserver.HttpServer;

import lib.dialog.alert.confirm.ConfirmDialog;
import localserver.LocalServer;
import localserver.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Forgot pattern/passcode sends the secret to the recovery email, or recovers by fingerprint. */
@RunWith(RobolectricTestRunner.class)
public class ForgotSecretTest {

    static final String EMAIL = "owner@example.com";

    Application app;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh server for each test, stopped in tearDown. The static request lists are cleared
        // so entries from an earlier test cannot satisfy this test's checks.
        server = TestServer.start();
        LocalServer.emails.clear();
        LocalServer.emailRequests.clear();
        AppPrefs.setRecoveryEmailSkipped(true);
        // the pattern 0-1-2-5 and its screenshot, as PatternLockActivity stores them
        UILApplication.getInstance().getLockPreferences().edit().putString("pin", "0125").apply();
        AppPrefs.setImage("aW1hZ2U=");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each advancing the looper clock by 20 ms and sleeping 10 ms of real
        // time, so the background sender thread can run. That is about 5 s of real time before the
        // final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        // Half a second of looper time runs posted and slightly delayed UI work, such as dialog
        // display and the lock screen's reaction to input.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The lock screen asking the current pattern or passcode, as "Change password" opens it. */
    static <T extends android.app.Activity> T changeScreen(Class<T> type) {
        // The extras open the screen in change-password mode, which asks for the current secret
        // first, with isClearStorage false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("lock_type", PasswordMode.CHANGE_PASSWORD).putExtra("isClearStorage", false);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the three-dot menu and picks its only entry, "Forgot ...". */
    static void forgotFromMenu(android.app.Activity activity) {
        // The popup's items are not views, so the test gets the latest PopupMenu from its shadow
        // and calls the click listener with item 0.
        activity.findViewById(R.id.three_dot_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        idle();
    }

    static void draw(PatternLockView view, int... dots) {
        // Each dot sits at the centre of one cell of a 3x3 grid, numbered row by row from 0. For a
        // 300x300 view, dot 5 gives x = 100 * (2 + 0.5) = 250 and y = 100 * (1 + 0.5) = 150, so
        // "0125" is the top row and then the middle-right dot.
        float cw = view.getWidth() / 3f, ch = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = cw * (dots[i] % 3 + 0.5f), y = ch * (dots[i] / 3 + 0.5f);
            // The first dot gets ACTION_DOWN and every later dot gets ACTION_MOVE, all with the
            // same timestamp. ACTION_UP is added at the last dot to finish the pattern.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == dots.length - 1)
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
    }

    static ConfirmDialog confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is of another type or has been dismissed, so tests
        // can assert that no confirm dialog is up.
        return dialog instanceof ConfirmDialog && dialog.isShowing() ? (ConfirmDialog) dialog : null;
    }

    static Button button(View root, String text) {
        // Depth-first search of the view tree for the first Button whose text matches.
        // contentEquals compares the CharSequence text without converting it to a String.
        if (root instanceof Button && text.contentEquals(((Button) root).getText()))
            return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no AlertDialog has been shown or the latest one is closed.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The send's answer is shown (the alert after the "please wait" progress). */
    boolean answered() {
        String message = alertMessage();
        // A "please wait" alert is shown while sending, so the answer counts only once a different
        // alert message has replaced it.
        return message != null && !message.equals(app.getString(R.string.please_wait));
    }

    @Test
    public void forgotPatternFromMenu_sendsItToTheRecoveryEmail() throws Exception {
        AppPrefs.setRecoveryEmail(EMAIL);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ListView drawer = home.findViewById(R.id.listView_drawer_item);
        // The drawer row at position 6, with id 6, is the entry that opens the change-password
        // lock screen.
        drawer.performItemClick(drawer, 6, 6); // "Change password"
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // HomeActivity may start other activities first, so started intents are skipped until the
        // pattern screen's intent, or null when the queue runs out.
        while (next != null && !PatternLockActivity.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(app).getNextStartedActivity();
        assertNotNull("Change password opens the pattern screen", next);
        // Robolectric only records started activities, so the pattern screen is built by hand from
        // the captured intent.
        PatternLockActivity screen = Robolectric.buildActivity(PatternLockActivity.class, next).setup().get();
        idle();

        forgotFromMenu(screen);
        ConfirmDialog dialog = confirmDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.activity_dialog_content_pattern), dialog.options.message);
        button(dialog.getWindow().getDecorView(), app.getString(R.string.activity_dialog_accept)).performClick();

        // Both the server's record and the shown answer are awaited, because the send and the
        // alert happen at different times.
        waitFor(() -> answered() && !LocalServer.emails.isEmpty());
        assertEquals(EMAIL, LocalServer.emails.get(0));
        // The success text is followed by a space and the address.
        assertEquals(app.getString(R.string.email_txt_sucess) + " " + EMAIL, alertMessage());
    }

    @Test
    public void thirdWrongPatternOffersForgot_declineOrNoNetworkSendsNothing() throws Exception {
        AppPrefs.setRecoveryEmail(EMAIL);
        PatternLockActivity screen = changeScreen(PatternLockActivity.class);
        // The left column 0-3-6 does not match the stored 0125, so each draw counts as a wrong
        // attempt.
        draw(screen.patternLockView, 0, 3, 6);
        draw(screen.patternLockView, 0, 3, 6);
        assertNull("two wrong patterns only shake", confirmDialog());
        draw(screen.patternLockView, 0, 3, 6);
        ConfirmDialog dialog = confirmDialog();
        assertNotNull("the third offers the recovery email", dialog);
        button(dialog.getWindow().getDecorView(), app.getString(R.string.activity_dialog_decline)).performClick();
        idle();
        assertFalse(dialog.isShowing());

        // With no active network, accepting the offer must show internet_error and never reach the
        // server.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        forgotFromMenu(screen);
        button(confirmDialog().getWindow().getDecorView(), app.getString(R.string.activity_dialog_accept)).performClick();
        idle();
        assertEquals(app.getString(R.string.internet_error), alertMessage());
        // A short real-time pause gives any stray background send time to arrive before checking
        // that the server got none.
        Thread.sleep(200);
        assertTrue(LocalServer.emailRequests.isEmpty());
    }

    @Test
    public void forgotPasscodeAfterThreeWrong_sendsThePasscode() throws Exception {
        String email = "owner+lock@example.com"; // goes out as it is, plus sign and all
        AppPrefs.setRecoveryEmail(email);
        AppPrefs.setUsePasscode(true);
        // The correct code is 2580, so each round of "1111" below is a wrong attempt.
        AppPrefs.setStoredPasscode("2580");
        PasscodeLockActivity screen = changeScreen(PasscodeLockActivity.class);
        View keyboard = screen.findViewById(R.id.pin_code_keyboard_view);
        // Three wrong codes in a row bring up the recovery offer. Each round is idled twice, so
        // work posted during the first idle also runs before the next round's keys.
        for (int i = 0; i < 3; i++) {
            for (char c : "1111".toCharArray())
                keyboard.findViewWithTag(KeyboardButton.valueOf("BUTTON_" + c)).performClick();
            idle();
            idle();
        }
        ConfirmDialog dialog = confirmDialog();
        assertEquals(app.getString(R.string.activity_dialog_content), dialog.options.message);
        button(dialog.getWindow().getDecorView(), app.getString(R.string.activity_dialog_accept)).performClick();

        waitFor(() -> answered() && !LocalServer.emailRequests.isEmpty());
        assertEquals(email, LocalServer.emailRequests.get(0).get("email"));
        // The server reads the stored passcode from the request field "passowrd".
        assertEquals("2580", LocalServer.emailRequests.get(0).get("passowrd"));
        assertEquals(app.getString(R.string.email_txt_sucess) + " " + email, alertMessage());
    }

    @Test
    public void noRecoveryEmail_fingerprintRecoversElseNoWayOut() throws Exception {
        // Shadow.extract gets Robolectric's shadow, so the test can switch biometric availability
        // between the two halves of this test.
        ShadowBiometricManager biometric = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometric.setCanAuthenticate(false);
        PatternLockActivity screen = changeScreen(PatternLockActivity.class);
        forgotFromMenu(screen);
        // With no recovery email and no usable biometrics, only the forgot_msg alert appears and
        // no confirm dialog is offered.
        assertEquals("no email, no fingerprint", app.getString(R.string.forgot_msg), alertMessage());
        assertNull(confirmDialog());
        // Dismissing the alert keeps the next alertMessage from reading this stale one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        biometric.setCanAuthenticate(true);
        forgotFromMenu(screen);
        assertEquals(app.getString(R.string.auth_with_fingerprint), alertMessage());
        // The positive button of the fingerprint offer opens the system biometric prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull("the fingerprint prompt is shown", ShadowBiometricPrompt.getCurrentPrompt());
        // A successful fingerprint switches the screen to CREATE_PASSWORD mode with the
        // create-pattern title, without any request to the server.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(app.getString(R.string.can_create_pattern), alertMessage());
        assertEquals(PasswordMode.CREATE_PASSWORD, screen.lockType);
        assertEquals(app.getString(R.string.create_pattern), screen.titleText.getText().toString());
        assertTrue(LocalServer.emailRequests.isEmpty());
    }
}

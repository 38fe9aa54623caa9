/*
 * Exercises the PIN lock screens PinShowActivity and ChangePassword under Robolectric. The tests
 * type on their keypads with PasscodeLockActivityTest.type and read the step text, stored
 * passcode, dialogs, toasts and started intents. The int "type" extra picks the mode: none opens
 * unlocking, 0 creation and 2 changing, as the step texts checked here show. PIN screens and
 * PasscodeLockActivity use the same AppPrefs passcode, which is checked in both directions. The
 * forgot-passcode test sends the recovery email to a local HTTP server from TestServer, and polls
 * the looper until the answer shows as an alert.
 */
package com.dalsafen.applocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.util.AppPrefs;
import app.util.Constants;
import app.util.PasswordMode;

import com.dalsafen.applocker.R;
import com.sun.net.httpserver.HttpServer;

import lib.dialog.alert.confirm.ConfirmDialog;
import localserver.LocalServer;
import localserver.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** The PIN lock screens PinShowActivity and ChangePassword (AppLockActivity, LockManager/LockSession). */
@RunWith(RobolectricTestRunner.class)
public class PinScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Builds the activity, runs it through resume and idles, like the start helpers in the
        // other screen tests.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private Intent pinIntent(Class<?> type, int pinType) {
        return new Intent(app, type).putExtra("type", pinType);
    }

    private static void idle() {
        // Advances virtual time by one second so delayed work after typing or clicking runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String step(Activity activity) {
        return ((TextView) activity.findViewById(R.id.pin_code_step_textview)).getText().toString();
    }

    private static void click(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the dialog's whole view tree for views showing the text, then clicks the first
        // one that is a Button; matching labels on other views are passed over.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view instanceof Button) {
                view.performClick();
                idle();
                return;
            }
        // Fails the test when no button carries the text, rather than letting it pass silently.
        throw new AssertionError("no button " + text);
    }

    /** Sets the passcode on the passcode screen, as HomeActivity's change entry opens it. */
    private void setPasscodeOnPasscodeScreen(String code) {
        // Typing the same code twice creates and confirms it, since no passcode is stored when
        // this runs.
        PasscodeLockActivity screen = start(PasscodeLockActivity.class, new Intent(app, PasscodeLockActivity.class)
                .putExtra("lock_type", PasswordMode.CHANGE_PASSWORD).putExtra("isClearStorage", false));
        PasscodeLockActivityTest.type(screen, code);
        PasscodeLockActivityTest.type(screen, code);
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(shadows = VersionCheckAndAdsTest.PlayServicesPresent.class)
    public void aPinScreenBuiltAgainOnResumeKeepsOneBanner() {
        ActivityController<PinShowActivity> screen = Robolectric.buildActivity(PinShowActivity.class,
                new Intent(app, PinShowActivity.class)).setup();
        // Two pause/resume cycles rebuild the screen on resume; the ad holder must still hold a
        // single child afterwards.
        screen.pause().resume().pause().resume();
        idle();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.ad_holder)).getChildCount());
    }

    @Test
    public void pinShowChecksPasscodeAndPromptsForRecoveryEmail() {
        // The skip flag is on while the passcode is set so no prompt appears there, then off so
        // the unlock screen shows the prompt.
        AppPrefs.setRecoveryEmailSkipped(true);
        setPasscodeOnPasscodeScreen("1234");
        AppPrefs.setRecoveryEmailSkipped(false);
        AppPrefs.setLocked(true);

        PinShowActivity screen = start(PinShowActivity.class, new Intent(app, PinShowActivity.class));
        // With no type extra the screen unlocks; the step text is formatted with the PIN length 4.
        assertEquals(app.getString(R.string.pin_code_step_unlock, 4), step(screen));
        // A wrong PIN keeps the screen open and the lock flag on.
        PasscodeLockActivityTest.type(screen, "1111");
        assertFalse(screen.isFinishing());
        assertTrue(AppPrefs.isLocked());
        PasscodeLockActivityTest.type(screen, "1234");
        assertFalse(AppPrefs.isLocked());
        assertTrue(AppPrefs.isPasswordSet());
        // No recovery email yet: the prompt comes first; "Set up" opens the email screen.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof ConfirmDialog && prompt.isShowing());
        // "Set up" opens PasswordActivity, sets the skip flag so the prompt is not shown again,
        // and closes the screen.
        click(prompt, app.getString(R.string.setup));
        assertEquals(PasswordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppPrefs.isRecoveryEmailSkipped());
        assertTrue(screen.isFinishing());

        // Once asked, the right PIN goes straight home.
        screen = start(PinShowActivity.class, new Intent(app, PinShowActivity.class));
        // The skip flag is now true, so the same PIN leads straight to HomeActivity with no
        // prompt.
        PasscodeLockActivityTest.type(screen, "1234");
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pinScreensCreateAndChangeThePasscodeThePasscodeScreenUses() {
        AppPrefs.setRecoveryEmailSkipped(true);
        // Type 0 opens creation.
        PinShowActivity create = start(PinShowActivity.class, pinIntent(PinShowActivity.class, 0));
        assertEquals(app.getString(R.string.pin_code_step_create, 4), step(create));
        PasscodeLockActivityTest.type(create, "2468");
        assertEquals(app.getString(R.string.pin_code_step_enable_confirm, 4), step(create));
        // A confirmation that differs starts creation again and saves nothing.
        PasscodeLockActivityTest.type(create, "1357");
        // Unlike PasscodeLockActivity, which keeps asking for confirmation, a mismatch here starts
        // creation over.
        assertEquals(app.getString(R.string.pin_code_step_create, 4), step(create));
        assertEquals("", AppPrefs.getStoredPasscode());
        PasscodeLockActivityTest.type(create, "2468");
        PasscodeLockActivityTest.type(create, "2468");
        assertEquals("2468", AppPrefs.getStoredPasscode());
        // showedToast checks every toast shown so far, not only the latest one.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.passcode_set_toast)));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Type 2 opens changing, which first asks for the current PIN.
        ChangePassword change = start(ChangePassword.class, pinIntent(ChangePassword.class, 2));
        assertEquals(app.getString(R.string.pin_code_step_change, 4), step(change));
        // A wrong current PIN leaves the screen on the same step.
        PasscodeLockActivityTest.type(change, "1111");
        assertEquals(app.getString(R.string.pin_code_step_change, 4), step(change));
        PasscodeLockActivityTest.type(change, "2468");
        assertEquals(app.getString(R.string.pin_code_step_create_new, 4), step(change));
        PasscodeLockActivityTest.type(change, "9753");
        PasscodeLockActivityTest.type(change, "9753");
        assertEquals("9753", AppPrefs.getStoredPasscode());
        // This message is checked as a literal string, not a resource.
        assertEquals("Your passcode changed successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());

        // The passcode screen takes the PIN the PIN screens set.
        PasscodeLockActivity passcode = start(PasscodeLockActivity.class, new Intent(app, PasscodeLockActivity.class)
                .putExtra("lock_type", PasswordMode.CHANGE_PASSWORD).putExtra("isClearStorage", false));
        // 9753 was set by ChangePassword; the passcode screen accepts it as current and moves on
        // to creation.
        PasscodeLockActivityTest.type(passcode, "9753");
        assertEquals(app.getString(R.string.create_passcode),
                ((TextView) passcode.findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void wrongPinsAreCountedAndForgotDialogSendsRecoveryEmail() throws Exception {
        // Keeps the recovery-email URL so the finally block can restore it however the test ends.
        String sendy = Constants.SENDY_URL;
        HttpServer server = TestServer.start();
        // Clears requests recorded earlier so the count asserted below starts from zero.
        LocalServer.emailRequests.clear();
        try {
            // Stores the passcode, passcode mode and recovery address directly, without going
            // through a screen.
            AppPrefs.setStoredPasscode("1234");
            AppPrefs.setUsePasscode(true);
            AppPrefs.setRecoveryEmail("me@example.com");

            // Changing: wrong PINs are counted but never offer the forgot dialog; the menu does.
            ChangePassword change = start(ChangePassword.class, pinIntent(ChangePassword.class, 2));
            for (int i = 0; i < 3; i++)
                PasscodeLockActivityTest.type(change, "9999");
            // Three wrong entries leave the counter at 4, in line with a count that starts at 1.
            assertEquals(4, change.attempts);
            assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
            // The three-dot menu is opened and its first item chosen to reach the forgot dialog.
            change.findViewById(R.id.three_dot_icon).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The listener is called directly with the first item, since the shadow popup offers
            // no view to click.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
            Dialog forgot = ShadowDialog.getLatestDialog();
            assertTrue(forgot instanceof ConfirmDialog && forgot.isShowing());
            click(forgot, app.getString(R.string.activity_dialog_decline));
            assertFalse(forgot.isShowing());

            // Unlocking: the third wrong PIN offers the forgot dialog and restarts the count.
            PinShowActivity screen = start(PinShowActivity.class, new Intent(app, PinShowActivity.class));
            PasscodeLockActivityTest.type(screen, "0000");
            PasscodeLockActivityTest.type(screen, "0000");
            // Two wrong entries take the count from 1 to 3 without any dialog.
            assertEquals(3, screen.attempts);
            assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing());
            PasscodeLockActivityTest.type(screen, "0000");
            // The third wrong entry shows the forgot dialog and sets the count back to 1.
            assertEquals(1, screen.attempts);
            forgot = ShadowDialog.getLatestDialog();
            assertTrue(forgot instanceof ConfirmDialog && forgot.isShowing());
            click(forgot, app.getString(R.string.activity_dialog_accept));

            // "Send email" sends the passcode to the recovery email through the recovery-email server.
            AlertDialog answer = null;
            // The send finishes in real time, so this waits up to 100 rounds of 50 ms (5 s),
            // idling each round, for a showing alert that is not the progress dialog.
            for (int i = 0; i < 100 && answer == null; i++) {
                Thread.sleep(50);
                idle();
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog is an AlertDialog subclass, so it is excluded in order to wait
                // for the result alert.
                if (latest != null && latest.isShowing() && !(latest instanceof ProgressDialog))
                    answer = latest;
            }
            assertNotNull(answer);
            // The result message is the success text, a space, then the address.
            assertEquals(app.getString(R.string.email_txt_sucess) + " me@example.com",
                    shadowOf(answer).getMessage().toString());
            assertEquals(1, LocalServer.emailRequests.size());
            assertEquals("me@example.com", LocalServer.emailRequests.get(0).get("email"));
            // The server records the request fields under "email" and "passowrd".
            assertEquals("1234", LocalServer.emailRequests.get(0).get("passowrd"));
        } finally {
            // Restores the URL and stops the server at once, even when an assertion has failed.
            Constants.SENDY_URL = sendy;
            server.stop(0);
        }
    }
}

/*
 * Drives PasscodeLockActivity under Robolectric, always launching it with the same CHANGE_PASSWORD
 * intent, typing on its on-screen keypad, and checking the title, stored passcode, toasts and
 * finishing state. start() builds and sets up the activity, then idles the main looper so posted
 * work settles. type() clicks keypad buttons found by their KeyboardButton tag, then idles again;
 * PinScreensTest reuses it. With no passcode stored, the screen asks to create one. Once one is
 * stored, the same intent first asks for the current passcode, so tests that call start() twice
 * depend on the first pass having saved.
 */
package com.dalsafen.applocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.pincode.keyboard.KeyboardButton;
import app.util.AppPrefs;
import app.util.PasswordMode;

import com.dalsafen.applocker.R;
import com.lib.views.PinCodeRoundView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** PasscodeLockActivity creates, confirms, unlocks and changes a 4-digit passcode; switch to pattern. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLockActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sets the recovery-email step as skipped before each test; PinScreensTest turns this off
        // to see the prompt that otherwise follows.
        AppPrefs.setRecoveryEmailSkipped(true);
    }

    /** The intent HomeActivity's "change password" drawer entry builds in passcode mode. */
    private PasscodeLockActivity start() {
        Intent intent = new Intent(app, PasscodeLockActivity.class)
                .putExtra("lock_type", PasswordMode.CHANGE_PASSWORD)
                .putExtra("isClearStorage", false)
                .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // setup() runs create, start and resume. The idle after it lets work posted during startup
        // run before the test reads the screen.
        PasscodeLockActivity activity = Robolectric.buildActivity(PasscodeLockActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Advances the paused main looper by two seconds of virtual time, running every task that
        // falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Clicks the keys of com.lib.views.KeyboardView: digits, 'c' for clear. */
    static void type(Activity activity, String keys) {
        View keyboard = activity.findViewById(R.id.pin_code_keyboard_view);
        for (char key : keys.toCharArray()) {
            // A digit maps to the enum constant at that ordinal, so '0' gives values()[0] and '7'
            // gives values()[7]. This relies on the first ten KeyboardButton constants being the
            // digits in order; characters other than digits and 'c' are not handled.
            KeyboardButton button = key == 'c' ? KeyboardButton.BUTTON_CLEAR : KeyboardButton.values()[key - '0'];
            // Buttons are found by the tag holding their KeyboardButton constant, not by id.
            keyboard.findViewWithTag(button).performClick();
        }
        // A single idle after the whole key sequence, so steps triggered by the last digit have
        // run before the caller asserts.
        idle();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.titleText)).getText().toString();
    }

    @Test
    public void aClosedLockScreenLeavesNoReceiverBehind() throws Exception {
        // Reads LocalBroadcastManager's private receiver map by reflection, since the class offers
        // no public count of registered receivers.
        Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>) field.get(LocalBroadcastManager.getInstance(app));
        // Baseline taken before any screen exists; each screen must leave the map at this size
        // once destroyed.
        int before = receivers.size();
        for (Class<? extends Activity> screen : Arrays.asList(PasscodeLockActivity.class, PatternLockActivity.class)) {
            // Each screen goes through its full lifecycle up to destroy, and the assertion message
            // names the screen class that failed.
            Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("lock_type", PasswordMode.CHANGE_PASSWORD))
                    .setup().pause().stop().destroy();
            assertEquals(screen.getSimpleName(), before, receivers.size());
        }
    }

    @Test
    public void createsConfirmsUnlocksAndChangesPasscode() {
        PasscodeLockActivity screen = start();
        assertEquals(app.getString(R.string.create_passcode), title(screen));
        type(screen, "1234");
        assertEquals(app.getString(R.string.confirm_passcode), title(screen));
        type(screen, "1234");
        // After the matching second entry, the code is saved as typed, passcode mode is turned on,
        // and the screen closes with a toast.
        assertEquals("1234", AppPrefs.getStoredPasscode());
        assertTrue(AppPrefs.isUsePasscode());
        assertEquals(app.getString(R.string.passcode_set), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Change: the current passcode unlocks, then a new one is typed and confirmed.
        screen = start();
        // Same intent as before, but because a passcode now exists the screen opens on entering
        // the current one.
        assertEquals(app.getString(R.string.enter_passcode), title(screen));
        type(screen, "1234");
        // A correct current passcode does not close the screen; it moves on to creating a new one.
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.create_passcode), title(screen));
        type(screen, "5678");
        type(screen, "5678");
        assertEquals("5678", AppPrefs.getStoredPasscode());
        // The toast differs from the first creation's, telling a change apart from a first set.
        assertEquals(app.getString(R.string.passcode_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void creationScreenSwitchesToPatternCreation() {
        PasscodeLockActivity screen = start();
        // With no passcode stored, the creation screen shows the switch to pattern.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.switchLayout).getVisibility());
        screen.findViewById(R.id.try_pattern).performClick();
        // Pops the intent the click started: the pattern screen in create mode, not the change
        // mode this screen was given.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PatternLockActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PasswordMode.CREATE_PASSWORD, next.getSerializableExtra("lock_type"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clearKeyMismatchAndWrongCurrentPasscode() {
        PasscodeLockActivity screen = start();
        PinCodeRoundView dots = screen.findViewById(R.id.pin_code_round_view);
        // The clear key takes back the last digit.
        type(screen, "12c");
        // Digits 1 and 2 followed by clear leave one filled dot.
        assertEquals(1, dots.filledDots);
        // Keys 3, 4 and 5 bring the entry to four digits, 1345. That completes the creation step
        // and empties the dots for confirmation.
        type(screen, "345");
        assertEquals(app.getString(R.string.confirm_passcode), title(screen));
        assertEquals(0, dots.filledDots);
        // A confirmation that differs keeps asking for confirmation and saves nothing.
        type(screen, "1234");
        assertEquals(app.getString(R.string.confirm_passcode), title(screen));
        // The empty stored passcode shows the mismatch saved nothing, while 1345 is still the
        // entry the next confirmation is compared with.
        assertEquals("", AppPrefs.getStoredPasscode());
        type(screen, "1345");
        assertEquals("1345", AppPrefs.getStoredPasscode());

        // Changing: a wrong current passcode neither finishes nor leads to creation.
        screen = start();
        // 1234 was never saved, so as the current passcode it is wrong and the title stays on
        // entering.
        type(screen, "1234");
        assertEquals(app.getString(R.string.enter_passcode), title(screen));
        assertFalse(screen.isFinishing());
        type(screen, "1345");
        assertEquals(app.getString(R.string.create_passcode), title(screen));
    }
}

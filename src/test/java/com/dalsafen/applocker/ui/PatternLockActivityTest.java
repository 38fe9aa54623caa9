/*
 * Drives PatternLockActivity under Robolectric by synthesizing one touch gesture across the 3x3
 * pattern grid. It checks titles, the stored pattern string, toasts, the failed-attempt counter
 * and finishing. start() launches with the CHANGE_PASSWORD intent and idles. draw() computes each
 * dot's cell centre from the laid-out view size and padding, and sends a DOWN, a MOVE for each
 * later dot, and an UP. The pattern is read back from the lock preferences under "pin" as the dot
 * ids joined into one string.
 */
package com.dalsafen.applocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.util.AppPrefs;
import app.util.PasswordMode;

import com.andrognito.patternlockview.PatternLockView;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** PatternLockActivity creates, confirms, unlocks and changes the pattern; switch to passcode. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPrefs.setRecoveryEmailSkipped(true);
    }

    /** The intent HomeActivity's "change password" drawer entry builds in pattern mode. */
    private PatternLockActivity start() {
        Intent intent = new Intent(app, PatternLockActivity.class)
                .putExtra("lock_type", PasswordMode.CHANGE_PASSWORD)
                .putExtra("isClearStorage", false)
                .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PatternLockActivity activity = Robolectric.buildActivity(PatternLockActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Advances virtual time by one second so delayed UI work after a launch or gesture runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws the dots (ids row * 3 + column) on the view with one touch, then lets the screen settle. */
    private static void draw(PatternLockActivity activity, int... dots) {
        PatternLockView view = activity.findViewById(R.id.patter_lock_view);
        // A zero size would put every dot at the padding corner, so this checks that setup()
        // produced a real layout.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        // Each cell is a third of the padded width; for example, width 900 with no padding gives a
        // cellW of 300.
        float cellW = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float cellH = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long down = SystemClock.uptimeMillis();
        // Runs one step more than there are dots, so the extra step can carry the UP.
        for (int i = 0; i <= dots.length; i++) {
            // Math.min keeps the extra step on the final dot; for dots 0,1,2,5 (length 4), i=4
            // reuses dot 5.
            int dot = dots[Math.min(i, dots.length - 1)];
            // Cell centre uses column dot % 3 and row dot / 3 plus half a cell. Dot 5 is row 1,
            // column 2, so with 300-pixel cells and no padding, x is 750 and y is 450.
            float x = view.getPaddingLeft() + cellW * (dot % 3 + 0.5f);
            float y = view.getPaddingTop() + cellH * (dot / 3 + 0.5f);
            // The first step is DOWN, the extra last step is UP, and every step between is MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share the down time, each 20 ms later than the one before, with meta
            // state 0.
            MotionEvent event = MotionEvent.obtain(down, down + i * 20L, action, x, y, 0);
            view.dispatchTouchEvent(event);
            // Returns the obtained event to the pool once it has been dispatched.
            event.recycle();
        }
        idle();
    }

    private static String title(PatternLockActivity activity) {
        return ((TextView) activity.findViewById(R.id.titleText)).getText().toString();
    }

    private static String storedPattern() {
        // Reads the stored pattern straight from the lock preferences, giving "" when none is
        // stored.
        return UILApplication.getInstance().getLockPreferences().getString("pin", "");
    }

    @Test
    public void createsConfirmsUnlocksAndChangesPattern() {
        // Passcode mode is switched on first so the test can see that saving a pattern switches it
        // off.
        AppPrefs.setUsePasscode(true);
        PatternLockActivity screen = start();
        assertEquals(app.getString(R.string.create_pattern), title(screen));
        draw(screen, 0, 1, 2, 5);
        assertEquals(app.getString(R.string.confirm_pattern), title(screen));
        draw(screen, 0, 1, 2, 5);
        // Dots 0,1,2,5 are stored as "0125".
        assertEquals("0125", storedPattern());
        assertFalse(AppPrefs.isUsePasscode());
        assertEquals(app.getString(R.string.pattern_set), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Change: the current pattern unlocks, then a new one is drawn and confirmed.
        screen = start();
        // With a pattern stored, the same intent opens on drawing the current one.
        assertEquals(app.getString(R.string.draw_pattern), title(screen));
        draw(screen, 0, 1, 2, 5);
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.create_pattern), title(screen));
        // A new pattern drawn twice, as creation and confirmation, replaces the old one.
        draw(screen, 6, 3, 4, 8);
        draw(screen, 6, 3, 4, 8);
        assertEquals("6348", storedPattern());
        assertEquals(app.getString(R.string.pattern_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void creationScreenSwitchesToPasscodeCreation() {
        PatternLockActivity screen = start();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.switchLayout).getVisibility());
        // The switch uses the same try_pattern id as the passcode screen, but here it leads to
        // PasscodeLockActivity in create mode.
        screen.findViewById(R.id.try_pattern).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PasscodeLockActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PasswordMode.CREATE_PASSWORD, next.getSerializableExtra("lock_type"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rejectsShortAndMismatchedPatternsAndWrongCurrentPattern() {
        PatternLockActivity screen = start();
        // Fewer than 4 dots are refused on creation.
        draw(screen, 0, 1, 2);
        // Three dots only show the connect-4 title and leave the screen on creation.
        assertEquals(app.getString(R.string.connect4dots), title(screen));
        draw(screen, 0, 1, 2, 5);
        assertEquals(app.getString(R.string.confirm_pattern), title(screen));
        // A confirmation that differs keeps asking for confirmation and saves nothing.
        draw(screen, 2, 1, 0, 3);
        assertEquals(app.getString(R.string.confirm_pattern), title(screen));
        // Nothing was stored before, so "" shows the mismatch saved nothing.
        assertEquals("", storedPattern());
        // Back from confirmation returns to creation.
        screen.onBackPressed();
        idle();
        assertEquals(app.getString(R.string.create_pattern), title(screen));
        draw(screen, 4, 5, 8, 7);
        draw(screen, 4, 5, 8, 7);
        assertEquals("4587", storedPattern());

        // Changing: a wrong current pattern is counted and does not lead to creation.
        screen = start();
        // 0125 was never saved here (4587 was), so it is wrong and counted once.
        draw(screen, 0, 1, 2, 5);
        assertEquals(1, screen.failedAttempts);
        assertEquals(app.getString(R.string.draw_pattern), title(screen));
        assertFalse(screen.isFinishing());
        draw(screen, 4, 5, 8, 7);
        // The correct current pattern resets the counter to 0 and moves to creation. Nothing new
        // is saved yet, so 4587 stays stored.
        assertEquals(0, screen.failedAttempts);
        assertEquals(app.getString(R.string.create_pattern), title(screen));
        assertEquals("4587", storedPattern());
    }
}

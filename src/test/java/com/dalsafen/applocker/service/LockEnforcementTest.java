/*
 * Robolectric tests of NewLockService showing a lock over a locked app in front and clearing it
 * when the right pattern or passcode is entered. setUp installs two packages, marks one locked in
 * the Apps table, grants usage access and overlay drawing, and stores the pattern. Each test
 * starts the service, fakes the foreground app with usage events, then moves the clock: poll runs
 * one 500 ms check and settle drains the service's handler thread before running five 20 ms
 * frames. Shared state is static: the lock overlay, UILApplication.lockShown and the database
 * singleton; tearDown clears them and quits the handler thread.
 */
package com.dalsafen.applocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.data.AppDatabase;
import app.data.AppInfo;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.SettingsSection;
import app.pincode.keyboard.KeyboardButton;

import com.andrognito.patternlockview.PatternLockView;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.ui.AppLockPatternOverLay;
import com.dalsafen.applocker.ui.PasscodeLockActivity;
import com.dalsafen.applocker.ui.PatternLockActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** NewLockService shows the lock over a locked app in front; the right secret unlocks. */
@RunWith(RobolectricTestRunner.class)
public class LockEnforcementTest {

    /**
     * The only package that is locked from the start.
     */
    static final String LOCKED = "com.whatsapp";
    /**
     * Installed but unlocked until lockOtherFromHome inserts a locked row for it.
     */
    static final String OTHER = "com.example.notes";
    /**
     * Never installed and has no row; bringing it to the front leaves every locked app.
     */
    static final String LAUNCHER = "com.android.launcher3";

    Application app;
    /**
     * Set by startService; tearDown checks it for null before quitting the thread.
     */
    ServiceController<NewLockService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // frames (and the shake) follow the clock
        // Lets this uid read usage events, which is how the foreground app is found.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        for (String pkg : new String[]{LOCKED, OTHER}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            // Each package also gets an icon, so an icon lookup for either one finds a drawable.
            shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
        }
        AppInfo locked = new AppInfo();
        locked.setPackageName(LOCKED);
        locked.setAppName("WhatsApp");
        locked.setCategory(SettingsSection.UNLOCKED_APPS);
        locked.setLocked(true);
        // Until lockOtherFromHome runs, this is the single locked row, so the service's lockedApps
        // holds one entry.
        AppDatabase.getInstance().insertApp(locked);
        AppPrefs.setRecoveryEmail("owner@example.com");
        // the pattern 0-1-2-5 (top row, then down the right)
        UILApplication.getInstance().getLockPreferences().edit().putString("pin", "0125").apply();
    }

    @After
    public void tearDown() {
        // Quitting the handler thread keeps its looper from running on into the next test.
        if (service != null)
            service.get().handlerThread.quit();
        NewLockService.clearLockOverlay();
        AppDatabase.instance = null;
    }

    /**
     * startLockService only records the intent; the test checks that it targets NewLockService and
     * builds the service from that intent.
     */
    void startService() throws InterruptedException {
        AppUtils.startLockService(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NewLockService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(NewLockService.class, started).create().startCommand(0, 1);
        // The list loads on another thread, so the loop waits up to 500 rounds of one frame plus
        // 10 ms of real time; it never fails by itself, and a list still empty shows up in later
        // assertions.
        for (int i = 0; i < 500 && service.get().lockedApps.isEmpty(); i++) { // loads in the background
            step();
            Thread.sleep(10);
        }
    }

    void toFront(String pkg) {
        // The timestamp is one millisecond in the past, so the event already counts when the
        // service queries usage events.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis() - 1,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** One frame: runs what is due (a pending layout holds the queue until its frame). */
    static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the service's handler thread finish what it was sent, then runs what it posted back. */
    void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // The handler thread's looper runs messages in order, so this countdown fires only after
        // everything sent before it.
        new Handler(service.get().handlerThread.getLooper()).post(done::countDown);
        try {
            // If the thread does not reach the countdown within ten seconds, the assertion fails
            // rather than hanging.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Five frames run the callbacks the handler thread posted to the main looper.
        for (int i = 0; i < 5; i++)
            step();
    }

    /** The next foreground check (every 500 ms). */
    void poll() {
        // Moving the clock 500 ms triggers exactly one foreground check before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
    }

    static View overlayRoot() {
        // The overlay's root view, which a rotation replaces with a new one.
        return NewLockService.lockOverlay.rootView;
    }

    /** Draws the dots (ids row*3+col) on the pattern view by touch. */
    static void draw(PatternLockView view, int... dots) {
        // The view must already be laid out; a zero size would put every touch at the origin.
        float cw = view.getWidth() / 3f, ch = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // The centre of the dot's cell: dot 5 has column 5%3=2 and row 5/3=1, so it is touched
            // at x=2.5*cw, y=1.5*ch.
            float x = cw * (dots[i] % 3 + 0.5f), y = ch * (dots[i] / 3 + 0.5f);
            // Events are 10 ms apart, and the ACTION_UP follows 5 ms after the last move.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0));
            if (i == dots.length - 1)
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** Types the digits on a KeyboardView by clicking its keys. */
    static void type(View keyboard, String digits) {
        for (char c : digits.toCharArray()) {
            // Each key is found by its enum tag; '2' becomes KeyboardButton.BUTTON_2, and any
            // character that is not a digit makes valueOf throw.
            keyboard.findViewWithTag(KeyboardButton.valueOf("BUTTON_" + c)).performClick();
            step();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the overlay checks after 150 ms
    }

    /** The home list locks OTHER and tells the service. */
    void lockOtherFromHome() {
        AppInfo other = new AppInfo();
        other.setPackageName(OTHER);
        other.setAppName("Notes");
        other.setLocked(true);
        AppDatabase.getInstance().insertApp(other);
        // The row is inserted first, so the service reloads a list that already includes OTHER.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dalsafen.applocker.action.MODIFY_APPS"));
    }

    /** Starts the service and brings LOCKED to the front: returns the lock activity intent. */
    Intent lockLocked() throws InterruptedException {
        startService();
        toFront(LOCKED);
        poll();
        assertEquals(View.VISIBLE, overlayRoot().getVisibility());
        // The intent of the lock activity started alongside the overlay.
        return shadowOf(app).getNextStartedActivity();
    }

    <T extends Activity> T open(Class<T> type, Intent lock) {
        // Checks that the intent targets the lock activity the caller expects.
        assertEquals(type.getName(), lock.getComponent().getClassName());
        toFront(app.getPackageName()); // the lock screen comes to the front
        T activity = Robolectric.buildActivity(type, lock).setup().get();
        // Lets the service react to the new foreground app before the caller asserts.
        settle();
        return activity;
    }

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when no dialog exists and when the latest one is not showing, so a
        // dismissed dialog does not count.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void lockedAppInFrontShowsLock_rightPatternUnlocks() throws Exception {
        startService();
        // The overlay is built when the service starts, before any lock is needed, and stays
        // hidden until then.
        assertNotNull("overlay built at start", NewLockService.lockOverlay);
        assertEquals(View.GONE, overlayRoot().getVisibility());

        toFront(LOCKED);
        poll();

        assertEquals(View.VISIBLE, overlayRoot().getVisibility());
        assertEquals(LOCKED, NewLockService.lockOverlay.lockedPackage);
        assertTrue(UILApplication.getInstance().lockShown);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertNotNull("lock activity started", lock);
        // The lock activity is told which package it guards through the "pkg" extra.
        assertEquals(LOCKED, lock.getStringExtra("pkg"));

        PatternLockActivity activity = open(PatternLockActivity.class, lock);
        assertFalse("lock screen clears lockShown", UILApplication.getInstance().lockShown);
        assertFalse(activity.isFinishing());
        assertEquals("the overlay gives way to the activity", View.GONE, overlayRoot().getVisibility());

        // Dots 0, 1, 2, 5 match the stored pattern "0125".
        draw(activity.patternLockView, 0, 1, 2, 5);
        settle();

        assertTrue(activity.isFinishing());
        // The unlocked package is recorded as the last one accessed.
        assertEquals(LOCKED, AppPrefs.getLastAccessPackage());

        toFront(LOCKED); // back in the unlocked app: it stays open
        poll();
        assertEquals(View.GONE, overlayRoot().getVisibility());
        // No new lock activity is started for the app just unlocked.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongPatternShakes_thirdWrongShowsTooManyAttempts() throws Exception {
        Intent lock = lockLocked();
        AppLockPatternOverLay overlay = NewLockService.lockOverlay;

        // overlay: the first two wrong patterns only shake
        for (int i = 1; i <= 2; i++) {
            // The animation is cleared first, so assertSame proves that this attempt started a new
            // shake.
            overlay.keyboardLayout.clearAnimation();
            // Dots 0, 3, 6, 7 go down the left column and then one step right, which differs from
            // the stored pattern.
            draw(overlay.patternLockView, 0, 3, 6, 7);
            assertSame(overlay.shakeAnimation, overlay.keyboardLayout.getAnimation());
            assertNull(latestDialogMessage());
        }
        draw(overlay.patternLockView, 0, 3, 6, 7);
        assertEquals(app.getString(R.string.toomanyattempts), latestDialogMessage());
        assertEquals(View.VISIBLE, overlayRoot().getVisibility());
        // The dialog's positive button sends the user to the home screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        step();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // lock activity: the same count
        PatternLockActivity activity = open(PatternLockActivity.class, lock);
        // Forgets the overlay's dialog, so the following null checks concern the activity alone.
        ShadowAlertDialog.reset();
        for (int i = 1; i <= 2; i++) {
            activity.keyboardLayout.clearAnimation();
            draw(activity.patternLockView, 0, 3, 6, 7);
            assertSame(activity.shakeAnimation, activity.keyboardLayout.getAnimation());
            assertNull(latestDialogMessage());
        }
        draw(activity.patternLockView, 0, 3, 6, 7);
        assertEquals(app.getString(R.string.toomanyattempts), latestDialogMessage());
        // After too many attempts the activity shows the dialog but does not finish.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void passcode_wrongShakes_thirdWrongLocksOut_rightUnlocks() throws Exception {
        AppPrefs.setUsePasscode(true);
        // Passcode mode is on with its own stored secret; the pattern in setUp is not used.
        AppPrefs.setStoredPasscode("2580");
        Intent lock = lockLocked();
        AppLockPatternOverLay overlay = NewLockService.lockOverlay;
        assertNotNull("overlay shows the passcode keyboard", overlay.keyboardView);
        type(overlay.keyboardView, "1111");
        assertSame(overlay.shakeAnimation, overlay.keyboardLayout.getAnimation());
        // The overlay keeps its own attempt count; the activity below needs three wrong entries of
        // its own.
        assertEquals(2, overlay.attemptCount);

        PasscodeLockActivity activity = open(PasscodeLockActivity.class, lock);
        View keyboard = activity.findViewById(R.id.pin_code_keyboard_view);
        type(keyboard, "1111");
        assertNotNull("wrong passcode shakes", activity.findViewById(R.id.keyboardLayout).getAnimation());
        assertNull(latestDialogMessage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(keyboard, "1111");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(latestDialogMessage());
        type(keyboard, "1111");
        // The third wrong entry in the activity, not the second, brings up the dialog.
        assertEquals(app.getString(R.string.toomanyattempts), latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Once the dialog is dismissed and a second has passed, the right passcode still unlocks.
        type(keyboard, "2580");
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(LOCKED, AppPrefs.getLastAccessPackage());
    }

    @Test
    public void unlockOnOverlay_hidesIt_andTheLateLockActivityClosesAtOnce() throws Exception {
        Intent lock = lockLocked();
        draw(NewLockService.lockOverlay.patternLockView, 0, 1, 2, 5);
        settle();
        // Unlocking on the overlay hides it and clears lockShown without involving the activity.
        assertEquals(View.GONE, overlayRoot().getVisibility());
        assertFalse(UILApplication.getInstance().lockShown);

        PatternLockActivity activity = open(PatternLockActivity.class, lock);
        // The lock activity opens after lockShown is already cleared, so it finishes at once.
        assertTrue("lockShown already cleared: nothing to unlock", activity.isFinishing());
    }

    @Test
    public void lockFollowsTheAppInFront_unlockedHides_returningOrNewlyLockedLocks() throws Exception {
        lockLocked();
        toFront(OTHER);
        poll();
        // Moving to an unlocked app hides the lock and records that app as last accessed.
        assertEquals(View.GONE, overlayRoot().getVisibility());
        assertFalse(UILApplication.getInstance().lockShown);
        assertEquals(OTHER, AppPrefs.getLastAccessPackage());

        toFront(LOCKED);
        poll();
        assertEquals(View.VISIBLE, overlayRoot().getVisibility());
        // Returning to the locked app starts a fresh lock activity for it.
        assertEquals(LOCKED, shadowOf(app).getNextStartedActivity().getStringExtra("pkg"));

        toFront(LAUNCHER);
        poll();
        assertEquals(View.GONE, overlayRoot().getVisibility());
        lockOtherFromHome(); // the service reloads its list
        // Waits for the reload that the local broadcast triggers, until both locked rows are in
        // the list.
        for (int i = 0; i < 500 && service.get().lockedApps.size() < 2; i++) {
            step();
            Thread.sleep(10);
        }
        toFront(OTHER);
        poll();
        assertEquals(View.VISIBLE, overlayRoot().getVisibility());
        // A newly locked app is locked as soon as it comes to the front.
        assertEquals(OTHER, NewLockService.lockOverlay.lockedPackage);
        assertEquals(OTHER, shadowOf(app).getNextStartedActivity().getStringExtra("pkg"));
    }

    @Test
    public void aRotationSwapsTheLockWindowForItsNewLayout() throws Exception {
        lockLocked();
        View before = overlayRoot();
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change is delivered straight to the service, as the system does on
        // rotation.
        service.get().onConfigurationChanged(landscape);
        step();

        // The windows the shadow window manager still holds show whether the old layout was
        // removed.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        assertNotSame(before, overlayRoot());
        assertEquals(View.VISIBLE, overlayRoot().getVisibility());
        assertTrue(windows.contains(overlayRoot()));
        assertFalse("the old layout's window is gone", windows.contains(before));
    }

    @Test
    public void aServiceStartedTwiceThenDestroyedNeitherPollsNorReloads() throws Exception {
        startService();
        // A second start command, with start id 2, for the same service.
        service.startCommand(0, 2);
        CountDownLatch loaded = new CountDownLatch(1); // its reload runs before the change below
        // The serial executor runs tasks in order, so this countdown runs only after the reload
        // queued by the second start.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Destroying the service must stop both the polling and reloads on broadcast.
        service.destroy();

        lockOtherFromHome();
        toFront(LOCKED);
        // About 50 frames with real sleeps give any leftover poll or reload time to run.
        for (int i = 0; i < 50; i++) {
            step();
            Thread.sleep(10);
        }
        // The list still has its one entry, since the MODIFY_APPS broadcast after destroy caused
        // no reload.
        assertEquals(1, service.get().lockedApps.size());
        assertEquals(View.GONE, overlayRoot().getVisibility());
        assertFalse(UILApplication.getInstance().lockShown);
    }

    @Test
    public void screenOffStopsThePolling_screenOnChecksAtOnce() throws Exception {
        startService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        step();
        toFront(LOCKED);
        // Three seconds would cover six 500 ms checks, yet none runs while the screen is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, overlayRoot().getVisibility());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // USER_PRESENT triggers a check at once; settle alone is enough, with no 500 ms poll.
        settle();
        assertEquals(View.VISIBLE, overlayRoot().getVisibility());
    }
}

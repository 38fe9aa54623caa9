/*
 * Checks that HomeActivity offers an update dialog only when the store page it fetches over
 * loopback shows a version above the installed 1.0, and that the home and lock screens keep
 * working when ad loads fail. setUp starts the server and makes AsyncTask work run inline.
 * tearDown stops the server and resets the static storeVersion and AppDatabase.instance, since
 * both outlive a single test. Tests idle the paused main looper before checking, because results
 * and callbacks arrive there as posted messages.
 */
package com.dalsafen.applocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.data.AppDatabase;
import app.pincode.keyboard.KeyboardButton;
import app.util.AppPrefs;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sun.net.httpserver.HttpServer;

import localserver.LocalServer;
import localserver.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * HomeActivity offers the update dialog when the store page shows a newer version.
 * With Play services present, ad requests go to the ad stand-in, which serves none, and
 * the screens go on.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckAndAdsTest {

    /** A device with Play services (Robolectric's host has none), so the app requests its ads. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        /**
         * Answers for every Context, so any code that gates ads on Play services treats them as
         * installed.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Set in setUp and stopped in tearDown, so each test has its own server and port.
     */
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Drops a database cached by an earlier test so this test's app opens its own.
        AppDatabase.instance = null;
        // AsyncTask background work then runs synchronously on the thread that executes it, so the
        // store page fetch is done by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Started before any activity is built, because TestServer.start also points the app's
        // server URLs at the new port.
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // storeVersion is static, so a test that raised it would otherwise offer the update in
        // every later test.
        LocalServer.storeVersion = "1.0";
        AppDatabase.instance = null;
    }

    /** HomeActivity as launched; the installed version is the manifest's 1.0. */
    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A paused looper runs nothing on its own; 500 ms lets the version result and any posted
        // ad callbacks arrive before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return home;
    }

    @Test
    public void newerStoreVersionOffersTheUpdate() {
        // 1.1 is above the installed 1.0, so the dialog must appear.
        LocalServer.storeVersion = "1.1";
        HomeActivity home = home();

        assertTrue(home.updateDialog.isShowing());
        assertEquals(home.getString(R.string.youAreNotUpdatedTitle), shadowOf(home.updateDialog).getTitle().toString());
        home.updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's queued work, after which the store Intent has been started and
        // the dialog dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        assertFalse(home.updateDialog.isShowing());
    }

    @Test
    public void equalOrOlderOrUnreadableStoreVersionOffersNothing() {
        // Equal, older and non-numeric versions; each is also the assert message, so a failure
        // names the version that produced a dialog.
        for (String version : new String[]{"1.0", "0.9", "Varies with device"}) {
            LocalServer.storeVersion = version;
            assertNull(version, home().updateDialog);
        }
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void withNoAdServedHomeStaysAndSecondBackPressExits() {
        HomeActivity home = home();
        ViewGroup banner = home.findViewById(R.id.ad_holder);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The failed load leaves the holder hidden while it still contains the AdView.
        assertEquals(View.GONE, banner.getVisibility());

        // A first back press only warns with the exit toast.
        home.onBackPressed();
        assertEquals(home.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // too late: the next press asks again
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());

        // This press falls within the window, yet the activity does not finish until the looper
        // runs.
        home.onBackPressed();
        assertFalse(home.isFinishing()); // waits for the interstitial
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(UILApplication.getInstance().adManager.interstitialAd);
        assertTrue(home.isFinishing());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void withNoAdServedTheLockScreenStillUnlocks() {
        // The four taps below enter 1234, the stored passcode.
        AppPrefs.setUsePasscode(true);
        AppPrefs.setStoredPasscode("1234");
        AppPrefs.setRecoveryEmail("owner@example.com");
        UILApplication.getInstance().lockShown = true; // as the lock service sets it
        Intent lock = new Intent(RuntimeEnvironment.getApplication(), PasscodeLockActivity.class)
                .putExtra("isLock", true).putExtra("pkg", "com.example.maps");
        PasscodeLockActivity screen = Robolectric.buildActivity(PasscodeLockActivity.class, lock).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup banner = screen.findViewById(R.id.ad_holder);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());

        View keyboard = screen.findViewById(R.id.pin_code_keyboard_view);
        // Keys are found by their KeyboardButton tag within the keyboard view.
        for (KeyboardButton key : new KeyboardButton[]{KeyboardButton.BUTTON_1, KeyboardButton.BUTTON_2,
                KeyboardButton.BUTTON_3, KeyboardButton.BUTTON_4})
            keyboard.findViewWithTag(key).performClick();
        // One second lets any delayed work after a correct code run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }
}

/*
 * Runs NewLockService against Robolectric's usage-stats shadow. toFront adds a foreground event
 * and advances the looper. unlockMaps opens the locked Maps from Notes and types 1234 on the
 * overlay keypad. The prompt schedule is AppPrefs rateAppMillis. The first unlock sets it one day
 * ahead, and an unlock once it is due starts RateUsDialog and moves it seven days on. Rate or
 * already-rated sets it to -1, which stops further prompts. tapInPrompt hosts RateUsDialog and
 * clicks a button on the RateUsDialog2 fragment reached through its static instance.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import app.data.AppDatabase;
import app.data.AppInfo;
import app.pincode.keyboard.KeyboardButton;
import app.util.AppPrefs;
import app.util.Constants;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.service.NewLockService;
import com.dalsafen.applocker.ui.RateUsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** After an unlock in the lock overlay, once its time has come, the rate prompt opens. */
@RunWith(RobolectricTestRunner.class)
public class RateUsTest {

    static final String MAPS = "com.example.maps";
    static final String NOTES = "com.example.notes";
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tearDown(); // statics an earlier test may have left
        // AsyncTask work runs inline on the thread that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Usage access and overlay permission are granted so the service can read foreground
        // events and show its overlay.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        for (String pkg : new String[]{MAPS, NOTES}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Only Maps is in the Apps table and locked. Bringing Notes forward therefore shows no
        // lock.
        AppInfo maps = new AppInfo();
        maps.setPackageName(MAPS);
        maps.setAppName("Maps");
        maps.setLocked(true);
        AppDatabase.getInstance().insertApp(maps);
        // Passcode mode with 1234 matches the four keys that unlockMaps types.
        AppPrefs.setUsePasscode(true);
        AppPrefs.setStoredPasscode("1234");
        // without fingerprint unlock the overlay alone is the lock, also on newer Android
        UILApplication.getInstance().getLockPreferences().edit().putBoolean("fingure_auth", false).apply();
    }

    @After
    public void tearDown() {
        // The overlay is a static on NewLockService, so it would outlive the test without this.
        NewLockService.clearLockOverlay();
        AppDatabase.instance = null;
    }

    void toFront(String pkg) {
        // a millisecond back, as the query window ends at the current time
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis() - 1,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Half a second of looper time lets the service's posted work react to the new event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens Maps from another app and types the passcode on the lock overlay. */
    void unlockMaps() {
        // Notes goes first so that Maps arrives as a switch from another app.
        toFront(NOTES);
        toFront(MAPS);
        View lock = NewLockService.lockOverlay.rootView;
        assertEquals(View.VISIBLE, lock.getVisibility());
        for (KeyboardButton key : new KeyboardButton[]{KeyboardButton.BUTTON_1, KeyboardButton.BUTTON_2,
                KeyboardButton.BUTTON_3, KeyboardButton.BUTTON_4}) {
            // Each keypad key is found by its KeyboardButton tag.
            NewLockService.lockOverlay.keyboardView.findViewWithTag(key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the fourth key, another 200 ms lets the overlay hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, lock.getVisibility());
    }

    /** Opens the prompt as the lock service does and taps one of its buttons. */
    static Activity tapInPrompt(Intent prompt, int button) {
        // setup runs create, start and resume, so the prompt fragment exists before its button is
        // clicked.
        Activity host = Robolectric.buildActivity(RateUsDialog.class, prompt).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RateUsDialog2.instance.get().getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void promptOpensAfterAnUnlockOnceItsDayHasCome_rateOpensTheStore() {
        // Starts the service with flags 0 and start id 1.
        Robolectric.buildService(NewLockService.class).create().startCommand(0, 1);

        unlockMaps(); // the first unlock only sets the prompt a day ahead
        // The 1000 ms tolerance covers time passing between the service's write and this read.
        assertEquals(System.currentTimeMillis() + DAY, AppPrefs.getRateAppMillis(), 1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        unlockMaps();
        // A second unlock inside the day starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A time one second in the past makes the next unlock find the prompt due.
        AppPrefs.setRateAppMillis(System.currentTimeMillis() - 1000); // as a day later
        unlockMaps();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(RateUsDialog.class.getName(), prompt.getComponent().getClassName());
        assertTrue(prompt.getBooleanExtra("isRateusDialog", false));
        // Showing the prompt moves the next one seven days on.
        assertEquals(System.currentTimeMillis() + 7 * DAY, AppPrefs.getRateAppMillis(), 1000);

        Activity host = tapInPrompt(prompt, R.id.btn_rate_us);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());
        // -1 marks the app as rated. The later unlock confirms no prompt follows.
        assertEquals(-1L, AppPrefs.getRateAppMillis());
        assertTrue(host.isFinishing());

        unlockMaps(); // once rated it never asks again
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void laterKeepsTheNextPromptTime_alreadyRatedStopsIt() {
        // The launch intent is built the way the service builds it, without running the service.
        Intent prompt = new Intent(app, RateUsDialog.class).putExtra("isRateusDialog", true);
        long nextPrompt = System.currentTimeMillis() + 7 * DAY;
        AppPrefs.setRateAppMillis(nextPrompt);

        long before = System.currentTimeMillis();
        Activity host = tapInPrompt(prompt, R.id.btn_remind_later);
        long lockTime = UILApplication.getInstance().getAppPreferences().getLong(Constants.KEY_LOCK_TIME, 0);
        // Later writes KEY_LOCK_TIME as the tap time plus 200 ms. The bounds therefore run from
        // before + 200 to now + 200.
        assertTrue(lockTime >= before + 200 && lockTime <= System.currentTimeMillis() + 200);
        // Later leaves the scheduled prompt time as it was.
        assertEquals(nextPrompt, AppPrefs.getRateAppMillis());
        assertTrue(host.isFinishing());

        host = tapInPrompt(prompt, R.id.btn_alreadygive);
        assertEquals(-1L, AppPrefs.getRateAppMillis());
        assertTrue(host.isFinishing());
        // Neither Later nor already-rated starts any activity.
        assertNull(shadowOf(app).getNextStartedActivity()); // only Rate opens the store
    }
}

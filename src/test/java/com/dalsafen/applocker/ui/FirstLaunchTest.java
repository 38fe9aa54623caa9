/*
 * Tests what Splash does when the app is started from the launcher. setUp installs three fake
 * launcher apps, two of them flagged as system apps. It also makes AsyncTask queue its work in a
 * deque instead of running it. launchSplash builds Splash from the real launch intent, then runs
 * the queued tasks one by one, idling the main looper after each so their results are delivered.
 * The tests then check the stored language code, how the apps are split between table sections,
 * the lock service start and the next screen. tearDown restores the default locale, because each
 * test changes it.
 */
package com.dalsafen.applocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import app.data.AppDatabase;
import app.data.AppInfo;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.SettingsSection;

import com.dalsafen.applocker.service.NewLockService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/** The launcher's Splash sets the language, fills the Apps table, starts the lock service and moves on. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    /**
     * Queued AsyncTask bodies wait here until launchSplash runs them, so the order of background
     * and main-thread work is set by the test.
     */
    private final Deque<Runnable> background = new ArrayDeque<>();
    /**
     * The device locale is captured when the test instance is built, before any test changes it,
     * so tearDown can put it back.
     */
    private final Locale deviceLocale = Locale.getDefault();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppDatabase.instance = null;
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Two system apps and one user app. The first test expects the system apps under SECURITY
        // and the user app under UNLOCKED_APPS.
        installLauncherApp("com.android.settings", "Settings", true);
        installLauncherApp("com.android.vending", "Play Store", true);
        installLauncherApp("com.example.notes", "Notes", false);
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void firstLaunchPicksLanguageLoadsAppsStartsLockServiceAndAsksForRecoveryEmail() {
        Locale.setDefault(Locale.FRENCH);

        launchSplash();

        // With a French default locale, the stored language code must be 6. The default of -1
        // makes a missing value fail the test instead of passing as 0.
        assertEquals(6, AppUtils.getLanguagePrefs(app).getInt("multilangcode", -1));
        // names() sorts the labels, so the order in which queryApps returns rows does not matter.
        assertEquals(Arrays.asList("Play Store", "Settings"), names(AppDatabase.getInstance().queryApps(false, SettingsSection.SECURITY)));
        assertEquals(Arrays.asList("Notes"), names(AppDatabase.getInstance().queryApps(false, SettingsSection.UNLOCKED_APPS)));
        // Newly loaded apps must start unlocked, which is checked through the entry text in the
        // list's toString.
        assertTrue(AppDatabase.getInstance().queryApps(false, SettingsSection.SECURITY).toString()
                .contains("name : Settings package name : com.android.settings isLock false"));
        // The lock service must be the service that Splash starts.
        assertEquals(NewLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With no recovery email set or skipped, Splash must lead to PasswordActivity.
        assertEquals(PasswordActivity.class.getName(), nextScreen());
    }

    @Test
    public void laterLaunchKeepsChosenLanguageAndLocksAndGoesHomeOnceEmailIsSkipped() {
        // With this flag set and code 3 already stored, the launch must keep 3 rather than take
        // the French locale's code.
        AppPrefs.setFirstTimeLaunch(true);
        AppUtils.getLanguagePrefs(app).edit().putInt("multilangcode", 3).commit();
        AppPrefs.setRecoveryEmailSkipped(true);
        AppInfo notes = new AppInfo();
        notes.setAppName("Notes");
        notes.setPackageName("com.example.notes");
        notes.setLocked(true);
        // Notes is stored as locked before Splash loads the apps. Splash must keep its lock state,
        // not reset it.
        AppDatabase.getInstance().insertApp(notes);
        Locale.setDefault(Locale.FRENCH);

        launchSplash();

        assertEquals(3, AppUtils.getLanguagePrefs(app).getInt("multilangcode", -1));
        // contains compares against the AppInfo inserted above, through AppInfo's equals.
        assertTrue(AppDatabase.getInstance().queryApps(true, SettingsSection.UNLOCKED_APPS).contains(notes));
        assertEquals(HomeActivity.class.getName(), nextScreen());
    }

    @Test
    public void deviceLanguageTheAppLacksFallsBackToEnglish() {
        // The app has no Japanese setting, so the stored code falls back to 0, which is English.
        Locale.setDefault(Locale.JAPANESE);

        launchSplash();

        assertEquals(0, AppUtils.getLanguagePrefs(app).getInt("multilangcode", -1));
    }

    private void launchSplash() {
        // The launcher intent from the package manager carries MAIN and LAUNCHER, as a real launch
        // from the home screen would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Splash.class, launch).setup();
        // Running one task can queue another, for example from onPostExecute, so the loop drains
        // the deque until it is empty. It idles the main looper after each task so that the posted
        // results run before the next task.
        while (!background.isEmpty()) {
            background.poll().run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String nextScreen() {
        // Advances the paused main looper's clock by three seconds, so any move to the next screen
        // that Splash delays by up to that long runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private void installLauncherApp(String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Only apps installed with system=true get FLAG_SYSTEM. This flag is what splits them from
        // user apps in the sections.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        // Each call adds one more launcher entry for the same MAIN/LAUNCHER intent, so all three
        // apps show up when Splash queries launchable apps.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    private static List<String> names(List<AppInfo> apps) {
        List<String> names = new ArrayList<>();
        for (AppInfo info : apps) names.add(info.getAppName());
        // Sorting makes the comparison with the expected list independent of the database's row
        // order.
        Collections.sort(names);
        return names;
    }
}

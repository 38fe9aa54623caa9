/*
 * Robolectric tests that drive AppsReceiver with package-added and package-removed broadcasts and
 * check four results: the lists saved under "AllAppsKey" and "SelectedApp", the rows of the Apps
 * table, the appsModified flag and the RateUsDialog offer. Each test first puts the package into
 * the shadow package manager, starts the lock service, and only then broadcasts. The static
 * database singleton and lock overlay are reset before and after every test. AsyncTask work runs
 * inline, so table writes are visible as soon as a broadcast has been handled.
 */
package com.dalsafen.applocker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import app.data.AppDatabase;
import app.data.AppEntry;
import app.data.AppInfo;
import app.util.AppUtils;
import app.util.SettingsSection;

import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.service.NewLockService;
import com.dalsafen.applocker.ui.RateUsDialog;
import com.dalsafen.applocker.ui.Splash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AppsReceiver keeps the Apps table and saved lists in step and offers to lock a new app.
 * From API 26 package broadcasts reach the AppsReceiver the running lock service registers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInstallTest {

    /**
     * Package that most tests install, offer, lock and remove.
     */
    static final String MAPS = "com.example.maps";

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tearDown(); // statics an earlier test may have left
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the Apps table tasks run at once
    }

    @After
    public void tearDown() {
        // The overlay is static, so it is cleared here; otherwise the next test's service would
        // find this test's overlay.
        NewLockService.clearLockOverlay();
        // Dropping the singleton makes the next getInstance call build a fresh database.
        AppDatabase.instance = null;
    }

    /**
     * Robolectric only records a startService call, so tests build and run the service themselves;
     * startCommand passes flags 0 and start id 1.
     */
    void startLockService() {
        Robolectric.buildService(NewLockService.class).create().startCommand(0, 1);
    }

    /**
     * Both grants are needed before a lock is offered: the usage-stats app op for this uid and
     * package, and permission to draw overlays.
     */
    void grantPermissions() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Gives the package a plain label, so the saved entry's name and the offer message read
     * exactly "Maps" or "Notes".
     */
    void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo(); // listed by the first launch
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /**
     * The intent carries data "package:<pkg>", as system package broadcasts do; for example MAPS
     * gives package:com.example.maps. Idling the main looper runs the receiver and anything it
     * posted before the caller asserts.
     */
    void broadcast(String action, String pkg, boolean replacing) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every unlocked-apps row from queryApps and returns null when no row has this package
     * name.
     */
    static AppInfo row(String pkg) {
        for (AppInfo info : AppDatabase.getInstance().queryApps(false, SettingsSection.UNLOCKED_APPS))
            if (info.getPackageName().equals(pkg))
                return info;
        return null;
    }

    @SuppressWarnings("unchecked")
    List<AppEntry> saved(String key) {
        return (List<AppEntry>) AppUtils.loadObject(key, app);
    }

    @Test
    public void installedAppIsListedOfferedAndLockedThenRemovedAgain() {
        grantPermissions();
        startLockService();
        install(MAPS, "Maps");
        broadcast(Intent.ACTION_PACKAGE_ADDED, MAPS, false);

        // The new app's entry, with the label given at install, is first in the saved list.
        assertEquals("Maps", saved("AllAppsKey").get(0).getAppName());
        assertFalse(row(MAPS).isLocked());
        assertTrue(UILApplication.getInstance().appsModified);

        // The offer is an activity start, read back from the shadow's queue of started activities.
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(RateUsDialog.class.getName(), offer.getComponent().getClassName());
        Robolectric.buildActivity(RateUsDialog.class, offer).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is built from the app label.
        assertEquals("Do you want to lock Maps ?", shadowOf(dialog).getMessage().toString());
        // Pressing the positive button is what sets the row to locked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(MAPS).isLocked());

        // lists saved by an earlier version hold a locked app as locked in both; uninstalling
        // drops it everywhere
        AppEntry locked = new AppEntry();
        locked.setPackageName(MAPS);
        locked.setLocked(true);
        // Both keys hold the same single locked entry, so the removal has to clear each list
        // independently.
        for (String key : new String[]{"AllAppsKey", "SelectedApp"})
            AppUtils.saveObject(app, key, new ArrayList<>(Collections.singletonList(locked)));
        // The package leaves the package manager before the broadcast, in the order the system
        // uses.
        shadowOf(app.getPackageManager()).deletePackage(MAPS);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, MAPS, false);

        // A list that held only MAPS comes back empty, not null.
        assertTrue(saved("AllAppsKey").isEmpty());
        assertTrue(saved("SelectedApp").isEmpty());
        assertNull(row(MAPS));
    }

    @Test
    public void appListedAtTheFirstLaunchIsDroppedWhenRemovedWithNoAppInstalledSince() {
        install(MAPS, "Maps");
        install("com.example.notes", "Notes");
        // Robolectric only records the service start made here, so the next line runs the service,
        // which registers the receiver.
        Robolectric.buildActivity(Splash.class).setup(); // fills the Apps table, starts the lock service
        startLockService();
        shadowOf(Looper.getMainLooper()).idle();
        // The first launch saves no list, so this removal has to work from the Apps table alone.
        assertNull(saved("AllAppsKey"));

        shadowOf(app.getPackageManager()).deletePackage(MAPS);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, MAPS, false);

        assertNull(row(MAPS));
        assertNotNull(row("com.example.notes"));
        // The flag is set even though no saved list existed.
        assertTrue(UILApplication.getInstance().appsModified);
    }

    @Test
    public void lockIsOfferedOnlyForANewAppOnceBothPermissionsAreHeld() {
        startLockService();
        install(MAPS, "Maps");
        // without usage access and overlay permission the app is listed but not offered
        broadcast(Intent.ACTION_PACKAGE_ADDED, MAPS, false);
        // Without permissions the app is still listed; only the offer is held back.
        assertEquals(1, saved("AllAppsKey").size());
        // Null here means the receiver started no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());

        grantPermissions();
        // an update (replacing) changes no list and offers nothing
        broadcast(Intent.ACTION_PACKAGE_ADDED, MAPS, true);
        // A removal that is part of an update leaves the single listed entry in place.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, MAPS, true);
        assertEquals(1, saved("AllAppsKey").size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // this app itself, and a package already gone again, are ignored
        broadcast(Intent.ACTION_PACKAGE_ADDED, app.getPackageName(), false);
        // This package was never installed, so it must get neither a row nor a list entry.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.gone", false);
        assertEquals(1, saved("AllAppsKey").size());
        assertNull(row("com.example.gone"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Not now leaves the new app unlocked
        install("com.example.notes", "Notes");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false);
        // The next started activity is the offer for Notes.
        Robolectric.buildActivity(RateUsDialog.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button closes the offer without locking.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(row("com.example.notes").isLocked());
        // Maps sorts before Notes, so it stays first even though Notes was added later.
        assertEquals("Maps", saved("AllAppsKey").get(0).getAppName()); // sorted by name
    }
}

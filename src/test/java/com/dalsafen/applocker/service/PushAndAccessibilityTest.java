/*
 * Robolectric tests that drive two services as the system would and check what the user would see.
 * The first test starts FBC_Service with two messaging-event intents and reads the notifications
 * that Robolectric's NotificationManager shadow recorded. The second test builds HomeActivity,
 * taps Allow on a PermissionDialogFragment, and then connects AccessibilityServiceHandler twice.
 * It then broadcasts a package install and reads back the app list that was saved under
 * "AllAppsKey". Both tests share the static AppDatabase.instance, which is cleared around each
 * test so that neither test reuses the other's database.
 */
package com.dalsafen.applocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import app.data.AppDatabase;
import app.data.AppEntry;
import app.data.PermissionDialogData;
import app.dialog.PermissionDialogFragment;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.Constants;
import app.util.PermissionType;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/** A push message becomes a notification opening Home, and the accessibility service. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAccessibilityTest {

    /**
     * JUnit creates a new test instance for each test method, so this field is read afresh for
     * each test's application.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void resetDatabase() {
        AppDatabase.instance = null;
    }

    @Test
    public void pushNotificationPayloadShowsANotificationThatOpensHome() {
        // Robolectric's shadow of this manager keeps every notification posted during the test, so
        // the assertions below can list them.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // a data-only message shows nothing
        Robolectric.buildService(FBC_Service.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("offer", "spring")).create().startCommand(0, 1);
        // The first intent carries only the custom "offer" extra and no gcm.notification.* keys,
        // so no notification may appear. Flags 0 and start id 1 are passed to onStartCommand.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // The title and body travel as gcm.notification.title and gcm.notification.body extras. A
        // new start id, 2, is used for this second delivery.
        Robolectric.buildService(FBC_Service.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Security tip")
                .putExtra("gcm.notification.body", "Lock your banking app")).create().startCommand(0, 2);

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification across both starts shows that the data-only message posted none
        // and the second message posted one.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Security tip", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lock your banking app", notification.extras.getString(Notification.EXTRA_TEXT));
        // The auto-cancel bit must be set, so tapping the notification also removes it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // getSavedIntent unwraps the PendingIntent, so the test can read which activity a tap
        // would open.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void accessibilityServiceOpensHomeOnceAllowed_andListensForInstalls() {
        // AsyncTask bodies run inline on the calling thread, so background work started by
        // HomeActivity has finished when each call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This is set before HomeActivity is built, so the check that starts during setup already
        // uses this URL.
        Constants.STORE_DETAILS_URL = "http://127.0.0.1:9/store?id="; // the version check reads a closed local port
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Activities started during HomeActivity's setup are dropped, so the next reads see only
        // the launches caused by the prompt and the service.
        shadowOf(app).clearNextStartedActivities();

        // the accessibility prompt, as HomeFragment builds it; the user taps Allow
        PermissionDialogData data = new PermissionDialogData();
        // Type, cancel flag, title and icon are set before the fragment is built from this data.
        data.type = PermissionType.ACCESSIBILITY_PERMISSION;
        data.showCancel = true;
        data.title = home.getString(R.string.accessibilityservice_subtitle);
        data.iconResId = R.drawable.permission_icon_second;
        PermissionDialogFragment prompt = new PermissionDialogFragment(data);
        prompt.show(home.getSupportFragmentManager(), "permission");
        shadowOf(Looper.getMainLooper()).idle();
        // getView is only non-null after the idle above has run the transaction that show()
        // queued.
        prompt.getView().findViewById(R.id.btnAllowPermission).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping Allow must open the system accessibility settings screen.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // the user turns the service on: the system creates and connects it
        AccessibilityServiceHandler service = Robolectric.buildService(AccessibilityServiceHandler.class).create().get();
        // Robolectric's create() does not call onServiceConnected, so the test calls it, standing
        // in for the system binding the service.
        service.onServiceConnected();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        // The first connection opens HomeActivity and records that the permission is granted.
        assertTrue(AppPrefs.isPermissionGranted());
        service.onServiceConnected(); // a later reconnect opens nothing
        // getNextStartedActivity returns null when nothing more was started, which proves that the
        // second connection launched no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A fake installed package with a plain label, which the package manager returns as the
        // app name "Maps".
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        // The broadcast uses a "package:" data URI, as the system's install broadcast does. The
        // idle that follows delivers it to receivers on the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        List<AppEntry> all = (List<AppEntry>) AppUtils.loadObject("AllAppsKey", app);
        // The receiver's result is read back through AppUtils.loadObject, and "Maps" must be the
        // first entry.
        assertEquals("Maps", all.get(0).getAppName());
    }
}

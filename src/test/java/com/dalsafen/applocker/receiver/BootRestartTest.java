/*
 * Boot, restart and widget-update broadcasts are sent through the application and checked by what
 * the shadows recorded: started and stopped services and a debug log file. lockServiceRunning sets
 * the running-services list that ActivityManager reports. The tests show the outcome depends on
 * it: boot starts the service only when it is absent, and restart stops and then restarts it only
 * when present. Constants.debugMode is static and is reset after each test.
 */
package com.dalsafen.applocker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.util.Constants;

import com.dalsafen.applocker.practice.SwitchWidget;
import com.dalsafen.applocker.service.NewLockService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Boot and restart broadcasts (re)start the lock service; the widget gets its updates. */
@RunWith(RobolectricTestRunner.class)
public class BootRestartTest {

    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The flag is static, so it is turned off again to keep later tests from writing the log.
        Constants.debugMode = false;
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers are dispatched through the main looper, so they have run only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What ActivityManager reports as running, as the system would once the service runs. */
    void lockServiceRunning(boolean running) {
        // Only the component name is filled in, which is enough to mark NewLockService as running.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, NewLockService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(
                running ? Collections.singletonList(info) : Collections.emptyList());
    }

    static void assertLockService(Intent intent) {
        assertEquals(NewLockService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void bootStartsTheLockService_restartRestartsIt() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // No running services are set, so boot starts one.
        assertLockService(shadowOf(app).getNextStartedService());

        lockServiceRunning(true);
        send(new Intent(app, RestartReceiver.class));
        // A running service is stopped first and then started again, in that order.
        assertLockService(shadowOf(app).getNextStoppedService());
        assertLockService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootLeavesARunningServiceAlone_restartStartsNoStoppedService() {
        lockServiceRunning(true);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        lockServiceRunning(false);
        send(new Intent(app, RestartReceiver.class));
        // With nothing running, restart neither stops nor starts a service.
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void widgetReceivesItsUpdates() throws Exception {
        Constants.debugMode = true; // the widget only writes its calls to the debug log
        // The log lives under the external files directory.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A single widget id is enough to trigger the widget's update path.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));

        // readAllBytes throws if the log was never written, which fails the test before the
        // content checks.
        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "AppLock_log.txt").toPath()));
        assertTrue(log, log.contains("SwitchWidget onReceived called"));
        assertTrue(log, log.contains("SwitchWidget onUpdate called"));
    }
}

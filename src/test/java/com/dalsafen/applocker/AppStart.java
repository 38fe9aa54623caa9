package com.dalsafen.applocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import localserver.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric: `mvn -B test -Dtest=AppStart` (not part of the test run).
 * Launches the manifest's launcher activity with UILApplication, lets the main looper run so the
 * app moves on by itself, and prints each screen that comes to the front. With
 * -Dapplocker.server=http://127.0.0.1:8089 the app's server addresses point at stubs/localserver.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("applocker.server");
        if (server != null) TestServer.pointAppAt(server);
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screens = 0; next != null && screens < 10; screens++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next).setup();
            System.out.println("screen: " + type.getSimpleName() + " (" + screen.get().getTitle() + ")");
            next = null;
            for (int seconds = 0; next == null && seconds < 15; seconds++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Intent started = shadowOf(app).getNextStartedActivity();
                if (started != null && started.getComponent() != null) next = started;
            }
            if (next != null) screen.pause().stop();
        }
        System.out.println("no further screen");
    }
}

package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import app.data.AppDatabase;

import com.dalsafen.applocker.ui.Splash;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;


/**
 * On the first launch Splash asks the Play Store's install-referrer service for the
 * referrer and reports it to the tracking server. The Play Store is stood in for by a Binder
 * answering the referrer AIDL, bound where the system would bind the real one.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    static final ComponentName REFERRER_SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppDatabase.instance = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TestServer.start();
        LocalServer.tracked.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
        AppDatabase.instance = null;
    }

    /** A Play Store recent enough for the referrer API, whose service hands out this referrer. */
    void playStoreWithReferrer(String referrer) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = REFERRER_SERVICE.getPackageName();
        service.name = REFERRER_SERVICE.getClassName();
        PackageInfo store = new PackageInfo();
        store.packageName = service.packageName;
        store.versionCode = 80837300;
        store.services = new ServiceInfo[]{service};
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app).setComponentNameAndServiceForBindService(REFERRER_SERVICE, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }

    static void launch() {
        Robolectric.buildActivity(Splash.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchReportsTheReferrerOnce() {
        playStoreWithReferrer("utm_source=partner&utm_medium=banner");
        launch();

        assertEquals(1, LocalServer.tracked.size());
        String query = LocalServer.tracked.get(0);
        assertTrue(query, query.startsWith("productId=58&utm_source=partner&utm_medium=banner&device_name="));
        assertTrue(query, query.contains("&ad_id=00000000-0000-0000-0000-000000000000&"));
        assertTrue(AppPrefs.isInstallReferrer());

        launch(); // later launches do not ask again
        assertEquals(1, LocalServer.tracked.size());
    }

    @Test
    public void noReferrerOrNoPlayStoreReportsNothing() {
        launch(); // no Play Store
        playStoreWithReferrer("");
        launch(); // a Play Store without a referrer
        assertTrue(LocalServer.tracked.isEmpty());
        assertFalse(AppPrefs.isInstallReferrer());
    }
}

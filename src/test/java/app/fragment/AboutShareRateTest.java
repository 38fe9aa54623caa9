/*
 * Robolectric tests for the About, share, rate and privacy entries of HomeActivity's drawer. setUp
 * starts the local TestServer, builds and sets up HomeActivity, lets the main looper run for a
 * second, and then drains the activities started so far. After that, each getNextStartedActivity
 * call returns only an intent caused by the test's own taps. tapDrawer clicks a drawer row and
 * returns the next started intent.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.util.Constants;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.ui.HomeActivity;
import com.sun.net.httpserver.HttpServer;

import localserver.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;

/** About, share, rate and privacy policy from HomeActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class AboutShareRateTest {

    /**
     * The web form of the store page, as StoreLauncher builds it; rate and share both expect this
     * link.
     */
    static final String STORE = "http://play.google.com/store/apps/details?id=com.dalsafen.applocker";

    HttpServer server;
    Application app;
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the work posted during startup first; the loop below then empties the
        // started-activity queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    @After
    public void tearDown() {
        // A delay of zero stops the server without waiting for open exchanges.
        server.stop(0);
    }

    Intent tapDrawer(int position) {
        // No row view is passed; the position doubles as the item id.
        home.drawerList.performItemClick(null, position, position);
        // Runs what the click posted before the started intents are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aboutShowsVersionAndYearAndItsLinksOpen() throws Exception {
        // Drawer row 2 puts AboutFragment into content_frame.
        tapDrawer(2);
        AboutFragment about = (AboutFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The version label is " : " followed by the installed versionName.
        assertEquals(" : " + versionName, about.version.getText().toString());
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(about.copyright.getText().toString().contains(year));

        about.url.performClick();
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(Constants.PRIVACY_POLICY_URL, policy.getDataString());
        // Started intents come out in order, so the policy intent must be taken before the rate
        // intent.
        about.rate.performClick();
        assertEquals(STORE, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareRateAndPrivacyEntriesStartTheirIntents() {
        Intent chooser = tapDrawer(3);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(home.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text must end with a space and then the store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + STORE));

        Intent rate = tapDrawer(4);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());

        // Drawer row 7 opens the privacy policy.
        Intent policy = tapDrawer(7);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(Constants.PRIVACY_POLICY_URL, policy.getDataString());
    }
}

/*
 * Drives the feedback screen end to end in Robolectric. Each test starts a local HTTP server,
 * opens the screen through the home drawer, fills in the fields and taps submit. It then checks
 * what LocalServer.feedback received and which snackbar or toast appeared. The submit helper sets
 * the email, clicks, and advances the main looper so the upload and its posted result finish
 * before the assertions run. The shows and find helpers search the window's view tree for a
 * string.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.dalsafen.applocker.R;
import com.dalsafen.applocker.ui.HomeActivity;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Feedback, opened from HomeActivity's drawer, uploaded to the feedback server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    HttpServer server;
    Application app;
    HomeActivity home;
    FeedbackFragment feedback;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // LocalServer's list and reply are static and outlive a test instance. Clearing the list
        // and restoring "OK" stops one test's uploads or refusal from leaking into the next.
        LocalServer.feedback.clear();
        LocalServer.feedbackResult = "OK";
        app = RuntimeEnvironment.getApplication();
        // the upload runs on the calling thread; its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drawer position 5 opens the feedback screen. Position and id are both 5 because
        // performItemClick hands both to the listener.
        home.drawerList.performItemClick(null, 5, 5);
        // One second of main-looper time lets the fragment transaction commit before content_frame
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        feedback = (FeedbackFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ShadowChoreographer.setPaused(true); // snackbar animations follow the clock only
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the listener at once rather than waiting for open exchanges to
        // finish.
        server.stop(0);
    }

    void submit(String email) {
        feedback.emailField.setText(email);
        feedback.submitButton.performClick();
        // a new snackbar waits for the one on screen to slide away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** True when a view on screen shows the text (the snackbar). */
    boolean shows(int text) {
        // The check compares against the resolved resource string, so it holds in whatever locale
        // the resources load.
        return find(home.getWindow().getDecorView(), home.getString(text));
    }

    /**
     * Depth-first search that matches only a TextView whose whole text equals the target; a
     * substring does not count. EditText is a TextView, so typed field text can match too.
     */
    static boolean find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (find(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void chosenOptionAndEmailAreUploadedAndSuccessGoesHome() {
        // The option list holds five entries.
        assertEquals(5, feedback.recyclerView.getAdapter().getItemCount());
        // tap the third option's box: it becomes the only one checked
        View row = feedback.recyclerView.findViewHolderForAdapterPosition(2).itemView;
        // rd1 is the row's check box. The idle afterwards lets the resulting list update run.
        row.findViewById(R.id.rd1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The option's isEnabled flag holds its checked state. The first option being off shows
        // that checking one clears the others.
        assertTrue(feedback.feedbackOptions.get(2).isEnabled());
        assertTrue(!feedback.feedbackOptions.get(0).isEnabled());
        feedback.reasonField.setText("crashes at night");

        submit("me@example.com");

        // Exactly one upload reached the server for this submit.
        assertEquals(1, LocalServer.feedback.size());
        String xml = LocalServer.feedback.get(0);
        assertTrue(xml, xml.contains("<email>me@example.com</email>"));
        // The uploaded text joins the chosen option's label and the typed reason with " \n ".
        assertTrue(xml, xml.contains(home.getString(R.string.third) + " \n crashes at night"));
        assertTrue(xml, xml.contains("<appname>" + home.getString(R.string.app_name) + "</appname>"));
        assertEquals(home.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        // After the success toast, a further second lets the switch back to HomeFragment2 commit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment2);
    }

    @Test
    public void emailChecksAndNoNetworkStopBeforeUpload() {
        // Whitespace alone counts as an empty email, so the address is trimmed before the empty
        // check.
        submit("   ");
        assertTrue(shows(R.string.error_empty_email));
        // A domain with no dot is rejected. The next case shows that a leading dot is rejected as
        // well.
        submit("me@example");
        assertTrue(shows(R.string.error_invalid_email));
        submit(".me@example.com");
        assertTrue(shows(R.string.error_invalid_email));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen report no network. The size check below shows
        // that none of the four submits reached the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit("me@example.com");
        assertTrue(shows(R.string.no_network_available));
        assertEquals(0, LocalServer.feedback.size());
    }

    @Test
    public void serverRefusalOrNoServerShowsError() {
        // Any reply other than "OK" is treated as failure, even though the upload itself was
        // received. The screen stays resumed.
        LocalServer.feedbackResult = "Rejected";
        submit("me@example.com");
        assertEquals(1, LocalServer.feedback.size());
        assertTrue(shows(R.string.feedback_error));
        assertTrue(feedback.isResumed());

        // With the server gone the connection fails. The same error shows, the feedback screen
        // stays in place, and no success toast appears.
        server.stop(0);
        submit("me@example.com");
        assertTrue(shows(R.string.feedback_error));
        assertNotNull(feedback.getView());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FeedbackFragment);
        assertNotEquals(home.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Tests the settings screen inside HomeActivity, with TestServer running for each test.
 * openSettings builds HomeActivity and picks drawer entry 1. It waits one second for the fragment,
 * then drains every activity started during launch so later next() calls see only starts the test
 * caused. tap scrolls the preference list to a row and clicks its view, so the preference's own
 * click handling runs as a user tap would. The tests cover the recovery email and language rows,
 * switching between pattern and passcode lock, and the language index-to-code mapping.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.PasswordMode;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.ui.HomeActivity;
import com.dalsafen.applocker.ui.PasscodeLockActivity;
import com.dalsafen.applocker.ui.PasswordActivity;
import com.dalsafen.applocker.ui.PatternLockActivity;
import com.dalsafen.applocker.ui.Splash;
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

/** The Settings screen, opened from HomeActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    HttpServer server;
    Application app;
    HomeActivity home;
    SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void openSettings() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.drawerList.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settings = (SettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /** Taps the preference's row in the settings list, as the user does. */
    void tap(String key) {
        RecyclerView list = settings.getListView();
        // Maps the key to its adapter position in the list.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        // Scrolling first binds a holder at the position. findViewHolderForAdapterPosition returns
        // null for a row that is not bound.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void recoveryEmailAndLanguageChoiceRestartFromSplash() {
        AppPrefs.setRecoveryEmail("me@example.com");
        openSettings();
        // The summary shows the stored recovery email.
        assertEquals("me@example.com", settings.findPreference("recovery_email").getSummary().toString());

        tap("recovery_email");
        Intent email = next();
        assertEquals(PasswordActivity.class.getName(), email.getComponent().getClassName());
        // The recovery email row opens PasswordActivity with isEmailChange set.
        assertTrue(email.getBooleanExtra("isEmailChange", false));

        tap("language_change");
        AlertDialog dialog = settings.languageDialog;
        assertTrue(dialog.isShowing());
        ListView rows = dialog.findViewById(R.id.listview);
        // French is the seventh row
        rows.getAdapter().getView(6, null, rows).performClick();
        // OK applies the row chosen above.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Index 6 is stored under multilangcode, and getLanguageCode(6) is "fr".
        assertEquals(6, AppUtils.getLanguagePrefs(app).getInt("multilangcode", 0));
        assertEquals("fr", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Intent restart = next();
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());
        // The restart opens Splash with CLEAR_TASK while HomeActivity finishes.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());

        // the lock service reports a rotation to every lock overlay, the one built here included
        app.sendBroadcast(new Intent("ACTION_ORIENTATION_CHANGE").putExtra("orientation", Configuration.ORIENTATION_LANDSCAPE));
        // The test passes when the receivers handle this broadcast without throwing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void patternModeSwitchesOpenPasscodeCreationAndPatternChange() {
        openSettings();
        // Pattern mode is the default: its switch is on and the passcode change row is hidden.
        assertTrue(((SwitchPreference) settings.findPreference("pattern")).isChecked());
        assertFalse(settings.findPreference("change_passcode").isVisible());

        tap("pattern");
        // Tapping the switch of the mode already in use opens nothing.
        assertNull(next());

        tap("passcode");
        Intent create = next();
        assertEquals(PasscodeLockActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(create.getBooleanExtra("isFromSettings", false));
        // Creating a passcode from settings passes CHANGE_PASSWORD as lock_type.
        assertEquals(PasswordMode.CHANGE_PASSWORD, create.getSerializableExtra("lock_type"));

        tap("change_pattern");
        Intent change = next();
        assertEquals(PatternLockActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(PasswordMode.CHANGE_PASSWORD, change.getSerializableExtra("lock_type"));

        // the drawer's change password entry opens the same screen
        home.drawerList.performItemClick(null, 6, 6);
        // Drawer position 6 opens the change screen for the current mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        change = next();
        assertEquals(PatternLockActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(PasswordMode.CHANGE_PASSWORD, change.getSerializableExtra("lock_type"));
    }

    @Test
    public void passcodeModeSwitchesOpenPatternCreationAndPasscodeChange() {
        // Passcode mode reverses which switch is on and which change row is hidden.
        AppPrefs.setUsePasscode(true);
        openSettings();
        assertTrue(((SwitchPreference) settings.findPreference("passcode")).isChecked());
        assertFalse(settings.findPreference("change_pattern").isVisible());

        tap("passcode");
        assertNull(next());

        tap("pattern");
        Intent create = next();
        assertEquals(PatternLockActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(create.getBooleanExtra("isFromSettings", false));

        tap("change_passcode");
        assertEquals(PasscodeLockActivity.class.getName(), next().getComponent().getClassName());
        home.drawerList.performItemClick(null, 6, 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // In passcode mode, the drawer's change entry opens PasscodeLockActivity.
        assertEquals(PasscodeLockActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void languageIndexMapsToCodeAndDialogMarksStoredLanguage() {
        // Indexes 0 to 9 map to these codes in this order.
        String[] codes = {"en", "ar", "pt", "de", "ru", "zh", "fr", "es", "el", "hi"};
        for (int i = 0; i < codes.length; i++)
            assertEquals(codes[i], AppUtils.getLanguageCode(i));
        // An index outside the table falls back to "en".
        assertEquals("en", AppUtils.getLanguageCode(42));

        // commit writes synchronously, so openSettings reads 9.
        AppUtils.getLanguagePrefs(app).edit().putInt("multilangcode", 9).commit();
        openSettings();
        // Stored index 9 shows as "Hindi" in the summary.
        assertEquals("Hindi", settings.findPreference("language_change").getSummary().toString());
        tap("language_change");
        // OK without another choice keeps the stored language
        settings.languageDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK with no new row chosen keeps index 9.
        assertEquals(9, AppUtils.getLanguagePrefs(app).getInt("multilangcode", 0));
    }
}

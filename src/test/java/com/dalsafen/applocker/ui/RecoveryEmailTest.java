/*
 * Launches PasswordActivity under Robolectric and checks how it fills, validates and saves the
 * recovery email. Without the "isEmailChange" extra, the field is filled from the device account
 * in AccountManager, and saving opens HomeActivity with the task cleared. With the extra set to
 * true, the field shows the stored email and saving only closes the screen. The tests reach the
 * field and button through the activity's fields and check AppPrefs and the started intents.
 */
package com.dalsafen.applocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import app.util.AppPrefs;

import com.dalsafen.applocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** PasswordActivity checks and saves the recovery email, first from the launch and later from Settings. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryEmailTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstSetupOffersTheDeviceAccountSavesItAndGoesHome() {
        // A com.google device account is added before launch so the screen has an address to
        // offer.
        shadowOf(AccountManager.get(app)).addAccount(new Account("owner@example.com", "com.google"));
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, new Intent(app, PasswordActivity.class)).setup().get();
        assertEquals("owner@example.com", screen.emailField.getText().toString());

        screen.saveButton.performClick();

        assertEquals("owner@example.com", AppPrefs.getRecoveryEmail());
        assertEquals(app.getString(R.string.security_email_set), ShadowToast.getTextOfLatestToast());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The home intent must carry FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedAndNothingIsSaved() {
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, new Intent(app, PasswordActivity.class)).setup().get();

        // Whitespace alone counts as empty and gives the empty-email error.
        screen.emailField.setText("   ");
        screen.saveButton.performClick();
        assertEquals(app.getString(R.string.error_empty_email), screen.emailField.getError().toString());

        // Each input is refused: one has no @, one has no dot in the domain, one has consecutive
        // dots, one a leading dot and one a dot before the @.
        for (String malformed : new String[]{"owner", "owner@example", "owner..x@example.com", ".owner@example.com", "owner.@example.com"}) {
            screen.emailField.setText(malformed);
            // The error is cleared before each click so a stale error from the previous case
            // cannot make the assertion pass.
            screen.emailField.setError(null);
            screen.saveButton.performClick();
            // The input itself serves as the failure message, naming the case that was accepted.
            assertEquals(malformed, app.getString(R.string.error_invalid_email), String.valueOf(screen.emailField.getError()));
        }

        // After all refusals the stored email is still empty and no screen was started.
        assertEquals("", AppPrefs.getRecoveryEmail());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void fromSettingsShowsStoredEmailSavesTheChangeAndOnlyCloses() {
        AppPrefs.setRecoveryEmail("old@example.com");
        // A device account exists too, showing that in this mode the stored email is shown
        // instead.
        shadowOf(AccountManager.get(app)).addAccount(new Account("owner@example.com", "com.google"));
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class,
                new Intent(app, PasswordActivity.class).putExtra("isEmailChange", true)).setup().get();
        assertEquals("old@example.com", screen.emailField.getText().toString());

        // Surrounding spaces are trimmed before the email is saved.
        screen.emailField.setText(" new@example.org ");
        screen.saveButton.performClick();

        assertEquals("new@example.org", AppPrefs.getRecoveryEmail());
        assertEquals(app.getString(R.string.security_email_change), ShadowToast.getTextOfLatestToast());
        // Saving from Settings starts no activity; it only closes the screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}

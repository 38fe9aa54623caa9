/*
 * Tests locking from the home screen using HomeScreenFixture, which seeds the Apps table and runs
 * queued background tasks on settle. grant sets the two permissions the screen checks, usage-stats
 * access and drawing over other apps, on Robolectric shadows. Tests call it mid-test to stand for
 * the user changing them in system settings. sheet and sheetTitle read the permission bottom sheet
 * found by its tag, and lockBox reads a row's lock check box. Lock state is asserted against the
 * table through lockedInTable as well as on screen.
 */
package app.fragment;

import static app.fragment.HomeScreenFixture.lockedInTable;
import static app.fragment.HomeScreenFixture.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.PermissionDialogFragment;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.ui.HomeActivity;
import com.dalsafen.applocker.ui.ShowViewTransparent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** A row tap locks an app once usage access and overlay permission are given; unlocking Settings asks first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LockAppTest {

    @Test
    public void rowTapAsksForUsageAccessThenOverlayAndThenLocksTheApp() {
        // Notes and Camera join Settings and Play Store in the table. None of them is locked yet.
        HomeScreenFixture screen = new HomeScreenFixture("Notes", "Camera");
        // With neither permission granted, a tap asks for both, starting with usage access as step
        // 1 of 2.
        grant(screen, false, false);
        screen.start();

        screen.tapRow(screen.allApps().recyclerView, "Camera");
        assertEquals("Permission required 1 of 2", sheetTitle(screen));
        sheet(screen).getView().findViewById(R.id.btnAllowPermission).performClick();
        // Allow on the first step opens the system usage access screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(screen.app).getNextStartedActivity().getAction());
        screen.controller.pause().stop();
        screen.settle();
        // Once HomeActivity stops, the first activity started is ShowViewTransparent.
        assertEquals(ShowViewTransparent.class.getName(), shadowOf(screen.app).getNextStartedActivity().getComponent().getClassName());

        grant(screen, true, false);
        // grant only sets shadow state and runs no app code, so this HomeActivity start was
        // already queued during the settle above.
        assertEquals(HomeActivity.class.getName(), shadowOf(screen.app).getNextStartedActivity().getComponent().getClassName());
        screen.controller.restart().start().resume();
        screen.settle();
        // Back on screen with usage access granted, the sheet moves on to the overlay step.
        assertEquals("Permission required 2 of 2", sheetTitle(screen));
        sheet(screen).getView().findViewById(R.id.btnAllowPermission).performClick();
        Intent overlay = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay settings intent names this app through a package: URI.
        assertEquals("package:" + screen.app.getPackageName(), overlay.getDataString());
        // Nothing is locked while a permission is still missing.
        assertEquals(Collections.emptyList(), lockedInTable());

        grant(screen, true, true);
        // Leaving and returning with both permissions lets the pending Camera lock complete.
        screen.leaveAndReturn();

        assertEquals("Locked: Camera", ShadowToast.getTextOfLatestToast());
        // Settings ends up locked alongside Camera although only Camera was tapped. The second
        // test shows the same for Notes.
        assertEquals(Arrays.asList("Camera", "Settings"), lockedInTable());
        assertTrue(lockBox(screen.allApps().recyclerView, 2).isChecked());
        assertEquals("2", screen.lockedCount());
        screen.pages().viewPager.setCurrentItem(1);
        screen.settle();
        // The locked tab lists Settings before Camera.
        assertEquals(Arrays.asList("Settings", "Camera"), shown(screen.lockedApps().recyclerView));
    }

    @Test
    public void promptsFollowTheMissingPermissionCancelLocksNothingAndWithBothGrantedTheTapLocks() {
        HomeScreenFixture screen = new HomeScreenFixture("Notes", "Camera");
        // Usage access is granted and the overlay permission is missing, so the sheet opens
        // directly at step 2 of 2.
        grant(screen, true, false);
        screen.start();
        RecyclerView all = screen.allApps().recyclerView;

        screen.tapRow(all, "Camera");
        assertEquals("Permission required 2 of 2", sheetTitle(screen));
        sheet(screen).getView().findViewById(R.id.btnCancel).performClick();
        screen.settle();
        // Cancel removes the sheet and opens no settings screen. Even after leaving and returning,
        // nothing is locked.
        assertNull(sheet(screen));
        assertNull(shadowOf(screen.app).getNextStartedActivity());
        screen.leaveAndReturn();
        assertEquals(Collections.emptyList(), lockedInTable());

        grant(screen, false, true);
        screen.tapRow(all, "Camera");
        // With a single permission missing, the title carries no step count. trim allows for
        // whitespace around it.
        assertEquals("Permission required", sheetTitle(screen).trim());
        sheet(screen).getView().findViewById(R.id.btnCancel).performClick();
        screen.settle();

        grant(screen, true, true);
        screen.tapRow(all, "Notes");
        // With both permissions granted, no sheet appears and the tap locks at once.
        assertNull(sheet(screen));
        assertEquals(Arrays.asList("Notes", "Settings"), lockedInTable());
    }

    @Test
    public void unlockingAnAppIsImmediateButUnlockingSettingsAsksFirstInBothTabs() {
        // Settings and Notes are locked before the screen starts.
        HomeScreenFixture screen = new HomeScreenFixture("Notes").locked("com.android.settings", "com.example.notes").start();

        screen.tapRow(screen.allApps().recyclerView, "Notes");
        // Unlocking an ordinary app shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Settings"), lockedInTable());
        assertEquals("1", screen.lockedCount());

        screen.tapRow(screen.allApps().recyclerView, "Settings");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.app.getString(R.string.unlock_apps_des), shadowOf(warning).getMessage().toString());
        // The positive button keeps Settings locked.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle();
        assertEquals(Arrays.asList("Settings"), lockedInTable());

        screen.pages().viewPager.setCurrentItem(1);
        screen.settle();
        screen.tapRow(screen.lockedApps().recyclerView, "Settings");
        assertEquals(Arrays.asList("Settings"), lockedInTable());
        warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        // In the locked tab, the negative button is the one that unlocks Settings. After that the
        // list is empty and the count is hidden.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.settle();
        assertEquals(Collections.emptyList(), lockedInTable());
        assertEquals(Collections.emptyList(), shown(screen.lockedApps().recyclerView));
        assertEquals("", screen.lockedCount());
    }

    private static void grant(HomeScreenFixture screen, boolean usageAccess, boolean overlay) {
        // Sets the usage-stats app op for this app's uid and package. MODE_IGNORED is how a
        // refused grant is represented here.
        shadowOf(screen.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), screen.app.getPackageName(), usageAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        ShadowSettings.setCanDrawOverlays(overlay);
    }

    private static PermissionDialogFragment sheet(HomeScreenFixture screen) {
        // Returns null while no sheet with that tag is attached.
        return (PermissionDialogFragment) screen.home.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog");
    }

    private static String sheetTitle(HomeScreenFixture screen) {
        return ((TextView) sheet(screen).getView().findViewById(R.id.title)).getText().toString();
    }

    private static CheckBox lockBox(RecyclerView list, int row) {
        // getChildAt indexes the views currently laid out, not adapter positions.
        return list.getChildAt(row).findViewById(R.id.lock);
    }
}

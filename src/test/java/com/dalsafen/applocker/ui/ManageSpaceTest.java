/*
 * Tests the path from SpaceManager to Appbackup. SpaceManager finishes at once and starts
 * SpaceProtect. SpaceProtect either has the user create a PIN by entering it twice (pattern mode)
 * or checks the stored passcode, and only then starts Appbackup. Appbackup computes the cache and
 * data sizes off the main thread and posts labelled text. Clearing the cache deletes only cache
 * files; clearing all data first asks for confirmation through an AlertDialog. AsyncTask work runs
 * inline, and the helpers type digits and poll for the posted size text.
 */
package com.dalsafen.applocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;

import app.pincode.keyboard.KeyboardButton;
import app.util.AppPrefs;

import com.dalsafen.applocker.UILApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** Manage space, from the manifest's manageSpaceActivity SpaceManager to Appbackup. */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask bodies run on the calling thread, so any work they start completes within the
        // click or setup that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Launches SpaceManager and follows it to SpaceProtect. */
    SpaceProtect openProtect() {
        SpaceManager manager = Robolectric.buildActivity(SpaceManager.class).setup().get();
        // SpaceManager is only a hop: it must already be finishing after setup and have started
        // SpaceProtect.
        assertTrue(manager.isFinishing());
        Intent protect = shadowOf(app).getNextStartedActivity();
        assertEquals(SpaceProtect.class.getName(), protect.getComponent().getClassName());
        // Robolectric only records started activities, so SpaceProtect is built from the captured
        // intent.
        return Robolectric.buildActivity(SpaceProtect.class, protect).setup().get();
    }

    static void type(SpaceProtect protect, String digits) {
        for (char c : digits.toCharArray())
            protect.keyboardView.findViewWithTag(KeyboardButton.values()[c - '0']).performClick();
        // One second of looper time lets any delayed handling of the last digit, such as checking
        // the PIN or starting the next screen, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    Intent next() {
        // Returns null when no activity was started since the last read.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for Appbackup's size threads to post their text. */
    static void waitFor(Appbackup backup, String cacheText) throws InterruptedException {
        // Polls up to 100 times with 20 ms real sleeps, about 2 s, because the size threads post
        // from off the main thread. The loop ends silently, so callers assert the text afterwards.
        for (int i = 0; i < 100 && !(backup.cacheSizeText.getText().toString().equals(cacheText)
                && backup.dataSizeText.getText().length() > 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Zero-filled bytes, since only the file length matters for the size checks.
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void createPinOpensBackupThatClearsCacheThenAllDataAfterConfirm() throws Exception {
        // pattern mode: SpaceProtect asks to create the PIN
        SpaceProtect protect = openProtect();
        // The PIN type is 0 here, where no passcode is set, and 4 in the passcode test below.
        assertEquals(0, protect.getPinType());
        type(protect, "1357");
        // The first entry of the new PIN starts nothing; only a matching second entry stores it
        // and starts Appbackup.
        assertNull(next());
        type(protect, "1357");
        assertEquals("1357", AppPrefs.getStoredPasscode());
        Intent backupIntent = next();
        assertEquals(Appbackup.class.getName(), backupIntent.getComponent().getClassName());
        assertTrue(protect.isFinishing());

        // The file sits in a subfolder of the cache dir, and write() creates that folder first.
        File cached = new File(app.getCacheDir(), "img/cached.bin");
        write(cached, 2048);
        write(new File(app.getFilesDir(), "kept.bin"), 5000);
        // Flushing happens before the walk below, so the summed size includes the preference files
        // that Appbackup also counts.
        android.app.QueuedWork.waitToFinish(); // the pending preference writes are on disk
        // The parent of the files dir is the app's data dir. It holds the cache dir too, so the
        // expected data size covers the 2048 cache bytes, the 5000-byte file and the preferences.
        File dataDir = app.getFilesDir().getParentFile();
        long dataSize;
        // Files.walk holds open directory handles, so the stream is closed by try-with-resources.
        try (var files = Files.walk(dataDir.toPath())) {
            dataSize = files.map(java.nio.file.Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
        }
        Appbackup backup = Robolectric.buildActivity(Appbackup.class, backupIntent).setup().get();
        String cacheLabel = backup.getString(com.dalsafen.applocker.R.string.cache_size_label) + " ";
        // Waits until the cache text shows the label plus the formatted 2048 bytes and the data
        // text is non-empty.
        waitFor(backup, cacheLabel + Formatter.formatFileSize(backup, 2048));
        assertEquals(cacheLabel + Formatter.formatFileSize(backup, 2048), backup.cacheSizeText.getText().toString());
        assertEquals(backup.getString(com.dalsafen.applocker.R.string.data_size_label) + " "
                + Formatter.formatFileSize(backup, dataSize), backup.dataSizeText.getText().toString());
        // The cache row must be clickable while the cache holds data.
        assertTrue(backup.cacheLayout.isEnabled());

        // clear cache: only the cache goes, at once
        backup.cacheLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing is done once the cache text shows the formatted size of 0 bytes.
        waitFor(backup, cacheLabel + Formatter.formatFileSize(backup, 0));
        assertFalse(cached.exists());
        assertTrue(new File(app.getFilesDir(), "kept.bin").exists());
        // An empty cache disables the row, and the screen stays open.
        assertFalse(backup.cacheLayout.isEnabled());
        assertFalse(backup.isFinishing());

        // clear all data: asks first; cancel keeps everything
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        backup.dataLayout.performClick();
        // The data row shows a confirmation AlertDialog, which is the latest dialog.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel must leave the user data uncleared.
        assertFalse(shadowOf(am).isApplicationUserDataCleared());

        backup.dataLayout.performClick();
        confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming asks ActivityManager to clear the user data, sets the application's
        // dataCleared flag and finishes the screen.
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
        assertTrue(UILApplication.getInstance().dataCleared);
        assertTrue(backup.isFinishing());
    }

    @Test
    public void passcodeModeChecksThePasscodeBeforeBackup() {
        AppPrefs.setUsePasscode(true);
        AppPrefs.setStoredPasscode("2468");
        SpaceProtect protect = openProtect();
        // With the passcode set, SpaceProtect checks the existing code instead of creating a PIN.
        assertEquals(4, protect.getPinType());

        type(protect, "1111");
        // A wrong passcode starts nothing and keeps the screen open, so the user can try again.
        assertNull(next());
        assertFalse(protect.isFinishing());

        type(protect, "2468");
        assertEquals(Appbackup.class.getName(), next().getComponent().getClassName());
        assertTrue(protect.isFinishing());
    }
}

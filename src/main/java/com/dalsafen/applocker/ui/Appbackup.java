/*
 * Shows how much space the app's private data and its cache use, and lets the user clear either
 * one. Worker threads measure each directory with FileUtils.getSize and post the formatted size to
 * the views on the UI thread. A row is enabled only when its size is above zero. Tapping the cache
 * row runs ClearDataTask(false), which deletes the cache directory and then measures it again.
 * Tapping the data row first asks for confirmation, then runs ClearDataTask(true), which clears
 * user data and closes the screen. The single progressDialog is created in onCreate and must exist
 * before any task starts.
 */
package com.dalsafen.applocker.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import core.helper.app.util.FileUtils;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;

import java.io.File;

public class Appbackup extends BaseActivity {
    /**
     * Assigned in onCreate; the worker threads touch these views only inside runOnUiThread.
     */
    public LinearLayout dataLayout, cacheLayout;
    public TextView dataSizeText, cacheSizeText;
    /**
     * Shared by every ClearDataTask: shown in onPreExecute, dismissed in onPostExecute.
     */
    public ProgressDialog progressDialog;

    /**
     * Measures the parent of the files directory, so the total covers all of the app's private
     * directories there, cache included.
     */
    public class AppDataSizeThread extends Thread {

        public void run() {
            final long size = FileUtils.getSize(getFilesDir().getParentFile());
            final String sizeText = Formatter.formatFileSize(Appbackup.this, size);
            Log.e("app data", "app data " + size);
            // Views may only be updated on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty directory disables the row, so a size of 0 bytes leaves nothing to
                    // tap.
                    dataLayout.setEnabled(size > 0);
                    dataSizeText.setText(getString(R.string.data_size_label) + " " + sizeText);
                }
            });
        }
    }

    /**
     * Depth-first delete: children go first because File.delete fails on a non-empty directory. It
     * stops at the first failure and returns false, leaving the remaining entries in place.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory())
            for (final String s : fileOrDirectory.list()) {
                final boolean success = deleteRecursive(new File(fileOrDirectory, s));
                if (!success) {
                    return false;
                }
            }
        // Reached for plain files as well as for directories whose children are all gone.
        return fileOrDirectory.delete();
    }

    /**
     * Same steps as AppDataSizeThread but for the cache directory. Called at startup and again
     * after the cache is cleared, so the label shows the new size.
     */
    public void updateCacheSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long size = FileUtils.getSize(getCacheDir());
                final String sizeText = Formatter.formatFileSize(Appbackup.this, size);
                Log.e("cache data", "cache data " + size);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cacheLayout.setEnabled(size > 0);
                        cacheSizeText.setText(getString(R.string.cache_size_label) + " " + sizeText);
                    }
                });
            }
        }).start();
    }

    /**
     * clearUserData picks the mode. The execute argument is read only in user-data mode; cache
     * mode uses getCacheDir directly.
     */
    public class ClearDataTask extends AsyncTask<File, Void, Void> {
        public boolean clearUserData;

        public ClearDataTask(boolean clearUserData) {
            this.clearUserData = clearUserData;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Prevents a second show call if the dialog is already up.
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        public Void doInBackground(File... filesDirs) {
            if (clearUserData) {
                try {
                    // clearApplicationUserData is only available from API 19, so older versions
                    // take the manual path below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                                .clearApplicationUserData();
                    } else {
                        // Manual path: both preference stores are emptied first, then every
                        // top-level entry except lib, then FileUtils.deleteContents on the same
                        // directory.
                        UILApplication.getInstance().getLockPreferences().edit().clear().apply();
                        UILApplication.getInstance().getAppPreferences().edit().clear().apply();
                        clearAppFilesExceptLib(filesDirs[0]);
                        FileUtils.deleteContents(filesDirs[0]);
                    }
                } catch (Exception e) {
                    // If the system call throws, the same manual wipe runs as on older versions.
                    UILApplication.getInstance().getLockPreferences().edit().clear().apply();
                    UILApplication.getInstance().getAppPreferences().edit().clear().apply();
                    clearAppFilesExceptLib(filesDirs[0]);
                    FileUtils.deleteContents(filesDirs[0]);
                    e.printStackTrace();
                }
            } else {
                clearCache();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void args) {
            super.onPostExecute(args);
            // Set in both modes, including after a cache-only clear.
            UILApplication.getInstance().dataCleared = true;
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // After a user-data clear the screen closes with a fade. After a cache clear it stays
            // open and measures the cache again.
            if (clearUserData) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            } else {
                updateCacheSize();
            }
        }
    }

    /**
     * Keeps only a top-level entry named exactly lib. deleteRecursive's result is ignored, so one
     * failed entry does not stop the others.
     */
    public void clearAppFilesExceptLib(File parentDir) {
        if (parentDir.exists()) {
            for (String dirName : parentDir.list()) {
                if (!dirName.equals("lib")) {
                    deleteRecursive(new File(parentDir, dirName));
                }
            }
        }
    }

    public void clearCache() {
        try {
            // Passes the cache directory itself, so the directory is removed too, not just its
            // contents. Any exception is only logged.
            deleteFileOrDirectory(getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same depth-first delete as deleteRecursive, but null-safe. It returns false for null or for
     * a path that is neither a directory nor a file.
     */
    public boolean deleteFileOrDirectory(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (final String s : fileOrDirectory.list()) {
                final boolean success = deleteRecursive(new File(fileOrDirectory, s));
                if (!success) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        }
        if (fileOrDirectory != null && fileOrDirectory.isFile())
            return fileOrDirectory.delete();
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_space);
        // Any failure during setup is logged and the screen stays open without further handling.
        try {

            ActionBar actionBar = getSupportActionBar();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.app_name));

            progressDialog = new ProgressDialog(this);
            // Together with the next call, the user cannot dismiss the dialog while a task is
            // running.
            progressDialog.setCancelable(false);

            progressDialog.setCanceledOnTouchOutside(false);

            dataLayout = findViewById(R.id.ll_clear_data);
            cacheLayout = findViewById(R.id.ll_clear_cache);

            dataSizeText = findViewById(R.id.clear_data);
            cacheSizeText = findViewById(R.id.clear_cache);

            // Both sizes are measured in parallel, off the UI thread.
            new AppDataSizeThread().start();
            updateCacheSize();

            dataLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog();
                }
            });

            cacheLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("click", " clear_cache clicked  " + cacheLayout.isEnabled());
                    progressDialog.setMessage("Clearing data...");
                    // The argument is ignored in cache mode; clearCache resolves the directory
                    // itself.
                    new ClearDataTask(false).execute(getCacheDir());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showConfirmDialog() {
        AlertDialog.Builder alertDialogueBuilder = new AlertDialog.Builder(Appbackup.this);
        alertDialogueBuilder.setTitle(getResources().getString(R.string.del_confirm_title));
        alertDialogueBuilder.setMessage(getResources().getString(R.string.del_confirm_msg));
        alertDialogueBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e("click", " cardview_clear_data clicked");
                progressDialog.setMessage("Clearing data...");
                // Passes the parent of the files directory, the same root that AppDataSizeThread
                // measures.
                new ClearDataTask(true).execute(getFilesDir().getParentFile());
            }
        });
        alertDialogueBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogueBuilder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Home key events move the whole task to the background instead of passing the key on.
            case KeyEvent.KEYCODE_HOME:
                moveTaskToBack(true);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The action-bar up arrow closes the screen, just like back.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}
